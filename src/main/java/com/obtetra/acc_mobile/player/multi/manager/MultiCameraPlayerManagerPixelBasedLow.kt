/*
 * Chooses, for each camera in a multi-camera grid, between playing one background video stream and
 * falling back to image polling. addCamera looks up the camera's site and gateway, builds a base
 * URL from them and passes it to fetchManifest. addStream then either starts a polling service or
 * sets up an AMPPlayer. It works through the inherited maps keyed by gidCamera: players,
 * imagePollingServices, playerDelegates and streamProviders. When a branch succeeds, it stops and
 * removes the other mode's entry for that camera.
 */
package com.obtetra.acc_mobile.player.multi.manager

import android.content.Context
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.data.objects.Camera
import com.obtetra.acc_mobile.networks.webrtc.RTCStreamDownloader
import com.obtetra.acc_mobile.player.multi.MultiCameraImagePollingService
import com.obtetra.acc_mobile.player.multi.MultiCameraPlayerAMPPlayerListenerHelper
import com.obtetra.acc_mobile.player.multi.MultiCameraPlayerMode
import com.obtetra.acc_mobile.utils.Util
import com.obtetra.libampplayer.AMPEntity.AMPOption
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream
import com.obtetra.libampplayer.AMPPlayer
import com.obtetra.libampplayer.AMPPlayerMode
import java.lang.ref.WeakReference

class MultiCameraPlayerManagerPixelBasedLow(context: Context, allocations: Int): MultiCameraPlayerManagerPixelBased(context, allocations) {
    override fun addCamera(camera: Camera, start: Boolean) {
        // If the site or its selected gateway cannot be found, the camera is silently not added.
        MainController.getInstance().getSite(camera.gidCamera)?.let { site ->
            MainController.getInstance().getGateway(site.gatewaySelected)?.let { gateway ->
                val baseUrl = Util.computeBaseUrl(gateway, site)
                fetchManifest(camera, baseUrl, gateway)
            }
        }
    }

    override fun addStream(camera: Camera, mode: MultiCameraPlayerMode, baseUrl: String) {
        if (shouldImagePoll(mode)) {
            listener?.get()?.cameraWillStartWithMode(camera.gidCamera, MultiCameraPlayerMode.IMAGEPOLLING)
            stopBoundingBoxClient(camera)
            // Reuses an existing polling service for this camera so a repeated call does not start
            // a second one.
            val imagePollingService = imagePollingServices.getOrPut(camera.gidCamera) {
                MultiCameraImagePollingService(camera.gidCamera)
            }
            imagePollingService?.listener = this
            imagePollingService?.displayView =
                listener?.get()?.getStreamDisplayable(camera.gidCamera)?.snapshotImageView
            imagePollingService?.start()
            // The player is stopped, emptied, cleaned and then dropped from the map, so a later
            // video attempt builds a fresh AMPPlayer.
            players[camera.gidCamera]?.stopAll(AMPOption.VIDEO_AND_AUDIO)
            players[camera.gidCamera]?.removeAllStreams()
            players[camera.gidCamera]?.clean()
            players.remove(camera.gidCamera)
        } else {
            // An existing player is reused but first stopped and cleared of streams, so only the
            // stream chosen below is attached.
            val player = if (players.containsKey(camera.gidCamera)) {
                players[camera.gidCamera]!!.apply {
                    stopAll(AMPOption.VIDEO_AND_AUDIO)
                    removeAllStreams()
                }
            } else {
                val newPlayer = AMPPlayer(AMPPlayerMode.LIVE)
                players[camera.gidCamera] = newPlayer
                newPlayer
            }

            // A new listener helper is created on every call and replaces this camera's previous
            // delegate. It holds the manager only through a weak reference.
            MultiCameraPlayerAMPPlayerListenerHelper(camera).apply {
                listener = WeakReference(this@MultiCameraPlayerManagerPixelBasedLow)
                playerDelegates[camera.gidCamera] = this
                player.coreListener = this
            }

            // If the listener or its displayable is gone, the player runs without a view.
            listener?.get()?.getStreamDisplayable(camera.gidCamera)?.playerView?.let { view ->
                player.setPlayerView(view)
            }

            val videoStreams = ArrayList<AMPVideoStream>()
            streamProviders[camera.gidCamera]?.videoTracks?.let { videoTracks ->
                for (videoTrack in videoTracks) {
                    // Only tracks flagged as background streams are considered; all others are
                    // skipped.
                    if (videoTrack.value?.isBackgroundStream == true) {
                        // The URL is the plain concatenation of baseUrl and contentUrl, e.g. "B/"
                        // and "v1" give "B/v1", so any separator must already be in one of them.
                        videoTrack.value?.streamUrl = "$baseUrl${videoTrack.value?.contentUrl}"
                        videoStreams.add(videoTrack.value!!)
                        // The downloader is replaced only for WebRTC connections; otherwise the
                        // track keeps whatever downloader it had.
                        if (MainController.getInstance().isConnectionWebRtcForObject(camera.gidCamera)) {
                            videoTrack.value?.downloader = RTCStreamDownloader(
                                videoTrack.value!!.streamUrl, camera.gidCamera)
                        }
                    }
                }
            }

            // the smallest background stream comes first
            videoStreams.sort()
            val videoStream = videoStreams.firstOrNull()
            // The comparison is strict: a stream whose area equals maxPanelPixels, or an empty
            // list, falls through to the image-poll attempt.
            if (videoStream != null && videoStream.area < maxPanelPixels) {
                listener?.get()?.cameraWillStartWithMode(camera.gidCamera, MultiCameraPlayerMode.VIDEOSTREAM)
                imagePollingServices[camera.gidCamera]?.apply {
                    stop()
                }
                imagePollingServices.remove(camera.gidCamera)

                // Only the selected stream's id goes into the draw order.
                player.addVideoStream(videoStream, null)
                val drawOrder = ArrayList<String>()
                drawOrder.add(videoStream.id)
                player.drawOrder = drawOrder
                // Only video is started, so no audio plays in this mode; bounding boxes start
                // after playback begins.
                player.playAll(AMPOption.VIDEO)
                startBoundingBoxClient(camera)
            } else {
                // see if can open the image stream
                attemptImagePoll(camera, mode, baseUrl)
            }
        }
    }
}
