/*
 * Decoded frame for one camera with its display time in milliseconds.
 */
package com.obtetra.libampplayer.AMPPlayerCore.imagepolling

data class ImagePollingSuccess(val cameraGid: String,
                               val timeMS: Long,
                               val imageOutput: ImageOutput) : ImagePollingResult()
