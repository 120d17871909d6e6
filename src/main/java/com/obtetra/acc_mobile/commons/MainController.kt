package com.obtetra.acc_mobile.commons

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.collection.LruCache
import com.annimon.stream.function.Predicate
import com.obtetra.acc_mobile.commons.Auth.FedAuthenticator
import com.obtetra.acc_mobile.data.Constant
import com.obtetra.acc_mobile.data.SystemCatalog
import com.obtetra.acc_mobile.data.events.error.ApiErrorEvent
import com.obtetra.acc_mobile.data.events.query.AlertsLoadedEvent
import com.obtetra.acc_mobile.data.events.query.CamerasLoadedEvent
import com.obtetra.acc_mobile.data.gid.GidAlarm
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.data.gid.GidGateway
import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.data.gid.IGidWithSite
import com.obtetra.acc_mobile.data.objects.Alarm
import com.obtetra.acc_mobile.data.objects.Blue.BlueProfile
import com.obtetra.acc_mobile.data.objects.Camera
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView
import com.obtetra.acc_mobile.data.objects.Site
import com.obtetra.acc_mobile.models.response.AlarmInfo
import com.obtetra.acc_mobile.models.response.CameraInfo
import com.obtetra.acc_mobile.models.response.SiteInfo
import com.obtetra.acc_mobile.networks.ApiClient
import com.obtetra.acc_mobile.networks.rest.ObtetraService
import com.obtetra.acc_mobile.networks.rest.HermesService
import com.obtetra.acc_mobile.utils.DeviceUtil
import com.obtetra.acc_mobile.utils.FirebaseUtils
import com.obtetra.acc_mobile.utils.LogUtils
import com.obtetra.acc_mobile.utils.Util
import com.obtetra.bluenetworkclient.BlueServiceClient
import com.obtetra.bluenetworkclient.PreferenceHelper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.greenrobot.eventbus.EventBus
import com.obtetra.acc_mobile.activities.BaseActivity
import com.obtetra.acc_mobile.commons.dialog.IntercomCenter
import com.obtetra.acc_mobile.connection.ConnectionStatusManager
import com.obtetra.acc_mobile.data.CertificateInfo
import com.obtetra.acc_mobile.data.events.notification.GatewayRemoveEvent
import com.obtetra.acc_mobile.data.events.notification.SiteStatusEvent
import com.obtetra.acc_mobile.data.gid.GidSavedView
import com.obtetra.acc_mobile.exception.ApiErrorBundle
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.models.response.SiteInfoList
import com.obtetra.acc_mobile.models.response.SiteLoginInfo
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.acc_mobile.networks.webrtc.DataChannelClient
import com.google.gson.GsonBuilder
import java.util.ArrayList
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.obtetra.acc_mobile.data.ConnectionResult
import com.obtetra.acc_mobile.exception.SocketErrorBundle
import com.obtetra.acc_mobile.fragments.recorded_video.ampplayer.RecordedFragment
import com.obtetra.acc_mobile.models.response.AlertHistory
import java.util.HashSet
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import retrofit2.Call
import retrofit2.Callback
import com.obtetra.acc_mobile.data.events.notification.ConnectivityEvent
import com.obtetra.acc_mobile.data.objects.Timeline.Timeline
import com.obtetra.acc_mobile.models.response.IntercomStateInfo
import com.obtetra.bluenetworkclient.Response.SignalingInfo
import java.util.concurrent.ConcurrentLinkedQueue
import android.annotation.SuppressLint
import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.data.events.notification.IntercomCallEvent
import com.obtetra.acc_mobile.data.objects.InterCom.IntercomCall
import com.obtetra.acc_mobile.models.response.GatewayNotificationEventInfo
import com.obtetra.acc_mobile.networks.socket.io.RequestFactory
import com.obtetra.bluenetworkclient.Response.Organization
import com.obtetra.bluenetworkclient.Response.Profile
import com.obtetra.bluenetworkclient.Response.RegionalDeploymentInfo
import com.obtetra.acc_mobile.data.events.notification.CameraEvent
import com.obtetra.acc_mobile.data.objects.PTZ.PTZContinuous
import com.obtetra.acc_mobile.data.objects.PTZ.PTZFieldOfView
import com.obtetra.acc_mobile.models.response.AlertNotification
import com.obtetra.acc_mobile.models.response.EntityInfo
import com.obtetra.acc_mobile.models.response.LinkInfo
import com.obtetra.acc_mobile.models.response.TriggerDigitalOutputResponse
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.obtetra.acc_mobile.commons.dialog.DialogFactory
import com.obtetra.acc_mobile.commons.dialog.DialogFragmentConfirmation
import com.obtetra.acc_mobile.data.events.notification.FcmTokenUpdateEvent
import com.obtetra.acc_mobile.data.events.notification.GatewayStatusEvent
import com.obtetra.acc_mobile.models.request.HermesRegisterInfo
import java.io.IOException
import java.security.cert.CertificateException
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Response
import android.app.Activity
import com.obtetra.acc_mobile.connection.ConnectionStatus
import com.obtetra.acc_mobile.connection.ConnectionType
import com.obtetra.acc_mobile.data.events.notification.AlertListUpdateEvent
import com.obtetra.acc_mobile.data.events.notification.AlertUpdateEvent
import com.obtetra.acc_mobile.data.events.notification.CameraListUpdateEvent
import com.obtetra.acc_mobile.data.events.notification.GatewayEvent
import com.obtetra.acc_mobile.data.events.notification.SiteEvent
import com.obtetra.acc_mobile.models.response.MediaSpeakerInfo
import com.obtetra.bluenetworkclient.Request.CreateAccessTokenRequest
import com.obtetra.bluenetworkclient.Response.AccessToken
import com.obtetra.bluenetworkclient.Response.Clusters
import com.obtetra.bluenetworkclient.Response.FedLoginResponse
import com.obtetra.bluenetworkclient.Response.RegionSettings
import com.obtetra.bluenetworkclient.Response.Signin
import com.obtetra.bluenetworkclient.Response.Tenant
import okhttp3.RequestBody
import android.net.NetworkCapabilities
import android.util.Size
import com.obtetra.acc_mobile.commons.dialog.BottomSheetCameraFilter
import com.obtetra.bluenetworkclient.Installation
import com.obtetra.bluenetworkclient.Request.SignInReq
import com.obtetra.bluenetworkclient.Response.Configuration
import com.obtetra.bluenetworkclient.Response.Tenants
import com.obtetra.libampplayer.AMPUtil
import com.obtetra.acc_mobile.models.response.AlertHistoryList

/**
 * Holds catalog, connection and account state for the whole process; the constructor is private,
 * so the single instance comes from HOLDER through getInstance(). NAME_SHADOWING is suppressed for
 * inner names that reuse outer ones, such as the second alert value in processAlertUpdateReceived.
 */
@Suppress("NAME_SHADOWING")
@SuppressLint("CheckResult")
class MainController private constructor() {
    /**
     * Read once when the singleton is built, which happens lazily on the first getInstance() call,
     * so the application object must already exist at that point.
     */
    val applicationContext: Context = ACCApplication.getInstance()

    /**
     * Unbounded cached pool used for archive writes, site logins, Blue cloud tasks and talkdown
     * probes; blocking execute() calls are sent here because Android rejects network I/O on the
     * main thread.
     */
    val executorServiceCacheThread: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Single in-memory store behind every getter, add, update and delete in this class; archive()
     * and archiveCredential() persist it.
     */
    internal val systemCatalog = SystemCatalog()

    internal val logger = LogUtils(javaClass)

    /**
     * Main-looper handler shared by postOnMainThread, the delayed reconnect and
     * removeAllRunnableOnMainThread, so clearing it also cancels a pending reconnectRunnable.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Stays null until firebaseInit creates it; firebaseCollect dereferences it with !!, so
     * firebaseInit has to run first.
     */
    private var firebase: FirebaseUtils? = null

    /**
     * Built in startup and rebuilt whenever pushServiceUrl is assigned; the push methods receive
     * it as an argument or read it here, and most of them skip work when it is null.
     */
    private var hermesService: HermesService? = null

    /**
     * Left null when KeystoreManager construction fails in startup; encryptString and
     * decryptedString then throw.
     */
    private var keystoreManager: KeystoreManager? = null

    /**
     * installDefaultEventBus makes this bus the process default and throws if
     * EventBus.getDefault() was already created, so this controller has to be constructed before
     * anything else touches the default bus.
     */
    private val eventbus = EventBus.builder()
            .logNoSubscriberMessages(false).installDefaultEventBus()

    // Runnable that will reconnect to gateways
    private var reconnectRunnable: Runnable = ReconnectRunnable(this)

    /**
     * Check if software keypad is used
     */
    var hasSoftwareKeyboard: Boolean = DeviceUtil.hasSoftwareKeyboard(ACCApplication.getInstance())
        private set

    /**
     * Assigned in startup from the stored profile or a built-in default; the Blue properties and
     * switch methods mutate this object in place, and archive() copies it back into the catalog.
     * Reading it before startup throws UninitializedPropertyAccessException.
     */
    lateinit var blueProfile: BlueProfile

    /**
     * Replaced by switchBlueRegionDeployment and switchBlueInstance; every fetch* and Blue request
     * below reads the current value at call time.
     */
    lateinit var blueServiceClient: BlueServiceClient

    /**
     * Created last in startup; handleApplicationCameBackToForeground, refreshGatewaysAndSites and
     * both Blue login methods need startup to have finished.
     */
    lateinit var mConnectionManager: ConnectionManager

    /**
     * Null until startup; the thumbnail cache helpers dereference it with !!, so calling them
     * before startup throws.
     */
    var cameraThumbnailCache: LruCache<String, Bitmap>? = null

    /**
     * Rebuilt with the new base URL each time the Blue deployment or instance is switched, so it
     * follows blueProfile.baseUrl.
     */
    lateinit var federatedAuthenticator: FedAuthenticator

    /**
     * Order matters: the catalog is loaded before blueProfile is read, and the Blue client,
     * authenticator and connection manager are built from that profile's baseUrl. A second call
     * rebuilds the cache, services and managers again; only the EventBus registration is skipped
     * when already done.
     */
    fun startup(appContext: Context?) {
        logger.info("startup")

        cameraThumbnailCache = Util.configureImageCache()

        // The connectivity receiver is registered only on API 24 and newer; on older releases this
        // method adds no receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerConnectivityReceiver()
        }

        // EventBus throws when the same subscriber registers twice, so the check keeps a repeated
        // startup from failing here.
        if (!eventbus.isRegistered(this)) {
            eventbus.register(this)
        }

        // A keystore failure is logged and swallowed, so startup continues and the encryption
        // helpers fail later instead.
        try {
            keystoreManager = KeystoreManager()
        } catch (e: Exception) {
            logger.error("Error initializing keystore: " + e.localizedMessage)
        }

        firebaseInit()

        // Runs before systemCatalog.load below, so the gateway and site counts it reports are
        // those held by the catalog before loading.
        firebaseCollect()

        // Endpoint depends on the pushServiceUrl setting; see initHermesService.
        hermesService = initHermesService()

        systemCatalog.load(appContext)

        // When no profile is stored, a default one is created with region "USA", the production
        // Blue instance and a fixed base URL; getBlueProfile is called twice, once to test and
        // once to use.
        this.blueProfile = if (systemCatalog.getBlueProfile() != null)
            systemCatalog.getBlueProfile()
        else
            BlueProfile(
                null, null, null, "USA",
                Constant.BLUE_INSTANCE.PRODUCTION, "https://cloud.vendor.example/"
            )

        // The client is bound to the profile's baseUrl, so a stored profile keeps pointing at the
        // deployment chosen in a previous session.
        blueServiceClient =
            com.obtetra.bluenetworkclient.Util.initObtetraCloudService(ACCApplication.getInstance(), this.blueProfile.baseUrl)

        federatedAuthenticator = FedAuthenticator(ACCApplication.getInstance(), this.blueProfile.baseUrl)

