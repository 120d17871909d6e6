/*
 * Runs live playback for several cameras at once. It keeps per-camera maps, keyed by GidCamera, of
 * AMP players, parsed MPD stream providers, image-polling services, bounding-box clients and retry
 * clients, and play/stop calls fan out across them. fetchManifest loads a camera's manifest over
 * the WebRTC-linked MainController path or over REST, then hands the camera to addStream in
 * video-stream or image-polling mode. Player, stream, polling and retry callbacks come back in
 * through the implemented listener interfaces and are forwarded to one weakly held listener. Stops
 * and errors start a per-camera retry client. releasePlayer stops everything before it empties the
 * maps.
 */
package com.obtetra.acc_mobile.player.multi

import android.content.Context
import android.util.Log
import android.util.Size

import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.commons.boundingBox.BoundingBoxClient
import com.obtetra.acc_mobile.data.ConnectionResult
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.data.objects.BoundingBoxes
import com.obtetra.acc_mobile.data.objects.Camera
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.exception.AMPPlayerErrorBundle
import com.obtetra.acc_mobile.exception.ApiErrorBundle
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.acc_mobile.player.multi.manager.MultiCameraPlayerControls
import com.obtetra.acc_mobile.utils.LogUtils
import com.obtetra.acc_mobile.utils.Util
import com.obtetra.libampplayer.AMPEntity.AMPError
import com.obtetra.libampplayer.AMPEntity.AMPOption
import com.obtetra.libampplayer.AMPEntity.AMPPlayerNetworkWorkerStatus
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream
import com.obtetra.libampplayer.AMPPlayer
import com.obtetra.libampplayer.AMPPlayerCore.AMPPlayerCore
import com.obtetra.libampplayer.AMPStreamProvider.StreamProviderMPD
import com.obtetra.libampplayer.AMPUtil

