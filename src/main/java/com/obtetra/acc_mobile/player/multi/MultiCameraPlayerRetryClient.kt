/*
 * Retries a stalled camera every five seconds on the main thread. Retrying ends when the camera is
 * playing, paused or buffering, when an image polling service covers it, or when neither a player
 * nor a service exists. Each check asks the listener for the camera's current state and requests a
 * restart only while the camera reports CONNECTED.
 */
package com.obtetra.acc_mobile.player.multi

import android.os.Handler
import android.os.Looper
import com.obtetra.acc_mobile.data.ConnectionResult
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.utils.Util
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus
import com.obtetra.libampplayer.AMPPlayer

class MultiCameraPlayerRetryClient(val gid: GidCamera) {

    private val retryHandler = Handler(Looper.getMainLooper())
    private val MULTI_CAMERA_RETRY_INTERVAL: Long = 5000
    private val retryRunnable = Runnable {
        check()
    }

    var listener:MultiCameraPlayerRetryClientListener? = null
    var isRetrying = false

    fun start() {
        // The flag keeps repeated start calls from queuing a second runnable.
        if (!isRetrying) {
            isRetrying = true
            retryHandler.post(retryRunnable)
        }
    }

    fun stop() {
        retryHandler.removeCallbacks(retryRunnable)
        isRetrying = false
    }

    fun check() {
        val player: AMPPlayer? = listener?.getPlayer(gid)
        val service: MultiCameraImagePollingService? = listener?.getService(gid)

        if (player == null && service == null) {
            stop()
            return
        }

        // Stop retrying once the player is active or image polling is running
        if ((player != null && (player!!.status == AMPPlayerStatus.PLAYING || player.status == AMPPlayerStatus.PAUSED || player.status == AMPPlayerStatus.BUFFERING)) || service != null) {
            stop()
            return
        }

        if (Util.getCameraConnectionStatus(gid)!!.status == ConnectionResult.Status.CONNECTED) {
            listener?.restartCamera(gid)
        }

        // Re-posts itself even when no restart was requested, so checks continue until one of the
        // exits above calls stop.
        retryHandler.postDelayed(retryRunnable, MULTI_CAMERA_RETRY_INTERVAL)
    }
}
