/*
 * Polls still snapshots for one camera and draws each one into an attached ImageView. The gateway
 * client and site session token are looked up once, at construction. start builds a polling engine
 * over AMPImageRepositoryImpl and begins fetching; each success is drawn on the main thread and
 * then reported to the listener, and any error stops polling before the listener hears of it. The
 * view's size is read only when start builds the engine, so displayView should be set first.
 */
package com.obtetra.acc_mobile.player.multi

import android.os.Handler
import android.os.Looper
import android.util.Size
import android.widget.ImageView
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.networks.ApiClient
import com.obtetra.acc_mobile.player.imagepolling.AMPImageRepositoryImpl
import com.obtetra.libampplayer.AMPEntity.AMPError
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.AMPImagePollingEngine
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.ImageOutput
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.ImageOutputBitmap
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.ImagePollingEngineImpl
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.ImagePollingError
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.ImagePollingResult
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.ImagePollingSuccess

open class MultiCameraImagePollingService(var gidCamera: GidCamera) {
    private val apiClient: ApiClient?
    private val sessionToken: String
    private var engine: AMPImagePollingEngine? = null
    var displayView: ImageView? = null
    var listener: ImagePollingServiceListener? = null


    init {
        // When no gateway exists this stays null, and start then creates no engine and polls
        // nothing.
        apiClient = MainController.getInstance().getGateway(gidCamera)?.socketClient
        sessionToken = MainController.getInstance().getSite(gidCamera)?.sessionToken ?: ""
    }

    open fun start() {
        // Each call creates a new engine and overwrites the old reference, so call stop before
        // starting again.
        initEngine()
        fetchImage()
    }

    open fun stop() {
        engine?.stop()
    }

    private fun initEngine() {
        apiClient?.let {
            val repository = AMPImageRepositoryImpl(it)
            engine = ImagePollingEngineImpl(repository)
            engine?.setParams(
                    cameraGid = gidCamera.cameraGid,
                    sessionToken = sessionToken,
                    imageSize = getImageSize()
            )
        }
    }

    // Falls back to 400x400 when no display view is attached
    private fun getImageSize(): Size {
        val width = displayView?.width ?: 400
        val height = displayView?.height ?: 400
        return Size(width, height)
    }

    private fun fetchImage() {
        engine?.start { handleResult(it) }
    }

    private fun handleResult(result: ImagePollingResult) {
        when (result) {
            is ImagePollingSuccess -> {
                updateDisplayView(result.imageOutput)
            }

            is ImagePollingError -> {
                errorReceived(result.error)
            }
        }
    }

    private fun errorReceived(error: AMPError) {
        stop()
        listener?.errorDidReceived(gidCamera, error)
    }

    private fun updateDisplayView(imageOutput: ImageOutput) {
        // Only bitmap outputs are drawn; other output types are dropped without notifying the
        // listener.
        when (imageOutput) {
            is ImageOutputBitmap -> {
                // Posted to the main looper so the view is touched on the UI thread, and the
                // listener hears only after the bitmap is set.
                Handler(Looper.getMainLooper()).post {
                    displayView?.setImageBitmap(imageOutput.bitmap)
                    listener?.imagePollingDidReceived(gidCamera)
                }
            }
            else -> {}
        }
    }


    interface ImagePollingServiceListener {
        fun imagePollingDidReceived(gidCamera: GidCamera)
        fun errorDidReceived(gidCamera: GidCamera, error: AMPError)
    }
}
