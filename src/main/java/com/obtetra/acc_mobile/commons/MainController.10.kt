package com.obtetra.acc_mobile.commons

import android.app.Activity
import android.content.Intent
import com.obtetra.acc_mobile.connection.ConnectionStatus
import com.obtetra.acc_mobile.connection.ConnectionStatusManager
import com.obtetra.acc_mobile.connection.ConnectionType
import com.obtetra.acc_mobile.data.Constant
import com.obtetra.acc_mobile.data.events.notification.AlertListUpdateEvent
import com.obtetra.acc_mobile.data.events.notification.AlertUpdateEvent
import com.obtetra.acc_mobile.data.events.notification.CameraEvent
import com.obtetra.acc_mobile.data.events.notification.CameraListUpdateEvent
import com.obtetra.acc_mobile.data.events.notification.GatewayEvent
import com.obtetra.acc_mobile.data.events.notification.SiteEvent
import com.obtetra.acc_mobile.data.gid.GidAlarm
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.data.gid.GidGateway
import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.data.objects.Blue.BlueProfile
import com.obtetra.acc_mobile.data.objects.Site
import com.obtetra.acc_mobile.exception.ApiErrorBundle
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.exception.SocketErrorBundle
import com.obtetra.acc_mobile.models.response.MediaSpeakerInfo
import com.obtetra.acc_mobile.networks.ApiClient
import com.obtetra.acc_mobile.networks.rest.ObtetraService
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.acc_mobile.networks.webrtc.DataChannelClient
import com.obtetra.acc_mobile.utils.LogUtils
import com.obtetra.bluenetworkclient.BlueServiceClient
import com.obtetra.bluenetworkclient.Request.CreateAccessTokenRequest
import com.obtetra.bluenetworkclient.Response.AccessToken
import com.obtetra.bluenetworkclient.Response.Clusters
import com.obtetra.bluenetworkclient.Response.FedLoginResponse
import com.obtetra.bluenetworkclient.Response.Organization
import com.obtetra.bluenetworkclient.Response.Profile
import com.obtetra.bluenetworkclient.Response.RegionSettings
import com.obtetra.bluenetworkclient.Response.RegionalDeploymentInfo
import com.obtetra.bluenetworkclient.Response.SignalingInfo
import com.obtetra.bluenetworkclient.Response.Signin
import com.obtetra.bluenetworkclient.Response.Tenant
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.ExecutorService

