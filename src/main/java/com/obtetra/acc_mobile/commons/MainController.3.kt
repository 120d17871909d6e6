package com.obtetra.acc_mobile.commons

import android.content.Context
import com.obtetra.acc_mobile.activities.BaseActivity
import com.obtetra.acc_mobile.commons.dialog.IntercomCenter
import com.obtetra.acc_mobile.connection.ConnectionStatusManager
import com.obtetra.acc_mobile.data.CertificateInfo
import com.obtetra.acc_mobile.data.SystemCatalog
import com.obtetra.acc_mobile.data.events.notification.GatewayRemoveEvent
import com.obtetra.acc_mobile.data.events.notification.SiteStatusEvent
import com.obtetra.acc_mobile.data.gid.GidAlarm
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.data.gid.GidGateway
import com.obtetra.acc_mobile.data.gid.GidSavedView
import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.data.gid.IGidWithSite
import com.obtetra.acc_mobile.data.objects.Blue.BlueProfile
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView
import com.obtetra.acc_mobile.data.objects.Site
import com.obtetra.acc_mobile.exception.ApiErrorBundle
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.models.response.SiteInfoList
import com.obtetra.acc_mobile.models.response.SiteLoginInfo
import com.obtetra.acc_mobile.networks.rest.HermesService
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.acc_mobile.networks.webrtc.DataChannelClient
import com.obtetra.acc_mobile.utils.LogUtils
import com.obtetra.acc_mobile.utils.Util
import com.google.gson.GsonBuilder
import java.util.ArrayList
import java.util.concurrent.ExecutorService

