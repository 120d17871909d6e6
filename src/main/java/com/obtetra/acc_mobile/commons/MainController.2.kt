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

/**
 * Only reachable through the lazy companion instance. Construction reads
 * ACCApplication.getInstance(), so the first access must come after the application object exists.
 */
class MainController private constructor() {
    private val applicationContext: Context = ACCApplication.getInstance()

    private val executorServiceCacheThread: ExecutorService = Executors.newCachedThreadPool()

    internal val systemCatalog = SystemCatalog()

    private val logger = LogUtils(javaClass)

    private val handler = Handler(Looper.getMainLooper())

    private var firebase: FirebaseUtils? = null

    private var hermesService: HermesService? = null

    private var keystoreManager: KeystoreManager? = null

    /**
     * installDefaultEventBus makes this bus the process-wide EventBus.getDefault() and throws if a
     * default bus already exists, so this instance must be created before any code calls
     * EventBus.getDefault().
     */
    private val eventbus = EventBus.builder()
            .logNoSubscriberMessages(false).installDefaultEventBus()

    private var reconnectRunnable: Runnable = object : Runnable {
        override fun run() {
        }
    }

    /**
     * Check if software keypad is used
     */
    var hasSoftwareKeyboard: Boolean = DeviceUtil.hasSoftwareKeyboard(ACCApplication.getInstance())
        private set

    /**
     * lateinit, so reading blueProfile, blueServiceClient, mConnectionManager or
     * federatedAuthenticator before startup throws UninitializedPropertyAccessException.
     */
    lateinit var blueProfile: BlueProfile

    lateinit var blueServiceClient: BlueServiceClient

    lateinit var mConnectionManager: ConnectionManager

    /**
     * Stays null until startup. Each startup call replaces it, dropping any cached thumbnails.
     */
    var cameraThumbnailCache: LruCache<String, Bitmap>? = null

    lateinit var federatedAuthenticator: FedAuthenticator

    fun startup(appContext: Context?) {
        logger.info("startup")

        cameraThumbnailCache = Util.configureImageCache()

        // The connectivity receiver is registered only on API 24 and later; older devices register
        // nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerConnectivityReceiver()
        }

        // EventBus throws when a subscriber registers twice. This guard lets startup be called
        // again without failing here.
        if (!eventbus.isRegistered(this)) {
            eventbus.register(this)
        }

        // A keystore failure is only logged and startup carries on, leaving keystoreManager null
        // for later callers.
        try {
            keystoreManager = KeystoreManager()
        } catch (e: Exception) {
            logger.error("Error initializing keystore: " + e.localizedMessage)
        }

        firebaseInit()

        firebaseCollect()

        hermesService = initHermesService()

        // The catalog must be loaded before blueProfile is chosen, because the stored profile
        // comes from it.
        systemCatalog.load(appContext)

        // When no profile is stored, a production profile for "USA" with a fixed base URL is used
        // instead.
        this.blueProfile = if (systemCatalog.getBlueProfile() != null)
            systemCatalog.getBlueProfile()
        else
            BlueProfile(
                null, null, null, "USA",
                Constant.BLUE_INSTANCE.PRODUCTION, "https://cloud.vendor.example/"
            )

        // This must follow the blueProfile assignment, since it is built from that profile's
        // baseUrl.
        blueServiceClient =
            com.obtetra.bluenetworkclient.Util.initObtetraCloudService(ACCApplication.getInstance(), this.blueProfile.baseUrl)

        // This uses the same baseUrl as blueServiceClient, so both always target the same cloud
        // instance.
        federatedAuthenticator = FedAuthenticator(ACCApplication.getInstance(), this.blueProfile.baseUrl)

