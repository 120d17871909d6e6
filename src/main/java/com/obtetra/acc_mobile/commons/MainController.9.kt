package com.obtetra.acc_mobile.commons

import android.content.Context
import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.commons.dialog.DialogFactory
import com.obtetra.acc_mobile.commons.dialog.DialogFragmentConfirmation
import com.obtetra.acc_mobile.data.SystemCatalog
import com.obtetra.acc_mobile.data.events.notification.CameraEvent
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.data.gid.GidGateway
import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.data.objects.Site
import com.obtetra.acc_mobile.exception.ApiErrorBundle
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.exception.SocketErrorBundle
import com.obtetra.acc_mobile.models.request.HermesRegisterInfo
import com.obtetra.acc_mobile.models.response.AlarmInfo
import com.obtetra.acc_mobile.models.response.CameraInfo
import com.obtetra.acc_mobile.models.response.SiteInfo
import com.obtetra.acc_mobile.models.response.SiteLoginInfo
import com.obtetra.acc_mobile.networks.ApiClient
import com.obtetra.acc_mobile.networks.rest.HermesService
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import java.util.concurrent.ExecutorService

class MainController private constructor(val applicationContext: Context) {

    private lateinit var executorServiceCacheThread: ExecutorService
    internal lateinit var systemCatalog: SystemCatalog
    private var hermesService: HermesService? = null

    private fun showPasswordExpiredDialog() {
        // With no foreground activity, nothing is shown and the notice is lost.
        val currentActivity = ACCApplication.getCurrentActivity() ?: return
        // Looking the dialog up by tag keeps repeated -10 errors from stacking several copies.
        val fragment = currentActivity.supportFragmentManager.findFragmentByTag("expired_password_dialog") as? DialogFragmentConfirmation
        if (fragment == null) {
            val resources = currentActivity.resources
            val dialogFragmentConfirmation = DialogFactory.getDialogFragmentConfirmation(
                resources.getString(R.string.settings_sitelist_expired_password_dialog_title),
                resources.getString(R.string.settings_sitelist_expired_password_dialog_content),
                resources.getString(R.string.dialog_response_ok),
                AsyncResponseDialog.PositiveListener { }
            )
            dialogFragmentConfirmation.show(currentActivity.supportFragmentManager, "expired_password_dialog")
        }
    }

    internal fun fetchAllSitesFromGateway(gateway: Gateway, listener: ResponseHandler.Listener<Boolean>?) {
        fetchAllPublicSitesFromGateway(gateway, listener)
    }

    // Returns the sites of the gateway that are not manual sites
    internal fun getPublicSitesFromGateway(gidGateway: GidGateway): Set<Site> {
        val serverList = HashSet<Site>()
        for (site in systemCatalog.getSitesForGateway(gidGateway)) {
            if (!site.isManual) {
                serverList.add(site)
            }
        }
        return serverList
    }

    private fun getCamerasFromSite(site: Site, listener: ResponseHandler.Listener<Void>?) {
        val gatewaySelected = site.gatewaySelected
        val gateway = getGateway(gatewaySelected)
        val gid = GidSite(site.serverInfo.id)

        val socketClient = gateway?.socketClient

        if (gateway == null || socketClient == null) {
            // The listener is called before error handling so that a waiting caller is never left
            // without a reply.
            listener?.onResponse(null)
            handleWebServiceError(ApiErrorBundle(null, "GetCameras failed: gateway is null"), gid)
            return
        }

        socketClient.camerasGet(site.sessionToken, object : ResponseHandler.Listener<ArrayList<CameraInfo>> {

            // Reconciles the stored cameras with the response. For stored {a,b} and a response of
            // {b,c}, b is updated, c is added and a is deleted.
            override fun onResponse(cameraInfos: ArrayList<CameraInfo>) {
                // Id set of all cameras
                val toRemove = HashSet<String>()

                //make set of current cameras

                for (camera in getCameras(site.gidServer)) {
                    val camGid = camera.cameraInfo.id
                    toRemove.add(camGid)
                }

                // loop through response cameras
                // update info for existing cameras and remove from toRemove
                // add non existent cameras
                for (cameraInfo in cameraInfos) {
                    val gidCamera = GidCamera(site.gidServer, cameraInfo.id)

                    // Already have this camera
                    if (toRemove.contains(cameraInfo.id)) {
                        // get existing camera and update info
                        val camera = getCamera(gidCamera)
                        camera?.cameraInfo = cameraInfo
                        // remove since this is still present
                        toRemove.remove(cameraInfo.id)
                    } else {
                        // add the new camera
                        addCamera(site.gidServer, cameraInfo)
                    }
                    // Posted for every camera in the response, whether it was updated or newly
                    // added.
                    postCameraEvent(CameraEvent(gidCamera))
                }

                // delete non-existent cameras
                for (cameraId in toRemove) {
                    val gidCamera = GidCamera(site.gidServer, cameraId)
                    deleteCamera(gidCamera)
                }

                // onResponse returns Unit, so the elvis branch runs only when no listener is
                // given. A caller-supplied listener therefore replaces the camera list update
                // event.
                listener?.onResponse(null) ?: postCameraListUpdateEvent()
            }
        }, object : ResponseHandler.ErrorListener {
            override fun onErrorResponse(errorBundle: ErrorBundle) {
                listener?.onResponse(null)
                handleWebServiceError(errorBundle, gid)
            }
        })
    }

