package com.obtetra.acc_mobile.player.multi.manager

import android.content.Context

import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.data.objects.Camera
import com.obtetra.acc_mobile.networks.webrtc.RTCStreamDownloader
import com.obtetra.acc_mobile.player.multi.MultiCameraImagePollingService
import com.obtetra.acc_mobile.player.multi.MultiCameraPlayerAMPPlayerListenerHelper
import com.obtetra.acc_mobile.player.multi.MultiCameraPlayerMode
import com.obtetra.acc_mobile.ui.StreamDisplayable
import com.obtetra.acc_mobile.utils.Util
import com.obtetra.libampplayer.AMPEntity.AMPOption
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream
import com.obtetra.libampplayer.AMPPlayer
import com.obtetra.libampplayer.AMPPlayerMode
import com.obtetra.libampplayer.AMPStreamProvider.StreamProviderMPD

import java.lang.ref.WeakReference

/**
 * Picks, for each camera, a background stream whose resolution suits the
 * view in which it is displayed, sharing a total budget of MAX_STREAM_PIXELS
 * among the allocations. Falls back to image polling when no stream fits.
 */
class MultiCameraPlayerManagerPixelBasedAuto(context: Context, var allocations: Int): MultiCameraPlayerManagerPixelBased(context, allocations) {

    /**
     * we cache the tile stream chosen for each camera, for use in our
     * own pixel calculations
     */
    var cameraTileStreams : HashMap<GidCamera, AMPVideoStream> = HashMap()

    override fun addCamera(camera: Camera, start: Boolean) {
         // Nothing is set up when the camera's site or its selected gateway can't be found. Here
         // `it` is the site.
         MainController.instance.getSite(camera.gidCamera)?.let {
            MainController.instance.getGateway(it.gatewaySelected)?.let {gateway ->
                val baseUrl = Util.computeBaseUrl(gateway, it)
                //let's first fetch the manifest of the source streams since we need to see which ones
                //satisfy our criteria
                fetchManifest(camera, baseUrl, gateway)
            }
        }


    }



