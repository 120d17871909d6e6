/*
 * Receives player-core updates for one multi-camera tile, with the Camera attached so that a
 * single implementer can tell cameras apart. MultiCameraPlayerAMPPlayerListenerHelper forwards
 * status, stream and timestamp callbacks here; image updates are never forwarded.
 */
package com.obtetra.acc_mobile.player.multi

import com.obtetra.acc_mobile.data.objects.Camera
import com.obtetra.libampplayer.AMPEntity.AMPError
import com.obtetra.libampplayer.AMPEntity.AMPPlayerNetworkWorkerStatus
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream

interface MultiCameraPlayerAMPPlayerListener {
    fun playerStatusDidChange(camera: Camera, status: AMPPlayerStatus)
    fun streamStatusDidChange(camera: Camera, stream: AMPStream, status: AMPPlayerNetworkWorkerStatus, error: AMPError?)
    fun timestampDidUpdate(camera: Camera, timestamp: Long, packetBuf: Long, frameBuf: Long)
}
