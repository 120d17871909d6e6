/*
 * Contract for an engine that repeatedly fetches camera images and passes each ImagePollingResult
 * to a callback.
 */
package com.obtetra.libampplayer.AMPPlayerCore.imagepolling

import android.util.Size

interface AMPImagePollingEngine {
    fun start(startTimeMS: Long? = null, durationMS: Long? = null, onImagePollingResult: (ImagePollingResult) -> Unit)
    fun setParams(cameraGid: String, sessionToken: String, imageSize: Size = Size(400, 400))
    fun resume(timeMS: Long? = null)
    fun pause()
    fun stop()
}
