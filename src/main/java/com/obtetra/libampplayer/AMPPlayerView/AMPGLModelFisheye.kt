/*
 * Builds a dome mesh from AMPGLShapeDomeNew for the current ROI. It flattens the dome's vertex,
 * texture-coordinate and index lists into the primitive arrays of the base class. set stores the
 * ROI and rebuilds all three arrays; rotation is not used.
 */
package com.obtetra.libampplayer.AMPPlayerView

import android.opengl.Matrix

import com.obtetra.libampplayer.AMPEntity.AMPROI
import com.obtetra.libampplayer.AMPEntity.AMPRotation

class AMPGLModelFisheye : AMPGLModel() {

    companion object {

        var normalDome = AMPGLShapeDomeNew()
    }

    private var roi = AMPROI.empty()

    init {

        initVertices()

    }

    private fun initVertices() {

        val shape = AMPGLShapeDomeNew(roi = roi)

        // Each dome vertex becomes three consecutive floats, so vertex i fills slots 3i to 3i+2.
        vertices = FloatArray(shape.vertices.size * 3)

        shape.vertices.forEachIndexed { index, value ->

            vertices[index * 3] = value.x.toFloat()
            vertices[index * 3 + 1] = value.y.toFloat()
            vertices[index * 3 + 2] = value.z.toFloat()

        }

        texCoords = FloatArray(shape.texCoords.size * 2)

        shape.texCoords.forEachIndexed { index, value ->

            texCoords[index * 2] = value.x.toFloat()
            texCoords[index * 2 + 1] = value.y.toFloat()

        }

        // toShort keeps only the low 16 bits of each index.
        indices = ShortArray(shape.indices.size)

        shape.indices.forEachIndexed { index, value ->
            indices[index] = value.toShort()
        }

    }

    override fun set(rotation: AMPRotation, roi: AMPROI) {

        this.roi = roi

        initVertices()

    }

    override fun transform(matrix: Matrix): FloatArray {
        return floatArrayOf()
    }
}
