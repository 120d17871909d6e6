/*
 * Relays AMPPlayerCore listener callbacks to a MultiCameraPlayerAMPPlayerListener and tags each
 * one with the camera this helper was built for. The target is held through a WeakReference, so
 * forwarding silently does nothing when no reference is set or once the target has been collected.
 */
package com.obtetra.acc_mobile.player.multi

import com.obtetra.acc_mobile.data.objects.Camera
import com.obtetra.libampplayer.AMPEntity.AMPError
import com.obtetra.libampplayer.AMPEntity.AMPPlayerNetworkWorkerStatus
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream
import com.obtetra.libampplayer.AMPPlayerCore.AMPPlayerCore
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.ImageOutput
import java.lang.ref.WeakReference

class MultiCameraPlayerAMPPlayerListenerHelper(var camera: Camera) : AMPPlayerCore.AMPPlayerCoreListener {

    var listener: WeakReference<MultiCameraPlayerAMPPlayerListener>? = null

    override fun updateGeneral(status: AMPPlayerStatus) {
        listener?.get()?.playerStatusDidChange(camera, status)
    }

    override fun updateStream(stream: AMPStream, status: AMPPlayerNetworkWorkerStatus, error: AMPError?) {
        listener?.get()?.streamStatusDidChange(camera, stream, status, error)
    }

    override fun update(timestamp: Long, packetBuf: Long, frameBuff: Long) {
        listener?.get()?.timestampDidUpdate(camera, timestamp, packetBuf, frameBuff)
    }

    /**
     * Image frames are ignored here; this helper relays only status, stream and timestamp updates.
     */
    override fun updateImage(time: Long, stream: AMPStream, imageOutput: ImageOutput) {
    }
}
