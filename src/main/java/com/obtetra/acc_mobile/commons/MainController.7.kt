package com.obtetra.acc_mobile.commons

import android.content.Context
import com.obtetra.acc_mobile.data.events.notification.CameraEvent
import com.obtetra.acc_mobile.data.gid.GidAlarm
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.data.gid.GidGateway
import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.data.objects.Alarm
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.data.objects.PTZ.PTZContinuous
import com.obtetra.acc_mobile.data.objects.PTZ.PTZFieldOfView
import com.obtetra.acc_mobile.data.objects.Site
import com.obtetra.acc_mobile.models.response.AlarmInfo
import com.obtetra.acc_mobile.models.response.AlertNotification
import com.obtetra.acc_mobile.models.response.CameraInfo
import com.obtetra.acc_mobile.models.response.EntityInfo
import com.obtetra.acc_mobile.models.response.LinkInfo
import com.obtetra.acc_mobile.models.response.TriggerDigitalOutputResponse
import com.obtetra.acc_mobile.networks.ApiClient
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.acc_mobile.utils.FirebaseUtils
import com.obtetra.acc_mobile.utils.LogUtils
import com.obtetra.acc_mobile.utils.Util

class MainController(private val applicationContext: Context) {
    private val logger = LogUtils(this::class.java.simpleName)
    private var firebase: FirebaseUtils? = null

    fun processAlertUpdateReceived(alarmInfo: AlarmInfo, gidSite: GidSite) : GidAlarm {
        val gidAlert = GidAlarm(gidSite, alarmInfo.id)
        val alert = getAlarm(gidAlert)
        var acceptAlert = false
        if (alert != null) {
            val newState = alarmInfo.state
            val oldState = alert.state
            // An update that only repeats the known activation shows no banner; only a changed
            // most-recent activation on an ACTIVE alarm, or on one that was and still is ASSIGNED,
            // raises one.
            if (newState.equals("ACTIVE", ignoreCase = true)) {
                // The comparison must run before line 45 replaces alert.alarmInfo; afterwards both
                // sides would be the same activation and no banner could show.
                acceptAlert = alarmInfo.getMostRecentActivation() != alert.alarmInfo.getMostRecentActivation()
            } else if (newState.equals("ASSIGNED",
                    ignoreCase = true) && oldState === Alarm.AlarmStatus.ASSIGNED) {
                acceptAlert =
                    alarmInfo.getMostRecentActivation() != alert.alarmInfo.getMostRecentActivation()
            }
            alert.alarmInfo = alarmInfo
        } else {
            // A previously unknown alarm raises a banner only when it arrives ACTIVE; it is stored
            // in every state.
            acceptAlert = alarmInfo.state.equals("ACTIVE", ignoreCase = true)
            addAlarm(gidSite, alarmInfo)
        }
        if (acceptAlert) {
            val alert = AlertNotification(gidSite.serverGid, alarmInfo.name, alarmInfo.id)
            try {
                NotificationBannerManager.getInstance().addAlarm(alert)
            } catch (e: InterruptedException) {
                logger.warn("Failed to display notification banner: " + e.localizedMessage)
            }
        }
        logger.info("Notification: process alarm notification succeeded: ${alarmInfo.name} state: ${alarmInfo.state}")

        // Posted for every update, whether or not a banner was shown.
        postAlertUpdateEvent(gidAlert)
        return gidAlert
    }




    fun processCameraUpdate(socketClient: ApiClient, siteId: String?, cameraIds: ArrayList<String>?) {
        if ((siteId == null) || (cameraIds == null)) {
            return
        }

        val gidServer = GidSite(siteId)
        val gateway = getGateway(gidServer)
        val site = getSite(gidServer)
        if ((gateway == null) || (site == null)) {
            logger.warn("Notification: process camera notification failed: Gateway or Site not found")
            return
        }
        // Gateways that send END_OF_CATALOG gate camera updates on that flag; others fall back to
        // counting the first notifications.
        if (gateway.supportEndOfCatalog()) {
            if (!site.hasReceivedEndOfCatalogNotification) {
                logger.info("Notification: Camera notification waiting for END_OF_CATALOG")
                return
            }
        } else {
            if (!site.hasReceivedFirstCameraNotification) {
                val receivedCount = cameraIds.size
                val gidSite = site.getGidServer()
                val serverCameras = getCameras(gidSite)
                val expectedCount = serverCameras.size
                val totalCount = site.receivedCameraNotificationsCount + receivedCount
                // Notifications are ignored while the running total is within the known camera
                // count, while no cameras are known, or for any batch of exactly 50. With 120
                // cameras known, batches of 50, 50 and 20 bring the total to 50, 100 and 120, all
                // ignored; a following batch of 3 gives 123 > 120 and switches to accepting.
                if ((expectedCount == 0) || (totalCount <= expectedCount) ||
                    (receivedCount == 50)) {
                    logger.info("Notification: Ignore first camera notification. R($receivedCount, $totalCount/$expectedCount)")
                    // The ignored batch still counts towards the total, so later batches are
                    // measured against it.
                    site.receivedCameraNotificationsCount = totalCount
                    return
                } else {
                    logger.info("Notification: Camera notification now Accepting")
                    site.hasReceivedFirstCameraNotification = true
                }
            }
        }
        // Each chunk of at most 15 ids is a separate request with its own delete set, so a camera
        // is deleted only when its own chunk's response omits it. 40 ids give requests of 15, 15
        // and 10.
        Util.chunk(cameraIds, 15)
            .forEach { chunkData ->
                // Cameras of this chunk missing from the response are deleted
                val toBeDeletedCameraIds = HashSet(chunkData)
                socketClient.cameraGet(site.getSessionToken(), chunkData,
                    { cameraList ->
                        for (camera in cameraList) {
                            toBeDeletedCameraIds.remove(camera.id)
                            processCameraUpdateReceived(camera, gidServer)
                        }

                        for (cameraId in toBeDeletedCameraIds) {
                            deleteCamera(GidCamera(gidServer, cameraId))
                        }

                        // Posted once per chunk response, not once per notification.
                        postCameraListUpdateEvent()
                    },
                    CameraUpdateErrorListener(this, cameraIds, socketClient, site, gidServer)
                )
            }
    }

