/*
 * Callbacks that a multi-camera screen implements to supply a display for each camera and to hear,
 * per GidCamera, about start mode, timestamps, polled images, player status, errors and media
 * info.
 */
package com.obtetra.acc_mobile.player.multi

import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.ui.StreamDisplayable
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream

interface MultiCameraPlayerListener {

    fun getStreamDisplayable(gid: GidCamera): StreamDisplayable?
    fun cameraWillStartWithMode(gid: GidCamera, mode: MultiCameraPlayerMode)
    fun timestampDidUpdateForCamera(gid: GidCamera, timestamp: Long, packetBuf: Long, frameBuf: Long)
    fun imagePollingDidReceivedForCamera(gid: GidCamera)
    fun playerStatusDidChagne(gid: GidCamera, playerStatus: AMPPlayerStatus)
    /**
     * Errors arrive here as ErrorBundle, unlike the AMPError used by the image polling service
     * listener.
     */
    fun errorDidReceived(gid: GidCamera, error: ErrorBundle)
    fun mediaInfoDidReceivedForCamera(gid: GidCamera, stream: AMPStream)
}