    private fun getAlertsFromSite(site: Site, listener: ResponseHandler.Listener<Void>?) {
        val gateway = getGateway(site.gidServer)
        if (gateway != null) {
            val socketClient = gateway.socketClient
            if (socketClient != null) {
                socketClient.alarmsGet(site.sessionToken, object : ResponseHandler.Listener<ArrayList<AlarmInfo>> {
                    override fun onResponse(alarmInfos: ArrayList<AlarmInfo>) {
                        //clear old alerts

                        deleteAlarms(site.gidServer)

                        // add the alarms and post an update for each
                        for (alarmInfo in alarmInfos) {
                            val alert = addAlarm(site.gidServer, alarmInfo)
                            postAlertUpdateEvent(alert)
                        }

                        // Same pattern as the camera list: the list update event is posted only
                        // when no listener is given.
                        listener?.onResponse(null) ?: postAlertListUpdateEvent()
                    }
                }, object : ResponseHandler.ErrorListener {
                    override fun onErrorResponse(bundle: ErrorBundle) {
                        listener?.onResponse(null)
                        handleWebServiceError(bundle, site.gidServer)
                    }
                })
            }
        }
    }

    private fun queryIntercomsFromSite(site: Site) {
        // skip when the app was launched by an intercom push notification
        if (FcmMessagingService.appLaunchedByPNType == FcmMessagingService.FcmNotificationType.INTERCOM) return
        // Runs on the cache executor, off the caller's thread.
        val queryIntercomsRunnable= QueryIntercomsRunnable(this, site)
        executorServiceCacheThread.execute(queryIntercomsRunnable)
    }

    // maps a socket error code to a site status
    private fun configureSiteStatusWithErrorCode(errorCode: Int): Site.SiteStatus {
        // Codes not listed map to NETWORK_ERROR. -10 also shows the expired password dialog as a
        // side effect.
        when (errorCode) {
            -12, -9, -7, -6, -4, -1 -> return Site.SiteStatus.INVALID_CREDENTIALS
            -10 -> {
                this.showPasswordExpiredDialog()
                return Site.SiteStatus.INVALID_CREDENTIALS
            }
            -5 -> return Site.SiteStatus.NETWORK_ERROR
            -3, -2 -> return Site.SiteStatus.UNREACHABLE
            else -> return Site.SiteStatus.NETWORK_ERROR
        }
    }

    internal fun reconnectGatewayToSite(site: Site?, siteInfo: SiteInfo, gidGateway: GidGateway) {
        if (siteInfo.isReachable) {
            if (site != null) {
                if (site.gatewaySelected == null) {
                    site.gatewaySelected = gidGateway
                    site.addGateway(gidGateway)
                } else {
                    // While the site is authenticated or authenticating, the current gateway is
                    // kept; the new one is only recorded as an alternative.
                    if (Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION != site.status
                        && Site.SiteStatus.AUTHENTICATED != site.status && Site.SiteStatus.AUTHENTICATING != site.status) {
                        site.gatewaySelected = gidGateway
                    }
                    site.addGateway(gidGateway)
                }
            } else {
                // A reachable report requires an existing site.
                throw NullPointerException()
            }
        } else if (site != null) {
            // An unreachable gateway clears the site only when it is the selected one. Its
            // resources are marked stale and the lists are refreshed.
            if (gidGateway == site.gatewaySelected) {
                site.status = Site.SiteStatus.UNREACHABLE
                site.gatewaySelected = null
                updateSiteResources(site, true)
                postAlertListUpdateEvent()
                postCameraListUpdateEvent()
            } else {
                site.addGateway(gidGateway)
            }
        } else {
            throw NullPointerException()
        }

    }