    fun processCameraUpdateReceived(cameraInfo: CameraInfo, gidSite: GidSite) : GidCamera {
        val gid = GidCamera(gidSite, cameraInfo.id)
        val camera = getCamera(gid)
        if (camera != null) {
            camera.setCameraInfo(cameraInfo)

            // Only updates to an existing camera post a CameraEvent here; a new camera is only
            // added.
            postCameraEvent(CameraEvent(camera.gidCamera))
        } else {
            addCamera(gidSite, cameraInfo)
        }
        logger.info("Notification: process camera notification succeeded: ${cameraInfo.name} : ${cameraInfo.connectionState}")
        return gid
    }

    fun processEndOfCatalog(siteId: String?) {
        if (siteId == null) {
            // A null site id is ignored silently.
            return
        }
        val site = getSite(GidSite(siteId))
        // An unknown site is skipped without error, yet the receipt is still logged.
        if (site != null) {
            site.hasReceivedEndOfCatalogNotification = true
        }
        logger.info("Notification: END_OF_CATALOG received.")
    }

    fun fetchEntities(gidAlarm: GidAlarm, listener: AsyncResponse.Listener<ArrayList<String>>,
                      errorListener: AsyncResponse.ErrorListener) {
        // Failures are reported in check order: alarm, site, selected gateway, then gateway
        // lookup.
        val alert = getAlarm(gidAlarm)
        if (alert != null) {
            val info = alert.alarmInfo
            val entityIds = info.getDigitalOutputsToActivate()
            val site = getSite(GidSite(gidAlarm.getServerGid()))
            if (site != null) {
                val labels = ArrayList<String>()
                if (site.getGatewaySelected() != null) {
                    val gateway = getGateway(site.getGatewaySelected())
                    if (gateway != null) {
                        // With no digital outputs the listener is answered at once with an empty
                        // list, since no request would ever complete it.
                        if (entityIds.size == 0) {
                            listener.onResponse(labels)
                        } else {
                            // One entityGet request per output id; every request's listeners share
                            // the same labels list and id list.
                            for (entityId in entityIds) {
                                val client = gateway.getSocketClient()
                                fetchEntity(client, site.getSessionToken(), entityId,
                                    FetchEntitiesListener(labels, entityIds, listener),
                                    FetchEntitiesErrorListener(labels, entityIds, listener)
                                )
                            }
                        }
                    } else {
                        errorListener.onErrorResponse(Error("Gateway is not connected"))
                    }
                } else {
                    errorListener.onErrorResponse(Error("Site is not connected"))
                }
            } else {
                errorListener.onErrorResponse(Error("Site is null"))
            }
        } else {
            errorListener.onErrorResponse(Error("Alarm is null"))
        }
    }

    fun triggerDigitalOutput(
        gidGateway: GidGateway,
        id: String?,
        session: String?,
        listener: AsyncResponse.Listener<TriggerDigitalOutputResponse>,
        errorListener: ResponseHandler.ErrorListener
    ) {
        val gateway = getGateway(gidGateway)
        if (gateway != null) {
            val client = gateway.getSocketClient()
            // A null id or session throws NullPointerException here instead of reaching
            // errorListener.
            client.triggerDigitalOutput(
                id!!,
                session!!,
                true,
                TriggerDigitalOutputListener(this, listener),
                TriggerDigitalOutputErrorListener(
                    this,
                    errorListener
                )
            )
        } else {
            // A missing gateway is reported with a null error.
            errorListener.onErrorResponse(null)
        }
    }

