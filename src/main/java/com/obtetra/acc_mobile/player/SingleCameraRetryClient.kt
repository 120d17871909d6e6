/*
 * Polls a camera's connection every 5 seconds on the given Handler and reports each check to the
 * listener. The runnable reposts itself after every run, so the loop continues until stop()
 * removes it.
 */
package com.obtetra.acc_mobile.player

import android.os.Handler
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.utils.Util

private const val SINGLE_CAMERA_RETRY_INTERVAL = 5000L // 5 seconds

class SingleCameraRetryClient(
    val gidCamera: GidCamera,
    val handler: Handler,
    val listener: SingleCameraRetryListener
) {
    private lateinit var retryRunnable: Runnable

    init {
        retryRunnable = Runnable {
            // Notify the listener.
            if (Util.isCameraConnected(gidCamera)) {
                // Success does not end the loop, so onRetrySucceed fires on every later tick while
                // connected, until stop() is called.
                listener.onRetrySucceed(gidCamera)
            } else {
                listener.onRetrying(gidCamera)
            }

            // Repeat.
            handler.postDelayed(retryRunnable, SINGLE_CAMERA_RETRY_INTERVAL)
        }
    }

    // Start the retry process
    fun start() {
        // Removing first keeps only one chain pending if start() is called twice.
        handler.removeCallbacks(retryRunnable)
        handler.post(retryRunnable)
    }

    // Stop the retry process.
    fun stop() {
        handler.removeCallbacks(retryRunnable)
    }
}
