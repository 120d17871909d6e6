package com.obtetra.acc_mobile.commons

import android.content.Context
import android.net.NetworkCapabilities
import android.util.Size
import com.obtetra.acc_mobile.commons.Auth.FedAuthenticator
import com.obtetra.acc_mobile.commons.dialog.BottomSheetCameraFilter
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.data.objects.Blue.BlueProfile
import com.obtetra.acc_mobile.networks.rest.HermesService
import com.obtetra.acc_mobile.networks.webrtc.DataChannelClient
import com.obtetra.acc_mobile.utils.FirebaseUtils
import com.obtetra.acc_mobile.utils.Util
import com.obtetra.bluenetworkclient.BlueServiceClient
import com.obtetra.bluenetworkclient.Installation
import com.obtetra.bluenetworkclient.Request.SignInReq
import com.obtetra.bluenetworkclient.Response.Configuration
import com.obtetra.bluenetworkclient.Response.Tenants
import com.obtetra.libampplayer.AMPUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import retrofit2.Call
import retrofit2.Response

class MainController private constructor() {

    private val applicationContext: Context

    lateinit var blueProfile: BlueProfile

    lateinit var mConnectionManager: ConnectionManager

    /**
     * Cached pool: threads are created on demand and reused while idle, so there is no upper bound
     * on concurrent tasks.
     */
    private val executorServiceCacheThread = Executors.newCachedThreadPool()

    var firebase: FirebaseUtils? = null

    lateinit var federatedAuthenticator: FedAuthenticator

    private var hermesService: HermesService? = null

    var hasSoftwareKeyboard: Boolean = false

    /**
     * Must be assigned before any Blue service request; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var blueServiceClient: BlueServiceClient

    internal fun fetchOrganizations(): Response<Tenants>? {
        return executeBlueServiceRequest(blueServiceClient.getBlueService().fetchTenants(getBlueServiceCookie()))
    }

    fun getConfig(): Response<Configuration>? {
        return executeBlueServiceRequest(blueServiceClient.getBlueService().config)
    }

    internal fun switchOrganization(cookie: String, userId: String): Response<Void>? {
        return executeBlueServiceRequest(
                blueServiceClient.getBlueService().switchAvatar(cookie, userId, Installation.id(applicationContext))
        )
    }

    private fun getSignInRequest(username: String, password: String): SignInReq {
        // Device info is slash-separated: Android/manufacturer/model/codename/OS version.
        val info = "Android" + '/' +
                com.obtetra.bluenetworkclient.Util.deviceManufacturer + '/' +
                com.obtetra.bluenetworkclient.Util.deviceModel + '/' +
                com.obtetra.bluenetworkclient.Util.deviceCodename + '/' +
                com.obtetra.bluenetworkclient.Util.osVersion
        // The version name and version code are appended directly, with no separator between them.
        val appVersion = "ACCMobile 3 " +
                com.obtetra.bluenetworkclient.Util.getCurrentApkReleaseVersionName(applicationContext, false) +
                com.obtetra.bluenetworkclient.Util.getCurrentApkReleaseVersionCode(applicationContext)
        val installationId = Installation.id(applicationContext)
        return SignInReq(username, password, info, appVersion, installationId, "")
    }

    /**
     * Runs the call synchronously on the calling thread. Any exception is swallowed and yields
     * null, so callers must treat null as a failed request. An HTTP error status still comes back
     * as a non-null Response.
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
     * Returns the idle timeout in milliseconds, or -1 when none applies. A forced value from
     * settings overrides everything. Otherwise a timeout applies only when the site's selected
     * gateway is a DataChannelClient using TURN.
     */
    fun getConnectionIdleTime(gidCamera: GidCamera): Long {
        if (forceTurnIdleTimeEnabled) return forceTurnIdleTime

        // An unknown site means no timeout, so -1 is returned.
        val site = getSite(GidSite(gidCamera.serverGid)) ?: return -1
        var turnIdleTime: Long = -1

        site.gatewaySelected?.let {
            val gateway = getGateway(it)
            if (gateway?.socketClient is DataChannelClient && (gateway.socketClient as DataChannelClient).isUsingTurn) {
                // Without an organization there is no timeout to read, so -1 is returned rather
                // than falling back to the default.
                blueProfile.organization ?: return -1
                // Organization timeout is in minutes; 15 minutes when not set
                turnIdleTime = ((blueProfile.organization!!.streamIdleTimeoutInMinutes ?: 15) * 60000).toLong()
            }
        }

        // Still -1 when no gateway is selected or the connection is not relayed through TURN.
        return turnIdleTime
    }

    /**
     * Holds the single instance. The companion's lazy delegate creates it on first access to
     * instance, and only once.
     */
    private object HOLDER {
        val INSTANCE = MainController()
    }

    companion object {

        val instance: MainController by lazy { HOLDER.INSTANCE }
    }

    fun getApplicationContext(): Context {
        return this.applicationContext
    }

    fun getExecutorServiceCacheThread(): ExecutorService {
        return this.executorServiceCacheThread
    }

    var isVideoAnalyticsEnabled: Boolean
        get() = Settings.getVideoAnalyticsEnable(ACCApplication.getInstance())
        set(enable) {
            Settings.setVideoAnalyticsEnable(ACCApplication.getInstance(), enable)
        }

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
     * Each set persists the value and then rebuilds the Hermes service, even when the value is
     * unchanged.
     */
    var pushServiceUrl: Int
        get() = Settings.getPushService(ACCApplication.getInstance())
        set(i) {
            Settings.setPushService(ACCApplication.getInstance(), i)
            hermesService = initHermesService()
        }

    /**
     * Ethernet shares the Wi-Fi quality setting. Any other or unknown transport falls back to
     * quality 1.
     */
    fun getImageQuality(): Int {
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
     * Stored as "WxH", for example "1920x1080", the format Size.parseSize reads back. The first
     * read queries the player library and caches the result, so later reads skip that query.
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
     * A missing or unrecognised stored value falls back to CAMERA_NAME.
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
            // Stores the enum's string form, which must match one of the names the getter
            // recognises.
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
     * Codes 2, 4 and 5 all map to ACKNOWLEDGE. Any code outside 0–5 yields UNKNOWN.
     */
    private fun configureAlertActionString(action: Int): String {
        return when (action) {
            0 -> "CLAIM"
            1 -> "UNCLAIM"
            2 -> "ACKNOWLEDGE"
            3 -> "PURGE"
            4, 5 -> "ACKNOWLEDGE"
            else -> "UNKNOWN"
        }
    }

    init {
        // Requires the application object to exist before the first access to instance; otherwise
        // this throws and the singleton is never built.
        this.applicationContext = ACCApplication.getInstance()!!.applicationContext
    }
}