import org.greenrobot.eventbus.EventBus
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainController(private val applicationContext: Context,
                     private val executorServiceCacheThread: ExecutorService,
                     internal val systemCatalog: SystemCatalog,
                     internal val logger: LogUtils,
                     private val eventbus: EventBus) {
    lateinit var blueProfile: BlueProfile
    private var keystoreManager: KeystoreManager? = KeystoreManager()
    /**
     * initHermesService runs during construction, after keystoreManager is set. It reads none of
     * the controller's other state.
     */
    private var hermesService: HermesService = initHermesService()

	fun addSavedView(savedView: SavedView): GidSavedView {
		// archive runs on the cache executor, not on the caller's thread.
		executorServiceCacheThread.execute(Runnable { archive() })
        return systemCatalog.addSavedView(savedView)
    }

    fun updateSiteCredentials(gidSite: GidSite, username: String, password: String) {
        systemCatalog.updateSiteCredentials(gidSite, username, password)
    }

    fun updateSiteStatus(gidSite: GidSite,
                         status: Site.SiteStatus,
                         isLoginAttempt: Boolean) {
        // A site missing from the catalog is ignored: its status is not stored and no
        // SiteStatusEvent is posted.
        if (systemCatalog.getServerSync(gidSite) != null) {
            systemCatalog.updateSiteStatus(gidSite, status)
            postServerEvent(SiteStatusEvent(gidSite, status, isLoginAttempt))
        }
    }

    fun updateSiteAsLoggedOut(
        gidSite: GidSite,
        shouldClearCredentials: Boolean
    ) {
        systemCatalog.updateSiteAsLoggedOut(gidSite, shouldClearCredentials)
    }

    fun deleteGateway(gidGateway: GidGateway) {
        systemCatalog.deleteGateway(gidGateway)
    }

    fun deleteSite(gidSite: GidSite, deleteCredentials: Boolean) {
        systemCatalog.deleteSite(gidSite,deleteCredentials)
    }

    fun deleteCamera(gidCamera: GidCamera) {
        systemCatalog.deleteCamera(gidCamera)
    }

    fun deleteCameras(gidSite: GidSite) {
        systemCatalog.deleteCamerasFromSite(gidSite)
    }

    fun deleteAlarm(gidAlarm: GidAlarm) {
        systemCatalog.deleteAlarm(gidAlarm)
    }

    fun deleteAlarms(gidSite: GidSite) {
        systemCatalog.deleteAlarms(gidSite)
    }

    fun deleteAllAlarms() {
        systemCatalog.deleteAllAlarms()
    }

    fun deleteSiteCredentials(siteId: String) {
        systemCatalog.deleteSiteCredential(siteId)
    }

    /**
     * Remove the gateway with all the sites connected to it
     */
    fun removeGateway(gidGateway: GidGateway,
                      listener: ResponseHandler.Listener<Void>?,
                      errorlistener: AsyncResponse.ErrorListener?){
        // Gateway cleanup runs only in the success callback. On failure, only the caller's
        // errorListener is notified.
        systemCatalog.processDeleteGatewayAndConnectedSites(gidGateway,
            { // On Delete successful
                val gateway = getGateway(gidGateway)
                // The socket is closed before the gateway is deleted from the catalog. The removal
                // event and the listener follow the deletion.
                if (gateway?.getSocketClient() != null) {
                    gateway.closeSocket()
                }
                deleteGateway(gidGateway)
                postGatewayEvent(GatewayRemoveEvent(gidGateway))
                listener?.onResponse(null)
            }, AsyncResponse.ErrorListener { error -> errorlistener?.onErrorResponse(error) })
    }

    /**
     * Remove the savedview
     */
    fun removeSavedView(gidSavedView: GidSavedView) {
        // The saved view is deleted synchronously before the archive is scheduled, so the
        // background archive sees the removal.
        systemCatalog.deleteSavedView(gidSavedView)
        executorServiceCacheThread.execute(Runnable { archive() })
    }

    /**
     * Log out of the site and report the result to the listeners
     */
    fun logoutSite(gidSite: GidSite,
                   shouldClearCredentials: Boolean,
                   listener: ResponseHandler.Listener<Void>?,
                   errorListener: ResponseHandler.ErrorListener?) {
        val site = getSite(gidSite)
        if (site != null) {
            // First thing we have to do is to unregister FCM Token from the Hermes server
            if (site.getHasSubscribedPushNotification()) {
                // The push token is unregistered before anything else. If that fails, only
                // errorListener is called: the web logout, credential removal and status change
                // never happen.
                deviceUnregisterPush(hermesService,
                    Settings.getFcmToken(applicationContext),
                    site.getUserId(),
                    site.getDomainId(),
                    ResponseHandler.Listener<Void> { // Successfully un-subscribe
                        site.setHasSubscribedPushNotification(false)
                        logoutFromWebEndpoint(site)
                        handleSiteLogoutSuccessful(gidSite, shouldClearCredentials)

                        listener?.onResponse(null)
                    },
                    ResponseHandler.ErrorListener { error -> errorListener?.onErrorResponse(error) })
            } else {
                logoutFromWebEndpoint(site)
                handleSiteLogoutSuccessful(gidSite, shouldClearCredentials)
                listener?.onResponse(null)
            }
        } else {
            errorListener?.onErrorResponse(ApiErrorBundle(
                null, "Logout site failed: Site is null"))
        }
    }

    /**
     * Log out of the site without reporting the result
     */
    fun logoutSite(gidSite: GidSite) {
        // This variant logs out of the web endpoint and fires the push unregister with empty
        // callbacks. It does not mark the site logged out or change its status.
        val site = getSite(gidSite)
        if(site != null) {
            logoutFromWebEndpoint(site)
            if (site.getHasSubscribedPushNotification()) {
                deviceUnregisterPush(hermesService,
                    Settings.getFcmToken(applicationContext),
                    site.getUserId(),
                    site.getDomainId(),
                    ResponseHandler.Listener<Void> { },
                    ResponseHandler.ErrorListener { })
            }
        }
    }

	fun registerNotificationBanners(activity:BaseActivity, alarmBanner:AlarmBanner, intercomCenter: IntercomCenter) {
		val notificationBannerManager = NotificationBannerManager.getInstance()
		notificationBannerManager.registerNotificationBanner(activity, alarmBanner, intercomCenter)
		// The current connection status is rebroadcast right after the banners are registered.
		ConnectionStatusManager.broadcast()
    }

    fun unRegisterNotificationBanners() {
        val notificationBannerManager = NotificationBannerManager.getInstance()
        notificationBannerManager.unRegisterNotificationBanner()
    }

    private fun logoutFromWebEndpoint(site: Site) {
        val gidGateway = site.getGatewaySelected()
        if (gidGateway == null || getGateway(gidGateway) == null) {
            logger.warn("Logout from WebEndPoint fail")
        }
        else {
            getGateway(gidGateway)?.socketClient?.logout(site.getGidServer(), site.getSessionToken())
        }

        // Stored credentials for this server are deleted even when no gateway was found for the
        // logout call.
        deleteSiteCredentials(site.getGidServer().getServerGid())
    }

    private fun handleSiteLogoutSuccessful(gidSite: GidSite, shouldClearCredentials: Boolean) {
        // The site is marked logged out first. The AUTHENTICATION_REQUIRE status event is posted
        // as a login attempt, and only if the site is still in the catalog.
        updateSiteAsLoggedOut(gidSite, shouldClearCredentials)
        updateSiteStatus(gidSite,
            Site.SiteStatus.AUTHENTICATION_REQUIRE, true)
    }

    private var loginSiteRunnable: (mainController: MainController,
                                    gidServer: GidSite,
                                    username: String,
                                    password: String,
                                    blueAccessToken: String?,
                                    listener: ResponseHandler.Listener<SiteLoginInfo>?,
                                    errorListener: ResponseHandler.ErrorListener?) -> Runnable =
        {
                mainController: MainController,
                gidServer: GidSite,
                username: String,
                password: String,
                blueAccessToken: String?,
                listener: ResponseHandler.Listener<SiteLoginInfo>?,
                errorListener: ResponseHandler.ErrorListener? ->
            Runnable() {
                val cb = mainController.systemCatalog.getCertManager().getTrustedCerts()
                val ciList = ArrayList<String>()
                for (c in cb) {
                    // Each trusted certificate is sent as its PEM, encrypted with the gateway cert
                    // entity and prefixed with ENCRYPTION_PREFIX.
                    ciList.add(Settings.ENCRYPTION_PREFIX + encryptString(c.pem, Settings.CERT_GATEWAY_TYPE))
                }

                // The trusted certificates above are encrypted before the site lookup. If the site
                // is gone, the Runnable returns here and neither listener is called.
                val site = systemCatalog.getServerSync(gidServer) ?: return@Runnable
                val selectedGateway = getGateway(site.getGatewaySelected())
                val socketClient = selectedGateway?.getSocketClient()
                // The selected-for-login flag is set here and cleared in both the success and the
                // error callbacks.
                site.setSelectedForLogin(true)
                site.setUserId(username)
                site.setPassword(password)
                site.setBlueAccessToken(blueAccessToken)


                socketClient?.login(gidServer, username, password, blueAccessToken, ciList,
                    object : ResponseHandler.Listener<SiteLoginInfo> {
                        override fun onResponse(response: SiteLoginInfo?) {
                            logger.info("Login successful")
                            site.setSelectedForLogin(false)

                            mainController.updateSiteStatus(gidServer,
                                Site.SiteStatus.AUTHENTICATED, true)

                            site.setTimeZone(response?.timezoneInfo)
                            site.setSessionToken(response?.sessionToken)
                            site.setDomainId(response?.domainId)

                            // This request is not awaited. subscribeSiteNotification, archive and
                            // the caller's listener run right after it is sent, so the blue ids
                            // and resources may not be updated yet.
                            socketClient.serversGetById(gidServer, object: ResponseHandler.Listener<Server> {
                                override fun onResponse(response: Server?) {
                                    if (response != null) {
                                        response.without_responseObj()
                                        val blueId = response.blueId
                                        // blueDefaultInfo.id is stored on the site as a String.
                                        site.blueDefaultId = response.blueDefaultInfo.id.toString()
                                        site.blueId = blueId
                                        updateSiteResources(site, false)

                                        socketClient.devicesGet(gidServer)
                                    }
                                }

                            }, object: ResponseHandler.ErrorListener {
                                override fun onErrorResponse(error: ErrorBundle?) {
                                    logger.error("serversGetById failed: " + error?.getMessage())
                                }

                            })

                            socketClient.subscribeSiteNotification(gidServer)

                            archive()
                            listener?.onResponse(response)
                        }
                    },object : ResponseHandler.ErrorListener {
                        override fun onErrorResponse(error: ErrorBundle?) {
                            logger.error(error?.message)
                            error?.let { processError(site, selectedGateway, it) }
                            // A supplied errorListener takes precedence. Only when the caller
                            // passes none is the error posted as a site event instead.
                            errorListener?.onErrorResponse(error) ?: error?.let { postSiteEvent(it, gidServer) }
                            site.setSelectedForLogin(false)

                            mainController.updateSiteStatus(gidServer,
                                Site.SiteStatus.AUTHENTICATION_REQUIRE, true)
                        }

                    })
            }
        }

    fun initHermesService(): HermesService {
        // getPushServiceUrl() values 1 and 2 select alternate push endpoints. Any other value uses
        // the default one.
        val pushServiceUrl = when (getPushServiceUrl()) {
            1 -> "https://push-preprod.example"
            2 -> "https://push-qa.example"
            else -> "https://push.example"
        }
        val gsonBuilder = GsonBuilder()
        val gson = gsonBuilder.create()
        val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl(pushServiceUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
        return retrofit.create(HermesService::class.java)
    }


    /**
     * Stuff to archive
     */
    fun archive () {
        // blueProfile is lateinit, so this throws UninitializedPropertyAccessException if archive
        // runs before it is assigned. That includes runs from login success and saved-view
        // changes.
        systemCatalog.setBlueProfile(blueProfile)
        systemCatalog.archive(applicationContext)
        archiveCredential()
        eventbus.unregister(this)
    }

    /**
     * Stuff to store securely
     */
    fun archiveCredential () {
        systemCatalog.archiveCredential()
    }

    /**
     * Return encrypted value
     */
    @Throws(Exception::class)
    fun encryptString(string: String, entity: String):String{
        // keystoreManager is created non-null but declared nullable. If it is ever set to null,
        // this throws NullPointerException.
        return keystoreManager!!.encryptString(string, entity)
    }

    /**
     * Return decrypted value
     */
    @Throws(Exception::class)
    fun decryptedString(string: String, entity: String):String{
        return keystoreManager!!.decryptString(string, entity)
    }

    fun isConnectionWebRtcForObject(gidWithSite: IGidWithSite?): Boolean {
        // A null id gives false. Otherwise the result is true only when the gateway found has a
        // DataChannelClient as its socket client.
        return if (gidWithSite == null)
            false
        else
            getGateway(GidSite(gidWithSite.getServerGid()))?.socketClient is DataChannelClient
    }

    fun isConnectionWebRtc(gidGateway: GidGateway?): Boolean {
        return if (gidGateway == null)
            false
        else
            getGateway(gidGateway)?.socketClient is DataChannelClient
    }

    /**
     * Sites are fetched and notifications subscribed only when the gateway has a socket client and
     * its stored fingerprint matches the reconnecting certificate.
     */
    fun handleReconnectedGateway(gidGateway: GidGateway, certificateInfo: CertificateInfo) {
        val gateway = getGateway(gidGateway)
        if (gateway != null) {
            val gatewaySocketClient = gateway.getSocketClient()
            if (gatewaySocketClient != null) {
                if (gateway.getFingerPrint() == certificateInfo.fingerPrint) {
                    // getGatewayOnline() is compared with false, so only an explicit false leads
                    // to the sitesGet probe. Any other value takes the else branch.
                    if (gateway.getGatewayOnline() == false) {
                        // An offline gateway is marked online and refetched only after sitesGet
                        // succeeds. If it fails, the gateway is kept offline.
                        gatewaySocketClient.sitesGet(null,
                            object : ResponseHandler.Listener<SiteInfoList?> {
                                override fun onResponse(response: SiteInfoList?) {
                                    // Get it back online
                                    gateway.setGatewayOnline(true)
                                    fetchAllSitesFromGateway(gateway, null)
                                    // Subscribe to gateway notifications
                                    gatewaySocketClient.subscribeGatewayNotification()
                                }
                            },
                            object : ResponseHandler.ErrorListener {
                                override fun onErrorResponse(error: ErrorBundle?) {
                                    gateway.setGatewayOnline(false)
                                    logger.warn("SitesGet failed")
                                }
                            })
                    } else {
                        fetchAllSitesFromGateway(gateway, null)
                        // Subscribe to gateway notifications
                        gatewaySocketClient.subscribeGatewayNotification()
                    }
                } else {
                    // On a data-channel connection that is not direct WebRTC, a fingerprint
                    // mismatch is ignored. Otherwise the user is shown a certificate warning.
                    if (gateway.isUsingWebrtcDataChannel() && !gateway.isUsingWebrtcDirect()) {
                        // Do nothing
                    } else {
                        showCertWarningDialog(gateway, certificateInfo.getFingerPrint(), gatewaySocketClient, null)
                    }
                }
            }
        }
    }

    fun handleDisconnectedGateway(gidGateway: GidGateway) {
        val gateway = getGateway(gidGateway)
        if (gateway != null) {
            // The gateway status changes first. Then every site attached to this gateway is
            // detached and reset to UNKNOWN, and the socket is disconnected last.
            updateGatewayStatus(gateway, Gateway.GatewayStatus.disconnected)

            var changed = false
            for (site in systemCatalog.getServersSync()) {
                if (site.disconnectGateway(gidGateway)) {
                    updateSiteResources(site, true)
                    updateSiteStatus(site.getGidServer(), Site.SiteStatus.UNKNOWN, false)
                    changed = true
                }
            }
            // Camera and alert list events are posted once, only if at least one site was
            // detached, rather than once per site.
            if (changed) {
                postCameraListUpdateEvent()
                postAlertListUpdateEvent()
            }
            if (gateway.getSocketClient() != null) {
                gateway.getSocketClient().disconnect()
            }

        } else {
            logger.warn("Could not find the gateway")
        }
    }

    fun handleConnectingGateway(gidGateway: GidGateway) {
        val gateway = getGateway(gidGateway)
        if (gateway != null) {
            updateGatewayStatus(gateway, Gateway.GatewayStatus.connecting)
        }
    }

    fun addGatewayWithIp (ip: String, port : String) {
        val obtetraService = Util.initObtetraService(ip, port)

        // The gateway is added with unknown status before its capabilities are requested. The
        // callback receives this new gateway to update.
        val newGateway = addGateway(obtetraService, ip, port, Gateway.GatewayStatus.unknown, Gateway.ConnectionType.SOCKET)
        val call = obtetraService.getGatewayCapabilities()
        call.enqueue(addGatewayWithIpCallback(this, ip, port, newGateway))
    }

    fun loginToSite(
        gidSite: GidSite, username: String, password: String,
        blueAccessToken: String,
        listener: ResponseHandler.Listener<SiteLoginInfo>?,
        errorListener: ResponseHandler.ErrorListener?
    ) {
        // The login Runnable runs on the cache executor. Both listeners are invoked from the
        // socket client's callbacks, not from the caller's thread.
        executorServiceCacheThread.execute(
            loginSiteRunnable(this, gidSite, username, password, blueAccessToken, listener, errorListener))
    }

    /**
     * Log into all available site with the same credentials
     * */
    fun loginToAllAvailableSites(
        sites: ArrayList<Site>,
        username: String,
        password: String
    ) {
        for (site in sites) {
            val status = site.getStatus()
            // Only sites in a status that still needs a login, and that have a selected gateway,
            // are logged in. Each uses its own stored blue access token.
            if (Site.SiteStatus.UNREACHABLE != status
                && Site.SiteStatus.UNKNOWN != status
                && Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION != status
                && Site.SiteStatus.AUTHENTICATED != status
                && site.getGatewaySelected() != null) {
                // No listeners are passed here, so login failures surface as site events.
                loginToSite(site.getGidServer(), username, password, site.getBlueAccessToken(), null, null)
            }
        }
    }

}