    private fun fetchEntity(
        socketClient: ApiClient, session: String, entityId: String,
        listener: AsyncResponse.Listener<EntityInfo>,
        errorListener: AsyncResponse.ErrorListener
    ) {
        socketClient.entityGet(session, entityId,
            FetchEntityListener(listener),
            FetchEntityErrorListener(errorListener)
        )
    }

    fun fetchEntitiesWithLinkInfos(
        site: Site?, linkInfos: ArrayList<LinkInfo>,
        listener: AsyncResponse.Listener<ArrayList<EntityInfo>>,
        errorListener: AsyncResponse.ErrorListener
    ) {
        val rst = ArrayList<EntityInfo>()
        if ((site != null) && (site.getGatewaySelected() != null)) {
            val gateway: Gateway? = getGateway(site.getGatewaySelected())
            if (gateway != null) {
                // An empty link list is answered at once with an empty result.
                if (linkInfos.size == 0) {
                    listener.onResponse(rst)
                } else {
                    for (info in linkInfos) {
                        val client = gateway.getSocketClient()
                        // Each entity is fetched by its link's source id, and all responses share
                        // the same result list.
                        fetchEntity(client, site.getSessionToken(), info.getSource(),
                            FetchEntitiesWithLinkInfosListener(this, rst, linkInfos, listener), FetchEntitiesWithLinkInfosErrorListener(
                                this,
                                rst,
                                linkInfos,
                                listener
                            )
                        )
                    }
                }
            } else {
                errorListener.onErrorResponse(Error("Gateway is not connected"))
            }
        } else {
            errorListener.onErrorResponse(Error("Site is not connected"))
        }
    }

    fun activatePTZPreset(cameraId: String?, presetId: Int, session: String?, apiClient: ApiClient,
                          listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?) {
        // These PTZ calls throw NullPointerException on a null camera id or session before any
        // request is sent.
        apiClient.ptzPresetActivate(cameraId!!, presetId, session!!, listener, errorListener)
    }

    fun startPTZTour(cameraId: String?, tourId: Int, session: String?, apiClient: ApiClient,
                     listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?) {
        apiClient.ptzTourStart(cameraId!!, tourId, session!!, listener, errorListener)
    }

    fun stopPTZTour(cameraId: String?, session: String?, apiClient: ApiClient, listener: ResponseHandler.Listener<Void>?,
                    errorListener: ResponseHandler.ErrorListener?) {
        apiClient.ptzTourStop(cameraId!!, session!!, listener, errorListener)
    }

    fun startPTZPattern(cameraId: String?, tourId: Int, session: String?, apiClient: ApiClient,
                        listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?) {
        apiClient.ptzPatternStart(cameraId!!, tourId, session!!, listener, errorListener)
    }

    fun stopPTZPattern(cameraId: String?, session: String?, apiClient: ApiClient,
                       listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?) {
        apiClient.ptzPatternStop(cameraId!!, session!!, listener, errorListener)
    }

    fun lockPTZ(cameraId: String?, session: String?, apiClient: ApiClient, listener: ResponseHandler.Listener<Void>?,
                errorListener: ResponseHandler.ErrorListener?) {
        apiClient.ptzUpdateLock(cameraId!!, true, session!!, listener, errorListener)
    }

    fun unlockPTZ(cameraId: String?, session: String?, apiClient: ApiClient, listener: ResponseHandler.Listener<Void>?,
                  errorListener: ResponseHandler.ErrorListener?) {
        apiClient.ptzUpdateLock(cameraId!!, false, session!!, listener, errorListener)
    }

    fun movePTZContinuous(cameraId: String?, session: String?, apiClient: ApiClient, ptzContinuous: PTZContinuous?,
                          listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?) {
        // A null ptzContinuous also throws before sending.
        apiClient.ptzMoveContinuous(cameraId!!, session!!, ptzContinuous!!, listener, errorListener)
    }

    fun movePTZMoveToField(cameraId: String?, session: String?, apiClient: ApiClient, ptzFieldOfView: PTZFieldOfView?,
                           listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?) {
        apiClient.ptzMoveToFieldOfView(cameraId!!, session!!, ptzFieldOfView!!, listener, errorListener)
    }

    /**
     * FirebaseInit function is to init Firebase module
     */
    fun firebaseInit() {
        // The analytics setting is reapplied on every call, while the FirebaseUtils instance is
        // created only once.
        FirebaseUtils.setFirebaseAnalyticsEnable(Settings.getDataCollectionEnable(applicationContext))
        if (firebase == null) {
            firebase = FirebaseUtils(applicationContext)
        }
    }


    /**
     * FirebaseCollect function is to track the gateway and site counts
     */
    fun firebaseCollect() {
        // Throws NullPointerException unless firebaseInit has run first.
        firebase!!.trackGateways(allGatewayCount)
        firebase!!.trackSites(validSiteCount)
    }
}