        mConnectionManager = ConnectionManager()
    }

    val allGatewayCount: Int get() = systemCatalog.getGatewayCount()

    val allSiteCount: Int get() = systemCatalog.getSiteCount()

    val allSavedViewCount: Int get() = systemCatalog.getSavedViewCount()

    val allGatewaysSync: Collection<Gateway> get() = systemCatalog.getAllGatewaysSync()

    /**
     * Copies the catalog's collection into a new List on each read, so callers can iterate it
     * while the catalog changes.
     */
    val allSitesSync: List<Site> get() {
        return systemCatalog.getServersSync().toList()
    }

    val allCamerasSync: Collection<Camera> get() {
        return systemCatalog.getCamerasSync()
    }

    fun getAllAlertsSync(): Collection<Alarm> {
        return systemCatalog.getAlertsSync()
    }

    fun getAllSavedViewSync(): ArrayList<SavedView> {
        return systemCatalog.getSavedViewsSync()
    }

    /**
     * Counts sites that have at least one gateway attached; for example, three sites where one has
     * no gateway give 2. startup passes this value to Firebase.
     */
    val validSiteCount: Int get() {
        var count = 0

        for (site in systemCatalog.getServersSync()) {
            if (site.getGateways().size > 0) {
                count++
            }
        }

        return count
    }

    fun getGateway(gidGateway: GidGateway): Gateway? {
        return systemCatalog.getGatewaySync(gidGateway)
    }

    /**
     * Resolves through the site's selected gateway only, not through the site's other gateways;
     * returns null when the site is unknown or has no selection.
     */
    fun getGateway(gidSite: GidSite): Gateway? {
        val site = getSite(gidSite)

        var gateway: Gateway? = null
        if (site != null && site.gatewaySelected != null) {
            gateway = getGateway(site.gatewaySelected)
        }

        return gateway
    }

    /**
     * Walks camera to site to selected gateway; a missing link at any step gives null.
     */
    fun getGateway(gidCamera: GidCamera): Gateway? {
        var gateway: Gateway? = null

        val site = getSite(gidCamera)

        if (site != null && site.gatewaySelected != null) {
            gateway = getGateway(site.gatewaySelected)
        }

        return gateway
    }

    fun getGateways(predicate: Predicate<Gateway>): List<Gateway> {
        return systemCatalog.getGatewaysSync(predicate).toList()
    }

    /**
     * Any object carrying a site id, such as a camera or alarm gid, resolves to the socket client
     * of its site's selected gateway; a null gid or missing gateway gives null.
     */
    fun getAPIClient(gid: IGidWithSite?): ApiClient? {
        val gateway = if (gid == null) {
            null
        } else {
            getGateway(GidSite(gid.serverGid))
        }

        return gateway?.socketClient
    }

    /**
     * Same lookup as getAPIClient but returns the Gateway itself.
     */
    fun getGatewayUsedBySiteObject(gid: IGidWithSite?): Gateway? {
        return if (gid == null) {
            null
        } else {
            getGateway(GidSite(gid.serverGid))
        }
    }

    fun getSite(gidSite: GidSite): Site? {
        return systemCatalog.getServerSync(gidSite)
    }

    /**
     * Requires the camera to be present in the catalog; a GidCamera for a camera not yet loaded
     * yields null even when its site exists.
     */
    fun getSite(gidCamera: GidCamera): Site? {
        val camera = getCamera(gidCamera)

        var site: Site? = null

        if (camera != null && camera.gidCamera != null) {
            site = getSite(GidSite(camera.gidCamera.serverGid))
        }

        return site
    }

    fun getSite(predicate: Predicate<Site>): Collection<Site> {
        return systemCatalog.getSite(predicate)
    }

    fun getCamera(gidCamera: GidCamera): Camera? {
        return systemCatalog.getCameraSync(gidCamera)
    }

    fun getCameras(gidSite: GidSite): Collection<Camera> {
        return systemCatalog.getCamerasForSiteSync(gidSite)
    }

    fun getAlarm(gidAlarm: GidAlarm): Alarm? {
        return systemCatalog.getAlarmSync(gidAlarm)
    }

    fun getAlarms(gidSite: GidSite): Collection<Alarm> {
        return systemCatalog.getAlertsForSiteSync(gidSite)
    }

    fun getSiteUsedBySiteObject(gid: IGidWithSite?): Site =
            systemCatalog.getServerUsedByServerObjectSync(gid)

    fun gatewayExist(ip: String, port: String): Boolean = systemCatalog.gatewayExist(ip, port)

    /**
     * The catalog reports -1 when the saved view is absent; that is mapped to 0, so a missing view
     * and the first view return the same index.
     */
    fun getSavedViewIndex(savedView: SavedView): Int {
        val index = systemCatalog.getSavedViewIndex(savedView)
        return if (index == -1) 0 else index
    }

    /**
     * Get all connected gateway, and servers from each connected gateway
     */
    val allGatewaysAndServers: Unit
        get() {
            // Reading this Unit property starts an asynchronous query; results go to
            // AllGatewaysAndServersListener, and any error is published as ApiErrorEvent(null)
            // rather than returned.
            systemCatalog.getGateways(
                AllGatewaysAndServersListener(this),
                object : AsyncResponse.ErrorListener {
                    override fun onErrorResponse(e: Error) {
                        postErrorEvent(ApiErrorEvent(null))
                    }
                })
        }

    /**
     * Get all cameras from synchronized storage
     */
    val allCameras: Unit
        get() = postQueryEvent(CamerasLoadedEvent(allCamerasSync))

    /**
     * Get all alerts from synchronized storage
     */
    val allAlerts: Unit
        get() = postQueryEvent(AlertsLoadedEvent(getAllAlertsSync()))

    // User Settings Persistence.
    //=========================================================================
    fun getUsername(siteId: String?): String? = systemCatalog.getUsername(siteId)
    fun getPassword(siteId: String?): String? = systemCatalog.getPassword(siteId)
    fun setUsername(siteId: String?, username: String?) {
        systemCatalog.setUsername(siteId, username)
    }
    fun setPassword(siteId: String?, password: String?) {
        systemCatalog.setPassword(siteId, password)
    }

    fun setBlueCredentials(
        username: String?,
        upn: String?,
        domain: String?,
        password: String?
    ) {
        // loginToBlue stores username and password with null upn and domain, while
        // loginToBlueFederated stores email, upn and domain with a null password.
        systemCatalog.setBlueCredential(username, upn, domain, password)
    }
    /**
     * These getters turn a null stored value into an empty string, so callers cannot tell an unset
     * credential from an empty one.
     */
    val usernameBlue: String get() = systemCatalog.getUsernameBlue() ?: ""
    val fedUpnBlue: String get() = systemCatalog.getFedUpnBlue() ?: ""
    fun getPasswordBlue(): String = systemCatalog.getPasswordBlue() ?: ""
    val domainBlue: String get() = systemCatalog.getDomainBlue() ?: ""

    /**
     * Stored in the default preferences under "cookie"; when absent the getter returns the
     * non-empty placeholder "defaultCookie" rather than an empty string.
     */
    var blueServiceCookie: String
        get() {
        return PreferenceHelper.defaultPrefs(applicationContext)
                .getString("cookie", "defaultCookie") ?: "defaultCookie"
    }

        set(value) {
        // apply() writes to disk asynchronously, but the new value is visible to the getter at
        // once.
        PreferenceHelper.defaultPrefs(applicationContext)
            .edit().putString("cookie", value).apply()
    }

    /**
     * Stored under "expiring_date"; an empty string means no expiry has been saved.
     */
    var blueServiceCookieExpiringDate: String
        get() {
        return PreferenceHelper.defaultPrefs(applicationContext).getString("expiring_date", "")
            ?: ""
    }

        set(value) {
        PreferenceHelper.defaultPrefs(applicationContext).edit().putString("expiring_date", value)
            .apply()
    }

    /**
     * Add gateway object to system catalog
     *
     * @return GID of newly added Gateway Object
     */
    fun addGateway(
        obtetraService: ObtetraService?,
        ip: String,
        port: String,
        status: Gateway.GatewayStatus,
        connectionType: Gateway.ConnectionType
    ): GidGateway = systemCatalog.addGateway(obtetraService, ip, port, status, connectionType)

    /**
     * The add* methods return the gid the catalog assigns, which later lookups use as the key.
     */
    fun addSite(gidGateway: GidGateway, siteInfo: SiteInfo): GidSite =
            systemCatalog.addSite(gidGateway, siteInfo)

    fun addManualSite(gidGateway: GidGateway, siteInfo: SiteInfo): GidSite =
            systemCatalog.addManualSite(gidGateway, siteInfo)

    fun addPlaceholderSite(name: String): GidSite = systemCatalog.addPlaceholderSite(name)

    fun addCamera(gidSite: GidSite, cameraInfo: CameraInfo): GidCamera =
            systemCatalog.addCamera(gidSite, cameraInfo)

    fun addAlarm(gidSite: GidSite, alarmInfo: AlarmInfo): GidAlarm =
            systemCatalog.addAlarm(gidSite, alarmInfo)


	/**
	 * The saved view is in the catalog when this returns, but archive() runs later on the pool, so
	 * the write to storage may not have finished.
	 */
	fun addSavedView(savedView: SavedView): GidSavedView {
		val gidSavedView = systemCatalog.addSavedView(savedView)
		executorServiceCacheThread.execute(Runnable { archive() })
        return gidSavedView
    }

    fun updateSiteCredentials(gidSite: GidSite, username: String, password: String) {
        systemCatalog.updateSiteCredentials(gidSite, username, password)
    }

    /**
     * isLoginAttempt travels inside the SiteStatusEvent so subscribers can tell status changes
     * from login flows apart from background ones.
     */
    fun updateSiteStatus(gidSite: GidSite,
                         status: Site.SiteStatus,
                         isLoginAttempt: Boolean) {
        // An unknown gid is ignored: neither the status nor the event is updated.
        if (systemCatalog.getServerSync(gidSite) != null) {
            systemCatalog.updateSiteStatus(gidSite, status)
            postServerEvent(SiteStatusEvent(gidSite, status, isLoginAttempt))
        }
    }

    fun updateSiteAsLoggedOut(
        gidSite: GidSite,
        shouldClearCredentials: Boolean
    ) {
        // shouldClearCredentials is passed straight to the catalog, which decides what is cleared.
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
                      listener: ResponseHandler.Listener<Void?>?,
                      errorlistener: AsyncResponse.ErrorListener?){
        // The catalog removes the gateway's sites first; only on success is the socket closed, the
        // gateway deleted and GatewayRemoveEvent published. The gateway is looked up before
        // deleteGateway so its socket can still be reached.
        systemCatalog.processDeleteGatewayAndConnectedSites(gidGateway,
            { // On Delete successful
                val gateway = getGateway(gidGateway)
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
        // Deletion is immediate; persisting the change happens later on the pool.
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
        // With push subscribed, the Hermes unregister must succeed before the web logout, local
        // logout and caller callback happen; a Hermes error only reaches errorListener and leaves
        // the site logged in. Without a subscription the logout completes synchronously.
        val site = getSite(gidSite)
        if (site != null) {
            // First thing we have to do is to unregister FCM Token from the Hermes server
            if (site.getHasSubscribedPushNotification()) {
                deviceUnregisterPush(hermesService,
                    Settings.getFcmToken(applicationContext),
                    site.getUserId(),
                    site.getDomainId(),
                    ResponseHandler.Listener<Void> { // Successfully un-subscribe
                        // The subscription flag is cleared before logging out so later code sees
                        // the device as no longer registered for this site.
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
            // An unknown site is reported to errorListener with a message instead of throwing.
            errorListener?.onErrorResponse(ApiErrorBundle(
                null, "Logout site failed: Site is null"))
        }
    }

    /**
     * Log out of the site without reporting the result
     */
    fun logoutSite(gidSite: GidSite) {
        // Unlike the variant with listeners, this one does not mark the site logged out or change
        // its status, sends the web logout before the push unregister, and ignores the unregister
        // result.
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

	/**
	 * ConnectionStatusManager.broadcast() runs after the banners are registered, so they receive a
	 * status broadcast right away.
	 */
	fun registerNotificationBanners(activity:BaseActivity, alarmBanner:AlarmBanner, intercomCenter: IntercomCenter) {
		val notificationBannerManager = NotificationBannerManager.getInstance()
		notificationBannerManager.registerNotificationBanner(activity, alarmBanner, intercomCenter)
		ConnectionStatusManager.broadcast()
    }

    fun unRegisterNotificationBanners() {
        val notificationBannerManager = NotificationBannerManager.getInstance()
        notificationBannerManager.unRegisterNotificationBanner()
    }

    /**
     * Sends a logout for the site's session over the selected gateway's socket when one exists,
     * then deletes the stored site credentials in both cases.
     */
    private fun logoutFromWebEndpoint(site: Site) {
        val gidGateway = site.getGatewaySelected()
        if (gidGateway == null || getGateway(gidGateway) == null) {
            logger.warn("Logout from WebEndPoint fail")
        }
        else {
            getGateway(gidGateway)?.socketClient?.logout(site.getGidServer(), site.getSessionToken())
        }

        // Credentials are keyed by the site's server gid, the same key getUsername and getPassword
        // use.
        deleteSiteCredentials(site.getGidServer().getServerGid())
    }

    /**
     * The site is marked logged out first and then set to AUTHENTICATION_REQUIRE, which also
     * publishes a SiteStatusEvent flagged as a login attempt.
     */
    private fun handleSiteLogoutSuccessful(gidSite: GidSite, shouldClearCredentials: Boolean) {
        updateSiteAsLoggedOut(gidSite, shouldClearCredentials)
        updateSiteStatus(gidSite,
            Site.SiteStatus.AUTHENTICATION_REQUIRE, true)
    }

    /**
     * The pushServiceUrl setting selects the base URL: 1 and 2 pick the two alternate endpoints,
     * and any other value, including 0, picks the default one. A new Retrofit instance with a
     * plain Gson converter is built on every call.
     */
    fun initHermesService(): HermesService {
        val pushServiceUrl = when (this.pushServiceUrl) {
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
        // The in-memory Blue profile is copied into the catalog before the catalog is written, so
        // profile changes made through the setters are saved with it; credentials are written
        // last.
        systemCatalog.setBlueProfile(blueProfile)
        systemCatalog.archive(applicationContext)
        archiveCredential()
    }

    /**
     * Stuff to store securely
     */
    fun archiveCredential () {
        // Delegates to the catalog's separate credential store.
        systemCatalog.archiveCredential()
    }

    /**
     * Return encrypted value
     */
    @Throws(Exception::class)
    fun encryptString(string: String, entity: String):String{
        // keystoreManager is null until startup creates it, and stays null if that failed; then
        // this throws NullPointerException.
        return keystoreManager!!.encryptString(string, entity)
    }

    /**
     * Return decrypted value
     */
    @Throws(Exception::class)
    fun decryptedString(string: String, entity: String):String{
        // Same precondition as encryptString: throws when startup did not create the keystore
        // manager.
        return keystoreManager!!.decryptString(string, entity)
    }

    /**
     * WebRTC is detected from the type of the selected gateway's socket client; a null gid or a
     * missing gateway gives false.
     */
    fun isConnectionWebRtcForObject(gidWithSite: IGidWithSite?): Boolean {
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
     * Acts only when the gateway and its socket client exist. A matching certificate fingerprint
     * resumes the gateway; a mismatch either shows the certificate warning or is ignored for
     * WebRTC data channels that are not direct.
     */
    fun handleReconnectedGateway(gidGateway: GidGateway, certificateInfo: CertificateInfo) {
        val gateway = getGateway(gidGateway)
        if (gateway != null) {
            val gatewaySocketClient = gateway.getSocketClient()
            if (gatewaySocketClient != null) {
                // The stored fingerprint is the certificate the user accepted earlier; equality
                // means the reconnected endpoint presents the same certificate.
                if (gateway.getFingerPrint() == certificateInfo.fingerPrint) {
                    if (gateway.getGatewayOnline() == false) {
                        // An offline gateway is probed with sitesGet first; only a successful
                        // answer puts it back online before sites are refetched and notifications
                        // subscribed.
                        gatewaySocketClient.sitesGet(null,
                            object : ResponseHandler.Listener<SiteInfoList?> {
                                override fun onResponse(response: SiteInfoList?) {
                                    // Get it back online
                                    gateway.setGatewayOnline(true)
                                    // Sites are refetched with no listener, so completion is seen
                                    // only through catalog events.
                                    fetchAllSitesFromGateway(gateway, null)
                                    // Subscribe to gateway notifications
                                    gatewaySocketClient.subscribeGatewayNotification()
                                }
                            },
                            object : ResponseHandler.ErrorListener {
                                override fun onErrorResponse(error: ErrorBundle?) {
                                    // A failed probe keeps the gateway offline, so
                                    // updateGatewayStatus publishes no status events for it.
                                    gateway.setGatewayOnline(false)
                                    logger.warn("SitesGet failed")
                                }
                            })
                    } else {
                        // An already-online gateway skips the probe and goes straight to
                        // refetching sites and subscribing.
                        fetchAllSitesFromGateway(gateway, null)
                        // Subscribe to gateway notifications
                        gatewaySocketClient.subscribeGatewayNotification()
                    }
                } else {
                    // A data-channel gateway that is not using WebRTC direct skips the certificate
                    // warning entirely.
                    if (gateway.isUsingWebrtcDataChannel() && !gateway.isUsingWebrtcDirect()) {
                        // Do nothing
                    } else {
                        // The warning dialog is shown with a null listener, so the dialog outcome
                        // is not reported back to a caller.
                        showCertWarningDialog(gateway, certificateInfo.getFingerPrint(), gatewaySocketClient, null)
                    }
                }
            }
        }
    }

    /**
     * Marks the gateway disconnected, detaches it from sites, marks those sites' cameras and
     * alarms stale, resets their status to UNKNOWN without a login flag, and finally disconnects
     * its socket.
     */
    fun handleDisconnectedGateway(gidGateway: GidGateway) {
        val gateway = getGateway(gidGateway)
        if (gateway != null) {
            updateGatewayStatus(gateway, Gateway.GatewayStatus.disconnected)

            var changed = false
            for (site in systemCatalog.getServersSync()) {
                // A site counts as changed only when disconnectGateway returns true for it.
                if (site.disconnectGateway(gidGateway)) {
                    updateSiteResources(site, true)
                    updateSiteStatus(site.getGidServer(), Site.SiteStatus.UNKNOWN, false)
                    changed = true
                }
            }
            // List-update events are published once after the loop, not once per site.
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

    /**
     * The gateway is added with status unknown before its capabilities are known;
     * AddGatewayWithIpCallback receives the new gid to continue from the REST answer.
     */
    fun addGatewayWithIp (ip: String, port : String) {
        val obtetraService = Util.initObtetraService(ip, port)

        val newGateway = addGateway(obtetraService, ip, port, Gateway.GatewayStatus.unknown, Gateway.ConnectionType.SOCKET)
        val call = obtetraService.getGatewayCapabilities()
        call.enqueue(AddGatewayWithIpCallback(this, ip, port, newGateway))
    }

    fun loginToSite(
        gidSite: GidSite, username: String, password: String,
        blueAccessToken: String,
        listener: ResponseHandler.Listener<SiteLoginInfo>?,
        errorListener: ResponseHandler.ErrorListener?
    ) {
        // The login Runnable runs on the cache executor. Neither listener is invoked from the
        // caller's thread.
        executorServiceCacheThread.execute(
            LoginSiteRunnable(this, gidSite, username, password, blueAccessToken, listener, errorListener))
    }

    /**
     * Log into all available site with the same credentials
     * */
    fun loginToAllAvailableSites(
        sites: ArrayList<Site>,
        username: String,
        password: String
    ) {
        // Skips sites that are unreachable, of unknown status or already authenticated, and sites
        // with no selected gateway; for example a site in AUTHENTICATION_REQUIRE with a selected
        // gateway is logged in. No listeners are attached.
        for (site in sites) {
            val status = site.getStatus()
            if (Site.SiteStatus.UNREACHABLE != status
                && Site.SiteStatus.UNKNOWN != status
                && Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION != status
                && Site.SiteStatus.AUTHENTICATED != status
                && site.getGatewaySelected() != null) {
                loginToSite(site.getGidServer(), username, password, site.getBlueAccessToken(), null, null)
            }
        }
    }

    /**
     * Clears every camera, then queries each authenticated site; the caller's listener fires once
     * the shared set of pending sites becomes empty.
     */
    fun getAllCamerasFromSites(listener: ResponseHandler.Listener<Void>) {
        systemCatalog.deleteAllCameras() //make sure camera list is clean
        val resultSet: HashSet<Site> = HashSet()
        var site: Site
        val systemCatalogCameras = systemCatalog.serversSync
        for (i in systemCatalogCameras.indices) {
            site = systemCatalogCameras.elementAt(i)
            if ((site.status == Site.SiteStatus.AUTHENTICATED || site.status == Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION)) {
                // Each site is put into resultSet before its query starts, because
                // CamerasSiteCompletionListener removes it and fires the caller when the set is
                // empty.
                resultSet.add(site)
                getCamerasFromSite(site, CamerasSiteCompletionListener(resultSet, site, listener))
            } else {
                val gidSite = site.gidServer
                // Cameras of sites that are not authenticated are deleted for that site as well.
                deleteCameras(gidSite)
            }
        }
        // With no authenticated site nothing would ever complete the set, so the caller is
        // answered at once.
        if (resultSet.size == 0 ) //if there were no sites to query, respond right away
            listener.onResponse(null)
    }

    /**
     * Every error answer here is posted to the main thread; the success path is handled by
     * CameraFromSiteListener, which also posts to the main thread.
     */
    fun getCameraFromSite(site: Site?, cameraId: String?, listener: ResponseHandler.Listener<CameraInfo>?, errorListener: ResponseHandler.ErrorListener?) {
        if(site?.gatewaySelected == null){
            postOnMainThread(CameraSiteNotFoundRunnable(errorListener))
            return
        }
        // The !! assertions repeat the null check made just above.
        val gateway = getGateway(site!!.gatewaySelected!!)
        val socketClient = gateway?.socketClient
        if(socketClient == null){
            postOnMainThread(Runnable {
                errorListener?.onErrorResponse(ApiErrorBundle(null, "Couldn't get camera from site: SocketClient is null"))
            })
            return
        }
        // The session token comes from the site object passed in, not from the catalog.
        socketClient.cameraGet(site.sessionToken, cameraId, CameraFromSiteListener(this, site, cameraId, listener, errorListener), CameraFromSiteErrorListener(this, site, cameraId, listener, errorListener))
    }

    /**
     * Same pending-set scheme as getAllCamerasFromSites, using AlertsSiteCompletionListener.
     */
    fun getAllAlertsFromSites(listener: ResponseHandler.Listener<Void>) {
        deleteAllAlarms() ////make sure alert list is clean
        val resultSet: HashSet<Site> = HashSet()
        val systemCatalogCameras = systemCatalog.serversSync
        for (i in systemCatalogCameras.indices) {
            val site = systemCatalogCameras.elementAt(i)
            if ((Site.SiteStatus.AUTHENTICATED == site.status || Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == site.status)) {
                resultSet.add(site)
                getAlertsFromSite(site, AlertsSiteCompletionListener(resultSet, site, listener))
            } else {
                // Alarms of sites that are not authenticated are removed per site.
                systemCatalog.deleteAlarms(site.gidServer)
            }
        }
        if (resultSet.size == 0) //if there were no sites to query, respond right away
            listener.onResponse(null)
    }

    /**
     * Socket path for the MPD: the site comes from the camera's gid and the gateway from that
     * site's selected gateway.
     */
    fun getMpd(gidCamera: GidCamera,
               t: String?,
               t_min: String?,
               t_max: String?,
               listener: ResponseHandler.Listener<String>,
               errorListener: ResponseHandler.ErrorListener){


        val site = systemCatalog.getSiteAssociatedWithSiteObject(gidCamera)
        val gateway: Gateway? = getGateway(site.gidServer)
        if(gateway == null){
            logger.info("Could not get mpd snapshot: Gateway is null")
            // A missing gateway is reported through errorListener rather than thrown.
            errorListener.onErrorResponse(SocketErrorBundle("Gateway is null"))
            return
        }
        val sessionToken = site.sessionToken
        val cameraId: String = gidCamera.cameraGid

        // mediaGetMpd takes t_max before t_min, the reverse of this method's parameter order.
        gateway.socketClient.mediaGetMpd(cameraId, sessionToken, t, t_max, t_min, listener, MpdErrorListener(errorListener) )
    }


    /**
     * REST path for the MPD through the gateway's ObtetraService; a null service is reported with
     * an ApiErrorBundle wrapping a NullPointerException.
     */
    fun getMpdFromRest(camera: Camera, site: Site, gateway: Gateway, time: String?, t_min: String?, t_max: String?,  listener: ResponseHandler.Listener<String>, errorListener: ResponseHandler.ErrorListener) {

        val restService: ObtetraService? = gateway.obtetraService //Api Rest Client
        if (restService == null) {
            errorListener.onErrorResponse(ApiErrorBundle(NullPointerException(), "Obtetra Service is null"))
            return
        }
        // The live URL is computed only when time is null, the live case used by getLiveStreamMPD.
        val url: String = if (time == null) Util.computeMPDUrlLive(gateway, site, camera.gidCamera.cameraGid) else ""

        val call = restService.getStreamMPDLive(url)
        call.enqueue(MpdRestCallback(time,gateway,site,camera,errorListener,listener))
    }


    /**
     * Work runs on the pool through TalkdownStatusTask, and both outcomes are delivered to the
     * listeners on the main thread.
     */
    fun getAudioTalkdownStatus(gidCamera: GidCamera, obtetraService: ObtetraService?, listener: ResponseHandler.Listener<HashSet<Constant.AudioContentType?>>?, errorListener: ResponseHandler.ErrorListener?){

        executorServiceCacheThread.execute(
                TalkdownStatusTask(this, gidCamera, listener, errorListener, obtetraService)
        )
    }

    /**
     * Proceeds only when Util reports the camera's connection as CONNECTED; otherwise the error
     * bundle from that status is passed to errorListener.
     */
    fun getLiveSnapshot(gidCamera: GidCamera, width: Int, height: Int, lowerQuality: Boolean, shouldScaleBitmap: Boolean, listener: ResponseHandler.Listener<Bitmap>?, errorListener: ResponseHandler.ErrorListener?) {
        // 'Live' sender is using socket streaming

        val connectionStatus = Util.getCameraConnectionStatus(gidCamera)

        if (connectionStatus.status === ConnectionResult.Status.CONNECTED) {
            val gateway: Gateway? = getGateway(gidCamera)
            val socketClient = gateway?.socketClient

            if (socketClient == null) {
                errorListener?.onErrorResponse(ApiErrorBundle(null, "GetLiveSnapshot failed: Gateway or api client is null"))
                return
            }

            val cameraId = gidCamera.cameraGid                        //Camera id associated with video stream
            // The session can be null here when the camera's site cannot be resolved;
            // getRecordedSnapshot sends an empty string in that case.
            val session: String? = getSite(gidCamera)?.sessionToken //Session token for authorization
            val type = "jpeg"                                         // MEDIA_IMAGE_TYPE
            val container = "video"                                   // MEDIA_CONTAINER_TYPE
            val metadata: String? = null

            // Passing null start, max and min times asks for a live frame rather than a seek.
            socketClient.mediaGet(cameraId, session, type, container, metadata,
                    width, height, lowerQuality, shouldScaleBitmap, null,
                    null, null, listener,
                    object : ResponseHandler.ErrorListener {
                        override fun onErrorResponse(errorBundle: ErrorBundle) {
                            // The caller hears about the error before handleWebServiceError, which
                            // may clear the site session and start a relogin.
                            errorListener?.onErrorResponse(errorBundle)


                            handleWebServiceError(errorBundle, GidSite(gidCamera.serverGid))
                        }
                    })
        } else {
            errorListener?.onErrorResponse(connectionStatus.errorBundle)
        }

    }

    fun getRecordedSnapshot(gidCamera: GidCamera, width: Int, height: Int, lowerQuality: Boolean, shouldScaleBitmap: Boolean, timestamp: String?, listener: ResponseHandler.Listener<Bitmap?>?, errorListener: ResponseHandler.ErrorListener?) {
        val connectionStatus = Util.getCameraConnectionStatus(gidCamera)

        if(connectionStatus.status === ConnectionResult.Status.CONNECTED) {
            // The requested timestamp is parsed with Joda DateTime.parse, so it must be an
            // ISO-8601 string.
            val startTimeStr = Util.getMediaTimeStamp(timestamp)
            val requestedDateTime = DateTime.parse(timestamp)
            // seek bounds 2.5 seconds either side of the requested time
            val seekMaxTime = Util.getMediaTimeStamp(requestedDateTime.plus(2500))
            val seekMinTime = Util.getMediaTimeStamp(requestedDateTime.minus(2500))
            val gateway = getGateway(gidCamera)
            val socketClient = gateway?.socketClient


            if(socketClient != null) {
                val cameraId = gidCamera.getCameraGid()
                val type = "jpeg"               //MEDIA_IMAGE_TYPE
                val container = "video"         //MEDIA_CONTAINER_TYPE
                val metadata: String? = null
                // A missing session is sent as an empty string.
                val session = getSite(gidCamera)?.sessionToken
                        ?: ""   //Session token for authorization
                socketClient.mediaGet(cameraId, session, type, container, metadata,
                        width, height, lowerQuality, shouldScaleBitmap, startTimeStr,
                        seekMaxTime, seekMinTime,
                        listener,
                        object : ResponseHandler.ErrorListener {
                            override fun onErrorResponse(errorBundle: ErrorBundle) {
                                errorListener?.onErrorResponse(errorBundle)


                                handleWebServiceError(errorBundle, getSite(gidCamera)?.gidServer)
                            }
                        })
            }
        }else{
            errorListener?.onErrorResponse(connectionStatus.errorBundle)
        }
    }

    // Reports -1 for no gateway, else the offset in ms where video is found (15000, 10000, 5000) or -1. The first check is 15
    // s after the start for NEXT and 15 s before it otherwise, e.g. start 10:00:00 with NEXT
    // checks 10:00:15.
    fun isExtendedVideoAvailable(gidGateway: GidGateway, session: String, cameraId: String, videoStartTime: DateTime, extendedVideoType: RecordedFragment.ExtendedVideoType, listener: ResponseHandler.Listener<Int>) {

        // A missing gateway is answered synchronously with -1 before any network call.
        val gateway = getGateway(gidGateway)

        if(gateway == null) {
            listener.onResponse(-1) //-1 signals that no gateway was found
            return
        }

        val socketClient = gateway.socketClient

        val checkTime = when (RecordedFragment.ExtendedVideoType.NEXT == extendedVideoType) {
            true -> videoStartTime.plusMillis(15000)
            else -> videoStartTime.minusMillis(15000)
        }
        // ExtendedVideoAvailableListener receives the socket client, camera, session, start time
        // and direction so it can send further checks after this first one.
        isExtendedVideoAvailable( socketClient, cameraId, session, checkTime, ExtendedVideoAvailableListener(this@MainController, listener, extendedVideoType, videoStartTime, socketClient, cameraId, session) )
    }

    /**
     * Checks for recorded media in a window of 2.5 seconds either side of requestTime; for a
     * request at 10:00:15 the window runs from 10:00:12.5 to 10:00:17.5. mediaCheck takes the
     * start, then max, then min.
     */
    internal fun isExtendedVideoAvailable(socketClient: ApiClient, cameraId: String, session: String, requestTime: DateTime, listener: ResponseHandler.Listener<Boolean>) {
        var mediaCheckMaxTime = requestTime.plusMillis(2500)
        var mediaCheckMinTime = requestTime.minusMillis(2500)

        var mediaCheckStartTime = Util.getMediaTimeStamp(requestTime)
        var mediaCheckMaxTimeString = Util.getMediaTimeStamp(mediaCheckMaxTime)
        var mediaCheckMinTimeString = Util.getMediaTimeStamp(mediaCheckMinTime)

        socketClient.mediaCheck( cameraId, session, mediaCheckStartTime, mediaCheckMaxTimeString, mediaCheckMinTimeString, listener )
    }

    /**
     * Requires the alarm to be in the catalog and its site to be connected; otherwise
     * errorListener gets a SocketErrorBundle.
     */
    fun getAlertHistory(alarmGid: GidAlarm, listener: ResponseHandler.Listener<ArrayList<AlertHistory>>, errorListener: ResponseHandler.ErrorListener) {
        val alarm = getAlarm(alarmGid)

        var fromDate: String?= null
        var toDate: String?= null

        val gidSite = GidSite(alarmGid.serverGid)

        if (alarm == null || !Util.isSiteConnected(gidSite)) {
            errorListener.onErrorResponse(SocketErrorBundle("Gateway is null"))
            return
        }

        // The !! assertions rely on Util.isSiteConnected having confirmed that the site and its
        // selected gateway exist.
        val site = getSite(gidSite)!!
        val gateway = getGateway(site.gatewaySelected!!)!!
        val socketClient = gateway.socketClient

        // The window ends one minute after the most recent activation and starts seven days before
        // that end. When a purge is recorded, a purge inside the window replaces the seven-day
        // bound: activation at T gives an end of T plus one minute, and a purge at T minus two
        // days gives that purge time as the other bound.
        if( alarm.alarmInfo.timeOfMostRecentPurge == null ) {
            var toDateTime: DateTime = DateTime.parse(alarm.alarmInfo.mostRecentActivation).plusMinutes(1)
            var fromDateTime: DateTime = toDateTime.minusDays(7)

            fromDate = toDateTime.toString()
            toDate = fromDateTime.toString()
        } else {
            var toDateTime: DateTime = DateTime.parse(alarm.alarmInfo.mostRecentActivation).plusMinutes(1)
            var fromDateTime: DateTime = toDateTime.minusDays(7)

            var purgeDateTime: DateTime = DateTime.parse(alarm.alarmInfo.timeOfMostRecentPurge)

            // A purge older than the seven-day bound leaves the full window in place.
            if( purgeDateTime.isBefore(fromDateTime.millis) ) {
                fromDate = toDateTime.toString()
                toDate = fromDateTime.toString()

            } else {
                fromDate = toDateTime.toString()
                toDate = purgeDateTime.toString()
            }
        }

        // Asks for up to "10" entries of state "TRIGGERED"; an empty result is turned into an
        // error by AlertHistoryResponseListener.
        socketClient.alertHistoryGet(
                site.sessionToken, alarm.gidAlarm.alarmGid, fromDate, toDate, "10", "TRIGGERED",
                AlertHistoryResponseListener(errorListener, listener),
                object : ResponseHandler.ErrorListener {
                    override fun onErrorResponse(errorBundle: ErrorBundle) {
                        errorListener.onErrorResponse(errorBundle)
                        // The caller is told first, then the error may trigger a session reset and
                        // relogin.
                        handleWebServiceError(errorBundle, gidSite)
                    }
                })

    }

    /**
     * Start and end are epoch milliseconds formatted in UTC as ISO-8601 with milliseconds and a
     * trailing Z; a NOT_SUPPORTED storage is sent as an empty string rather than its name.
     */
    fun getRecordedTimelineForCamera(site: Site, cameraId: String, requestTime: Long, startTime: Long, endTime: Long, scope: String, storage: Timeline.Storage, listener: ResponseHandler.Listener<Timeline>, errorListener: ResponseHandler.ErrorListener) {
        if (site.gatewaySelected != null && getGateway(site.gatewaySelected) != null) {
            val socketClient = getGateway(site.gatewaySelected)?.socketClient
            if (socketClient != null) {
                val storageType = if (Timeline.Storage.NOT_SUPPORTED.name == storage.name) {
                    ""
                } else storage.name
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
        // The placeholder is created and a SiteStatusEvent with UNKNOWN is published whether or
        // not the search across gateways is requested.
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
        // Searches every gateway matching ConnectedGatewayPredicate; a null site is only logged.
        if (site != null) {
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
        // A null gateway, a null socket client and a failed request all answer the listener with
        // false; success is handled by PublicSitesListener.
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

    /**
     * Manual sites are fetched once per name, so two manual sites sharing a name cause a single
     * request.
     */
    fun fetchAllManualSitesFromGateway(gateway: Gateway?) {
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

    /**
     * Forwards the site's name and its stored SiteInfo, which the error listener uses to find the
     * site again.
     */
    fun fetchManualSiteFromGateway(gateway: Gateway?, site: Site) {
        val siteName = site.name
        val siteInfo = site.serverInfo
        fetchManualSiteFromGateway(gateway, siteName, siteInfo)
    }

    /**
     * Throws NullPointerException for a null gateway. On success the placeholder keyed by the site
     * name is removed, then the real site id either reconnects an existing site as manual or adds
     * a new manual site, and an UNKNOWN status event is published.
     */
    fun fetchManualSiteFromGateway(gateway: Gateway?, siteName: String, siteInfo: SiteInfo?) {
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
                    // The placeholder is deleted with false, so the credentials saved under it are
                    // not removed here.
                    deleteSite(manualGidSite, false)
                }
                val gid = gateway.gidGateway
                val newGid = GidSite(newSiteInfo.id)
                manualSite = getSite(newGid)
                if (manualSite != null) {
                    // Existed site, reconnect to that site
                    manualSite!!.serverInfo = newSiteInfo
                    // An existing site found under the real id is marked manual before it is
                    // reattached to this gateway.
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
        // ManualSiteGatewayErrorListener handles the case where the gateway does not know the site
        // name.
        val errorListener = ManualSiteGatewayErrorListener(this, gateway, siteInfo, siteName)
        socketClient.siteGetWithName(siteName, listener, errorListener)

    }

    /**
     * Throws NullPointerException for an unknown gid; acts only on authenticated sites, whose
     * deletion with credentials happens in the logout success callback.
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
        // A known gateway is marked online, given the new client, has its sites fetched and its
        // notifications subscribed; for an unknown gid the new client is disconnected.
        var gateway: Gateway? = getGateway(gidGateway)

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
        // The gateway name and port placeholder "N/A" stand in for an IP and port; the gateway is
        // added with status connected before ICE has been configured.
        val gidGateway = systemCatalog.addGateway(null, gatewayName, "N/A", Gateway.GatewayStatus.connected, Gateway.ConnectionType.WEBRTC)
        val gateway = systemCatalog.getGatewaySync(gidGateway)

        val client = DataChannelClient(gatewayName, "N/A")
        client.setCloudAccessToken(cloudAccessToken)
        client.setGidGateway(gidGateway)
        // The client is attached to the gateway before ICE starts, so lookups by gid reach it
        // while signaling is still in progress.
        gateway.socketClient = client
        // The caller's listener is handed to configureICE, so completion is reported from there.
        client.configureICE(DataChannelClient.RTCSignalingType.CLOUD_SIGNALING, signalingInfo, listener)

    }

    /**
     * Connection error from socketio
     */
    fun handleGatewayConnectionError(gidGateway: GidGateway) {
        // Unknown gateways are ignored; known ones are marked disconnected and their socket
        // closed.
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
        // Catalog and credentials are written on the pool so the main thread is not blocked.
        executorServiceCacheThread.execute {
            archive()
        }
        //handleApplicationWentIntoBackground to start reconnect after 1 min if not handleApplicationCameBackToForeground
        removeRunnableOnMainThread(reconnectRunnable)
        // Removing first means at most one reconnect is pending; it fires 60000 ms later unless
        // the app returns to the foreground and cancels it.
        postOnMainThreadWithDelay(reconnectRunnable, 1 * 60 * 1000)
    }

    /**
     * Event broadcast to this controller when application came back to foreground
     * Cancel scheduled reconnection and start connection service
     */
    fun handleApplicationCameBackToForeground() {
        // Cancels a pending background reconnect before the connection manager starts.
        removeRunnableOnMainThread(reconnectRunnable)
        mConnectionManager.start()
    }

    /**
     * Event broadcast to this controller when Internet is available
     * or not available
     */
    fun handleConnectivityChanges() {
        // The event carries network availability as read at the moment of the broadcast.
        val connectivityEvent = ConnectivityEvent(Util.isNetworkAvailable())
        eventbus.post(connectivityEvent)
    }

    /**
     * Disconnect all gateway connections
     */
    fun disconnectAllGateway() {
        // Resets each gateway's first-site-notification state so processSiteUpdate ignores the
        // initial notifications again after reconnecting.
        val gateways = allGatewaysSync
        for (gateway in gateways) {
            gateway.setHasReceivedFirstSiteNotification(false)
            gateway.setReceivedSiteNotificationsCount(0)
            // WebRTC gateways go through the full disconnect handling and lose their client, so a
            // reconnect needs a new DataChannelClient; socket gateways keep their client and are
            // only disconnected.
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
        // Refreshes sites on every gateway matching ConnectedGatewayPredicate and answers the
        // listener once all of them have finished or been skipped.
        val connectedGateways = systemCatalog.getGatewaysSync(ConnectedGatewayPredicate)

        // A concurrent queue because GatewayRefreshListener instances remove entries from it in
        // network callbacks.
        val gatewaysToUpdate = ConcurrentLinkedQueue<String>()

        if (connectedGateways.isEmpty()) {
            //no connecting gateway try reconnect once
            mConnectionManager.reconnectAllGateways(listener)
            listener?.onResponse(null)
            return
        }

        //mark all connecting gateway
        for (gateway in connectedGateways) {
            val gidGateway = gateway.gidGateway
            // Every gid is queued before any fetch starts, so an early completion cannot see an
            // empty queue while other gateways are still pending.
            gatewaysToUpdate.add(gidGateway.gatewayGid)
        }

        //fetch fresh folder from each connected gateway
        for (gateway in connectedGateways) {
            // Gateways whose socket is missing or not connected are removed at once, and the
            // listener fires if that empties the queue.
            if (gateway.socketClient != null && gateway.socketClient.isConnected) {
                fetchAllSitesFromGateway(gateway, GatewayRefreshListener(gatewaysToUpdate, gateway, listener))
            } else {
                val gidGateway = gateway.gidGateway
                gatewaysToUpdate.remove(gidGateway.gatewayGid)
                if (gatewaysToUpdate.isEmpty() && listener != null) {
                    listener!!.onResponse(null)
                }
            }
        }
    }

    /**
     * Unlike startIntercom and endIntercom, this does not require a CONNECTED site; a missing site
     * sends an empty session token.
     */
    fun checkIntercomState(gidSite: GidSite, cameraId: String, listener: ResponseHandler.Listener<IntercomStateInfo>?, errorListener: ResponseHandler.ErrorListener?) {
        Util.getSiteConnectionStatus(gidSite)
        val gateway = getGateway(gidSite)

        if (gateway != null && gateway.socketClient != null) {
            val site = getSite(gidSite)
            var sessionToken = site?.sessionToken
            if (sessionToken == null) {
                sessionToken = ""
            }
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

    /**
     * Requires the site to be CONNECTED and its selected gateway to have a socket client; sends
     * the state "START".
     */
    fun startIntercom(gidSite: GidSite, cameraId: String, listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?) {
        // Check if active site
        val connectionStatus = Util.getSiteConnectionStatus(gidSite)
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

    /**
     * Same checks as startIntercom, sending the state "END".
     */
    fun endIntercom(gidSite: GidSite, cameraId: String, listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?) {
        // Check if active site
        val connectionStatus = Util.getSiteConnectionStatus(gidSite)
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
   * Handles an alarm-change notification for a site; null ids or an unknown site or gateway drop
   * it, and before the site is ready the notification may be ignored.
   */
  fun processAlertUpdate(
    socketClient: ApiClient,
    siteId: String?,
    alertIds: ArrayList<String>?
  ) {

    if (siteId == null || alertIds == null) {
      return
    }

    val gidSite = GidSite(siteId)
    val gateway = getGateway(gidSite)
    val site = getSite(gidSite)

    if (gateway == null || site == null) {
      logger.warn("Notification: process alert notification failed: Gateway or Site not found")
      return
    }

    // Gateways that support END_OF_CATALOG drop alarm notifications until processEndOfCatalog has
    // flagged the site.
    if (gateway.supportEndOfCatalog()) {
      if (!site.hasReceivedEndOfCatalogNotification) {
        logger.info("Notification: Alert notification waiting for END_OF_CATALOG")
        return
      }
    }

    // Other gateways ignore the initial burst: notifications are counted until their running total
    // passes the number of stored alarms. With 20 alarms, batches of 10 and 10 are ignored (total
    // 20), and a batch of 3 brings it to 23 and is accepted. A batch of exactly 50 is ignored
    // during this phase, and while the site has no alarms every batch is ignored.
    if (!gateway.supportEndOfCatalog()) {
      if (!site.hasReceivedFirstAlertNotification) {
        val receivedCount = alertIds.size
        val totalCount = getAlarms(site.gidServer).size
        val currentTotal = site.receivedAlertNotificationsCount + receivedCount
        if (totalCount == 0 || currentTotal <= totalCount || receivedCount == 50) {
          logger.info("Notification: Ignore first alert notification. R($receivedCount, $currentTotal/$totalCount)")
          site.receivedAlertNotificationsCount = currentTotal
          return
        }
        logger.info("Notification: Alert notification now Accepting")
        site.hasReceivedFirstAlertNotification = true
      }
    }

    // One alarmGet request is sent per chunk; each chunk tracks its own ids so the deletions below
    // only touch ids that chunk asked for.
    Util.chunk(alertIds, 15).forEach { alertIds2 ->
      val idsToRemove = HashSet(alertIds2)
      socketClient.alarmGet(
        site.sessionToken,
        alertIds2,
        ResponseHandler.Listener<ArrayList<AlarmInfo>> {
          it.forEach { info ->
            idsToRemove.remove(info.id)
            processAlertUpdateReceived(info, gidSite)
          }

          // Ids that were requested but not returned are deleted from the catalog.
          idsToRemove.forEach { deleteAlarm(GidAlarm(gidSite, it)) }

          // A list-update event is published once per chunk response.
          postAlertListUpdateEvent()
        },
        ResponseHandler.ErrorListener { errorBundle ->
          handleWebServiceError(errorBundle, gidSite)
        }
      )
    }

  }

  /**
   * Handles a rule action for an intercom camera: the intercom state is checked and a banner added
   * on success, while the camera is recorded as an intercom right away, before that check answers.
   */
  fun processRuleActionNotification(siteId: String?, eventInfo: GatewayNotificationEventInfo?) {

    if (siteId == null || eventInfo == null) {
      return
    }

    val gidSite = GidSite(siteId)
    var cameraId = eventInfo.cameraId
    // A notification without a camera id is handled with an empty id.
    if (cameraId == null) cameraId = ""
    val site = getSite(gidSite)
    if (site != null) {
      checkIntercomState(
        gidSite,
        cameraId,
        ResponseHandler.Listener<IntercomStateInfo> {
          try {
            NotificationBannerManager.getInstance()
              .addIntercom(IntercomCallEvent(gidSite, cameraId, IntercomCall(it)))
          } catch (e: Exception) {
            logger.warn("Failed to display intercom banner: ${e.localizedMessage}")
          }
        },
        ResponseHandler.ErrorListener { bundle ->
          logger.warn("Failed to display intercom banner: ${bundle.errorMessage}")
        }
      )
      site.addIntercomCamera(cameraId)
    }
  }

  /**
   * Resets the site's notification bookkeeping, so its next camera and alarm notifications are
   * again ignored as an initial burst or held until END_OF_CATALOG.
   */
  fun processSiteHello(siteId: String?) {

    if (siteId == null) {
      return
    }

    val gidSite = GidSite(siteId)
    val site = getSite(gidSite)

    if (site != null) {
      site.hasReceivedFirstCameraNotification = false
      site.hasReceivedFirstAlertNotification = false
      site.receivedCameraNotificationsCount = 0
      site.receivedAlertNotificationsCount = 0
      site.hasReceivedEndOfCatalogNotification = false
    } else {
      logger.warn("Notification: process gateway hello failed: Site not found")
    }

  }

  /**
   * Handles a site-change notification from a gateway: after the initial burst is ignored, each
   * listed site is fetched and added or updated.
   */
  fun processSiteUpdate(
    socketClient: ApiClient,
    gidGateway: GidGateway,
    siteIds: ArrayList<String>?
  ) {
    val gateway = getGateway(gidGateway)
    if (gateway == null || siteIds == null) {
      logger.warn("Notification: process site notification failed: Gateway not found")
      return
    } else {
      // Counted per gateway against its number of sites: with 4 sites, batches of 2 and 2 are
      // ignored (total 4) and a batch of 1 brings it to 5 and is accepted. A batch of exactly 50
      // is ignored during this phase.
      if (!gateway.hasReceivedFirstSiteNotification) {
        val receivedCount = siteIds.size
        val totalSites = systemCatalog.getSitesForGateway(gateway.gidGateway).size
        val currentTotalCount = gateway.receivedSiteNotificationsCount + receivedCount
        if (totalSites == 0 || currentTotalCount <= totalSites || receivedCount == 50) {
          logger.info("Notification: Ignore first site notification. R($receivedCount, $currentTotalCount/$totalSites)")
          gateway.receivedSiteNotificationsCount = currentTotalCount
          return
        }
        logger.info("Notification: Site notification now Accepting")
        gateway.hasReceivedFirstSiteNotification = true
      }

    }

    for (siteId in siteIds) {
      socketClient.siteGetWithId(
        siteId,
        ResponseHandler.Listener<SiteInfo> { siteInfo ->
          val gidSite = GidSite(siteInfo.id)
          val site = getSite(gidSite)
          if (site == null) {
            // A new site is attached to the client's gateway and set to AUTHENTICATION_REQUIRE,
            // since no session exists for it yet.
            addSite(socketClient.gidGateway, siteInfo)
            updateSiteStatus(gidSite, Site.SiteStatus.AUTHENTICATION_REQUIRE, true)
          } else {
            site.serverInfo = siteInfo
            reconnectGatewayToSite(site, siteInfo, socketClient.gidGateway)
            // Re-posting the unchanged status publishes a SiteStatusEvent so subscribers refresh
            // the updated site info.
            updateSiteStatus(gidSite, site.status, true)
          }
          logger.info("Notification: Site: status update succeeded: [${siteInfo.id}]")
        },
        ResponseHandler.ErrorListener { errorBundle ->
          logger.warn("Notification: Site: status update failed: ${errorBundle.errorMessage}")
        }
      )
    }
  }

  /**
   * Assign, unassign, acknowledge and purge use the normal permission; grant and deny return their
   * own values; any other action gives the unknown permission.
   */
  private fun configureAlertPermission(action: Int): String? {
    return when (action) {
      Constants.ALERT_ACTION_ASSIGN,
      Constants.ALERT_ACTION_UNASSIGN,
      Constants.ALERT_ACTION_ACK,
      Constants.ALERT_ACTION_PURGE -> return RequestFactory.ALERT_PERMISSION_NORMAL
      Constants.ALERT_ACTION_ACK_GRANT -> return "GRANT"
      Constants.ALERT_ACTION_ACK_DENY -> "DENY"
      else -> return RequestFactory.ALERT_PERMISSION_UNKNOWN
    }
  }

  /**
   * A note is produced only for the acknowledge actions and only when the alarm requires one; it
   * is built from a string resource with the alarm name, the site username and the device name.
   * Other cases return null.
   */
  private fun configureAlertActionNotes(
    alarmName: String,
    username: String,
    isNoteRequire: Boolean,
    action: Int
  ): String? {
    when (action) {
      Constants.ALERT_ACTION_ACK,
      Constants.ALERT_ACTION_ACK_GRANT,
      Constants.ALERT_ACTION_ACK_DENY -> {
        return if (isNoteRequire) {
          val deviceName = Util.getDeviceName()
          applicationContext!!.getString(
            R.string.alert_action_note_acknowledge,
            alarmName, username, deviceName
          )
        } else {
          null
        }
      }
      else -> return null
    }
  }

  /**
   * Sends the alarm action over the selected gateway's socket with the action string, permission
   * and optional note; a missing alarm, site or selected gateway is reported through
   * errorListener.
   */
  fun alertUpdate(
    gidAlarm: GidAlarm,
    action: Int,
    listener: ResponseHandler.Listener<Void>,
    errorListener: ResponseHandler.ErrorListener
  ) {
    val alarm = getAlarm(gidAlarm)
    if (alarm != null) {
      val alarmInfo = alarm.alarmInfo
      val gidSite = GidSite(gidAlarm.serverGid)
      val site = getSite(gidSite)
      if (site != null && site.gatewaySelected != null) {
        val gateway = getGateway(site.gatewaySelected)
        if (gateway == null) {
          errorListener.onErrorResponse(ApiErrorBundle(null, "Site not connected"))
        } else {
          gateway.socketClient.alarmUpdate(
            site.sessionToken, gidAlarm.alarmGid,
            configureAlertActionString(action), configureAlertPermission(action),
            configureAlertActionNotes(
              alarmInfo.name,
              site.username,
              alarmInfo.isNoteRequired,
              action
            ),
            ResponseHandler.Listener<Void> { listener.onResponse(it) },
            ResponseHandler.ErrorListener { error ->
              errorListener.onErrorResponse(error)
              // Session errors here can trigger a relogin after the caller has been told.
              handleWebServiceError(error, gidSite)
            }
          )
        }

      } else {
        errorListener.onErrorResponse(ApiErrorBundle(null, "Site not connected"))
      }
    } else {
      errorListener.onErrorResponse(ApiErrorBundle(null, "Alert does not exist"))
    }

  }

  /**
   * @param gateway gateway the camera is reached through.
   * @param site site of the camera.
   * @param camera camera to stream.
   * @param listener return live stream MPD.
   * @param errorListener return live stream Error.
   */
  fun getLiveStreamMPD(
    gateway: Gateway, site: Site, camera: Camera,
    listener: ResponseHandler.Listener<String>,
    errorListener: ResponseHandler.ErrorListener
  ) {
    // WebRTC gateways fetch the MPD over the data channel socket, others through the REST service;
    // both are live requests with no time bounds.
    if (isConnectionWebRtc(gateway.gidGateway)) {
      getMpd(camera.gidCamera, null, null, null, listener, errorListener)
    } else {
      getMpdFromRest(camera, site, gateway, null, null, null, listener, errorListener)
    }
  }

  // ignore intercom state
  fun ignoreIntercom(
    gidSite: GidSite, cameraId: String,
    listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?
  ) {

    // Sends the state "IGNORE" when the site is CONNECTED; the !! relies on that check implying
    // the site exists.
    if (ConnectionResult.Status.CONNECTED == Util.getSiteConnectionStatus(gidSite).status) {
      val gateway = getGateway(gidSite)
      if (gateway != null) {
        val socketClient = gateway.socketClient
        if (socketClient != null) {
          val site = getSite(gidSite)!!
          socketClient.updateIntercomState(
            site.sessionToken,
            cameraId,
            "IGNORE",
            ResponseHandler.Listener<Void> { listener?.onResponse(it) },
            ResponseHandler.ErrorListener { errorListener?.onErrorResponse(it) }
          )
        }
      }
    } else {
      errorListener?.onErrorResponse(
        ApiErrorBundle(null, "Update intercom state failed: site is null or not connected")
      )
    }
  }

  /**
   * These Blue properties read and write fields on the shared blueProfile; the changes are stored
   * only when archive() runs.
   */
  var blueProfileInfo: Profile?
    get() = blueProfile.profileInfo
    set(profile) {
    blueProfile!!.profileInfo = profile
  }

  @Suppress("unused")
  var blueRegionalDeployments: RegionalDeploymentInfo?
    get() = blueProfile.deploymentInfo
    set(regionalDeployment) {
    blueProfile!!.deploymentInfo = regionalDeployment
  }

  var blueOrganization: Organization?
    get() = blueProfile.organization
    set(organization) {
    blueProfile!!.organization = organization
  }

  /**
   * A null deployment name throws NullPointerException through !!.
   */
  fun setBlueCurrentDeployment(currentDeployment: String?) {
    blueProfile!!.currentDeployment = currentDeployment!!
  }

  /**
   * Swaps in the caller's client, updates the profile's deployment and base URL, and rebuilds the
   * federated authenticator for the new URL; null arguments throw through !!.
   */
  fun switchBlueRegionDeployment(deploymentName: String?, baseUrl: String?, blueServiceClient: BlueServiceClient) {
    this.blueServiceClient = blueServiceClient
    blueProfile!!.currentDeployment = deploymentName!!
    blueProfile!!.baseUrl = baseUrl!!
    federatedAuthenticator = FedAuthenticator(ACCApplication.getInstance(), baseUrl)
  }

  /**
   * Same as switchBlueRegionDeployment but changes the Blue instance instead of the deployment
   * name.
   */
  fun switchBlueInstance(instance: Constant.BLUE_INSTANCE?, baseUrl: String?, blueServiceClient: BlueServiceClient) {
    this.blueServiceClient = blueServiceClient
    blueProfile!!.blueInstance = instance!!
    blueProfile!!.baseUrl = baseUrl!!
    federatedAuthenticator = FedAuthenticator(ACCApplication.getInstance(), baseUrl)
  }

    /**
     * Stores an alarm update and decides whether to show a banner. For a known alarm, a banner
     * appears when the new state is ACTIVE, or ASSIGNED while already ASSIGNED, and the most
     * recent activation changed; resending the same activation shows nothing. A new alarm shows a
     * banner when ACTIVE.
     */
    fun processAlertUpdateReceived(alarmInfo: AlarmInfo, gidSite: GidSite) : GidAlarm {
        val gidAlert = GidAlarm(gidSite, alarmInfo.id)
        val alert = getAlarm(gidAlert)
        var acceptAlert = false
        if (alert != null) {
            val newState = alarmInfo.state
            // The stored state is read before alarmInfo is replaced below.
            val oldState = alert.state
            if (newState.equals("ACTIVE", ignoreCase = true)) {
                acceptAlert = alarmInfo.getMostRecentActivation() != alert.alarmInfo.getMostRecentActivation()
            } else if (newState.equals("ASSIGNED",
                    ignoreCase = true) && oldState === Alarm.AlarmStatus.ASSIGNED) {
                acceptAlert =
                    alarmInfo.getMostRecentActivation() != alert.alarmInfo.getMostRecentActivation()
            }
            alert.alarmInfo = alarmInfo
        } else {
            acceptAlert = alarmInfo.state.equals("ACTIVE", ignoreCase = true)
            addAlarm(gidSite, alarmInfo)
        }
        if (acceptAlert) {
            val alert = AlertNotification(gidSite.serverGid, alarmInfo.name, alarmInfo.id)
            try {
                // Only InterruptedException is caught here; other exceptions from the banner
                // manager propagate.
                NotificationBannerManager.getInstance().addAlarm(alert)
            } catch (e: InterruptedException) {
                logger.warn("Failed to display notification banner: " + e.localizedMessage)
            }
        }
        logger.info("Notification: process alarm notification succeeded: ${alarmInfo.name} state: ${alarmInfo.state}")

        // An AlertUpdateEvent is published for every processed alarm, whether or not a banner was
        // shown.
        postAlertUpdateEvent(gidAlert)
        return gidAlert
    }




    /**
     * Camera counterpart of processAlertUpdate: the same END_OF_CATALOG wait and initial-burst
     * counting apply, using the site's stored camera count.
     */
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
                // With 8 stored cameras, batches of 5 and 3 are ignored (total 8) and a batch of 2
                // brings it to 10 and is accepted; a batch of exactly 50 is ignored.
                if ((expectedCount == 0) || (totalCount <= expectedCount) ||
                    (receivedCount == 50)) {
                    logger.info("Notification: Ignore first camera notification. R($receivedCount, $totalCount/$expectedCount)")
                    site.receivedCameraNotificationsCount = totalCount
                    return
                } else {
                    logger.info("Notification: Camera notification now Accepting")
                    site.hasReceivedFirstCameraNotification = true
                }
            }
        }
        // One cameraGet request is sent per chunk; the retry listener receives the full id list
        // rather than the chunk.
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
                            // Requested cameras missing from the answer are removed from the
                            // catalog.
                            deleteCamera(GidCamera(gidServer, cameraId))
                        }

                        postCameraListUpdateEvent()
                    },
                    CameraUpdateRetryListener(this, cameraIds, socketClient, site, gidServer)
                )
            }
    }

    /**
     * A known camera gets its new info and a CameraEvent; a new one is added without a
     * CameraEvent, and callers publish the list update.
     */
    fun processCameraUpdateReceived(cameraInfo: CameraInfo, gidSite: GidSite) : GidCamera {
        val gid = GidCamera(gidSite, cameraInfo.id)
        val camera = getCamera(gid)
        if (camera != null) {
            camera.setCameraInfo(cameraInfo)

            postCameraEvent(CameraEvent(camera.gidCamera))
        } else {
            addCamera(gidSite, cameraInfo)
        }
        logger.info("Notification: process camera notification succeeded: ${cameraInfo.name} : ${cameraInfo.connectionState}")
        return gid
    }

    /**
     * Once the flag is set, camera and alarm notifications for the site are processed; an unknown
     * site is only logged.
     */
    fun processEndOfCatalog(siteId: String?) {
        if (siteId == null) {
            return
        }
        val site = getSite(GidSite(siteId))
        if (site != null) {
            site.hasReceivedEndOfCatalogNotification = true
        }
        logger.info("Notification: END_OF_CATALOG received.")
    }

    /**
     * Fetches each digital output of the alarm in parallel; the shared labels list and id list let
     * EntityCollectListener and EntityErrorListener decide when to answer. An alarm with no
     * outputs answers with an empty list at once.
     */
    fun fetchEntities(gidAlarm: GidAlarm, listener: AsyncResponse.Listener<ArrayList<String>>,
                      errorListener: AsyncResponse.ErrorListener) {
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
                        if (entityIds.size == 0) {
                            listener.onResponse(labels)
                        } else {
                            for (entityId in entityIds) {
                                val client = gateway.getSocketClient()
                                fetchEntity(client, site.getSessionToken(), entityId,
                                    EntityCollectListener(labels, entityIds, listener),
                                    EntityErrorListener(labels, entityIds, listener)
                                )
                            }
                        }
                    } else {
                        // These failures use the AsyncResponse error path with a plain Error
                        // instead of an ErrorBundle.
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

    /**
     * Triggers the output with the value true; null id or session throws through !!, and a missing
     * gateway calls errorListener with null.
     */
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
            errorListener.onErrorResponse(null)
        }
    }

    /**
     * Adapts the AsyncResponse listeners to the socket client's ResponseHandler interface through
     * wrapper classes.
     */
    private fun fetchEntity(
        socketClient: ApiClient, session: String, entityId: String,
        listener: AsyncResponse.Listener<EntityInfo>,
        errorListener: AsyncResponse.ErrorListener
    ) {
        socketClient.entityGet(session, entityId,
            EntityResponseListener(listener),
            FetchEntityErrorListener(errorListener)
        )
    }

    /**
     * Each link's source is fetched as an entity into the shared entityInfos list; an empty link
     * list answers with that empty list at once.
     */
    fun fetchEntitiesWithLinkInfos(
        site: Site?, linkInfos: ArrayList<LinkInfo>,
        listener: AsyncResponse.Listener<ArrayList<EntityInfo?>>,
        errorListener: AsyncResponse.ErrorListener
    ) {
        val entityInfos = ArrayList<EntityInfo?>()
        if ((site != null) && (site.getGatewaySelected() != null)) {
            val gateway: Gateway? = getGateway(site.getGatewaySelected())
            if (gateway != null) {
                if (linkInfos.size == 0) {
                    listener.onResponse(entityInfos)
                } else {
                    for (info in linkInfos) {
                        val client = gateway.getSocketClient()
                        fetchEntity(client, site.getSessionToken(), info.getSource(),
                            EntityLinkInfoListener(this, entityInfos, linkInfos, listener), EntityLinkInfoErrorListener(
                                this,
                                entityInfos,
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

    /**
     * The PTZ methods forward to the given ApiClient; their nullable arguments are asserted with
     * !!, so a null camera id, session or move value throws before any request is sent.
     */
    fun activatePTZPreset(cameraId: String?, presetId: Int, session: String?, apiClient: ApiClient,
                          listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?) {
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
        // Locking and unlocking share ptzUpdateLock and differ only in the boolean passed.
        apiClient.ptzUpdateLock(cameraId!!, true, session!!, listener, errorListener)
    }

    fun unlockPTZ(cameraId: String?, session: String?, apiClient: ApiClient, listener: ResponseHandler.Listener<Void>?,
                  errorListener: ResponseHandler.ErrorListener?) {
        apiClient.ptzUpdateLock(cameraId!!, false, session!!, listener, errorListener)
    }

    fun movePTZContinuous(cameraId: String?, session: String?, apiClient: ApiClient, ptzContinuous: PTZContinuous?,
                          listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?) {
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
        // The analytics flag is applied from Settings on every call, while the helper itself is
        // created once.
        FirebaseUtils.setFirebaseAnalyticsEnable(Settings.getDataCollectionEnable(applicationContext))
        if (firebase == null) {
            firebase = FirebaseUtils(applicationContext)
        }
    }


    /**
     * FirebaseCollect function is to track the gateway and site counts
     */
    fun firebaseCollect() {
        // Reports the gateway count and the count of sites that have a gateway.
        firebase!!.trackGateways(allGatewayCount)
        firebase!!.trackSites(validSiteCount)
    }

    /**
     * Skips registration when the service is missing or the token equals "INVALID_FCM_TOKEN".
     * Success sets the site's subscription flag, which later decides whether logout unregisters
     * the device.
     */
    fun deviceRegisterPush(hermesService: HermesService?, hermesRegisterInfo: HermesRegisterInfo, site: Site) {
        if (hermesService == null || hermesRegisterInfo.deviceId == "INVALID_FCM_TOKEN") {
            logger.warn("Device register push failed: HermesService is null or Invalid FCM token")
            return
        }
        val deviceService = hermesService.postDevice(hermesRegisterInfo)

        deviceService.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    site.hasSubscribedPushNotification = true
                    logger.info("Device register push success")
                } else {
                    handleHermesNetworkError("Device register push failed", response.code())
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                // A certificate failure shows the Hermes certificate dialog before the error is
                // logged with code -1.
                if (t.cause is CertificateException) {
                    showHermesInvalidCertificateDialog()
                }
                handleHermesNetworkError("Device register push failed: ${t.localizedMessage}", -1)
            }
        })
    }

    /**
     * Asynchronous unregister: a 2xx answer calls listener with null, and other answers or
     * failures call errorListener and then log.
     */
    fun deviceUnregisterPush(hermesService: HermesService?, token: String, userId: String, domainId: String,
                             listener: ResponseHandler.Listener<Void>,
                             errorListener: ResponseHandler.ErrorListener) {
        if (hermesService == null ||
            token == "INVALID_FCM_TOKEN" ||
            userId.isEmpty() ||
            domainId.isEmpty()) {
            logger.warn("Device unregister push failed: HermesService is null, invalid FCM token, userId or domainId")
            return
        }

        val hermesRegisterInfo = HermesRegisterInfo(token, userId, domainId)
        val deviceService = hermesService.deleteDevice(hermesRegisterInfo)

        deviceService.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    logger.info("Device unregister push success")
                    listener.onResponse(null)
                } else {
                    errorListener.onErrorResponse(ApiErrorBundle(null, response.message()))
                    handleHermesNetworkError("Device unregister push failed", response.code())
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                if (t.cause is CertificateException) {
                    showHermesInvalidCertificateDialog()
                }
                errorListener.onErrorResponse(ApiErrorBundle(null, t.localizedMessage))
                handleHermesNetworkError("Device unregister push failed", -1)
            }
        })
    }

    /**
     * Blocking; must run off the main thread. Subscribed sites are unregistered and logged out,
     * unsubscribed ones only logged out; the first failure stops the loop and returns false.
     */
    fun unRegisterPushForSitesSynchronous(sites: Collection<Site>): Boolean {
        val fcmToken = Settings.getFcmToken(applicationContext)
        for (site in sites) {
            // Site which have been subscribed will be used for getting the correct userId and domainId, then unsubscribe the device.
            // else the site is only logged out from its web endpoint.
            if (site.hasSubscribedPushNotification) {
                if (!unRegisterPushSynchronous(hermesService, fcmToken, site)) {
                    return false
                }
            } else {
                logoutFromWebEndpoint(site)
            }
        }
        return true
    }

    /**
     * Blocking execute: on a successful answer the site's flag is cleared and it is logged out of
     * its web endpoint; a non-2xx answer or IOException returns false and leaves the site
     * unchanged.
     */
    fun unRegisterPushSynchronous(hermesService: HermesService?, token: String,
                                  site: Site?): Boolean {
        if (hermesService == null || token == "INVALID_FCM_TOKEN" || site == null) {
            return false
        }

        val hermesRegisterInfo = HermesRegisterInfo(token, site.userId, site.domainId)
        val deviceService = hermesService.deleteDevice(hermesRegisterInfo)
        try {
            val hermesResponse = deviceService.execute()
            if (hermesResponse.isSuccessful) {
                site.hasSubscribedPushNotification = false
                logoutFromWebEndpoint(site)
                return true
            }
        } catch (exception: IOException) {
            return false
        }
        return false
    }

    /**
     * Like unRegisterPushForSitesSynchronous but without the web logout, and unsubscribed sites
     * are skipped.
     */
    fun unRegisterPushForBlueSitesSynchronous(sites: Collection<Site>): Boolean {
        val fcmToken = Settings.getFcmToken(applicationContext)
        for (site in sites) {
            // Site which have been subscribed will be used for getting the correct userId and domainId, then unsubscribe the device.
            if (site.hasSubscribedPushNotification) {
                val result = unRegisterPushBlueSiteSynchronous(fcmToken, site.gidServer)
                if (!result) {
                    logger.info("Unregister Hermes fail: ${site.name}")
                    return false
                } else {
                    logger.info("Unregister Hermes success: ${site.name}")
                }
            }
        }
        return true
    }

    /**
     * Resolves the site by gid and dereferences hermesService with !!, so it throws when the
     * service was never built.
     */
    private fun unRegisterPushBlueSiteSynchronous(token: String,
                                         gidSite: GidSite?): Boolean {
        if (token == "INVALID_FCM_TOKEN" || gidSite == null) {
            return false
        }

        val site = getSite(gidSite) ?: return false
        val hermesRegisterInfo = HermesRegisterInfo(token, site.userId, site.domainId)
        val deviceService = hermesService!!.deleteDevice(hermesRegisterInfo)
        try {
            val hermesResponse = deviceService.execute()
            if (hermesResponse.isSuccessful) {
                site.hasSubscribedPushNotification = false
                return true
            }
        } catch (exception: IOException) {
            return false
        }
        return false
    }

    /**
     * Registers the new token for every site that has a user id, a domain id and is connected.
     */
    fun deviceRegisterPushAllSites(token: String) {
        if (token.isEmpty()) {
            return
        }
        val sites = systemCatalog.getServersSync()
        for (site in sites) {
            if (site.userId.isEmpty() || site.domainId.isEmpty() || !site.isConnected) {
                continue
            }
            deviceRegisterPush(hermesService, HermesRegisterInfo(token, site.userId, site.domainId), site)
        }
    }

    /**
     * Unregisters the token for every site that has a user id and domain id, without checking
     * connection.
     */
    fun deviceForceUnregisterPushAllSites(token: String) {
        if (token.isEmpty()) {
            return
        }
        val sites = systemCatalog.getServersSync()
        for (site in sites) {
            if (site.userId.isEmpty() || site.domainId.isEmpty()) {
                continue
            }
            deviceUnregisterPush(hermesService, token, site.userId, site.domainId,
                object : ResponseHandler.Listener<Void> {
                    override fun onResponse(response: Void?) {
                        site.hasSubscribedPushNotification = false
                        logger.info("Unregister push succeed")
                    }
                },
                object : ResponseHandler.ErrorListener {
                    override fun onErrorResponse(errorBundle: ErrorBundle) {
                        logger.warn("Unregister push fail: ${errorBundle.errorMessage}")
                    }
                })
        }
    }

    /**
     * -1 marks transport failures from onFailure; 400 and 409 get specific messages and other
     * codes a generic one.
     */
    fun handleHermesNetworkError(errorMessage: String, httpStatusCode: Int) {
        when (httpStatusCode) {
            400 -> { logger.warn(errorMessage + ", Invalid params. Http status code:($httpStatusCode)") }
            409 -> { logger.warn(errorMessage + ", Duplicate registration. Http status code:($httpStatusCode)") }
            -1  -> { logger.warn(errorMessage) }
            else -> { logger.warn(errorMessage + ", Unknown error. Http status code:($httpStatusCode)") }
        }
    }

    /**
     * The status is stored whatever the online flag says, but GatewayStatusEvent is published only
     * for online gateways; a null gateway throws through !!.
     */
    fun updateGatewayStatus(gateway: Gateway?, status: Gateway.GatewayStatus?) {
        gateway!!.status = status
        if (gateway.gatewayOnline) {
            postGatewayEvent(GatewayStatusEvent(gateway.gidGateway, status))
        }
    }

    fun postOnMainThread(runnable: Runnable) {
        handler.post(runnable)
    }

    fun postOnMainThreadWithDelay(runnable: Runnable, delay: Long) {
        handler.postDelayed(runnable, delay)
    }

    fun removeRunnableOnMainThread(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }

    /**
     * Clears everything queued on the main handler, including a pending reconnectRunnable.
     */
    fun removeAllRunnableOnMainThread() {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Returns null when the id is not cached; the cache itself must exist.
     */
    fun getCameraThumbnailFromCache(id: String): Bitmap? {
        return cameraThumbnailCache!![id]
    }

    fun addCameraThumbnailToCache(id: String, bitmap: Bitmap) {
        cameraThumbnailCache!!.put(id, bitmap)
    }

    fun clearCameraThumbnailCache() {
        cameraThumbnailCache!!.evictAll()
    }

    /**
     * POSTING mode runs this on the thread that published the token update. The old token is
     * unregistered before the new one is registered, but both calls are asynchronous, so their
     * completion order is not fixed.
     */
    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEvent(event: FcmTokenUpdateEvent) {
        val oldToken = event.oldToken

        if (!oldToken.isNullOrEmpty()) {
            deviceForceUnregisterPushAllSites(oldToken)
        }

        val newToken = event.newToken

        if (!newToken.isNullOrEmpty()) {
            deviceRegisterPushAllSites(newToken)
        }
    }

    /**
     * Registered on the application context, so the receiver is not tied to any activity.
     */
    private fun registerConnectivityReceiver() {
        applicationContext.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleConnectivityChanges()
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Does nothing when no activity is current, and the listener is then not called. Declining
     * clears the trust wait, sets the fingerprint to "-1", cleans the client, publishes
     * GatewayRemoveEvent and answers false.
     */
    fun showCertChallengeDialog(gateway: Gateway, certificateInfo: CertificateInfo,
                                socketClient: ApiClient, listener: ResponseHandler.Listener<Boolean>?) {
        val activity = ACCApplication.getCurrentActivity()

        activity?.let {
            DialogFactory.getDialogFragmentCertChallenge(gateway.gatewayIp, CertChallengePositiveListener(this@MainController, gateway, certificateInfo, socketClient, listener),
                    object : AsyncResponseDialog.NegativeListener {
                override fun onNegativeResponse(e: Error?) {
                    gateway.isWaitingForUserToTrustCert = false
                    gateway.fingerPrint = "-1"
                    socketClient.clean()
                    postGatewayEvent(GatewayRemoveEvent(gateway.gidGateway))
                    listener?.onResponse(false)
                }
            },
            CertificateDetailClickListener(activity, this@MainController, gateway, certificateInfo, socketClient, listener)).
                    show(activity.supportFragmentManager, "server_certificate_dialog")
        }
    }

    /**
     * Does nothing when no activity is current. The positive choice marks the gateway as waiting
     * for trust, cleans the client, publishes GatewayRemoveEvent and answers false; the negative
     * choice is handled by CertWarningNegativeListener.
     */
    fun showCertWarningDialog(gateway: Gateway, fingerPrint: String?,
                              socketClient: ApiClient, listener: AsyncResponse.Listener<Boolean>?) {
        val activity = ACCApplication.getCurrentActivity()

        activity?.let {
            DialogFactory.getDialogFragmentCertChanged(gateway.gatewayIp,
                object : AsyncResponseDialog.PositiveListener<Any?> {
                    override fun onPositiveResponse(result: Any?) {
                        gateway.isWaitingForUserToTrustCert = true
                        socketClient.clean()
                        postGatewayEvent(GatewayRemoveEvent(gateway.gidGateway))
                        listener?.onResponse(false)
                    }
                },
                    CertWarningNegativeListener(this@MainController, gateway, socketClient, listener, fingerPrint)).
                    show(activity.supportFragmentManager, "server_certificate_dialog")
        }
    }

    /**
     * Public entry point for publishing any event on this controller's bus.
     */
    fun postEvent(event: Any) {
        eventbus.post(event)
    }

    /**
     * Needs a current activity; the tag "DIALOG_FRAGMENT_CONFIRMATION" is the one checked above,
     * so repeated certificate failures show a single dialog.
     */
    private fun showHermesInvalidCertificateDialog() {
        val activity = ACCApplication.getCurrentActivity()
        activity?.let {
            // Do not stack a second confirmation dialog on top of one already shown
            val fragment = it.supportFragmentManager.findFragmentByTag("DIALOG_FRAGMENT_CONFIRMATION")
            if (fragment is DialogFragmentConfirmation) {
                return
            }

            val resources = it.resources
            val title = resources.getString(R.string.dialog_certificate_error_connect_obtetra_push_service_title)
            val message = resources.getString(R.string.dialog_certificate_error_connect_obtetra_push_service_content)
            val okButtonTitle = resources.getString(R.string.dialog_response_ok)
            DialogFactory.getDialogFragmentConfirmation(title, message, okButtonTitle, HermesInvalidCertificatePositiveListener).show(it.supportFragmentManager, "DIALOG_FRAGMENT_CONFIRMATION")
        }
    }

    /**
     * Shown from configureSiteStatusWithErrorCode; the tag check keeps repeated expired-password
     * errors to one dialog.
     */
    private fun showPasswordExpiredDialog() {
        val currentActivity = ACCApplication.getCurrentActivity() ?: return
        val fragment = currentActivity.supportFragmentManager.findFragmentByTag("expired_password_dialog") as? DialogFragmentConfirmation
        if (fragment == null) {
            val resources = currentActivity.resources
            val dialogFragmentConfirmation = DialogFactory.getDialogFragmentConfirmation(
                resources.getString(R.string.settings_sitelist_expired_password_dialog_title),
                resources.getString(R.string.settings_sitelist_expired_password_dialog_content),
                resources.getString(R.string.dialog_response_ok),
                PasswordExpiredPositiveListener
            )
            dialogFragmentConfirmation.show(currentActivity.supportFragmentManager, "expired_password_dialog")
        }
    }

    /**
     * Only public sites are fetched here; manual sites have their own fetch methods.
     */
    internal fun fetchAllSitesFromGateway(gateway: Gateway, listener: ResponseHandler.Listener<Boolean>?) {
        fetchAllPublicSitesFromGateway(gateway, listener)
    }

    // Returns the sites of the gateway that are not manual sites
    internal fun getPublicSitesFromGateway(gidGateway: GidGateway): MutableSet<Site> {
        // Manual sites are excluded so callers work only with sites listed by the gateway.
        val serverList = HashSet<Site>()
        for (site in systemCatalog.getSitesForGateway(gidGateway)) {
            if (!site.isManual) {
                serverList.add(site)
            }
        }
        return serverList
    }

    /**
     * Diffs the site's stored cameras against the gateway's answer: stored {a, b} and answer {b,
     * c} updates b, adds c, deletes a, and publishes a CameraEvent for b and c.
     */
    private fun getCamerasFromSite(site: Site, listener: ResponseHandler.Listener<Void>?) {
        val gatewaySelected = site.gatewaySelected
        val gateway = getGateway(gatewaySelected)
        val gid = GidSite(site.serverInfo.id)

        val socketClient = gateway?.socketClient

        if (gateway == null || socketClient == null) {
            // With no gateway or client the listener is still completed, so an aggregate caller
            // such as getAllCamerasFromSites is not left waiting.
            listener?.onResponse(null)
            handleWebServiceError(ApiErrorBundle(null, "GetCameras failed: gateway is null"), gid)
            return
        }

        socketClient.camerasGet(site.sessionToken, object : ResponseHandler.Listener<ArrayList<CameraInfo>> {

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
                    postCameraEvent(CameraEvent(gidCamera))
                }

                // delete non-existent cameras
                for (cameraId in toRemove) {
                    val gidCamera = GidCamera(site.gidServer, cameraId)
                    deleteCamera(gidCamera)
                }

                // onResponse returns Unit, which is not null, so the list-update event is
                // published only when no listener was given.
                listener?.onResponse(null) ?: postCameraListUpdateEvent()
            }
        }, object : ResponseHandler.ErrorListener {
            override fun onErrorResponse(errorBundle: ErrorBundle) {
                // Errors also complete the listener before the session-error handling runs.
                listener?.onResponse(null)
                handleWebServiceError(errorBundle, gid)
            }
        })
    }

    /**
     * Replaces the site's alarms with the gateway's answer and publishes an AlertUpdateEvent per
     * alarm; a missing gateway or client completes the listener without an error.
     */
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

                        // As in getCamerasFromSite, the list-update event is published only when
                        // there is no listener.
                        listener?.onResponse(null) ?: postAlertListUpdateEvent()
                    }
                }, object : ResponseHandler.ErrorListener {
                    override fun onErrorResponse(bundle: ErrorBundle) {
                        listener?.onResponse(null)
                        handleWebServiceError(bundle, site.gidServer)
                    }
                })
            } else {
                listener?.onResponse(null)
            }
        } else {
            listener?.onResponse(null)
        }
    }

    private fun queryIntercomsFromSite(site: Site) {
        // skip when the app was launched by an intercom push notification
        if (FcmMessagingService.appLaunchedByPNType == FcmMessagingService.FcmNotificationType.INTERCOM) return
        // The intercom state check runs on the pool.
        val queryIntercomsRunnable= IntercomStateCheckRunnable(this, site)
        executorServiceCacheThread.execute(queryIntercomsRunnable)
    }

    // maps a socket error code to a site status
    private fun configureSiteStatusWithErrorCode(errorCode: Int): Site.SiteStatus {
        // Credential and session error codes map to INVALID_CREDENTIALS, the LDAP-not-ready code
        // to NETWORK_ERROR, unreachable or unknown NVR codes to UNREACHABLE, and anything else to
        // NETWORK_ERROR.
        when (errorCode) {
            SocketErrorBundle.usernameNotFound, SocketErrorBundle.emptyPassword, SocketErrorBundle.invalidSession, SocketErrorBundle.invalidCredentials, SocketErrorBundle.authenticationFailed, SocketErrorBundle.error -> return Site.SiteStatus.INVALID_CREDENTIALS
            SocketErrorBundle.expiredPassword -> {
                // This mapping has a side effect: an expired password also shows the
                // expired-password dialog.
                this.showPasswordExpiredDialog()
                return Site.SiteStatus.INVALID_CREDENTIALS
            }
            SocketErrorBundle.ldapFacadeNotReady -> return Site.SiteStatus.NETWORK_ERROR
            SocketErrorBundle.nvrNotReachable, SocketErrorBundle.nvrNotFound -> return Site.SiteStatus.UNREACHABLE
            else -> return Site.SiteStatus.NETWORK_ERROR
        }
    }

    /**
     * Throws NullPointerException for a null site. A reachable site gains this gateway and takes
     * it as selected if none is selected or the site is not authenticated or authenticating, so an
     * active session keeps its gateway. An unreachable answer from the selected gateway makes the
     * site UNREACHABLE with no selection and stale resources.
     */
    internal fun reconnectGatewayToSite(site: Site?, siteInfo: SiteInfo, gidGateway: GidGateway) {
        if (siteInfo.isReachable) {
            if (site != null) {
                if (site.gatewaySelected == null) {
                    site.gatewaySelected = gidGateway
                    site.addGateway(gidGateway)
                } else {
                    if (Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION != site.status
                        && Site.SiteStatus.AUTHENTICATED != site.status && Site.SiteStatus.AUTHENTICATING != site.status) {
                        site.gatewaySelected = gidGateway
                    }
                    site.addGateway(gidGateway)
                }
            } else {
                throw NullPointerException()
            }
        } else if (site != null) {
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

    /**
     * Returns silently when there is no gateway or client, or when site reconnect is disabled in
     * settings. Without a session it logs in; with a session it registers push and resubscribes;
     * while CONNECTING or AUTHENTICATING it does nothing, which keeps overlapping calls from
     * starting a second login.
     */
    internal fun loginToSite(site: Site, username: String, password: String, listener: ResponseHandler.Listener<SiteLoginInfo>?, errorListener: ResponseHandler.ErrorListener?) {
        val gateway = getGateway(site.gidServer)
        val socketClient = gateway?.socketClient
        if (gateway == null || socketClient == null) {
            return
        }

        val sessionKey = site.sessionToken


        //skip when site reconnect is disabled

        if (shouldDisableSiteReconnect) {
            return
        }

        if (sessionKey.isEmpty() && Site.SiteStatus.CONNECTING != site.status && Site.SiteStatus.AUTHENTICATING != site.status) {
        //login and subscribe notifications

            site.status = Site.SiteStatus.AUTHENTICATING
            socketClient.login(username, password, site.gidServer.getServerGid(), object : ResponseHandler.Listener<SiteLoginInfo> {

                override fun onResponse(siteLoginInfo: SiteLoginInfo) {
                    site.sessionToken = siteLoginInfo.getmSession()
                    site.userId = siteLoginInfo.getUserId()
                    site.domainId = siteLoginInfo.getDomainId()

                    // The status is still AUTHENTICATING here unless changed elsewhere, so retry
                    // on subscription failure is normally enabled.
                    subscribeSiteNotification(socketClient, site, Site.SiteStatus.AUTHENTICATED != site.status)

                    updateSiteStatus(site.gidServer, Site.SiteStatus.AUTHENTICATED, true)
                    listener?.onResponse(siteLoginInfo)

                    val fcmToken = Settings.getFcmToken(applicationContext)

                    // Push registration uses the user and domain ids just returned by the login.
                    deviceRegisterPush(hermesService, HermesRegisterInfo(fcmToken, site.userId, site.domainId), site)

                }
            }, object : ResponseHandler.ErrorListener {
                override fun onErrorResponse(errorBundle: ErrorBundle) {
                    // The cast assumes login errors arrive as SocketErrorBundle; another bundle
                    // type would throw ClassCastException.
                    var status = configureSiteStatusWithErrorCode((errorBundle as SocketErrorBundle).errorCode)
                    // Network or credential failures drop the site's cameras and alarms so stale
                    // data is not shown.
                    if (Site.SiteStatus.NETWORK_ERROR == status || Site.SiteStatus.INVALID_CREDENTIALS == status) {
                        deleteCameras(site.gidServer)
                        deleteAlarms(site.gidServer)
                        postCameraListUpdateEvent()
                        postAlertListUpdateEvent()
                    }

                    // With no stored username or password, a network error is reported as
                    // INVALID_CREDENTIALS so the user is asked to sign in.
                    if ((site.username.isEmpty() || site.password.isEmpty()) && Site.SiteStatus.NETWORK_ERROR == status) {
                        status = Site.SiteStatus.INVALID_CREDENTIALS
                    }
                    updateSiteStatus(site.gidServer, status, true)
                    errorListener?.onErrorResponse(errorBundle)
                }
            })

        } else if (Site.SiteStatus.CONNECTING != site.status && Site.SiteStatus.AUTHENTICATING != site.status) {//session exists: register push token, subscribe notification

            // CONNECTING blocks repeated calls while the existing session is resubscribed.
            site.status = Site.SiteStatus.CONNECTING

            val fcmToken = Settings.getFcmToken(applicationContext)

            deviceRegisterPush(hermesService, HermesRegisterInfo(fcmToken, site.userId, site.domainId), site)
            subscribeSiteNotification(socketClient, site, true)

        }
    }

    /**
     * Success marks the site AUTHENTICATED_WITH_NOTIFICATION and loads cameras, alarms and
     * intercoms.
     */
    private fun subscribeSiteNotification(socketClient: ApiClient, site: Site, shouldRetry: Boolean) {
        socketClient.subscribeSiteNotification(site.gidServer, site.sessionToken, object : ResponseHandler.Listener<Void> {

            override fun onResponse(v: Void?) {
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
                        // Session errors with retry clear the session and ids and set
                        // AUTHENTICATION_REQUIRE before relogging, because the internal
                        // loginToSite starts a fresh login only when the session is empty and the
                        // status is neither CONNECTING nor AUTHENTICATING. Without retry the
                        // resources are loaded anyway and the site stays AUTHENTICATED without
                        // notifications.
                        SocketErrorBundle.invalidSession, SocketErrorBundle.authenticationFailed, SocketErrorBundle.error -> if (shouldRetry) {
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
     * isStall flags the site's cameras and alarms as stale cards; a null site is ignored.
     */
    internal fun updateSiteResources(site: Site?, isStall: Boolean) {
        if (site != null) {
            updateAlerts(site, isStall)
            updateCameras(site, isStall)
        }
    }

    private fun updateAlerts(site: Site, isStall: Boolean) {
        for (alarm in getAlarms(site.gidServer)) {
            alarm.setIsStallCard(isStall)
        }
    }

    private fun updateCameras(site: Site, isStall: Boolean) {
        for (camera in getCameras(site.gidServer)) {
            camera.setIsStaleCard(isStall)
        }
    }

    /**
     * Acts only on a SocketErrorBundle that carries gateway error metadata and a known site; other
     * errors are logged or ignored.
     */
    internal fun handleWebServiceError(socketErrorBundle: ErrorBundle, gidSite: GidSite?) {
        if (gidSite != null && socketErrorBundle is SocketErrorBundle) {
            if (socketErrorBundle.gatewayErrorMeta() != null) {
                val site = getSite(gidSite)
                if (site != null) {
                    // A session that is already being rebuilt (CONNECTING or AUTHENTICATING) is
                    // left alone, so repeated errors from parallel requests do not start several
                    // relogins.
                    if ((socketErrorBundle.errorCode == SocketErrorBundle.invalidSession || socketErrorBundle.errorCode == SocketErrorBundle.authenticationFailed)
                        && site.status != Site.SiteStatus.CONNECTING && site.status != Site.SiteStatus.AUTHENTICATING) {
                        // Clear the session and log in to the site again
                        site.sessionToken = ""
                        site.userId = ""
                        site.domainId = ""

                        // The status is set to UNKNOWN without the login flag before the relogin
                        // starts.
                        updateSiteStatus(site.gidServer, Site.SiteStatus.UNKNOWN, false)
                        loginToSite(site.gidServer, site.username, site.password, site.blueAccessToken, null, null)
                    }
                } else {
                    logger.warn("Could not connect to site: Site not found")
                }
            } else {
                logger.warn("Could not connect to site: " + socketErrorBundle.errorMessage)
            }
        }
    }

    /**
     * Socket-only connect path: a missing gateway or a DataChannelClient is cleaned and reported
     * as ERROR_SOCKET without a listener call. Otherwise the client is attached before connect so
     * callbacks can find it on the gateway.
     */
    internal fun socketConnectForNewGateway(socketClient: ApiClient, gidGateway: GidGateway,
                                            listener: ResponseHandler.Listener<Boolean>?)
    {
        ConnectionStatusManager.updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.CONNECTING_TO_SITES)
        val gateway = getGateway(gidGateway)

        if (gateway==null || socketClient is DataChannelClient) {
            socketClient.clean()

            ConnectionStatusManager.updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.ERROR_SOCKET)
            return
        }

        gateway.socketClient = socketClient
        socketClient.connect(
                SocketConnectCertListener(this, gateway, socketClient, listener),
                object : ResponseHandler.ErrorListener {
                    override fun onErrorResponse(bundle: ErrorBundle) {
                        // A connect failure broadcasts ERROR_SOCKET, marks the gateway
                        // disconnected and answers false.
                        ConnectionStatusManager.updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.ERROR_SOCKET)
                        handleGatewayConnectionError(gidGateway)
                        listener?.onResponse(false)
                    }
                }
        )
    }

    /**
     * Starts the activity from the current one; nothing happens when none is current.
     */
    fun startActivity(targetClass : Class<out Activity>) {
        val currentActivity = ACCApplication.getCurrentActivity() as Activity?
        currentActivity?.startActivity(Intent(currentActivity , targetClass))
    }

    /**
     * Fails through errorListener when the camera's gateway, site or socket client cannot be
     * resolved.
     */
    internal fun getMediaSpeakerInfo(gidCamera: GidCamera, listener: ResponseHandler.Listener<MediaSpeakerInfo>?,
                                     errorListener: ResponseHandler.ErrorListener?
    )
    {
        val gateway = getGateway(gidCamera)
        val site = getSite(gidCamera)
        val socketClient = gateway?.socketClient

        if (gateway == null || site == null || socketClient == null)
            errorListener?.onErrorResponse( ApiErrorBundle(null, "getMediaSpeakerInfo failed: gw, site or socketclient is null") )
        else
            socketClient.getMediaSpeakerInfo(site.sessionToken, gidCamera.cameraGid, listener, errorListener)
    }

    /**
     * WebRTC gateways check over the data channel asynchronously; otherwise a blocking REST call
     * is made on the calling thread. The REST result is true only for a successful 200 answer, and
     * any missing gateway, site or client answers false.
     */
    internal fun getAudioStatus(gidCamera: GidCamera, obtetraService: ObtetraService?,
                                contentType: Constant.AudioContentType, listener: ResponseHandler.Listener<Boolean>?)
    {
        val gateway = getGateway(gidCamera)
        val site = getSite(gidCamera)
        val socketClient = gateway?.socketClient

        if (gateway == null || site == null || socketClient == null) {
            listener?.onResponse(false)
            return
        }

        if (isConnectionWebRtcForObject(gidCamera)) {
            val dc = socketClient as DataChannelClient
            dc.mediaCheckTalkdownStatus(site.sessionToken, gidCamera.cameraGid, AudioStatusListener(listener))
        }
        else {
            val call = obtetraService?.checkAudioTalkDownUsability(
                gidCamera.cameraGid,
                site.sessionToken, "live",
                "audio",
                contentType.toMediaType().let {
                    // The probe body is the single character "c" sent with the codec's media type.
                    RequestBody.create(it, "c")
                }
            )

            val response = call?.execute()
            listener?.onResponse(response != null && response.isSuccessful && response.code() == 200)
        }
    }

    /**
     * The post helpers all publish on the same bus; subscribers receive events on the thread mode
     * they declare.
     */
    private fun postGatewayEvent(event: GatewayEvent) {
        eventbus.post(event)
    }

    internal fun postServerEvent(event: SiteEvent) {
        eventbus.post(event)
    }

    internal fun postCameraEvent(cameraEvent: CameraEvent) {
        eventbus.post(cameraEvent)
    }

    internal fun postCameraListUpdateEvent() {
        val event = CameraListUpdateEvent()
        eventbus.post(event)
    }

    internal fun postAlertListUpdateEvent() {
        val event = AlertListUpdateEvent()
        eventbus.post(event)
    }

    internal fun postAlertUpdateEvent(gidAlarm: GidAlarm) {
        val event = AlertUpdateEvent(gidAlarm)
        eventbus.post(event)
    }

    internal fun postQueryEvent(event: Any) {
        eventbus.post(event)
    }

    //Error
    internal fun postErrorEvent(event: ErrorBundle) {
        eventbus.post(event)
    }


    /**
     * Credentials are stored before loginToACS starts; the wrapper listeners take this controller
     * so they can act on it before answering the caller.
     */
    fun loginToBlue(username: String?, password: String?, listener: ResponseHandler.Listener<Void>,
                    errorListener: ResponseHandler.ErrorListener)
    {
        // Set credentials for Blue service
        setBlueCredentials(username, null, null, password)

        // Log in to ACS through the connection manager
        mConnectionManager.loginToACS(LoginToBlueListener(this, listener),
                                      LoginToBlueErrorListener(this, errorListener))
    }

    /**
     * Federated credentials are stored without a password, matching the bearer-token login used by
     * fetchLoginFederated.
     */
    fun loginToBlueFederated(email: String, upn: String, domain: String,
                             listener: ResponseHandler.Listener<Void>,
                             errorListener: ResponseHandler.ErrorListener)
    {
        // Set credentials for Blue service
        setBlueCredentials(email, upn, domain, null)

        // Log in to ACS with federated credentials through the connection manager
        mConnectionManager.loginToACSFederated(email, upn,  domain,
                LoginToBlueFederatedListener(this, listener),
                LoginToBlueFederatedErrorListener(this, errorListener))

    }

    /**
     * Logout runs on the pool through LogoutBlueRunnable.
     */
    fun logoutBlue(listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?) {
        executorServiceCacheThread.execute(LogoutBlueRunnable(this, errorListener, listener))
    }

    fun getOrganizations(listener: ResponseHandler.Listener<java.util.ArrayList<Tenant>>,
                         errorListener: ResponseHandler.ErrorListener)
    {
        executorServiceCacheThread.execute(GetOrganizationsTask(this, listener, errorListener))
    }

    /**
     * A cached deploymentInfo answers synchronously on the caller's thread; otherwise
     * GetRegionsTask fetches it on the pool.
     */
    fun getRegions(listener: ResponseHandler.Listener<RegionalDeploymentInfo>,
                   errorListener: ResponseHandler.ErrorListener)
    {
        if (blueProfile.deploymentInfo != null) {
            listener.onResponse(blueProfile.deploymentInfo)
        } else {
            executorServiceCacheThread.execute( GetRegionsTask(this, listener, errorListener) )
        }
    }

    fun switchOrganization(userId:String,
                           listener: ResponseHandler.Listener<Void>,
                           errorListener: ResponseHandler.ErrorListener)
    {

        executorServiceCacheThread.execute(SwitchOrganizationTask(this, userId, listener, errorListener))
    }

    /**
     * Blocking login with the stored Blue credentials; unlike the other fetch methods, exceptions
     * propagate to the caller.
     */
    @Throws(Exception::class)
    fun fetchLogin(): Response<Signin> {
        return blueServiceClient.blueService.postLogin( getSignInRequest( usernameBlue, getPasswordBlue()) ).execute()
    }

    /**
     * Blocking; returns null when the call throws, and a non-2xx Response is returned as is.
     */
    fun fetchLogin(username: String, password: String): Response<Signin>? {
        return executeBlueServiceRequest(blueServiceClient.blueService.postLogin( getSignInRequest( username, password)))
    }

    fun fetchLoginFederated(username: String, token: String) : Response<FedLoginResponse>? {
        // The token is sent as a "Bearer" authorization header and the sign-in request carries no
        // password.
        return executeBlueServiceRequest(blueServiceClient.blueService.postLoginFederatedAuth("Bearer $token" , getSignInRequest(username , null)))
    }

    fun fetchProfile(cookie: String): Response<Profile>? {
        return executeBlueServiceRequest( blueServiceClient.blueService.fetchProfile(cookie))
    }

    fun fetchOrganization(cookie: String, tenantId: String): Response<Organization>? {
        return executeBlueServiceRequest( blueServiceClient.blueService.fetchOrganization(cookie, tenantId))
    }

    fun fetchRegion(): Response<RegionSettings>? {
        return executeBlueServiceRequest( blueServiceClient.blueService.getRegions())
    }

    fun fetchClusters(cookie: String, tenantId: String): Response<Clusters>? {
        return executeBlueServiceRequest( blueServiceClient.blueService.getClusters(cookie, tenantId))
    }

    fun createAccessToken(cookie: String, tenantId: String, clusterIds: ArrayList<String>): Response<AccessToken>? {
        val createAccessTokenRequest = CreateAccessTokenRequest(clusterIds)
        return executeBlueServiceRequest(blueServiceClient.blueService.createAccessToken(cookie, tenantId, createAccessTokenRequest))
    }

    fun createAccessToken(cookie: String, tenantId: String, clusterIds: ArrayList<String>, callback: Callback<AccessToken>){
        val createAccessTokenRequest = CreateAccessTokenRequest(clusterIds)
        blueServiceClient.blueService.createAccessToken(cookie, tenantId, createAccessTokenRequest).enqueue(callback)
    }

    fun initiateP2P(cookie: String, tenantId: String, clusterId: String): Response<SignalingInfo>? {
        return executeBlueServiceRequest(blueServiceClient.blueService.initiateP2P(cookie, tenantId, clusterId))
    }

    fun initiateP2P(cookie: String, tenantId: String, clusterId: String, callback: Callback<SignalingInfo>){
        blueServiceClient.blueService.initiateP2P(cookie, tenantId, clusterId).enqueue(callback)
    }

    internal fun fetchOrganizations(): Response<Tenants>? {
        // Uses the cookie stored in preferences, which is "defaultCookie" when none was saved.
        return executeBlueServiceRequest(blueServiceClient.blueService.fetchTenants(blueServiceCookie))
    }

    fun getConfig(): Response<Configuration>? {
        return executeBlueServiceRequest(blueServiceClient.blueService.getConfig())
    }

    /**
     * The installation id identifies this device in the avatar switch.
     */
    internal fun switchOrganization(cookie: String, userId: String): Response<Void>? {
        return executeBlueServiceRequest(
                blueServiceClient.blueService.switchAvatar(cookie, userId, Installation.id(applicationContext))
        )
    }

    /**
     * info joins "Android", manufacturer, model, codename and OS version with slashes; appVersion
     * appends the version name and code with no separator, so a name of "1.2" and a code of 45
     * give "ACCMobile 3 1.245". The last field is sent empty.
     */
    private fun getSignInRequest(username: String, password: String?): SignInReq {
        val info = "Android" + '/' +
                com.obtetra.bluenetworkclient.Util.deviceManufacturer + '/' +
                com.obtetra.bluenetworkclient.Util.deviceModel + '/' +
                com.obtetra.bluenetworkclient.Util.deviceCodename + '/' +
                com.obtetra.bluenetworkclient.Util.osVersion
        val appVersion = "ACCMobile 3 " +
                com.obtetra.bluenetworkclient.Util.getCurrentApkReleaseVersionName(applicationContext, false) +
                com.obtetra.bluenetworkclient.Util.getCurrentApkReleaseVersionCode(applicationContext)
        val installationId = Installation.id(applicationContext)
        return SignInReq(username, password, info, appVersion, installationId, "")
    }

    /**
     * Blocking execute; any exception yields null, while an HTTP error still returns a Response,
     * so callers must check both null and isSuccessful.
     */
    internal fun <T> executeBlueServiceRequest(call: Call<T>): Response<T>? {
        var response: Response<T>? = null
        try {
            response = call.execute()
        } catch (e: Exception) {
        }

        return response
    }

    /**
     * The forced idle time from developer settings wins first. Otherwise a TURN-relayed data
     * channel uses the organization timeout in minutes, for example 15 minutes giving 900000 ms;
     * an unknown site, no selected gateway, a non-TURN connection or a missing organization give
     * -1.
     */
    fun getConnectionIdleTime(gidCamera: GidCamera): Long {
        if (forceTurnIdleTimeEnabled) return forceTurnIdleTime

        val site = getSite(GidSite(gidCamera.serverGid)) ?: return -1
        var turnIdleTime: Long = -1

        site.gatewaySelected?.let {
            val gateway = getGateway(it)
            if (gateway?.socketClient is DataChannelClient && (gateway.socketClient as DataChannelClient).isUsingTurn) {
                blueProfile.organization ?: return -1
                // Organization timeout is in minutes; 15 minutes when not set
                turnIdleTime = ((blueProfile.organization!!.streamIdleTimeoutInMinutes ?: 15) * 60000).toLong()
            }
        }

        return turnIdleTime
    }

    /**
     * The getter is renamed because the explicit isVideoAnalyticsEnabled() function below would
     * otherwise clash with the property's default JVM getter name.
     */
    @get:JvmName("getVideoAnalyticsEnabled")
    var isVideoAnalyticsEnabled: Boolean
        get() = Settings.getVideoAnalyticsEnable(ACCApplication.getInstance())
        set(enable) {
            Settings.setVideoAnalyticsEnable(ACCApplication.getInstance(), enable)
        }

    /**
     * Function form of the property for callers that use a method call.
     */
    fun isVideoAnalyticsEnabled(): Boolean = isVideoAnalyticsEnabled

    var isHttpsEnable: Boolean
        get() = Settings.getHttpsEnable(ACCApplication.getInstance())
        set(enable) {
            Settings.setHttpsEnable(ACCApplication.getInstance(), enable)
        }

    var isDebugOverlayEnable: Boolean
        get() = Settings.getDebugOverlayShown(ACCApplication.getInstance())
        set(enable) {
            Settings.setDebugOverlayShown(ACCApplication.getInstance(), enable)
        }

    /**
     * Read by the internal loginToSite on each call, so changing it affects the next login
     * attempt.
     */
    var shouldDisableSiteReconnect: Boolean
        get() = Settings.getShouldDisableSiteReconnect(ACCApplication.getInstance())
        set(disable) {
            Settings.setShouldDisableSiteReconnect(ACCApplication.getInstance(), disable)
        }

    var imageQualityWifi: Int
        get() = Settings.getWifiQuality(ACCApplication.getInstance())
        set(quality) {
            Settings.setWifiQuality(ACCApplication.getInstance(), quality)
        }

    var imageQualityCellular: Int
        get() = Settings.getCellularQuality(ACCApplication.getInstance())
        set(quality) {
            Settings.setCellularQuality(ACCApplication.getInstance(), quality)
        }

    /**
     * Setting a new value rebuilds hermesService at once, so later push calls use the new endpoint
     * while calls already queued keep the old one.
     */
    var pushServiceUrl: Int
        get() = Settings.getPushService(ACCApplication.getInstance())
        set(i) {
            Settings.setPushService(ACCApplication.getInstance(), i)
            hermesService = initHermesService()
        }

    /**
     * Cellular uses the cellular quality, Wi-Fi or Ethernet the Wi-Fi quality, and any other
     * transport the fallback value 1.
     */
    val imageQuality: Int get() {
        var quality = 1
        val connectionType = Util.getConnectionType(applicationContext)

        if (connectionType == NetworkCapabilities.TRANSPORT_CELLULAR) {
            quality = imageQualityCellular
        } else if (connectionType == NetworkCapabilities.TRANSPORT_WIFI || connectionType == NetworkCapabilities.TRANSPORT_ETHERNET) {
            quality = imageQualityWifi
        }

        return quality
    }

    /**
     * A stored size such as "1920x1080" is parsed with Size.parseSize; otherwise the device is
     * probed once through AMPUtil and the result stored in the same "WxH" form.
     */
    var videoDimenSupportedByDevice: Size
        get() {
            val dimen = Settings.getVideoDimenSupportedByDevice(ACCApplication.getInstance())
            if (dimen.isNotEmpty()) {
                return Size.parseSize(dimen)
            }

            val maxSize = AMPUtil.videoDimenSupported()

            Settings.setMaxResolutionSupportedByDevice(ACCApplication.getInstance(), "${maxSize.width}x${maxSize.height}")

            return maxSize
        }
        set(size) {
            Settings.setMaxResolutionSupportedByDevice(ACCApplication.getInstance(), "${size.width}x${size.height}")
        }

    /**
     * Stored as the enum's toString(); an unrecognised stored string falls back to CAMERA_NAME.
     */
    var cameraFilter: BottomSheetCameraFilter.CameraFilter
        get() {
            return when (Settings.getCameraFilter(ACCApplication.getInstance())) {
                "CAMERA_NAME" -> BottomSheetCameraFilter.CameraFilter.CAMERA_NAME
                "SITE_NAME" -> BottomSheetCameraFilter.CameraFilter.SITE_NAME
                "LOCATION_NAME" -> BottomSheetCameraFilter.CameraFilter.LOCATION_NAME
                else -> BottomSheetCameraFilter.CameraFilter.CAMERA_NAME
            }
        }
        set(filter) {
            Settings.setCameraFilter(ACCApplication.getInstance(), filter.toString())
        }

    var alwaysShowDeveloperOptions: Boolean
        get() = Settings.getAlwaysShowDeveloperOptions(applicationContext)
        set(show) {
            Settings.setAlwaysShowDeveloperOptions(applicationContext, show)
        }

    var forceTurnIdleTimeEnabled: Boolean
        get() = Settings.getForceTurnIdleTimeEnabled(applicationContext)
        set(enabled) {
            Settings.setForceTurnIdleTimeEnabled(applicationContext, enabled)
        }

    var forceTurnIdleTime: Long
        get() = Settings.getForceTurnIdleTime(applicationContext)
        set(idleTime) {
            Settings.setForceTurnIdleTime(applicationContext, idleTime)
        }

    var forceACSCookieToExpireEnabled: Boolean
        get() = Settings.getForceAcsCookieToExpiredEnabled(applicationContext)
        set(enabled) {
            Settings.setForceAcsCookieToExpiredEnabled(applicationContext, enabled)
        }

    var preventScreenLock: Boolean
        get() = Settings.getPreventScreenLock(applicationContext)
        set(shouldPreventScreenLock) {
            Settings.setPreventScreenLock(applicationContext,  shouldPreventScreenLock)
        }

    var disableIPv6: Boolean
        get() = Settings.getDisableIPv6(applicationContext)
        set(disable) {
            Settings.setDisableIPv6(applicationContext, disable)
        }

    var disableUDP: Boolean
        get() = Settings.getDisableUDP(applicationContext)
        set(disable) {
            Settings.setDisableUDP(applicationContext, disable)
        }

    var disableJPEGPoll: Boolean
        get() = Settings.getDisableJPEGPoll(applicationContext)
        set(disable) {
            Settings.setDisableJPEGPoll(applicationContext, disable)
        }

    var didReceivedACSInvalidCredentialError: Boolean
        get() = Settings.getDidReceiveACSInvalidCredentialError(applicationContext)
        set(received) {
            Settings.setDidReceiveACSInvalidCredentialError(applicationContext,received)
        }


    var shouldRelogACSOnError: Boolean
        get() = Settings.getShouldRelogACSOnError(applicationContext)
        set(shouldRelog) {
            Settings.setShouldRelogACSOnError(applicationContext,shouldRelog)
        }


    /**
     * Grant and deny both send "ACKNOWLEDGE"; configureAlertPermission tells them apart.
     */
    private fun configureAlertActionString(action: Int): String {
        return when (action) {
            Constants.ALERT_ACTION_ASSIGN -> "CLAIM"
            Constants.ALERT_ACTION_UNASSIGN -> "UNCLAIM"
            Constants.ALERT_ACTION_ACK -> "ACKNOWLEDGE"
            Constants.ALERT_ACTION_PURGE -> "PURGE"
            Constants.ALERT_ACTION_ACK_GRANT, Constants.ALERT_ACTION_ACK_DENY -> "ACKNOWLEDGE"
            else -> "UNKNOWN"
        }
    }

    /**
     * Handles a gateway reporting that it does not know a manual site. When the site's info is
     * known, the site is detached from this gateway; if that changed it, its resources go stale, a
     * placeholder with the same name is created when none exists, the manual site is deleted, and
     * list updates are published. An UNKNOWN status event follows whenever the info is known.
     */
    class ManualSiteGatewayErrorListener(
            private val controller: MainController,
            private val gateway: Gateway,
            private val siteInfo: SiteInfo?,
            private val siteName: String
    ) : ResponseHandler.ErrorListener {
        override fun onErrorResponse(errorBundle: ErrorBundle?) {
            val gidGateway = gateway.getGidGateway()

            siteInfo?.let {
                //delete manual site
                val gidSite = GidSite(it.id)
                val hiddenSite = controller.getSite(gidSite)
                hiddenSite?.let {
                    val removed = it.disconnectGateway(gidGateway)
                    if (removed) {
                        controller.updateSiteResources(it, true)
                        //create placeholder site with the same name
                        val placeholderSites = controller.getSite(SameNameSiteFilter(this))
                        if (placeholderSites.isEmpty()) {
                            controller.addPlaceholderSite(siteName)
                        }
                        controller.deleteManualSite(gidSite)
                        controller.postCameraListUpdateEvent()
                        controller.postAlertListUpdateEvent()
                    }
                }
                //the site status is posted as UNKNOWN
                controller.postServerEvent(SiteStatusEvent(gidSite, Site.SiteStatus.UNKNOWN, true))
            }
            controller.logger.info("Hidden Site:" + siteName + "does not exist in: " + gateway.getGidGateway())
        }

        /**
         * Matches sites whose name equals the listener's siteName, used to avoid creating a second
         * placeholder.
         */
        class SameNameSiteFilter(private val manualSiteGatewayErrorListener: ManualSiteGatewayErrorListener) : Predicate<Site> {
            override fun test(value: Site): Boolean {
                return value.name == manualSiteGatewayErrorListener.siteName
            }
        }
    }

    /**
     * An empty history is reported as the error "No activation" rather than as an empty list.
     */
    class AlertHistoryResponseListener(private val errorListener: ResponseHandler.ErrorListener, private val listener: ResponseHandler.Listener<ArrayList<AlertHistory>>) : ResponseHandler.Listener<AlertHistoryList> {
        override fun onResponse(alertHistoryList: AlertHistoryList) {
            val alarmHistoryList = alertHistoryList.getAlarmHistoryList()
            if (alarmHistoryList.size == 0) {
                errorListener.onErrorResponse(ApiErrorBundle(null, "No activation"))
            } else {
                listener.onResponse(alarmHistoryList)
            }
        }

    }

    /**
     * Shared with getAllAlertsFromSites: each completion removes its site, and the caller is
     * answered when none remain; the caller's listener must not be null.
     */
    class AlertsSiteCompletionListener(private val connectedSites: HashSet<Site>?, private val site: Site, private val listener: ResponseHandler.Listener<Void>?) : ResponseHandler.Listener<Void> {
        override fun onResponse(voidResponse: Void?) {
            connectedSites!!.remove(site)
            if (connectedSites.size == 0) {
                listener!!.onResponse(null)
            }
        }

    }

    /**
     * Camera counterpart of AlertsSiteCompletionListener, with the same rule that the final
     * listener must not be null.
     */
    class CamerasSiteCompletionListener(private val connectedSites: MutableSet<Site>, private val site: Site, private val listener: ResponseHandler.Listener<Void>?) : ResponseHandler.Listener<Void> {
        override fun onResponse(voidResponse: Void?) {
            connectedSites.remove(site)
            if (connectedSites.isEmpty()) {
                listener!!.onResponse(null)
            }
        }

    }

    /**
     * Converts an ErrorBundle into an Error with its message and exception for AsyncResponse
     * callers.
     */
    class FetchEntityErrorListener(private val errorListener: AsyncResponse.ErrorListener) : ResponseHandler.ErrorListener {
        override fun onErrorResponse(errorBundle: ErrorBundle) {
            errorListener.onErrorResponse(Error(errorBundle.getErrorMessage(), errorBundle.getException()))
        }

    }

    /**
     * Forwards the result when a listener was supplied.
     */
    class AudioStatusListener(private val listener: ResponseHandler.Listener<Boolean>?) : ResponseHandler.Listener<Boolean> {
        override fun onResponse(result: Boolean?) {
            if (listener != null) {
                listener.onResponse(result)
            }
        }
    }

    //queries the speaker info; if that fails, falls back to probing PCMU audio status
    class TalkdownStatusTask(val controller: MainController, val gidCamera: GidCamera, val listener: ResponseHandler.Listener<HashSet<Constant.AudioContentType?>>?, val errorListener: ResponseHandler.ErrorListener?, val obtetraService: ObtetraService?) : Runnable {
        /**
         * Runs on the pool; success goes to SpeakerInfoListener and any failure to
         * TalkdownStatusErrorListener.
         */
        override fun run() {
            controller.getMediaSpeakerInfo(gidCamera, SpeakerInfoListener(this), TalkdownStatusErrorListener(this))
        }
    }

    /**
     * Succeeds only when the speaker is enabled and lists at least one codec; both outcomes are
     * posted to the main thread.
     */
    class SpeakerInfoListener(private val task: TalkdownStatusTask) : ResponseHandler.Listener<MediaSpeakerInfo> {
        override fun onResponse(speakerInfo: MediaSpeakerInfo) {
            if (speakerInfo.speakerEnabled && speakerInfo.availableAudioCodecs.size > 0) {
                task.controller.postOnMainThread(object : Runnable {
                    override fun run() {
                        task.listener?.let {
                            val speakerOnCodecs = hashSetOf<Constant.AudioContentType?>()
                            speakerOnCodecs.addAll(speakerInfo.availableAudioCodecs)
                            it.onResponse(speakerOnCodecs)
                        }
                    }

                })

            } else {
                task.controller.postOnMainThread(object : Runnable {
                    override fun run() {
                        task.errorListener?.let {
                            it.onErrorResponse(ApiErrorBundle(null, "Speaker not enabled or no available codec"))
                        }
                    }

                })
            }
        }

    }

    /**
     * When speaker info cannot be read, probes PCMU audio status instead.
     */
    class TalkdownStatusErrorListener(val task: TalkdownStatusTask) : ResponseHandler.ErrorListener{
        override fun onErrorResponse(errorBundle: ErrorBundle?) {
            task.controller.getAudioStatus(task.gidCamera, task.obtetraService, Constant.AudioContentType.MEDIA_TYPE_PCMU, PcmuProbeListener(this))
        }

    }

    /**
     * A true probe answers with a set holding only PCMU; false reports "Speaker not enabled". Both
     * answers are posted to the main thread.
     */
    class PcmuProbeListener(private val owner: TalkdownStatusErrorListener): ResponseHandler.Listener<Boolean> {
        override fun onResponse(talkdownStatus: Boolean) {
            if(talkdownStatus){
                //post codec set - only PCMU
                owner.task.controller.postOnMainThread(object : Runnable {
                    override fun run() {
                        owner.task.listener?.let {
                            val speakerOnCodecs = hashSetOf<Constant.AudioContentType?>()
                            speakerOnCodecs.add(Constant.AudioContentType.MEDIA_TYPE_PCMU)
                            it.onResponse(speakerOnCodecs)
                        }
                    }
                })
            }else{
                owner.task.controller.postOnMainThread(object : Runnable {
                    override fun run() {
                        owner.task.errorListener?.let {
                            it.onErrorResponse(ApiErrorBundle(null, "Speaker not enabled"))
                        }
                    }
                })

            }
        }
    }

    /**
     * Updates the stored camera only when it is already in the catalog, then answers on the main
     * thread.
     */
    class CameraFromSiteListener(private val controller: MainController, private val site: Site, private val cameraId: String?, private val listener: ResponseHandler.Listener<CameraInfo>?, private val errorListener: ResponseHandler.ErrorListener?) : ResponseHandler.Listener<CameraInfo> {
        override fun onResponse(cameraInfo: CameraInfo) {
            val gidCamera = GidCamera(site.getGidServer(), cameraInfo.id)
            val camera = controller.getCamera(gidCamera)
            camera?.setCameraInfo(cameraInfo)
            controller.postOnMainThread(object : Runnable {
                override fun run() {
                    listener?.onResponse(cameraInfo)
                }
            })
        }

    }

    /**
     * The caller is answered on the main thread while handleWebServiceError runs on the callback
     * thread; a null error bundle throws through !!.
     */
    class CameraFromSiteErrorListener(private val controller: MainController, private val site: Site, private val cameraId: String?, private val listener: ResponseHandler.Listener<CameraInfo>?, private val errorListener: ResponseHandler.ErrorListener?) : ResponseHandler.ErrorListener {
        override fun onErrorResponse(errorBundle: ErrorBundle?) {
            controller.postOnMainThread(object : Runnable {
                override fun run() {
                    errorListener?.onErrorResponse(errorBundle)
                }
            })
            controller.handleWebServiceError(errorBundle!!, site.getGidServer())
        }

    }

    /**
     * Posted to the main thread when the site or its selected gateway is missing.
     */
    class CameraSiteNotFoundRunnable(private val errorListener: ResponseHandler.ErrorListener?) : Runnable {
        override fun run() {
            errorListener?.onErrorResponse(ApiErrorBundle(null, "Couldn't get camera from site: site or gatewaySelect is null"))
        }
    }

    /**
     * Forwards MPD errors unchanged.
     */
    class MpdErrorListener(private val errorListener: ResponseHandler.ErrorListener) : ResponseHandler.ErrorListener {
        override fun onErrorResponse(errorBundle: ErrorBundle?) {
            errorListener.onErrorResponse(errorBundle)
        }
    }

    /**
     * The holder object is initialised by the JVM on first access, which creates the single
     * instance in a thread-safe way.
     */
    internal object HOLDER {
        val INSTANCE = MainController()
    }

    /**
     * Singleton implementation, the only access point is getInstance()
     */
    companion object {
        /**
         * Singleton implementation, the only access point is getInstance()
         */
        @get:JvmName("instanceValue")
        val instance: MainController by lazy { HOLDER.INSTANCE }

        /**
         * The lazy property's getter is renamed to instanceValue on the JVM because this function
         * already uses the name getInstance; both return the same lazily created instance.
         */
        @JvmStatic
        fun getInstance(): MainController = instance
    }
}