        mConnectionManager = ConnectionManager()
    }

    fun getAllGatewayCount(): Int = systemCatalog.getGatewayCount()

    fun getAllSiteCount(): Int = systemCatalog.getSiteCount()

    fun getAllSavedViewCount(): Int = systemCatalog.getSavedViewCount()

    fun getAllGatewaysSync(): Collection<Gateway> = systemCatalog.getAllGatewaysSync()

    fun getAllSitesSync(): Collection<Site> {
        return systemCatalog.getServersSync()
    }

    fun getAllCamerasSync(): Collection<Camera> {
        return systemCatalog.getCamerasSync()
    }

    fun getAllAlertsSync(): Collection<Alarm> {
        return systemCatalog.getAlertsSync()
    }

    fun getAllSavedViewSync(): ArrayList<SavedView> {
        return systemCatalog.getSavedViewsSync()
    }

    /**
     * Counts only sites that have at least one gateway. For example, 3 sites with 2, 0 and 1
     * gateways give 2.
     */
    fun getValidSiteCount(): Int {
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
     * Returns null when the site is unknown or has no selected gateway.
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
     * Resolves camera to site to the site's selected gateway, and returns null if any link is
     * missing.
     */
    fun getGateway(gidCamera: GidCamera): Gateway? {
        var gateway: Gateway? = null

        val site = getSite(gidCamera)

        if (site != null && site.gatewaySelected != null) {
            gateway = getGateway(site.gatewaySelected)
        }

        return gateway
    }

    fun getGateways(predicate: Predicate<Gateway>): Collection<Gateway> {
        return systemCatalog.getGatewaysSync(predicate)
    }

    /**
     * A null gid, or no gateway for the gid's server, yields a null client.
     */
    fun getAPIClient(gid: IGidWithSite?): ApiClient? {
        val gateway = if (gid == null) {
            null
        } else {
            getGateway(GidSite(gid.serverGid))
        }

        return gateway?.socketClient
    }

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
     * The site comes from the camera's serverGid. It is null if the camera or its gidCamera is
     * missing.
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
     * A not-found result of -1 is mapped to 0, so callers cannot tell a missing view from the
     * first one.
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
            systemCatalog.getGateways(
                AsyncResponse.Listener<Collection<Gateway>> { gateways -> postQueryEvent(gateways) },
                object : AsyncResponse.ErrorListener {
                    override fun onErrorResponse(e: Error) {
                        // The error detail is dropped, and subscribers receive an ApiErrorEvent
                        // with null.
                        postErrorEvent(ApiErrorEvent(null))
                    }
                })
        }

    /**
     * Get all cameras from synchronized storage
     */
    val allCameras: Unit
        get() = postQueryEvent(CamerasLoadedEvent(getAllCamerasSync()))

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
        systemCatalog.setBlueCredential(username, upn, domain, password)
    }
    /**
     * These getters return an empty string when nothing is stored, never null.
     */
    fun getUsernameBlue(): String = systemCatalog.getUsernameBlue() ?: ""
    fun getFedUpnBlue(): String = systemCatalog.getFedUpnBlue() ?: ""
    fun getPasswordBlue(): String = systemCatalog.getPasswordBlue() ?: ""
    fun getDomainBlue(): String = systemCatalog.getDomainBlue() ?: ""

    /**
     * Returns "defaultCookie" when none is stored, so callers compare against that literal rather
     * than null.
     */
    fun getBlueServiceCookie(): String {
        return PreferenceHelper.defaultPrefs(applicationContext)
                .getString("cookie", "defaultCookie") ?: "defaultCookie"
    }

    fun setBlueServiceCookie(value: String) {
        // apply writes to disk asynchronously, but the new value is visible to readers at once.
        PreferenceHelper.defaultPrefs(applicationContext)
            .edit().putString("cookie", value).apply()
    }

    /**
     * An empty string means no expiry date has been stored.
     */
    fun getBlueServiceCookieExpiringDate(): String {
        return PreferenceHelper.defaultPrefs(applicationContext).getString("expiring_date", "")
            ?: ""
    }

    fun setBlueServiceCookieExpiringDate(value: String) {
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
     * Singleton implementation, the only access point is getInstance()
     */
    companion object {
        /**
         * Singleton implementation, the only access point is getInstance()
         */
        @JvmStatic
        val instance: MainController by lazy { MainController() }
    }
}