class MainController(
        private val executorServiceCacheThread: ExecutorService,
        internal val logger: LogUtils,
        private val eventbus: EventBus)
{
    /**
     * mConnectionManager, blueServiceClient and blueProfile must be assigned before any login,
     * fetch or region call, or an UninitializedPropertyAccessException is thrown.
     */
    lateinit var mConnectionManager: ConnectionManager

    lateinit var blueServiceClient: BlueServiceClient

    lateinit var blueProfile: BlueProfile


    /**
     * Sets the stale flag on every alarm of the site's server, whether or not it was stale before.
     */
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

    internal fun handleWebServiceError(socketErrorBundle: ErrorBundle, gidSite: GidSite?) {
        // Only socket errors tied to a site are handled. Any other bundle, or a null gidSite, is
        // ignored without logging.
        if (gidSite != null && socketErrorBundle is SocketErrorBundle) {
            if (socketErrorBundle.gatewayErrorMeta() != null) {
                val site = getSite(gidSite)
                if (site != null) {
                    // Re-login is triggered only for these two error codes, and is skipped while
                    // the site is already CONNECTING or AUTHENTICATING, so repeated errors during
                    // a login in progress do not start a second one.
                    if ((socketErrorBundle.errorCode == -7 || socketErrorBundle.errorCode == -4)
                        && site.status != Site.SiteStatus.CONNECTING && site.status != Site.SiteStatus.AUTHENTICATING) {
                        // Clear the session and log in to the site again
                        site.sessionToken = ""
                        site.userId = ""
                        site.domainId = ""

                        // The status is reset before loginToSite so the site no longer reports its
                        // old state while the new session is set up.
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

    internal fun socketConnectForNewGateway(socketClient: ApiClient, gidGateway: GidGateway,
                                            listener: ResponseHandler.Listener<Boolean>?)
    {
        // CONNECTING_TO_SITES is broadcast first so every exit below either replaces it with
        // ERROR_SOCKET or leaves it to the connect listeners.
        ConnectionStatusManager.updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.CONNECTING_TO_SITES)
        val gateway = getGateway(gidGateway)

        // A DataChannelClient is never accepted here. A rejected client is cleaned because nothing
        // holds it, and the listener receives no callback on this path.
        if (gateway==null || socketClient is DataChannelClient) {
            socketClient.clean()

            ConnectionStatusManager.updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.ERROR_SOCKET)
            return
        }

        // The client is attached to the gateway before connecting, and the error path below does
        // not detach it, so later lookups of gateway.socketClient can return a client whose
        // connect failed.
        gateway.socketClient = socketClient
        socketClient.connect(
                SocketConnectListener(this, gateway, socketClient, listener),
                object : ResponseHandler.ErrorListener {
                    override fun onErrorResponse(bundle: ErrorBundle) {
                        ConnectionStatusManager.updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.ERROR_SOCKET)
                        handleGatewayConnectionError(gidGateway)
                        listener?.onResponse(false)
                    }
                }
        )
    }

    fun startActivity(targetClass : Class<out Activity>) {
        // If there is no current activity, nothing is started.
        val currentActivity = ACCApplication.getCurrentActivity() as Activity?
        currentActivity?.startActivity(Intent(currentActivity , targetClass))
    }

    internal fun getMediaSpeakerInfo(gidCamera: GidCamera, listener: ResponseHandler.Listener<MediaSpeakerInfo>?,
                                     errorListener: ResponseHandler.ErrorListener?
    )
    {
        val gateway = getGateway(gidCamera)
        val site = getSite(gidCamera)
        val socketClient = gateway?.socketClient

        if (gateway == null || site == null || socketClient == null)
            // The first argument is null because there is no underlying response to attach.
            errorListener?.onErrorResponse( ApiErrorBundle(null, "getMediaSpeakerInfo failed: gw, site or socketclient is null") )
        else
            socketClient.getMediaSpeakerInfo(site.sessionToken, gidCamera.cameraGid, listener, errorListener)
    }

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
            // Precondition: a WebRTC connection for this camera must have a DataChannelClient on
            // its gateway, or this cast throws ClassCastException.
            val dc = socketClient as DataChannelClient
            val handler = AudioStatusListener(listener)
            dc.mediaCheckTalkdownStatus(site.sessionToken, gidCamera.cameraGid, handler)
        }
        else {
            val call = obtetraService?.checkAudioTalkDownUsability(
                gidCamera.cameraGid,
                site.sessionToken, "live",
                "audio",
                contentType.toMediaType().let {
                    RequestBody.create(it, "c")
                }
            )

            // execute() blocks the calling thread and must not run on the Android main thread; an
            // IOException propagates to the caller and the listener is not called.
            val response = call?.execute()
            // Only an exact 200 counts as usable; other 2xx codes, a null service or a null
            // response all report false.
            listener?.onResponse(response != null && response.isSuccessful && response.code() == 200)
        }
    }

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
     * Credentials are stored before loginToACS is started so the login can read them. The
     * federated path stores no password.
     */
    fun loginToBlue(username: String?, password: String?, listener: ResponseHandler.Listener<Void>,
                    errorListener: ResponseHandler.ErrorListener)
    {
        // Set credentials for Blue service
        setBlueCredentials(username, null, null, password)

        // Log in to ACS through the connection manager
        mConnectionManager.loginToACS(BlueLoginListener(this, listener),
                                      BlueLoginErrorListener(this, errorListener))
    }

    fun loginToBlueFederated(email: String, upn: String, domain: String,
                             listener: ResponseHandler.Listener<Void>,
                             errorListener: ResponseHandler.ErrorListener)
    {
        // Set credentials for Blue service
        setBlueCredentials(email, upn, domain, null)

        // Log in to ACS with federated credentials through the connection manager
        mConnectionManager.loginToACSFederated(email, upn,  domain,
                FederatedLoginListener(this, listener),
                FederatedLoginErrorListener(this, errorListener))

    }

    /**
     * The logout work runs on the cached-thread executor, so the listeners are invoked off the
     * caller's thread.
     */
    fun logoutBlue(listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?) {
        val runnable2 = LogoutBlueRunnable(this, errorListener, listener)
        executorServiceCacheThread.execute(runnable2)
    }

    fun getOrganizations(listener: ResponseHandler.Listener<java.util.ArrayList<Tenant>?>,
                         errorListener: ResponseHandler.ErrorListener)
    {
        val runnable = GetOrganizationsRunnable(this, listener, errorListener)
        executorServiceCacheThread.execute(runnable)
    }

    fun getRegions(listener: ResponseHandler.Listener<RegionalDeploymentInfo>,
                   errorListener: ResponseHandler.ErrorListener)
    {
        // A cached deploymentInfo is delivered at once on the caller's thread. Otherwise the
        // listener is called later from the executor thread.
        if (blueProfile.deploymentInfo != null) {
            listener.onResponse(blueProfile.deploymentInfo)
        } else {
            executorServiceCacheThread.execute( GetRegionsRunnable(this, listener, errorListener) )
        }
    }

    fun switchOrganization(userId:String,
                           listener: ResponseHandler.Listener<*>,
                           errorListener: ResponseHandler.ErrorListener)
    {

        val createAccessTokenRunnable = SwitchOrganizationRunnable(this, userId, listener, errorListener)
        executorServiceCacheThread.execute(createAccessTokenRunnable)
    }

    /**
     * Unlike the overloads below, this one calls execute() directly, so any exception it raises
     * reaches the caller as declared.
     */
    @Throws(Exception::class)
    fun fetchLogin(): Response<Signin> {
        return blueServiceClient.blueService.postLogin( getSignInRequest( getUsernameBlue(), getPasswordBlue()) ).execute()
    }

    fun fetchLogin(username: String, password: String): Response<Signin> {
        return executeBlueServiceRequest(blueServiceClient.blueService.postLogin( getSignInRequest( username, password)))
    }

    fun fetchLoginFederated(username: String, token: String) : Response<FedLoginResponse> {
        // The token is sent with a "Bearer " prefix, and no password is included in the sign-in
        // request.
        return executeBlueServiceRequest(blueServiceClient.blueService.postLoginFederatedAuth("Bearer $token" , getSignInRequest(username , null)))
    }

    fun fetchProfile(cookie: String): Response<Profile> {
        return executeBlueServiceRequest( blueServiceClient.blueService.fetchProfile(cookie))
    }

    fun fetchOrganization(cookie: String, tenantId: String): Response<Organization> {
        return executeBlueServiceRequest( blueServiceClient.blueService.fetchOrganization(cookie, tenantId))
    }

    fun fetchRegion(): Response<RegionSettings> {
        return executeBlueServiceRequest( blueServiceClient.blueService.getRegions())
    }

    fun fetchClusters(cookie: String, tenantId: String): Response<Clusters> {
        return executeBlueServiceRequest( blueServiceClient.blueService.getClusters(cookie, tenantId))
    }

    /**
     * Synchronous variant: it blocks until the response arrives and must be called off the main
     * thread.
     */
    fun createAccessToken(cookie: String, tenantId: String, clusterIds: ArrayList<String>): Response<AccessToken> {
        val createAccessTokenRequest = CreateAccessTokenRequest(clusterIds)
        return executeBlueServiceRequest(blueServiceClient.blueService.createAccessToken(cookie, tenantId, createAccessTokenRequest))
    }

    /**
     * Asynchronous variant: enqueue returns immediately, and on Android Retrofit delivers the
     * callback on the main thread by default.
     */
    fun createAccessToken(cookie: String, tenantId: String, clusterIds: ArrayList<String>, callback: Callback<AccessToken>){
        val createAccessTokenRequest = CreateAccessTokenRequest(clusterIds)
        blueServiceClient.blueService.createAccessToken(cookie, tenantId, createAccessTokenRequest).enqueue(callback)
    }

    fun initiateP2P(cookie: String, tenantId: String, clusterId: String): Response<SignalingInfo> {
        return executeBlueServiceRequest(blueServiceClient.blueService.initiateP2P(cookie, tenantId, clusterId))
    }

    /**
     * Asynchronous variant: the callback runs through Retrofit's callback executor, not on the
     * caller's thread.
     */
    fun initiateP2P(cookie: String, tenantId: String, clusterId: String, callback: Callback<SignalingInfo>){
        blueServiceClient.blueService.initiateP2P(cookie, tenantId, clusterId).enqueue(callback)
    }

}
