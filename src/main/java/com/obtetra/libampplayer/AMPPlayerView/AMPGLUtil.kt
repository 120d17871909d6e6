/*
 * Bridges GL drawing and stream metadata. It picks a quad's texture coordinates from the stream's
 * AMPRotation and formats media times by delegating to acc_mobile's Util.
 */
package com.obtetra.libampplayer.AMPPlayerView

import com.obtetra.acc_mobile.utils.Util
import com.obtetra.libampplayer.AMPEntity.AMPRotation

/**
 * GL helpers: texture coordinates per rotation and media timestamps.
 */
object AMPGLUtil {

    /**
     * Texture coordinates (u, v with v down) for the quad vertices top-right, top-left,
     * bottom-right, bottom-left, turned by the stream's rotation.
     */
    @JvmStatic
    fun getTextCoord2D(rotation: AMPRotation): FloatArray {
        // Example: R180 gives the top-right vertex (0, 1), the texture's bottom-left corner, so
        // every vertex samples the opposite corner.
        return when (rotation) {
            AMPRotation.R90 -> floatArrayOf(1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f)
            AMPRotation.R180 -> floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)
            AMPRotation.R270 -> floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)
            else -> floatArrayOf(1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f)
        }
    }

    /**
     * UTC "yyyyMMdd'T'HHmmss.SSS'Z'" of a time in milliseconds.
     */
    @JvmStatic
    fun getMediaTimeStamp(millis: Long): String = Util.getMediaTimeStamp(millis)
}
