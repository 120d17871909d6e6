/*
 * Abstract base for OpenGL geometry models: subclasses fill vertices as x,y,z triples, indices and
 * texCoords, and rebuild them whenever set receives a rotation and ROI.
 */
package com.obtetra.libampplayer.AMPPlayerView

import android.opengl.Matrix

import com.obtetra.libampplayer.AMPEntity.AMPROI
import com.obtetra.libampplayer.AMPEntity.AMPRotation

abstract class AMPGLModel {

    lateinit var vertices: FloatArray
    lateinit var indices:  ShortArray
    lateinit var texCoords: FloatArray

    abstract fun set(rotation: AMPRotation = AMPRotation.R0, roi: AMPROI)
    abstract fun transform(matrix: Matrix): FloatArray

}
