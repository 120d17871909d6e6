/*
 * Gives the multi-camera manager a shared pixel budget and checks for image polling, both
 * honouring the global disableJPEGPoll flag.
 */
package com.obtetra.acc_mobile.player.multi.manager

import android.content.Context

import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.data.objects.Camera
import com.obtetra.acc_mobile.player.multi.MultiCameraPlayerManager
import com.obtetra.acc_mobile.player.multi.MultiCameraPlayerMode

open class MultiCameraPlayerManagerPixelBased(context: Context, allocations: Int) :
    MultiCameraPlayerManager(context) {

    /**
     * 1920*1080*8/3 gives 5,529,600 pixels, exact as a Float.
     */
    val MAX_STREAM_PIXELS = 1920f * 1080 * 8 / 3
    /**
     * Even share per allocation, e.g. 2,764,800 pixels for two.
     */
    var maxPanelPixels = MAX_STREAM_PIXELS / allocations
    var availablePixels = MAX_STREAM_PIXELS

    fun shouldImagePoll(mode: MultiCameraPlayerMode): Boolean {
        return !MainController.instance.disableJPEGPoll && mode == MultiCameraPlayerMode.IMAGEPOLLING
    }

    /**
     * Goes through addStream only when not already polling and polling is enabled; otherwise
     * nothing happens.
     */
    fun attemptImagePoll(camera: Camera, currentMode: MultiCameraPlayerMode, baseUrl: String) {
        if (currentMode != MultiCameraPlayerMode.IMAGEPOLLING && !MainController.instance.disableJPEGPoll) {
            addStream(camera, MultiCameraPlayerMode.IMAGEPOLLING, baseUrl)
        }
    }

}