    internal fun loginToSite(site: Site, username: String, password: String, listener: ResponseHandler.Listener<SiteLoginInfo>?, errorListener: ResponseHandler.ErrorListener?) {
        val gateway = getGateway(site.gidServer)
        val socketClient = gateway?.socketClient
        // Returns without calling either listener when the gateway or its socket client is
        // missing.
        if (gateway == null || socketClient == null) {
            return
        }

        val sessionKey = site.sessionToken


        //skip when site reconnect is disabled

        if (shouldDisableSiteReconnect) {
            return
        }

        // A fresh login happens only when there is no session and none is already in progress.
        // Setting AUTHENTICATING before the call stops a second call from starting a duplicate
        // login.
        if (sessionKey.isEmpty() && Site.SiteStatus.CONNECTING != site.status && Site.SiteStatus.AUTHENTICATING != site.status) {
        //login and subscribe notifications

            site.status = Site.SiteStatus.AUTHENTICATING
            socketClient.login(username, password, site.gidServer.getServerGid(), object : ResponseHandler.Listener<SiteLoginInfo> {

                override fun onResponse(siteLoginInfo: SiteLoginInfo) {
                    site.sessionToken = siteLoginInfo.getmSession()
                    site.userId = siteLoginInfo.getUserId()
                    site.domainId = siteLoginInfo.getDomainId()

                    // Computed before updateSiteStatus below marks the site AUTHENTICATED. Retry
                    // is allowed unless the site was already authenticated when the reply arrived.
                    subscribeSiteNotification(socketClient, site, Site.SiteStatus.AUTHENTICATED != site.status)

                    updateSiteStatus(site.gidServer, Site.SiteStatus.AUTHENTICATED, true)
                    listener?.onResponse(siteLoginInfo)

                    val fcmToken = Settings.getFcmToken(applicationContext)

                    deviceRegisterPush(hermesService, HermesRegisterInfo(fcmToken, site.userId, site.domainId), site)

                }
            }, object : ResponseHandler.ErrorListener {
                override fun onErrorResponse(errorBundle: ErrorBundle) {
                    // Errors reaching this listener must be SocketErrorBundle; any other bundle
                    // type throws here.
                    var status = configureSiteStatusWithErrorCode((errorBundle as SocketErrorBundle).errorCode)
                    if (Site.SiteStatus.NETWORK_ERROR == status || Site.SiteStatus.INVALID_CREDENTIALS == status) {
                        deleteCameras(site.gidServer)
                        deleteAlarms(site.gidServer)
                        postCameraListUpdateEvent()
                        postAlertListUpdateEvent()
                    }

                    // With no stored username or password, a network error is reported as invalid
                    // credentials.
                    if ((site.username.isEmpty() || site.password.isEmpty()) && Site.SiteStatus.NETWORK_ERROR == status) {
                        status = Site.SiteStatus.INVALID_CREDENTIALS
                    }
                    updateSiteStatus(site.gidServer, status, true)
                    errorListener?.onErrorResponse(errorBundle)
                }
            })

        } else if (Site.SiteStatus.CONNECTING != site.status && Site.SiteStatus.AUTHENTICATING != site.status) {//session exists: register push token, subscribe notification

            site.status = Site.SiteStatus.CONNECTING

            val fcmToken = Settings.getFcmToken(applicationContext)

            deviceRegisterPush(hermesService, HermesRegisterInfo(fcmToken, site.userId, site.domainId), site)
            subscribeSiteNotification(socketClient, site, true)

        }
    }

    private fun subscribeSiteNotification(socketClient: ApiClient, site: Site, shouldRetry: Boolean) {
        socketClient.subscribeSiteNotification(site.gidServer, site.sessionToken, object : ResponseHandler.Listener<Void> {

            override fun onResponse(v: Void?) {
                // The status changes before cameras, alerts and intercoms are fetched, so those
                // requests run against an authenticated site.
                updateSiteStatus(site.gidServer, Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION, true)
                //populate cameras, alerts, intercoms
                getCamerasFromSite(site, null)
                getAlertsFromSite(site, null)
                queryIntercomsFromSite(site)
            }
        }, object : ResponseHandler.ErrorListener {
            override fun onErrorResponse(errorBundle: ErrorBundle) {
                if (errorBundle is SocketErrorBundle) {
                    when (errorBundle.errorCode) {
                        -7, -4, -1 -> if (shouldRetry) {
                            site.sessionToken = ""
                            site.userId = ""
                            site.domainId = ""
                            site.status = Site.SiteStatus.AUTHENTICATION_REQUIRE
                            loginToSite(site.gidServer, site.username, site.password, site.blueAccessToken, null, null)
                        } else {
                            getCamerasFromSite(site, null)
                            getAlertsFromSite(site, null)
                            queryIntercomsFromSite(site)
                            updateSiteStatus(site.gidServer, Site.SiteStatus.AUTHENTICATED, true)
                        }
                        else -> updateSiteStatus(site.gidServer, Site.SiteStatus.AUTHENTICATION_REQUIRE, true)
                    }
                } else {
                    updateSiteStatus(site.gidServer, Site.SiteStatus.AUTHENTICATION_REQUIRE, true)
                }
            }
        })
    }

    /**
     * A null site is ignored.
     */
    internal fun updateSiteResources(site: Site?, isStall: Boolean) {
        if (site != null) {
            updateAlerts(site, isStall)
            updateCameras(site, isStall)
        }
    }
}