import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class MultiCameraPlayerManager(val context: Context) :
    MultiCameraPlayerControls,
    MultiCameraPlayerAMPPlayerListener,
    MultiCameraImagePollingService.ImagePollingServiceListener,
    BoundingBoxClient.BoundingBoxClientListener,
    MultiCameraPlayerRetryClientListener {

    /**
     * Held weakly, so it does not stop the listener from being garbage collected. Every callback
     * goes through listener?.get(), so events are silently dropped once the listener is gone.
     */
    var listener: WeakReference<MultiCameraPlayerListener>? = null

    /**
     * ConcurrentHashMap lets the forEach loops below run while entries are added or removed
     * without ConcurrentModificationException. Because entries are keyed by GidCamera, each camera
     * has at most one player, provider, delegate and polling service.
     */
    internal var players: ConcurrentHashMap<GidCamera, AMPPlayer> = ConcurrentHashMap()
    internal var streamProviders: ConcurrentHashMap<GidCamera, StreamProviderMPD> = ConcurrentHashMap()
    internal var playerDelegates: ConcurrentHashMap<GidCamera, AMPPlayerCore.AMPPlayerCoreListener> = ConcurrentHashMap()
    internal var imagePollingServices: ConcurrentHashMap<GidCamera, MultiCameraImagePollingService> =
        ConcurrentHashMap()

    private var boundingBoxClients: ConcurrentHashMap<GidCamera, BoundingBoxClient> = ConcurrentHashMap()
    private var retryClients: ConcurrentHashMap<GidCamera, MultiCameraPlayerRetryClient> =
        ConcurrentHashMap()
    /**
     * Unlike the maps, this is a plain HashSet. streamProviders adds a camera to it when a
     * user-stopped stream error carries response code 415, and playAll empties it.
     */
    private var doNotRetryList = HashSet<GidCamera>()


    private var mLogger: LogUtils = LogUtils.getLogger(javaClass)


    override fun addCamera(camera: Camera, startStream: Boolean) {


    }

    /**
     * Only creates a client when the camera has none or its client has stopped retrying, so
     * repeated failures during an active retry do not stack clients. A finished client is
     * replaced, not reused. The manager registers itself as listener before start(), so the new
     * client's callbacks reach this class.
     */
    private fun startRetry(gid: GidCamera) {
        val client = retryClients[gid]
        if (client == null || !client.isRetrying) {
            retryClients[gid] = MultiCameraPlayerRetryClient(gid)
            retryClients[gid]?.listener = this
            retryClients[gid]?.start()
        }
    }

    /**
     * Each lookup is null-safe, so a camera that has no player, polling service or bounding-box
     * client simply skips that part.
     */
    override fun playCamera(gid: GidCamera) {

        players[gid]?.playAll(AMPOption.VIDEO)
        imagePollingServices[gid]?.start()
        boundingBoxClients[gid]?.startStreamingBoundingBoxes(0, 0)
    }

    /**
     * Clears the 415 list first, so every camera starts again from a clean slate before all
     * players, polling services and bounding-box streams restart.
     */
    override fun playAll() {
        doNotRetryList.clear()
        players.values.forEach { it.playAll(AMPOption.VIDEO) }
        imagePollingServices.values.forEach { it.start() }
        boundingBoxClients.values.forEach { it.startStreamingBoundingBoxes(0, 0) }
    }

    override fun stopCamera(gid: GidCamera) {
        players[gid]?.stopAll(AMPOption.VIDEO_AND_AUDIO)
        imagePollingServices[gid]?.stop()
        boundingBoxClients[gid]?.stopStreamingBoundingBoxes()
    }

    /**
     * Retry clients are stopped and removed before the players stop. A later startRetry then
     * always finds no client and creates a fresh one.
     */
    override fun stopAll() {
        retryClients.forEach {
            it.value.stop()
        }
        retryClients.clear()
        players.values.forEach { it.stopAll(AMPOption.VIDEO_AND_AUDIO) }
        imagePollingServices.values.forEach { it.stop() }
        boundingBoxClients.values.forEach { it.stopStreamingBoundingBoxes() }
    }

    /**
     * stopAll must run before the maps are cleared: once the entries are gone, the running players
     * and services can no longer be reached to stop them. retryClients is already emptied by
     * stopAll.
     */
    override fun releasePlayer() {
        stopAll()
        players.clear()
        imagePollingServices.clear()
        boundingBoxClients.clear()
        playerDelegates.clear()
        streamProviders.clear()
    }

    override fun addStream(camera: Camera, mode: MultiCameraPlayerMode, baseUrl: String) {

    }

    companion object {
        internal fun getMPDUrl(camera: Camera): String? {
            val site =
                MainController.getInstance().getSite(GidSite(camera.gidCamera.serverGid)) ?: return null
            val url = MainController.getInstance()
                .getGateway(site.gatewaySelected)?.socketClient?.protocol ?: return null
            val gid = site.gatewaySelected.gatewayGid
            val session = site.sessionToken
            val cameraGid = camera.gidCamera.cameraGid
            return "$url://$gid/mt/api/rest/v1/media?session=$session&cameraId=$cameraGid&t=live&format=mpd"
        }

        /**
         * Returns false when cameraInfo is null. Otherwise it returns true if the analytics add-on
         * is enabled or the link info lists any video analytic.
         */
        private fun isAnalyticsCamera(camera: Camera): Boolean {
            var isAnalytics = false
            camera.cameraInfo?.let {
                val anaAddon = it.analyticsInfoMap.isAnalyticsEnable
                val videoAnalytic = it.linkInfoMap.videoAnalytic.isNotEmpty()
                isAnalytics = anaAddon || videoAnalytic
            }
            return isAnalytics
        }
    }


    /**
     * Both paths store the parsed provider before calling addStream, so code running inside
     * addStream can already read its resolution. The WebRTC path returns early, so only one of the
     * two requests is made. Any failure, whether a parse exception, an error response or a network
     * failure, falls back to IMAGEPOLLING mode. A manifest that parses but reports a video size
     * the device cannot handle also ends in IMAGEPOLLING.
     */
    override fun fetchManifest(camera: Camera, baseUrl: String, gateway: Gateway) {
        if (MainController.getInstance().isConnectionWebRtcForObject(camera.gidCamera)) {
            MainController.getInstance()
                .getMpd(camera.gidCamera, null, null, null, object :
                    ResponseHandler.Listener<String> {
                    override fun onResponse(response: String) {
                        try {
                            val mpd = StreamProviderMPD(
                                AMPUtil.parseMPD(response),
                                MainController.getInstance().videoDimenSupportedByDevice
                            )
                            streamProviders[camera.gidCamera] = mpd

                            if (mpd.isVideoDimenSupportedByDevice()) {
                                addStream(camera, MultiCameraPlayerMode.VIDEOSTREAM, baseUrl)
                            } else {
                                addStream(camera, MultiCameraPlayerMode.IMAGEPOLLING, baseUrl)
                            }

                        } catch (e: Exception) {
                            addStream(camera, MultiCameraPlayerMode.IMAGEPOLLING, baseUrl)
                            Log.w(this@MultiCameraPlayerManager.javaClass.simpleName, "Fail to parse mpd: ${e.localizedMessage}")
                        }
                    }
                }, object : ResponseHandler.ErrorListener {
                    override fun onErrorResponse(errorBundle: ErrorBundle?) {
                        addStream(camera, MultiCameraPlayerMode.IMAGEPOLLING, baseUrl)
                    }
                })
            return
        }
        val apiService = gateway.obtetraService
        // getMPDUrl may return null, and that null is passed to the service unchanged.
        apiService.getStreamMPDLive(getMPDUrl(camera))
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    try {
                        // If the body is null, the !! throws inside the try, so an empty response
                        // also ends up in image-polling mode.
                        val mpd = StreamProviderMPD(
                            AMPUtil.parseMPD(response.body()!!.string()),
                            MainController.getInstance().videoDimenSupportedByDevice
                        )
                        streamProviders[camera.gidCamera] = mpd

                        if (mpd.isVideoDimenSupportedByDevice()) {
                            addStream(camera, MultiCameraPlayerMode.VIDEOSTREAM, baseUrl)
                        } else {
                            addStream(camera, MultiCameraPlayerMode.IMAGEPOLLING, baseUrl)
                        }

                    } catch (e: Exception) {
                        addStream(camera, MultiCameraPlayerMode.IMAGEPOLLING, baseUrl)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    addStream(camera, MultiCameraPlayerMode.IMAGEPOLLING, baseUrl)
                }
            })
    }


    override fun getPlayer(gid: GidCamera): AMPPlayer? {
        return players[gid]
    }

    override fun getService(gid: GidCamera): MultiCameraImagePollingService? {
        return imagePollingServices[gid]
    }

    /**
     * Only runs when video analytics is enabled globally and for this camera. An existing client
     * is reused and its listener is reset, so calling this twice never creates a second client for
     * the same camera.
     */
    protected fun startBoundingBoxClient(camera: Camera) {
        if (MainController.getInstance().isVideoAnalyticsEnabled() && isAnalyticsCamera(camera)) {
            val client = boundingBoxClients[camera.gidCamera] ?: BoundingBoxClient(camera.gidCamera)
            client.listener = WeakReference(this)
            boundingBoxClients[camera.gidCamera] = client
            client.startStreamingBoundingBoxes(0, 0)
        }
    }

    /**
     * Besides stopping the client, this clears any boxes already drawn on the camera's
     * displayable, so stale boxes do not stay on screen after the stream ends.
     */
    protected fun stopBoundingBoxClient(camera: Camera) {
        boundingBoxClients[camera.gidCamera]?.stopStreamingBoundingBoxes()
        listener?.get()?.apply {
            getStreamDisplayable(camera.gidCamera)?.clearBoundingBoxes()
        }
    }


    /**
     * Falls back to UNKNOWN both when the camera has no player and when the player's status is
     * null.
     */
    override fun getStatusForCamera(gid: GidCamera): AMPPlayerStatus {
        players[gid]?.status?.let {
            return it
        }
        return AMPPlayerStatus.UNKNOWN
    }

    /**
     * Size(0, 0) signals that no manifest has been parsed for this camera yet.
     */
    override fun getFullStreamResolutionForCamera(gid: GidCamera): Size {
        streamProviders[gid]?.getMaxResolution()?.let {
            return it
        }
        return Size(0, 0)
    }

    override fun displayBoundingBoxes(gid: GidCamera, boundingBoxes: BoundingBoxes) {
        listener?.get()?.getStreamDisplayable(gid)?.run {
            updateBoundingBoxes(boundingBoxes.boxesTypePerson, boundingBoxes.boxesTypeVehicle)
        }
    }

    /**
     * Returns 0 when the camera has no player.
     */
    override fun getCurrentTime(gid: GidCamera): Long {
        players[gid]?.let {
            return it.timestamp
        }
        return 0
    }


    /**
     * Every status is forwarded first. Only FINISHED and STOPPED also stop the bounding boxes and
     * turn the camera's current connection status into a user-facing error. Any connection status
     * not listed produces no error.
     */
    override fun playerStatusDidChange(camera: Camera, status: AMPPlayerStatus) {
        listener?.get()?.apply {
            playerStatusDidChagne(camera.gidCamera, status)
        }

        if (status === AMPPlayerStatus.FINISHED || status === AMPPlayerStatus.STOPPED) {
            stopBoundingBoxClient(camera)
            when (Util.getCameraConnectionStatus(camera.gidCamera).status) {
                ConnectionResult.Status.ERROR_SITE_REMOVED, ConnectionResult.Status.ERROR_SITE_UNREACHABLE -> {
                    listener?.get()?.errorDidReceived(
                        camera.gidCamera,
                        ApiErrorBundle(null, context.getString(R.string.fragment_camera_live_error_text_site))
                    )
                }
                ConnectionResult.Status.ERROR_CAMERA_UNREACHABLE, ConnectionResult.Status.ERROR_CAMERA_REMOVED -> {
                    listener?.get()?.errorDidReceived(
                        camera.gidCamera,
                        ApiErrorBundle(null, context.getString(R.string.fragment_camera_live_error_text_stream_not_available))
                    )
                }
                ConnectionResult.Status.ERROR_NETWORK -> {
                    listener?.get()?.errorDidReceived(
                        camera.gidCamera,
                        ApiErrorBundle(null, context.getString(R.string.fragment_camera_live_error_text_network))
                    )
                }
                else -> {
                }
            }
        }
    }

    override fun streamStatusDidChange(
        camera: Camera,
        stream: AMPStream,
        status: AMPPlayerNetworkWorkerStatus,
        error: AMPError?
    ) {
        // On OPENED, the listener first receives the stream's media info and then a BUFFERING
        // status, since playback has not started yet.
        if (status === AMPPlayerNetworkWorkerStatus.OPENED) {
            listener?.get()?.apply {
                mediaInfoDidReceivedForCamera(camera.gidCamera, stream)
            }
            listener?.get()?.apply {
                playerStatusDidChagne(camera.gidCamera, AMPPlayerStatus.BUFFERING)
            }
        } else if (status === AMPPlayerNetworkWorkerStatus.STOPPED) {
            // A STOPPED stream is retried unless the error says the user stopped it. A null error
            // counts as unexpected, so it is retried too.
            if (error == null || !(error.customCode == AMPError.USER_STOPPED)) {
                startRetry(camera.gidCamera)
            }
        } else if (status === AMPPlayerNetworkWorkerStatus.ERROR) {
            // A user-stopped error is not retried; only when it also carries response code 415 is
            // the camera recorded in doNotRetryList. Every other error, including a null one,
            // starts a retry. Bounding boxes are stopped on both branches.
            if (error != null && error.customCode == AMPError.USER_STOPPED) {
                if (error.responseCode == 415) {
                    doNotRetryList.add(camera.gidCamera)
                }
            } else {
                startRetry(camera.gidCamera)
            }
            stopBoundingBoxClient(camera)
        } else if (status === AMPPlayerNetworkWorkerStatus.ERROR) {
            if (error == null || !(error.customCode == AMPError.USER_STOPPED)) {
                startRetry(camera.gidCamera)
            }
            stopBoundingBoxClient(camera)
            listener?.get()?.errorDidReceived(
                camera.gidCamera,
                ApiErrorBundle(null, context.resources.getString(R.string.error_stream_unavailable))
            )

        } else if (status === AMPPlayerNetworkWorkerStatus.FINISHED) {
            // A FINISHED stream that the user did not stop is retried, and the camera is fetched
            // again from its site. The !! throws if MainController no longer knows the site.
            if (error == null || !(error.customCode == AMPError.USER_STOPPED)) {
                startRetry(camera.gidCamera)
                MainController.getInstance()
                    .getCameraFromSite(
                        MainController.getInstance()
                            .getSite(camera.gidCamera)!!,
                        camera.gidCamera.cameraGid,
                        null,
                        null
                    )
            }
        }
    }

    override fun timestampDidUpdate(
        camera: Camera,
        timestamp: Long,
        workerpostion: Long,
        playerPosition: Long
    ) {
        // Timestamps are forwarded only while the camera's player reports PLAYING, so updates
        // during buffering or after a stop are dropped.
        if (AMPPlayerStatus.PLAYING == getStatusForCamera(camera.gidCamera)) {
            listener?.get()?.apply {
                timestampDidUpdateForCamera(camera.gidCamera, timestamp, workerpostion, playerPosition)
            }
        }
    }

    /**
     * Every player error starts a retry before it is reported. The AMPError is wrapped with its
     * message and custom code for the listener.
     */
    override fun errorDidReceived(gid: GidCamera, error: AMPError) {

        startRetry(gid)
        listener?.get()?.apply {
            errorDidReceived(
                gid,
                AMPPlayerErrorBundle(error, error.message, error.customCode)
            )
        }
    }

    override fun imagePollingDidReceived(gid: GidCamera) {
        listener?.get()?.apply {
            imagePollingDidReceivedForCamera(gid)
        }
    }

    /**
     * Rebuilds the camera from MainController's current data with startStream set to true. Nothing
     * happens if the camera is no longer known.
     */
    override fun restartCamera(gid: GidCamera) {

        MainController.getInstance().getCamera(gid)?.let {
            addCamera(it, true)
        }
    }

    override fun onError(apiErrorBundle: ApiErrorBundle) {

    }


}
