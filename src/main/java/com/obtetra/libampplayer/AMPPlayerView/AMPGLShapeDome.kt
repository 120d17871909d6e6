/*
 * Builds a fisheye dome mesh, which is a hemisphere laid out as a grid of rings and slices. The
 * constructor runs getDome once. That call fills vertices, texCoords and indices from one shared
 * vertex numbering and returns the index count. Texture coordinates place each vertex inside a
 * circle centred in the image, then mirror or swap it by rotation.
 */
package com.obtetra.libampplayer.AMPPlayerView

import com.obtetra.libampplayer.AMPEntity.AMPRotation

// Generate triangles, vertexes and texture coordinates for dome object in fisheye shape
class AMPGLShapeDome(slices: Int, radius: Float, rotation: AMPRotation) {
    lateinit var vertices: FloatArray // x, y, z
    var vertexCount: Int
    var indexCount: Int
    lateinit var texCoords: FloatArray // u, v
    lateinit var indices: ShortArray // vertex indices

    init {
        vertexCount = (slices / 2 + 1) * (slices + 1)
        // getDome also assigns the lateinit arrays, so they are set once construction returns.
        indexCount = getDome(slices, radius, rotation)
    }

    private fun getDome(numSlices: Int, radius: Float, rotation: AMPRotation): Int {
        // The math below uses the following symbols, so the following
        // aliases help make the formulas more readable
        val m = numSlices / 4
        val n = numSlices + 1
        val numVertices = (m + 1) * n
        val numTriangles = m * numSlices * 2
        // Rings and slices share one angular step, so ring m sits near a polar angle of 90
        // degrees. With 8 slices, m = 2 and stepSize = π/4, so ring 2 lies at π/2, giving 3 × 9 =
        // 27 vertices and 32 triangles.
        val stepSize = 2 * Math.PI / numSlices.toFloat()
        vertices = FloatArray(3 * numVertices)
        texCoords = FloatArray(2 * numVertices)
        indices = ShortArray(numTriangles * 3)
        for (i in 0..m) {
            for (j in 0..numSlices) {
                val v = i * n + j
                val vx = v * 3
                val vy = vx + 1
                val vz = vx + 2
                val sinA = Math.sin(i.toFloat() * stepSize)
                val cosB = Math.cos(j.toFloat() * stepSize)
                val cosA = Math.cos(i.toFloat() * stepSize)
                val sinB = Math.sin(j.toFloat() * stepSize)
                val x = sinA * cosB
                val y = sinA * sinB
                // Ring 0 is the pole at (0, 0, -radius), and the rings open toward z = 0.
                val z = -cosA
                vertices[vx] = (radius * x).toFloat()
                vertices[vy] = (radius * y).toFloat()
                vertices[vz] = (radius * z).toFloat()
                val t = v * 2
                val xx = x * x
                val yy = y * y
                val rho = Math.sqrt(xx + yy)
                // rho equals sinA, so phi is the polar angle over π: 0 at the pole and 0.5 on the
                // rim.
                val phi = Math.atan2(rho, cosA) / Math.PI

                // Angle of the point around the dome axis, used to map it onto the fisheye image
                var beta = Math.atan2(-y, x)
                // Polar angle maps linearly to distance from the image centre (0.5, 0.5), so a rim
                // point with beta = 0 lands at u = 1.0.
                var u = 0.5 + phi * Math.cos(beta)
                var texV = 0.5 + phi * Math.sin(beta)
                // Each rotation mirrors or swaps the pair, and clamping keeps rounding inside [0,
                // 1].
                when (rotation) {
                    AMPRotation.R0 -> {
                        texCoords[t + 0] = Math.max(Math.min(1.0, u), 0.0).toFloat()
                        texCoords[t + 1] = Math.max(Math.min(1.0, texV), 0.0).toFloat()
                    }
                    AMPRotation.R90 -> {
                        texCoords[t + 0] = Math.max(Math.min(1.0, 1 - u), 0.0).toFloat()
                        texCoords[t + 1] = Math.max(Math.min(1.0, texV), 0.0).toFloat()
                    }
                    AMPRotation.R180 -> {
                        texCoords[t + 0] = Math.max(Math.min(1.0, 1 - u), 0.0).toFloat()
                        texCoords[t + 1] = Math.max(Math.min(1.0, 1 - texV), 0.0).toFloat()
                    }
                    AMPRotation.R270 -> {
                        texCoords[t + 0] = Math.max(Math.min(1.0, texV), 0.0).toFloat()
                        texCoords[t + 1] = Math.max(Math.min(1.0, 1 - u), 0.0).toFloat()
                    }
                    else -> {
                    }
                }
            }
        }
        var indexNum = 0
        for (i in 0 until m) {
            // Each grid cell becomes two triangles, (ind0, ind1, ind2) and (ind0, ind2, ind3),
            // sharing the ind0–ind2 diagonal.
            for (j in 0 until numSlices) {
                val ind0 = i * n + j
                val ind1 = (i + 1) * n + j
                val ind2 = (i + 1) * n + (j + 1)
                val ind3 = i * n + (j + 1)
                indices[indexNum++] = ind0.toShort()
                indices[indexNum++] = ind1.toShort()
                indices[indexNum++] = ind2.toShort()
                indices[indexNum++] = ind0.toShort()
                indices[indexNum++] = ind2.toShort()
                indices[indexNum++] = ind3.toShort()
            }
        }
        return numTriangles * 3
    }

}