    /**
     * Computes the stream to use based on the size of the view it is displayed in.
     *
     * The pixels still available are MAX_STREAM_PIXELS minus the pixels consumed by
     * the streams already chosen, split among the allocations not yet holding a stream.
     * We then look at the background streams in the manifest and pick one that fits
     * this slice; if none does, we fall back to image polling.
     *
     * When the slice grows after this change, cameras that are image polling are
     * upgraded to streaming if possible.
     */
    override fun addStream(camera: Camera, mode: MultiCameraPlayerMode, baseUrl: String) {
        //first see which rungs we've consumed so we can adjust the "slice" we can consume
        val origConsumedPixels = getPixelsUsed()
        // Clamped to at least 1, so the division never hits zero or a negative count once every
        // allocation holds a stream.
        val origAvailableSlice = Math.max(allocations - cameraTileStreams.size, 1)
        // Float division. With nothing consumed and 4 allocations, this gives 1,382,400 pixels per
        // panel.
        val origMaxPanelPixels = (MAX_STREAM_PIXELS - origConsumedPixels)/origAvailableSlice


        //start by checking our image polling flag
        if (shouldImagePoll(mode)) {

            //we're about to display images instead of the stream
            listener?.get()?.cameraWillStartWithMode(
                camera.gidCamera,
                MultiCameraPlayerMode.IMAGEPOLLING
            )
            //stop bounding box client
            stopBoundingBoxClient(camera)
            // since there is no video stream, let's start the polling service
            var pollingService: MultiCameraImagePollingService? =
                imagePollingServices[camera.gidCamera]
            if (pollingService == null) {
                pollingService = MultiCameraImagePollingService(camera.gidCamera)
                imagePollingServices[camera.gidCamera] = pollingService
            }
            pollingService.listener = this
            val streamDisplayable: StreamDisplayable? = listener?.get()?.run {
                getStreamDisplayable(camera.gidCamera)
            }
            pollingService.displayView = streamDisplayable?.snapshotImageView
            pollingService.start()
            // clean up the video player
            cameraTileStreams.remove(camera.gidCamera)
            // Stopped before removal, so the player isn't left playing once nothing references it.
            players[camera.gidCamera]?.stopAll(AMPOption.VIDEO_AND_AUDIO)
            players[camera.gidCamera]?.removeAllStreams()
            players[camera.gidCamera]?.clean()
            players.remove(camera.gidCamera)

        } else {
            // start the video pipeline
            var player: AMPPlayer
            // An existing player is torn down and replaced rather than reused. Its cached stream
            // is dropped so a failed pick charges no pixels to this camera.
            if (players.containsKey(camera.gidCamera)) {
                player = players[camera.gidCamera]!!
                player.stopAll(AMPOption.VIDEO_AND_AUDIO)
                player.removeAllStreams()
                player.clean()
                cameraTileStreams.remove(camera.gidCamera)
                player = AMPPlayer(mode = AMPPlayerMode.LIVE).also {
                    players[camera.gidCamera] = it
                }
            } else {
                player = AMPPlayer(mode = AMPPlayerMode.LIVE).also {
                    players[camera.gidCamera] = it
                }
            }

            // get the view for this player
            val playerView =
                listener?.get()?.getStreamDisplayable(camera.gidCamera)?.playerView

            // listen to all the player events
            playerDelegates[camera.gidCamera] = MultiCameraPlayerAMPPlayerListenerHelper(camera)
                .apply {
                    // Held weakly so the helper does not keep the manager alive.
                    listener = WeakReference(this@MultiCameraPlayerManagerPixelBasedAuto)
                    player.coreListener = this

                }

            // Without a view no stream can be chosen, so the camera falls through to image polling
            // below.
            if (playerView != null) {
                player.setPlayerView(playerView)

                //tack on correct base URL
                var resultStreams = ArrayList<AMPVideoStream>()
                streamProviders[camera.gidCamera]?.videoTracks?.iterator()
                    ?.forEach { elem ->
                        if (elem.value.isBackgroundStream) {
                            // Rebuilt from contentUrl on every call, so repeated calls never stack
                            // the prefix.
                            elem.value.streamUrl = baseUrl + elem.value.contentUrl
                            resultStreams.add(elem.value)
                            // WebRTC connections get their own downloader for the stream URL.
                            if (MainController.instance.isConnectionWebRtcForObject(camera.gidCamera)) {
                                elem.value.downloader =
                                    RTCStreamDownloader(elem.value.streamUrl, camera.gidCamera)
                            }
                        }
                    }

                if (resultStreams.size != 0) {
                    // return@forEachIndexed acts as continue. The plain return on a match leaves
                    // addStream entirely, which skips the upgrade check at the end.
                    resultStreams.forEachIndexed { index, stream ->
                        if (stream.area <= origMaxPanelPixels) {
                            //if there is a next stream, only select this one
                            //when the next one fits within the view
                            if (index < resultStreams.size - 1) {
                                // The current stream is skipped whenever the next stream is wider
                                // or taller than the view.
                                if (resultStreams[index + 1].resolution.width > playerView.width) {
                                    return@forEachIndexed
                                }
                                if (resultStreams[index + 1].resolution.height > playerView.height) {
                                    return@forEachIndexed
                                }
                            }
                            //all good, we can use this stream
                            listener?.get()?.cameraWillStartWithMode(
                                camera.gidCamera,
                                MultiCameraPlayerMode.VIDEOSTREAM
                            )
                            // since there will really be a video stream playing now,
                            // let's remove the polling service
                            imagePollingServices[camera.gidCamera]?.stop()
                            imagePollingServices.remove(camera.gidCamera)
                            // Recorded here so later budget calculations count this stream's area.
                            cameraTileStreams.put(camera.gidCamera, stream)
                            player.addVideoStream(stream, null)
                            player.drawOrder = arrayListOf(stream.id)
                            player.playAll(AMPOption.VIDEO)
                            startBoundingBoxClient(camera)
                            return
                        } else {
                            //we didn't find a source stream to use, if this is the last one
                            //then let's fallback to an ImagePoll
                            if (index == resultStreams.size - 1) {
                                attemptImagePoll(camera, mode, baseUrl)
                            }
                            return@forEachIndexed
                        }
                    }
                }
            }

            //we could not find a source stream to use, fall back to Image poll
            attemptImagePoll(camera, mode, baseUrl)
        }
    // Reached only when no stream was started. If polling freed pixels or widened the per-panel
    // slice, polling cameras may now fit a stream.
    val consumedPixels = getPixelsUsed()
        val availableSlice = Math.max(allocations - cameraTileStreams.size, 1)
        val maxPanelPixels = (MAX_STREAM_PIXELS - consumedPixels)/availableSlice
        if (( consumedPixels < origConsumedPixels || maxPanelPixels > origMaxPanelPixels )) {
        //if we have less consumed pixels or more remaining pixels
            //we can consume a "larger rung"
            upgradeImagePollingToStreamingIfPossible(baseUrl)
        }
    }


    /**
     * Sum of the areas of the chosen tile streams. It is 0 when none are chosen.
     */
    private fun getPixelsUsed(): Int {
        var consumedPixels = 0
        cameraTileStreams.values.forEach {
            consumedPixels += it.area
        }
        return consumedPixels
    }

    private fun upgradeImagePollingToStreamingIfPossible( baseUrl: String) {

        // Only cameras whose stream provider already exists are retried. Each uses the base URL of
        // its own site's gateway.
        imagePollingServices.values.forEach { imagePollingService ->
            if (streamProviders[imagePollingService.gidCamera] != null) {
                MainController.instance.getCamera(imagePollingService.gidCamera)?.let { camera ->
                    val cameraBaseUrl = MainController.instance.getSite(camera.gidCamera)?.let { site ->
                        MainController.instance.getGateway(site.gatewaySelected)?.let { Util.computeBaseUrl(it, site) }
                    } ?: baseUrl
                    addStream( camera, MultiCameraPlayerMode.VIDEOSTREAM, cameraBaseUrl)
                }
            }

        }
    }
}
