/*
 * Provides a flat quad drawn as two triangles. Until set is called, the quad spans the full -1..1
 * range. set swaps texture coordinates for the rotation and moves the quad's corners to where the
 * ROI sits inside the full frame.
 */
package com.obtetra.libampplayer.AMPPlayerView

import android.opengl.Matrix

import com.obtetra.libampplayer.AMPEntity.AMPROI
import com.obtetra.libampplayer.AMPEntity.AMPRotation

class AMPGLModelDefault(var rotation: AMPRotation = AMPRotation.R0,
                        var roi: AMPROI = AMPROI.empty()) : AMPGLModel() {

    init {
        vertices = floatArrayOf(1f, 1f, 0f, -1f, 1f, 0f, 1f, -1f, 0f, -1f, -1f, 0f)
        // Vertex order is right-top, left-top, right-bottom, left-bottom, so 0,1,3 and 0,3,2 form
        // two triangles sharing the 0-3 diagonal.
        indices = shortArrayOf(0, 1, 3, 0, 3, 2)
        texCoords = AMPGLUtil.getTextCoord2D(rotation)
    }

    override fun set(rotation: AMPRotation, roi: AMPROI) {
        this.rotation = rotation
        this.roi = roi

        texCoords = AMPGLUtil.getTextCoord2D(rotation)

        vertices = vertices(roi)

    }

    // Maps the ROI rectangle of the full frame to normalized device coordinates (-1..1).
    private fun vertices(roi: AMPROI): FloatArray {
        val left = roi.left / roi.fullWidth * 2f - 1f

        val right = (roi.left + roi.width) / roi.fullWidth * 2f - 1f

        // The y axis is flipped because frame rows grow downward while NDC y grows upward; for
        // example, top 0 maps to 1.
        val top = 1f - roi.top / roi.fullHeight * 2f

        val bottom = 1f - (roi.top + roi.height) / roi.fullHeight * 2f

        return floatArrayOf(right, top, 0f, left, top, 0f, right, bottom, 0f, left, bottom, 0f)
    }

    override fun transform(matrix: Matrix): FloatArray {
        return floatArrayOf()
    }
}
