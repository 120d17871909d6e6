package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.data.ConnectionResult
import com.obtetra.acc_mobile.data.SystemCatalog
import com.obtetra.acc_mobile.data.events.notification.ConnectivityEvent
import com.obtetra.acc_mobile.data.events.notification.SiteStatusEvent
import com.obtetra.acc_mobile.data.gid.GidGateway
import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.data.objects.Site
import com.obtetra.acc_mobile.data.objects.Timeline.Timeline
import com.obtetra.acc_mobile.exception.ApiErrorBundle
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.models.response.IntercomStateInfo
import com.obtetra.acc_mobile.models.response.SiteInfo
import com.obtetra.acc_mobile.networks.ApiClient
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.acc_mobile.networks.webrtc.DataChannelClient
import com.obtetra.acc_mobile.utils.LogUtils
import com.obtetra.acc_mobile.utils.Util
import com.obtetra.bluenetworkclient.Response.SignalingInfo
import java.util.HashSet
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class MainController {
    internal val logger = LogUtils(this::class.java)

    internal lateinit var systemCatalog: SystemCatalog
    lateinit var mConnectionManager: ConnectionManager
    private val eventbus = EventBus.getDefault()
    private val executorServiceCacheThread: ExecutorService = Executors.newCachedThreadPool()
    // Runnable that will reconnect to gateways
    private var reconnectRunnable: Runnable? = null

    fun getRecordedTimelineForCamera(site: Site, cameraId: String, requestTime: Long, startTime: Long, endTime: Long, scope: String, storage: Timeline.Storage, listener: ResponseHandler.Listener<Timeline>, errorListener: ResponseHandler.ErrorListener) {
        // This needs a selected gateway that has a socket client. Otherwise the error listener is
        // called and no request is sent.
        if (site.gatewaySelected != null && getGateway(site.gatewaySelected) != null) {
            val socketClient = getGateway(site.gatewaySelected)?.socketClient
            if (socketClient != null) {
                // NOT_SUPPORTED is sent as an empty storage string. Every other value is sent as
                // its enum name.
                val storageType = if (Timeline.Storage.NOT_SUPPORTED.name == storage.name) {
                    ""
                } else storage.name
                // Epoch milliseconds are formatted in UTC with milliseconds, so 0 becomes
                // "1970-01-01T00:00:00.000Z".
                socketClient.timelineGet(site.sessionToken, cameraId, DateTime(startTime, DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), DateTime(endTime, DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), scope, storageType, RecordedTimelineListener(startTime, endTime, requestTime, storage, listener, errorListener), RecordedTimelineErrorListener(errorListener))
            } else {
                // Gateway has no socket client
                errorListener.onErrorResponse(ApiErrorBundle(null, "Get timeline failed: Socket not connected"))
            }
        } else {
            // No gateway is connected
            errorListener.onErrorResponse(ApiErrorBundle(null, "Get timeline failed: Gateway not connected"))
        }
    }
    /**
     * Hidden Site
     */
    /**
     * Add a hidden site to server list with unique key as the given site name
     */
    fun addPlaceholderSite(siteName: String, shouldFetchManualSite: Boolean) {
        // The placeholder is keyed by the site name. The UNKNOWN status event is posted whether or
        // not a fetch was started.
        val gidSite = addPlaceholderSite(siteName)
        if (shouldFetchManualSite) {
            fetchManualSiteFromAllConnectedGateway(getSite(gidSite))
        }
        postServerEvent(SiteStatusEvent(gidSite, Site.SiteStatus.UNKNOWN, true))
    }

    /**
     * Try to fetch the hidden site from every connected gateway
     */
    fun fetchManualSiteFromAllConnectedGateway(site: Site?) {
        if (site != null) {
            // Only gateways matching ConnectedGatewayPredicate are asked. A null site only logs a
            // warning.
            val gateways = systemCatalog.getGatewaysSync(ConnectedGatewayPredicate)
            for (gateway in gateways) {
                fetchManualSiteFromGateway(gateway, site)
            }
        } else {
            logger.warn("Fetch hidden site failed")
        }
    }


    /**
     * Fetch the sites available to the current user from the given gateway
     */
    fun fetchAllPublicSitesFromGateway(gateway: Gateway?, listener: ResponseHandler.Listener<Boolean>?) {
        // A missing gateway or socket is reported as false on the listener, not as an error.
        if (gateway == null) {
            listener?.onResponse(false)
            return
        }
        val socketClient = gateway.socketClient
        if (socketClient == null) {
            listener?.onResponse(false)
            return
        }
        val publicSitesListener = PublicSitesListener(socketClient, this@MainController, gateway, listener)
        val errorListener = object : ResponseHandler.ErrorListener {
            override fun onErrorResponse(error: ErrorBundle) {
                logger.warn("SitesGet failed: " + error.errorMessage)
                listener?.onResponse(false)
                return
            }
        }
        socketClient?.sitesGet(null, publicSitesListener, errorListener)
    }

    fun fetchAllManualSitesFromGateway(gateway: Gateway?) {
        // Manual sites sharing a name are fetched once per distinct name, using the first site
        // found with that name.
        val fetchedSiteNames = HashSet<String>()
        val sites = getSite(ManualSitePredicate)
        for (site in sites) {
            val siteName = site.name
            if (!fetchedSiteNames.contains(siteName)) {
                fetchManualSiteFromGateway(gateway, site)
            }
            fetchedSiteNames.add(siteName)
        }
    }

    fun fetchManualSiteFromGateway(gateway: Gateway?, site: Site) {
        val siteName = site.name
        val siteInfo = site.serverInfo
        fetchManualSiteFromGateway(gateway, siteName, siteInfo)
    }

    fun fetchManualSiteFromGateway(gateway: Gateway?, siteName: String, siteInfo: SiteInfo?) {
        // A null gateway throws, so callers must pass a gateway.
        if (gateway == null) {
            throw NullPointerException()
        }
        val socketClient = gateway.socketClient
        val listener = object : ResponseHandler.Listener<SiteInfo> {
            override fun onResponse(newSiteInfo: SiteInfo) {
                // First delete old manual site from list
                val manualGidSite = GidSite(siteName)
                var manualSite: Site? = getSite(manualGidSite)
                if (manualSite != null) {
                    deleteSite(manualGidSite, false)
                }
                val gid = gateway.gidGateway
                val newGid = GidSite(newSiteInfo.id)
                manualSite = getSite(newGid)
                // A site already known under the server id gets the new info, is marked manual and
                // is reconnected through this gateway instead of being added again.
                if (manualSite != null) {
                    // Existed site, reconnect to that site
                    manualSite!!.serverInfo = newSiteInfo
                    manualSite.setIsManual(true)
                    reconnectGatewayToSite(manualSite, newSiteInfo, gid)
                } else {
                    // New Site
                    addManualSite(gid, newSiteInfo)
                }
                val siteStatusEvent = SiteStatusEvent(newGid, Site.SiteStatus.UNKNOWN, true)
                postServerEvent(siteStatusEvent)
            }
        }
        // The error listener receives the caller's name and previous site info.
        val errorListener = ManualSiteErrorListener(this, gateway, siteInfo, siteName)
        socketClient.siteGetWithName(siteName, listener, errorListener)

    }

    /**
     * A site that is not found throws. Only authenticated sites are logged out, and deletion
     * happens only after the logout succeeds, so a failed logout leaves the site in the list.
     */
    fun deleteManualSite(gidSite: GidSite) {
        val site = getSite(gidSite)
                ?: throw NullPointerException()
        val status = site.status
        if (Site.SiteStatus.AUTHENTICATED == status || Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == status) {
            logoutSite(gidSite, true, object : ResponseHandler.Listener<Void> {
                override fun onResponse(aVoid: Void?) {
                    logger.info("Manual site Logout succeed")
                    deleteSite(gidSite, true)
                }
            }, object : ResponseHandler.ErrorListener {
                override fun onErrorResponse(error: ErrorBundle) {
                    logger.warn("Manual site Logout fail")
                }
            })
        }
    }

    /**
     * Open socketio gateway connection successfully
     *
     * if the gateway is known, mark it online, attach the new client and fetch its sites
     * else disconnect the new client
     */
    fun handleGatewayConnectionSuccessSocket(gidGateway: GidGateway, apiClient: ApiClient, listener: ResponseHandler.Listener<Boolean>) {
        var gateway: Gateway? = getGateway(gidGateway)

        // The gateway is marked online and given the new client before the fetch, so the site
        // request goes over this connection.
        if (gateway != null) {
            gateway.setGatewayOnline(true)
            gateway.socketClient = apiClient
            fetchAllSitesFromGateway(gateway, listener)
            apiClient.subscribeGatewayNotification()
        } else {
            //not found, turn off this connection
            apiClient.disconnect()
        }
    }

    /**
     * Register a WebRTC gateway for the given cluster and start ICE configuration
     * through cloud signaling.
     */
    fun handleGatewayConnectionSuccessWebRTC(signalingInfo: SignalingInfo?, clusterId: String, cloudAccessToken: String?, listener: ResponseHandler.Listener<Boolean>?) {
        // The cluster id is appended with no separator, so cluster "42" gives "Obtetra Cloud
        // Services42". The gateway is added as connected before ICE is configured.
        val gatewayName = "Obtetra Cloud Services$clusterId"
        val gidGateway = systemCatalog.addGateway(null, gatewayName, "N/A", Gateway.GatewayStatus.connected, Gateway.ConnectionType.WEBRTC)
        val gateway = systemCatalog.getGatewaySync(gidGateway)

        val client = DataChannelClient(gatewayName, "N/A")
        client.setCloudAccessToken(cloudAccessToken)
        client.setGidGateway(gidGateway)
        // The client is attached to the gateway before ICE configuration starts.
        gateway.socketClient = client
        client.configureICE(DataChannelClient.RTCSignalingType.CLOUD_SIGNALING, signalingInfo, listener)

    }

    /**
     * Connection error from socketio
     */
    fun handleGatewayConnectionError(gidGateway: GidGateway) {
        // An unknown gateway id is ignored.
        val gateway = getGateway(gidGateway)

        if (gateway != null) {
            updateGatewayStatus(gateway, Gateway.GatewayStatus.disconnected)
            if (gateway.socketClient != null) {
                gateway.socketClient.disconnect()
            }
        }
    }

    /**
     * Event broadcast to this controller when application went into background
     *
     *  Archive data and schedule a reconnect
     */
    fun handleApplicationWentIntoBackground() {
        // Archiving runs on the cached pool and is not awaited, so the caller returns at once.
        executorServiceCacheThread.execute {
            archive()
        }
        //handleApplicationWentIntoBackground to start reconnect after 1 min if not handleApplicationCameBackToForeground
        removeRunnableOnMainThread(reconnectRunnable)
        postOnMainThreadWithDelay(reconnectRunnable, 1 * 60 * 1000)
    }

    /**
     * Event broadcast to this controller when application came back to foreground
     * Cancel scheduled reconnection and start connection service
     */
    fun handleApplicationCameBackToForeground() {
        // Cancelling the delayed reconnect keeps it from firing after the connection manager has
        // already started.
        removeRunnableOnMainThread(reconnectRunnable)
        mConnectionManager.start()
    }

    /**
     * Event broadcast to this controller when Internet is available
     * or not available
     */
    fun handleConnectivityChanges() {
        val connectivityEvent = ConnectivityEvent(Util.isNetworkAvailable())
        eventbus.post(connectivityEvent)
    }

    /**
     * Disconnect all gateway connections
     */
    fun disconnectAllGateway() {
        val gateways = getAllGatewaysSync()
        for (gateway in gateways) {
            // The first-notification flag and count are cleared so the next site fetch counts from
            // the start again.
            gateway.setHasReceivedFirstSiteNotification(false)
            gateway.setReceivedSiteNotificationsCount(0)
            // WebRTC gateways are handed to handleDisconnectedGateway and then lose their client.
            // Other gateways only have their socket disconnected.
            if (gateway.connectiontype == Gateway.ConnectionType.WEBRTC) {
                val gatewayGid = gateway.gidGateway
                handleDisconnectedGateway(gatewayGid)
                gateway.socketClient = null
            } else {
                val socketClient = gateway.socketClient
                if (socketClient != null) {
                    socketClient.disconnect()
                }
            }
        }
    }

    fun refreshGatewaysAndSites(listener: ResponseHandler.Listener<Void>?) {
        val connectedGateways = systemCatalog.getGatewaysSync(ConnectedStatusPredicate)

        val gatewaysToUpdate = ConcurrentLinkedQueue<String>()

        // With no connected gateway, a reconnect is requested and the listener is answered at
        // once, without waiting for any site fetch.
        if (connectedGateways.isEmpty()) {
            //no connecting gateway try reconnect once
            mConnectionManager.reconnectAllGateways(listener)
            listener?.onResponse(null)
            return
        }

        //mark all connecting gateway
        for (gateway in connectedGateways) {
            val gidGateway = gateway.gidGateway
            gatewaysToUpdate.add(gidGateway.gatewayGid)
        }

        //fetch fresh folder from each connected gateway
        for (gateway in connectedGateways) {
            if (gateway.socketClient != null && gateway.socketClient.isConnected) {
                fetchAllSitesFromGateway(gateway, RefreshSitesListener(gatewaysToUpdate, gateway, listener))
            } else {
                val gidGateway = gateway.gidGateway
                gatewaysToUpdate.remove(gidGateway.gatewayGid)
                if (gatewaysToUpdate.isEmpty() && listener != null) {
                    listener!!.onResponse(null)
                }
            }
        }
    }

    fun checkIntercomState(gidSite: GidSite, cameraId: String, listener: ResponseHandler.Listener<IntercomStateInfo>?, errorListener: ResponseHandler.ErrorListener?) {
        Util.getSiteConnectionStatus(gidSite)
        val gateway = getGateway(gidSite)

        if (gateway != null && gateway.socketClient != null) {
            val site = getSite(gidSite)
            var sessionToken = site?.sessionToken
            // A missing site or token is sent as an empty token rather than failing the call.
            if (sessionToken == null) {
                sessionToken = ""
            }
            // Only successes pass through this wrapper. Errors go straight to the caller's error
            // listener.
            gateway.socketClient.getIntercomState(sessionToken, cameraId, object : ResponseHandler.Listener<IntercomStateInfo> {
                override fun onResponse(info: IntercomStateInfo) {
                    listener?.onResponse(info)
                }
            }, errorListener)
        } else {
            // No gateway is connected
            errorListener?.onErrorResponse(ApiErrorBundle(null, "Check intercom state failed: gateway or site is null"))
        }
    }

    fun startIntercom(gidSite: GidSite, cameraId: String, listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?) {
        // Check if active site
        val connectionStatus = Util.getSiteConnectionStatus(gidSite)
        // Unlike checkIntercomState, starting requires the site status to be CONNECTED.
        if (ConnectionResult.Status.CONNECTED == connectionStatus.status) {
            val gateway = getGateway(gidSite)

            if (gateway != null && gateway.socketClient != null) {
                val site = getSite(gidSite)
                var sessionToken = site?.sessionToken
                if (sessionToken == null) {
                    sessionToken = ""
                }
                gateway.socketClient.updateIntercomState(sessionToken, cameraId, "START", listener, errorListener)
            } else {
                // No gateway is connected
                errorListener?.onErrorResponse(ApiErrorBundle(null, "Start intercom failed: gateway is null or socket client is null"))
            }
        } else {
            // Site not found
            errorListener?.onErrorResponse(ApiErrorBundle(null, "Start intercom failed: site is null or not connected"))
        }
    }

    fun endIntercom(gidSite: GidSite, cameraId: String, listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?) {
        // Check if active site
        val connectionStatus = Util.getSiteConnectionStatus(gidSite)
        // Ending also requires the site status to be CONNECTED.
        if (ConnectionResult.Status.CONNECTED == connectionStatus.status) {
            val gateway = getGateway(gidSite)

            if (gateway != null && gateway.socketClient != null) {
                val site = getSite(gidSite)
                var sessionToken = site?.sessionToken
                if (sessionToken == null) {
                    sessionToken = ""
                }
                gateway.socketClient.updateIntercomState(sessionToken, cameraId, "END", listener, errorListener)
            } else {
                // No gateway is connected
                errorListener?.onErrorResponse(ApiErrorBundle(null, "End intercom failed: site is null or not connected"))
            }
        } else {
            // Site not found
            errorListener?.onErrorResponse(ApiErrorBundle(null, "End intercom failed: site is null or not connected"))
        }
    }

    /**
     * Sites are recorded only while the gateway is connected, yet a non-null reply still answers
     * true.
     */
    private inner class PublicSitesListener
    constructor(private val socketClient: ApiClient, private val mainController: MainController, private val gateway: Gateway, private val listener: ResponseHandler.Listener<Boolean>?) : ResponseHandler.Listener<Array<SiteInfo.SiteGroup>> {

        override fun onResponse(siteGroups: Array<SiteInfo.SiteGroup>) {
            if (siteGroups != null) {
                //If site online, listener will be trigger here
                if (Gateway.GatewayStatus.connected == gateway.status) {
                    for (siteGroup in siteGroups) {

                        for (siteInfo in siteGroup.sites) {
                            if (siteInfo != null) {
                                // The return value of the flag call decides whether the count
                                // restarts at 1 or grows by 1.
                                if (!gateway.setHasReceivedFirstSiteNotification(true)) {
                                    gateway.setReceivedSiteNotificationsCount(1)
                                } else {
                                    gateway.incReceivedSiteNotificationsCount(1)
                                }
                                //Data change for UI
                                mainController.updateOrAddSiteFromSiteInfo(siteInfo, gateway, siteGroup.name)
                            }
                        }
                    }

                }

                listener?.onResponse(true)
            } else {
                listener?.onResponse(false)
            }
        }
    }

    private inner class RecordedTimelineListener
    constructor(private val startTime: Long, private val endTime: Long, private val requestTime: Long, private val storage: Timeline.Storage, private val listener: ResponseHandler.Listener<Timeline>?, private val errorListener: ResponseHandler.ErrorListener) : ResponseHandler.Listener<Array<Timeline.Recording>> {

        override fun onResponse(recordings: Array<Timeline.Recording>) {
            // The recordings are copied into a same-sized array with a nullable element type
            // before the Timeline is built.
            val recordingsList = arrayOfNulls<Timeline.Recording>(recordings.size)
            System.arraycopy(recordings, 0, recordingsList, 0, recordings.size)

            listener?.onResponse(Timeline(startTime, endTime, requestTime, storage, recordingsList))
        }
    }

    /**
     * Errors are forwarded unchanged to the caller's error listener.
     */
    private inner class RecordedTimelineErrorListener
    constructor(private val errorListener: ResponseHandler.ErrorListener) : ResponseHandler.ErrorListener {

        override fun onErrorResponse(error: ErrorBundle) {
            errorListener.onErrorResponse(error)
        }
    }
}
