/*
 * Keeps the app's gateways connected by two routes: direct socket connections to gateways at a
 * known address and port, and WebRTC connections to cloud clusters reached after logging in to ACS
 * with a session cookie. start launches a coroutine that, every 10 seconds, reconnects any gateway
 * that is neither connected nor connecting; stop cancels it. The password, federated and
 * silent-relog flows all end in connectToACS. That method fetches profile, organization, region
 * and clusters in that order, then opens one WebRTC connection per eligible cluster. Status
 * changes are broadcast through ConnectionStatusManager, and queued background work runs on one
 * single-thread dispatcher, one task at a time.
 */
package com.obtetra.acc_mobile.commons

import com.annimon.stream.Collectors
import com.annimon.stream.Stream
import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.activities.SignInToBlueUsernameActivity
import com.obtetra.acc_mobile.commons.Auth.FedAuthenticator
import com.obtetra.acc_mobile.commons.dialog.DialogFactory
import com.obtetra.acc_mobile.connection.ConnectionStatus
import com.obtetra.acc_mobile.connection.ConnectionStatusManager
import com.obtetra.acc_mobile.connection.ConnectionType
import com.obtetra.acc_mobile.data.CertificateInfo
import com.obtetra.acc_mobile.data.gid.GidGateway
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.data.objects.Gateway.GatewayStatus
import com.obtetra.acc_mobile.exception.ApiErrorBundle
import com.obtetra.acc_mobile.exception.BlueAPIError
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.exception.FedAuthError
import com.obtetra.acc_mobile.models.response.SiteInfoList
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.acc_mobile.networks.socket.io.SocketClient
import com.obtetra.acc_mobile.utils.LogUtils
import com.obtetra.acc_mobile.utils.Util
import com.obtetra.bluenetworkclient.Response.AccessToken
import com.obtetra.bluenetworkclient.Response.Cluster
import com.obtetra.bluenetworkclient.Response.RegionalDeploymentInfo
import com.obtetra.bluenetworkclient.Response.SignalingInfo
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConnectionManager @JvmOverloads constructor(
        private val mainController: MainController = MainController.getInstance(),
        private val logger: LogUtils = LogUtils.getLogger(ConnectionManager::class.java.simpleName)) {

    companion object {
        /**
         * Pause between health checks, in milliseconds (10 seconds).
         */
        private const val GatewayConnectionStatusCheckIntervalMS: Long = 10000

        /**
         * HTTP status from the federated login that opens the incomplete-profile dialog instead of
         * reporting a plain failure.
         */
        private const val IncompleteProfileFederatedLoginErrorCode = 409
        /**
         * HTTP status from either login call that is reported with the
         * license-agreement-not-accepted message.
         */
        private const val EulaNotAcceptedLoginErrorCode = 403
        /**
         * HTTP status from the profile fetch that, and only that, can trigger the one automatic
         * relog in handleFetchProfileFailed.
         */
        private const val UnauthorizedCookieErrorCode = 401
    }

    /**
     * Current periodic health-check coroutine; it is replaced by createHealthCheckJob and
     * cancelled by stop, and stays null until start or reconnectAllGateways runs.
     */
    private var healthCheckJob: Job? = null
    /**
     * Backs launchTaskOnBackground. With one thread, queued tasks run strictly one after another,
     * so two queued connection attempts or callbacks never overlap.
     */
    private val singleThreadDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    fun start() {
        // Clears the shared broadcast status before a new monitoring cycle begins.
        ConnectionStatusManager.reset()

        // No initial delay, so the first health check runs at once; any earlier job is cancelled
        // inside createHealthCheckJob.
        healthCheckJob = createHealthCheckJob()
        // The cookie check runs on the controller's cache thread, so start returns without waiting
        // for the relog's blocking network calls.
        mainController.executorServiceCacheThread.execute {
            // A relog happens only for a user with a stored profile whose cookie is empty,
            // expired, or has an unparsable expiry date.
            if (mainController.blueProfile.profileInfo != null &&
                    !isACSCookieValid(mainController.blueServiceCookie)) {
                relogToACS()
                logger.info("Invalid cookie, re-login to ACS...")
            }
        }
    }

    fun stop() {
        // Only the periodic loop stops; open connections and tasks already queued on the
        // single-thread dispatcher are not affected.
        healthCheckJob?.cancel()
    }

    /**
     * The previous job is cancelled before the new one is launched, so a replaced loop does not
     * keep ticking alongside the new one.
     */
    private fun createHealthCheckJob(initialDelay: Long = 0L): Job {
        healthCheckJob?.cancel()
        return GlobalScope.launch(Dispatchers.IO) {
            // A zero delay returns at once; reconnectAllGateways passes 200 ms.
            delay(initialDelay)
            // Cancellation makes isActive false and also makes delay throw, so the loop ends at
            // its next check or pause.
            while (isActive) {
                // Network availability is sampled on every tick, so while offline the unavailable
                // status is re-broadcast every 10 seconds.
                checkGatewayHealth(Util.isNetworkAvailable())
                delay(GatewayConnectionStatusCheckIntervalMS)
            }
        }
    }

    /**
     * Reconnects every gateway synchronously on the calling thread, because connectGateway is
     * called directly here rather than queued. For socket gateways that includes a blocking
     * capabilities request, so a caller on the main thread would block on network I/O.
     */
    fun reconnectAllGateways(listener: ResponseHandler.Listener<Void>?) {
        stop()
        // Goes through the singleton rather than the injected mainController.
        MainController.getInstance().disconnectAllGateway()
        mainController.allGatewaysSync.forEach { connectGateway(it.gidGateway) }
        // The listener fires once every connectGateway call has returned, not when connections
        // succeed; WebRTC attempts are still in flight at that point.
        listener?.onResponse(null)
        // Monitoring resumes 200 ms after the reconnect pass.
        healthCheckJob = createHealthCheckJob(200)
    }

    /**
     * Called from the health loop on an IO thread. Each eligible gateway's connect is queued
     * separately on the single-thread dispatcher, so the attempts run one at a time.
     */
    fun checkGatewayHealth(isNetworkAvailable: Boolean) {
        if (isNetworkAvailable) {
            logger.info("Checking gateway status...")
            for (gateway in mainController.allGatewaysSync) {
                // Any status other than connected or connecting is retried.
                if (gateway.status != GatewayStatus.connected &&
                        gateway.status != GatewayStatus.connecting) {
                    // connectGateway re-reads the status, so a gateway that became connecting
                    // before this queued task ran is skipped there.
                    launchTaskOnBackground {
                        connectGateway(gateway.gidGateway)
                    }
                }
            }
        } else {
            logger.info("Network unavailable")
            // No gateway is touched while offline; only the shared status changes.
            ConnectionStatusManager.networkUnavailable()
        }
    }

    /**
     * Chooses a route by the gateway's connection type after re-reading the gateway from the
     * controller, so a GidGateway whose gateway was removed only produces a warning. The socket
     * route blocks on a synchronous HTTP request.
     */
    fun connectGateway(gidGateway: GidGateway) {
        val gateway = mainController.getGateway(gidGateway)
        when {
            gateway == null -> logger.warn("Connect to (${gidGateway.gatewayGid}) failed: Gateway removed")
            // Keeps duplicate attempts from stacking when the health loop and reconnectAllGateways
            // reach the same gateway.
            gateway.status == GatewayStatus.connecting || gateway.status == GatewayStatus.connected ->
                logger.warn("Connect to (${gidGateway.gatewayGid}) failed: currently connecting or connected")
            gateway.connectiontype == Gateway.ConnectionType.WEBRTC -> {
                val cookie = mainController.blueServiceCookie
                // With no valid cookie the status is left unchanged and no error is reported, so
                // the health loop keeps trying this gateway on every tick.
                if (isACSCookieValid(cookie)) {
                    // Marked connecting before the asynchronous request, so a health tick during
                    // the request skips this gateway.
                    mainController.updateGatewayStatus(gateway, GatewayStatus.connecting)
                    // Strips the service prefix and the ":N/A" suffix to get the cluster id, e.g.
                    // "Obtetra Cloud Servicesabc123:N/A" becomes "abc123". A null gid gives "".
                    val clusterId = gidGateway.gatewayGid?.replace("Obtetra Cloud Services", "")?.replace(":N/A", "") ?: ""
                    // An empty name and a total of 0 select the single-gateway path in
                    // connectWithWebRTC. Errors mark this gateway as errored so the health check
                    // retries it.
                    connectWithWebRTC(clusterId, "", 0, cookie, null, object : ResponseHandler.ErrorListener {
                        override fun onErrorResponse(errorBundle: ErrorBundle) {
                            mainController.handleGatewayConnectionError(gidGateway)
                        }
                    })
                } else {
                    logger.warn("Connect to $gidGateway failed: Invalid cookie")
                }
            }
            else -> {
                // Marked connecting before the blocking request, so other checks skip this gateway
                // meanwhile.
                mainController.updateGatewayStatus(gateway, GatewayStatus.connecting)
                try {
                    // The service built for this address and port is stored on the gateway object.
                    val service = Util.initObtetraService(gateway.gatewayIp, gateway.gatewayPort)
                    gateway.obtetraService = service
                    val callCapabilitiesGet = service.gatewayCapabilities
                    // execute() blocks the current thread until the capabilities reply arrives or
                    // an exception is thrown.
                    callCapabilitiesGet.execute().apply {
                        // Both branches build a socket client; a failed reply only means no
                        // capabilities body is passed, and the connection is still attempted.
                        if (isSuccessful) {
                            val socketClient = Util.initSocketClient(body(), gateway.gatewayIp, gateway.gatewayPort, gateway.gidGateway)
                            // If initSocketClient returns anything other than a SocketClient, the
                            // cast throws ClassCastException, which the catch below turns into a
                            // socket failure.
                            connectWithSocket(gidGateway, socketClient as SocketClient)
                        } else {
                            val socketClient = Util.initSocketClient(null, gateway.gatewayIp, gateway.gatewayPort, gateway.gidGateway)
                            connectWithSocket(gidGateway, socketClient as SocketClient)
                        }
                    }
                } catch (exception: Exception) {
                    // Network errors and a failed cast both end here: the socket error is
                    // broadcast and the gateway goes to the controller's error handling.
                    logger.warn("Connect to (${gidGateway.gatewayGid}) failed. CapabilityGet failed: ${exception.localizedMessage}")
                    handleConnectionFailedSocket(gidGateway, true)
                }
            }
        }
    }

    /**
     * Password login. All work runs on the single background thread, including connectToACS, so
     * listener and errorListener are called from that thread, not the main thread.
     */
    fun loginToACS(listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?) {
        launchTaskOnBackground {
            updateAndBroadcastStatus(ConnectionType.WEB_RTC, ConnectionStatus.LOGGING_TO_ACS)
            // The cookie and the invalid-credential flag are cleared first; the cookie is then
            // read again after the login call and passed to connectToACS.
            mainController.blueServiceCookie = ""
            mainController.didReceivedACSInvalidCredentialError = false
            // A null Response fails every check below and falls through to the generic
            // invalid-credentials message.
            val callLogin = mainController.fetchLogin(mainController.usernameBlue, mainController.getPasswordBlue())
            if (callLogin?.isSuccessful == true) {
                connectToACS(mainController.blueServiceCookie, listener, errorListener)
            } else if (callLogin?.code() == EulaNotAcceptedLoginErrorCode) {
                handleLoginToASCFail(errorListener, R.string.alert_dialog_eula_not_accepted)
            } else {
                handleLoginToASCFail(errorListener)
            }
        }
    }

    /**
     * Federated login: obtains a new token for upn and domain, then exchanges it together with
     * email for an ACS session. With no current activity nothing happens and neither listener is
     * called.
     */
    fun loginToACSFederated(email: String, upn: String, domain: String,
                            listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?) {
        launchTaskOnBackground {
            // The activity is needed by the authenticator and to host the error dialogs below.
            ACCApplication.getCurrentActivity()?.also { activity ->
                updateAndBroadcastStatus(ConnectionType.WEB_RTC, ConnectionStatus.LOGGING_TO_ACS)
                mainController.blueServiceCookie = ""
                mainController.didReceivedACSInvalidCredentialError = false
                mainController.federatedAuthenticator.getNewToken(ACCApplication.getCurrentActivity(), upn, domain, object : FedAuthenticator.AuthenticationListener {
                    override fun onSuccess(token: String) {
                        val callLoginFed = MainController.getInstance().fetchLoginFederated(email, token)
                        if (callLoginFed?.isSuccessful == true) {
                            connectToACS(mainController.blueServiceCookie, listener, errorListener)
                        } else if (callLoginFed?.code() == IncompleteProfileFederatedLoginErrorCode) {
                            DialogFactory.getDialogFragmentProfileIncomplete(email, mainController.blueProfile.baseUrl,
                                    object : AsyncResponseDialog.PositiveListener<Void> {
                                        override fun onPositiveResponse(response: Void?) {
                                            handleLoginToASCFail(errorListener, R.string.alert_dialog_federated_profile_incomplete)
                                        }
                                    }).show(activity.supportFragmentManager, "login_error_dialog")
                        } else if (callLoginFed?.code() == EulaNotAcceptedLoginErrorCode) {
                            DialogFactory.getDialogFragmentEulaNotAccepted(email, mainController.blueProfile.baseUrl, object : AsyncResponseDialog.PositiveListener<Void> {
                                override fun onPositiveResponse(response: Void?) {
                                    handleLoginToASCFail(errorListener, R.string.alert_dialog_eula_not_accepted)
                                }
                            }).show(activity.supportFragmentManager, "login_error_dialog")
                        } else {
                            handleLoginToASCFail(errorListener)
                        }
                    }

                    // Any token failure reports the generic invalid-credentials error.
                    override fun onError(errorBundle: FedAuthError) {
                        handleLoginToASCFail(errorListener)
                    }
                })
            }
        }
    }

    /**
     * Silent re-login with stored credentials, called from start when the cookie is invalid and
     * from handleFetchProfileFailed on a first 401. It runs on the caller's thread and blocks on
     * network calls.
     */
    fun relogToACS() {
        updateAndBroadcastStatus(ConnectionType.WEB_RTC, ConnectionStatus.LOGGING_TO_ACS)
        mainController.blueServiceCookie = ""
        // Once a logout after invalid credentials has failed, this flag stays set, and every relog
        // stops here with an ACS error instead of trying to log in again.
        if (mainController.didReceivedACSInvalidCredentialError) {
            updateAndBroadcastStatus(ConnectionType.WEB_RTC, ConnectionStatus.ERROR_ACS)
            handleConnectionFailedWebRTC(null, "Relog to ACS failed: Invalid credential")
        } else {
            val profile = mainController.blueProfile.profileInfo
            // A null profile counts as non-federated and takes the password path.
            if (profile?.isUserLoginFederated == true) {
                //FederatedUser or SAML cookie
                if (ACCApplication.getCurrentActivity() != null) {
                    // Prefers the stored federated UPN; for example, a blank fedUpnBlue falls back
                    // to usernameBlue.
                    val upn: String = if (mainController.fedUpnBlue.isNotBlank()) {
                        mainController.fedUpnBlue
                    } else {
                        mainController.usernameBlue
                    }
                    // Asks for a cached token through getCacheToken, where loginToACSFederated
                    // asks for a new one through getNewToken.
                    mainController.federatedAuthenticator.getCacheToken(ACCApplication.getCurrentActivity(), upn, mainController.domainBlue, object : FedAuthenticator.AuthenticationListener {
                        override fun onSuccess(token: String) {
                            val callLoginFed = MainController.getInstance().fetchLoginFederated(mainController.usernameBlue, token)
                            if (callLoginFed?.isSuccessful == true) {
                                // No listeners are passed, so the relog's result shows only
                                // through the broadcast status and gateway errors.
                                connectToACS(mainController.blueServiceCookie, null, null)
                            } else {
                                // A rejected federated login resets the status to NONE but does
                                // not log the user out.
                                handleLoginToASCFail(null)
                            }
                        }

                        override fun onError(errorBundle: FedAuthError) {
                            // A token failure is handled as invalid credentials, which logs the
                            // user out.
                            handleConnectionFailedWebRTCInvalidCredentials()
                        }
                    })
                }
            } else {
                //non-federated cookie
                try {
                    val callLogin = mainController.fetchLogin()
                    // Success here is judged by a non-null body, not by isSuccessful.
                    if (callLogin?.body() != null) {
                        // A good login clears the invalid-credential flag, so later relogs can
                        // proceed again.
                        mainController.didReceivedACSInvalidCredentialError = false
                        connectToACS(mainController.blueServiceCookie, null, null)
                    } else {
                        updateAndBroadcastStatus(ConnectionType.WEB_RTC, ConnectionStatus.NONE)
                        handleConnectionFailedWebRTCInvalidCredentials()
                    }
                } catch (exception: Exception) {
                    // On I/O failure the ACS error is broadcast and WebRTC gateways are marked
                    // errored, but no logout happens; any other exception logs the user out.
                    if (exception is IOException) {
                        handleConnectionFailedWebRTC(null, "Login to ACS failed: ${exception.localizedMessage}")
                    } else {
                        // Invalid credentials clear the status before logging out.
                        updateAndBroadcastStatus(ConnectionType.WEB_RTC, ConnectionStatus.NONE)
                        handleConnectionFailedWebRTCInvalidCredentials()
                    }
                }
            }
        }
    }

    /**
     * Delegates to the shared ConnectionStatusManager, so every instance of this class updates the
     * same status.
     */
    fun updateAndBroadcastStatus(type: ConnectionType, event: ConnectionStatus) {
        ConnectionStatusManager.updateAndBroadcastStatus(type, event)
    }

    /**
     * Broadcasts site-setup progress; for example, connectToACS starts with an empty name, a total
     * of 3 and a current value of 0 when three clusters are eligible.
     */
    fun updateAndBroadcastWebRTCInitializationStatus(type: ConnectionType, event: ConnectionStatus,
                                                     name: String, totalClusters: Int, currentCluster: Int) {
        ConnectionStatusManager.updateAndBroadcastSiteSetupStatus(type, event, name, totalClusters, currentCluster)
    }

    // Check current cookie
    private fun isACSCookieValid(authCookie: String): Boolean {
        // Starts false, so a malformed expiry date makes the cookie invalid.
        var isNotExpired = false
        try {
            // Forces the cookie to appear expired
            if (mainController.forceACSCookieToExpireEnabled) {
                // Overwrites the stored expiry with a time five minutes ago, so the check below
                // returns false; the overwrite stays in the controller.
                mainController.blueServiceCookieExpiringDate = DateTime.now().minusMinutes(5).toString()
            }
            // Joda throws IllegalArgumentException for a string it cannot parse; the empty catch
            // leaves isNotExpired false.
            isNotExpired = DateTime(mainController.blueServiceCookieExpiringDate).isAfterNow
        } catch (exception: IllegalArgumentException) {
        }

        // Both conditions are required; for example, a non-empty cookie whose expiry has passed
        // returns false.
        return authCookie.isNotEmpty() && isNotExpired
    }

    /**
     * Creates an access token for one cluster, then requests P2P signaling info, then hands both
     * to the controller; each step starts inside the previous Retrofit callback. A totalClusters
     * of 0 marks the single-gateway call from connectGateway, where this method reports completion
     * itself. A nonzero total means connectToACS counts completions.
     */
    fun connectWithWebRTC(clusterId: String, clusterName: String, totalClusters: Int, authCookie: String,
                          listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?) {
        // A missing profile sends an empty tenant id.
        val tenantId: String = mainController.blueProfile.profileInfo?.tenantId ?: ""
        val clusterIds: ArrayList<String> = arrayListOf(clusterId)
        mainController.createAccessToken(authCookie, tenantId, clusterIds, object : Callback<AccessToken> {
            override fun onResponse(call: Call<AccessToken>, accessTokenRsp: Response<AccessToken>) {
                val accessTokenBody = accessTokenRsp.body()
                // A null body covers both HTTP error replies and empty ones; the error is reported
                // on the background thread.
                if (accessTokenBody == null) {
                    launchTaskOnBackground {
                        errorListener?.onErrorResponse(BlueAPIError("Error fetching access token"))
                    }
                    return
                }
                mainController.initiateP2P(authCookie, tenantId, clusterId, object : Callback<SignalingInfo> {
                    override fun onResponse(call: Call<SignalingInfo>, signalinfoRsp: Response<SignalingInfo>) {
                        if (signalinfoRsp.body() != null) {
                            // The controller handoff and the listener calls below run on the
                            // single background thread.
                            launchTaskOnBackground{
                                mainController.handleGatewayConnectionSuccessWebRTC(signalinfoRsp.body(), clusterId, accessTokenBody.accessToken,
                                        object : ResponseHandler.Listener<Boolean> {
                                            override fun onResponse(success: Boolean) {
                                                if (success) {
                                                    listener?.onResponse(null)
                                                    // The controller's current site count serves as the
                                                    // progress value broadcast below.
                                                    val currentCluster: Int = mainController.allSiteCount
                                                    // In the single-gateway case nothing else tracks
                                                    // completion, so CONNECTED is broadcast here.
                                                    if (totalClusters == 0) {
                                                        handleClusterFinishedConnecting(true)
                                                    }
                                                    // Progress is broadcast only while WebRTC is not yet
                                                    // connected, so a late cluster does not move a
                                                    // connected status back to setting up.
                                                    if (!ConnectionStatusManager.isWebRTCConnected()) {
                                                        updateAndBroadcastWebRTCInitializationStatus(ConnectionType.WEB_RTC, ConnectionStatus.SETTING_UP_SITES,
                                                                clusterName, totalClusters, currentCluster)
                                                    }
                                                } else {
                                                    // A false result counts as a failure; in
                                                    // connectToACS it removes this cluster from the
                                                    // pending queue.
                                                    errorListener?.onErrorResponse(BlueAPIError("Error fetching site info"))
                                                }
                                            }
                                        })
                            }
                        }
                    }

                    // A transport failure reaches the error listener with the throwable's message,
                    // on the background thread.
                    override fun onFailure(call: Call<SignalingInfo>, t: Throwable) {
                        launchTaskOnBackground {
                            errorListener?.onErrorResponse(BlueAPIError(t.localizedMessage))
                        }
                    }
                })
            }

            // Same handling as the signaling failure above, for the access-token request.
            override fun onFailure(call: Call<AccessToken>, t: Throwable) {
                launchTaskOnBackground {
                    errorListener?.onErrorResponse(BlueAPIError(t.localizedMessage))
                }
            }
        })
    }

    /**
     * Runs the post-login chain on the calling thread: profile, organization, regional
     * deployments, then clusters, each a blocking call that must succeed before the next. The
     * first failure stops the chain and is reported; only a profile failure can lead to a relog.
     */
    fun connectToACS(authCookie: String, listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?) {
        logger.info("Log in to (ACS) in progress...")
        updateAndBroadcastStatus(ConnectionType.WEB_RTC, ConnectionStatus.LOGGING_TO_ACS)
        val callProfileGet = mainController.fetchProfile(authCookie)
        if (callProfileGet?.isSuccessful == true) {
            // A successful profile fetch re-arms the one-shot relog that handleFetchProfileFailed
            // may use on a later 401.
            mainController.shouldRelogACSOnError = true
            mainController.blueProfileInfo = callProfileGet.body()
            // The profile's tenantId scopes the organization and cluster requests; the !! assumes
            // a successful reply always has a body.
            val callGetOrganization = mainController.fetchOrganization(authCookie, callProfileGet.body()!!.tenantId)
            if (callGetOrganization?.isSuccessful == true) {
                mainController.blueOrganization = callGetOrganization.body()
                val callRegionGet = mainController.fetchRegion()
                if (callRegionGet?.isSuccessful == true) {
                    mainController.blueRegionalDeployments = RegionalDeploymentInfo(callRegionGet.body()!!.regionalDeployments)
                    val callGetClusters = mainController.fetchClusters(authCookie, callProfileGet.body()!!.tenantId)
                    if (callGetClusters?.isSuccessful == true) {
                        // Only clusters whose capability list contains both signaling capabilities
                        // are connected; the rest are ignored.
                        val clustersToShow: List<Cluster> = Stream.of(callGetClusters.body()!!.items)
                                .filter { mapItem ->
                                    mapItem.gatewayCapabilities.contains("AFT_SIGNALING_ABLY")
                                             && mapItem.gatewayCapabilities.contains("AFT_SIGNALING_PUBNUB")
                                }
                                .collect(Collectors.toList())!!
                        if (!clustersToShow.isEmpty()) {
                            // Pending cluster ids; the batch is finished when this queue empties.
                            // For example, with clusters A and B: A succeeds (flag set, B
                            // pending), then B fails (queue empty), and completion is reported as
                            // connected.
                            val clusterIds: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()
                            clustersToShow.forEach { cluster -> clusterIds.add(cluster.id) }
                            // Initial progress: empty name, the total set to the number of
                            // eligible clusters, and a current value of 0.
                            updateAndBroadcastWebRTCInitializationStatus(ConnectionType.WEB_RTC, ConnectionStatus.SETTING_UP_SITES,
                                    "", clustersToShow.size, 0)
                            // Captured by the callbacks below; once any cluster succeeds, the
                            // batch is reported as connected even if the others fail.
                            var atLeastOneClusterFinishedConnecting = false
                            for (mapItem in clustersToShow) {
                                connectWithWebRTC(
                                        mapItem.id,
                                        mapItem.name,
                                        clustersToShow.size,
                                        authCookie,
                                        object : ResponseHandler.Listener<Void> {
                                            override fun onResponse(response: Void?) {
                                                atLeastOneClusterFinishedConnecting = true
                                                clusterIds.remove(mapItem.id)
                                                // Completion on success is reported once no cluster
                                                // is left pending.
                                                if (clusterIds.isEmpty()) {
                                                    handleClusterFinishedConnecting(true)
                                                }
                                            }
                                        },
                                        object : ResponseHandler.ErrorListener {
                                            override fun onErrorResponse(errorBundle: ErrorBundle) {
                                                // Failures also remove the cluster id, so the batch
                                                // finishes even when every cluster fails; in that
                                                // case an ACS error is reported.
                                                clusterIds.remove(mapItem.id)
                                                if (clusterIds.isEmpty()) {
                                                    handleClusterFinishedConnecting(atLeastOneClusterFinishedConnecting)
                                                }
                                            }
                                        }
                                )
                                listener?.onResponse(null)
                            }
                        } else {
                            logger.info("Log in to (ACS): Successful, but there are no cluster to connect")
                            // Zero eligible clusters still counts as a successful login.
                            updateAndBroadcastStatus(ConnectionType.WEB_RTC, ConnectionStatus.CONNECTED)
                            listener?.onResponse(null)
                        }
                    } else {
                        handleConnectionFailedWebRTC(errorListener, "Log in to (ACS) failed: Fail to fetch clusters")
                    }
                } else {
                    // A failed region fetch clears any previously stored deployments before the
                    // error is reported.
                    mainController.blueRegionalDeployments = null
                    handleConnectionFailedWebRTC(errorListener, "Log in to (ACS) failed: Fail to fetch blue region")
                }
            } else {
                handleConnectionFailedWebRTC(errorListener, "Log in to (ACS) failed: Fail to fetch blue organization")
            }
        } else {
            // Passes the HTTP code, or null when there is no Response, so a 401 can trigger one
            // relog.
            handleFetchProfileFailed(errorListener, "Log in to (ACS) failed: Fail to fetch blue profile", callProfileGet?.code())
        }
    }

    /**
     * Final step of a WebRTC batch: CONNECTED if any cluster succeeded; otherwise an ACS error,
     * which also marks every WebRTC gateway errored.
     */
    internal fun handleClusterFinishedConnecting(atLeastOneClusterIsConnected: Boolean) {
        if (atLeastOneClusterIsConnected) {
            logger.info("Log in to (ACS): Successful, sitesGet completed")
            updateAndBroadcastStatus(ConnectionType.WEB_RTC, ConnectionStatus.CONNECTED)
        } else {
            handleConnectionFailedWebRTC(null,
                    "Log fin to (ACS) failed: none of the cluster could initiate P2P connection")
        }
    }

    /**
     * Opens a socket and compares the certificate fingerprint the gateway sends with the stored
     * one. A stored "-1" means no certificate has been trusted yet for a new gateway; a received
     * "0" means the gateway sent no fingerprint.
     */
    private fun connectWithSocket(gidGateway: GidGateway, socketClient: SocketClient) {
        val gateway = mainController.getGateway(gidGateway)
        // Proceeds only if the gateway exists and is either waiting for trust or has a stored
        // fingerprint; a gateway still at "-1" that is not waiting is refused without a broadcast.
        if (gateway != null && (gateway.isWaitingForUserToTrustCert || gateway.fingerPrint != "-1")) {
            logger.info("Connect to (${gateway.gidGateway.gatewayGid}, Socket): Connecting...")
            updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.CONNECTING_TO_SITES)
            socketClient.connect(object : ResponseHandler.Listener<CertificateInfo> {
                override fun onResponse(response: CertificateInfo) {
                    // A fingerprint that differs needs user approval: a stored "-1" leads to the
                    // challenge dialog for first contact, and anything else leads to the warning
                    // dialog for a changed certificate.
                    if (response.fingerPrint != "0" && response.fingerPrint != gateway.fingerPrint) {
                        //Gateway sent fingerPrint.
                        if (gateway.fingerPrint == "-1") {
                            //new gateway. show cert challenge dialog
                            logger.info("Connect to (${gateway.gidGateway.gatewayGid}, Socket): Successful, showing CertChallenge Dialog")
                            // The client is kept on the gateway while the dialog is open.
                            gateway.socketClient = socketClient
                            mainController.showCertChallengeDialog(
                                gateway,
                                response,
                                socketClient,
                                object : ResponseHandler.Listener<Boolean> {
                                    override fun onResponse(response: Boolean?) {
                                        // A null answer broadcasts nothing; the warning dialog
                                        // below behaves the same way.
                                        if (response == true) {
                                            updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.CONNECTED)
                                        } else if (response == false) {
                                            updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.ERROR_SOCKET)
                                        }
                                    }
                                }
                            )
                        } else {
                            logger.info("Connect to (${gateway.gidGateway.gatewayGid}, Socket): Successful, showing CertWarning Dialog")
                            gateway.socketClient = socketClient
                            //The certificate differs from the trusted one. show cert warning dialog
                            mainController.showCertWarningDialog(
                                gateway,
                                response.fingerPrint,
                                socketClient,
                                object : AsyncResponse.Listener<Boolean> {
                                    override fun onResponse(response: Boolean?) {
                                        if (response == true) {
                                            updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.CONNECTED)
                                        } else if (response == false) {
                                            updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.ERROR_SOCKET)
                                        }
                                    }
                                }
                            )
                        }
                    } else {
                        // fingerprint is empty or matches the trusted one
                        gateway.isWaitingForUserToTrustCert = false

                        // Remember an empty fingerprint
                        if (response.fingerPrint == "0") {
                            // Storing "0" lets later replies of "0" take this branch again, and
                            // lets the guard at the top pass, since the stored value is no longer
                            // "-1".
                            gateway.fingerPrint = "0"
                        }

                        // Check gateway online status
                        if (!gateway.gatewayOnline) {
                            // An offline gateway is first probed with sitesGet; the controller's
                            // success handling runs only after a reply, and an error keeps the
                            // gateway offline and fails the socket.
                            socketClient.sitesGet(null, object : ResponseHandler.Listener<SiteInfoList?> {
                                override fun onResponse(response: SiteInfoList?) {
                                    logger.info("Connect to (${gidGateway.gatewayGid}, Socket): Successful, fetching all sites")
                                    mainController.handleGatewayConnectionSuccessSocket(
                                        gidGateway,
                                        socketClient,
                                        object : ResponseHandler.Listener<Boolean> {
                                            override fun onResponse(response: Boolean) {
                                                if (response) {
                                                    updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.CONNECTED)
                                                } else {
                                                    handleConnectionFailedSocket(gidGateway, true)
                                                }
                                            }
                                        }
                                    )
                                }
                            }, object : ResponseHandler.ErrorListener {
                                override fun onErrorResponse(errorBundle: ErrorBundle) {
                                    //Connection to the gateway failed. healthGet failed.
                                    logger.info("Connect to (${gateway.gidGateway.gatewayGid}, Socket): failed. HealthGet failed: ${errorBundle.errorMessage}")
                                    // Left offline, so the next attempt probes again.
                                    gateway.gatewayOnline = false
                                    handleConnectionFailedSocket(gidGateway, true)
                                }
                            })
                        } else {
                            logger.info("Connect to (${gateway.gidGateway.gatewayGid}, Socket): Successful, fetching all sites")
                            // Already online: the probe is skipped and the socket goes straight to
                            // the controller.
                            mainController.handleGatewayConnectionSuccessSocket(gidGateway, socketClient, object : ResponseHandler.Listener<Boolean> {
                                override fun onResponse(response: Boolean) {
                                    if (response) {
                                        updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.CONNECTED)
                                    } else {
                                        handleConnectionFailedSocket(gidGateway, true)
                                    }
                                }
                            })
                        }
                    }
                }
            }, object : ResponseHandler.ErrorListener {
                override fun onErrorResponse(errorBundle: ErrorBundle) {
                    // Failure to establish the socket connection is broadcast and passed to the
                    // controller's error handling.
                    logger.info("Connect to (${gateway.gidGateway.gatewayGid}, Socket): failed. Error establishing connection: ${errorBundle.errorMessage}")
                    handleConnectionFailedSocket(gidGateway, true)
                }
            })
        } else {
            logger.info("Connect to (${gateway?.gidGateway?.gatewayGid}, Socket): failed. Gateway not found or user choose not to trust this server")
            // No broadcast for a missing or untrusted gateway; only the controller's error
            // handling runs.
            handleConnectionFailedSocket(gidGateway, false)
        }
    }

    /**
     * Resets WebRTC status to NONE and reports a string-resource error; 0, the default, selects
     * the invalid-credentials message.
     */
    internal fun handleLoginToASCFail(errorListener: ResponseHandler.ErrorListener?, errorMessageResId: Int = 0) {
        updateAndBroadcastStatus(ConnectionType.WEB_RTC, ConnectionStatus.NONE)
        if (errorMessageResId != 0) {
            errorListener?.onErrorResponse(ApiErrorBundle(null, errorMessageResId))
        } else {
            errorListener?.onErrorResponse(ApiErrorBundle(null, R.string.sign_in_invalid_credentials))
        }
    }

    /**
     * With a listener, as in the user-started login flows, the error is only reported. Without
     * one, a 401 triggers a single relog guarded by shouldRelogACSOnError, which a successful
     * profile fetch re-arms. For example, two 401s in a row cause one relog and then a WebRTC
     * failure.
     */
    private fun handleFetchProfileFailed(errorListener: ResponseHandler.ErrorListener?,
                                          errorMsg: String, errorCode: Int?) {
        logger.info(errorMsg)
        if (errorListener != null) {
            errorListener.onErrorResponse(ApiErrorBundle(null, errorMsg))
        } else {
            if (mainController.shouldRelogACSOnError && errorCode != null &&
                    errorCode == UnauthorizedCookieErrorCode) {
                // Unauthorized cookie: log in again once
                mainController.shouldRelogACSOnError = false
                relogToACS()
            } else {
                handleConnectionFailedWebRTC(null, "re-log in to ACS failed")
            }
        }
    }

    /**
     * Shared WebRTC failure path: broadcasts the ACS error, passes the message to the listener,
     * then hands every WebRTC gateway to the controller's error handling.
     */
    private fun handleConnectionFailedWebRTC(errorListener: ResponseHandler.ErrorListener?, errorMsg: String) {
        logger.info(errorMsg)
        updateAndBroadcastStatus(ConnectionType.WEB_RTC, ConnectionStatus.ERROR_ACS)
        errorListener?.onErrorResponse(ApiErrorBundle(null, errorMsg))
        mainController.allGatewaysSync
                .filter { gateway -> gateway.connectiontype == Gateway.ConnectionType.WEBRTC }
                .forEach { gateway ->
                    mainController.handleGatewayConnectionError(gateway.gidGateway)
                }
    }

    /**
     * Logs the user out and opens the username sign-in screen. If the logout itself fails, the
     * invalid-credential flag is set, which makes every later relogToACS stop early.
     */
    private fun handleConnectionFailedWebRTCInvalidCredentials() {
        logger.warn("Relog to ACS failed: Invalid credential, logging out...")
        mainController.logoutBlue(object : ResponseHandler.Listener<Void> {
            override fun onResponse(response: Void?) {
                mainController.startActivity(SignInToBlueUsernameActivity::class.java)
                updateAndBroadcastStatus(ConnectionType.WEB_RTC, ConnectionStatus.NONE)
            }
        }, object : ResponseHandler.ErrorListener {
            override fun onErrorResponse(errorBundle: ErrorBundle) {
                mainController.didReceivedACSInvalidCredentialError = true
                handleConnectionFailedWebRTC(null, "Logout acs failed")
            }
        })
    }

    /**
     * shouldBroadCast is false only for a refused or missing gateway; the controller's error
     * handling runs either way.
     */
    internal fun handleConnectionFailedSocket(gidGateway: GidGateway, shouldBroadCast: Boolean) {
        if (shouldBroadCast) {
            updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.ERROR_SOCKET)
        }
        mainController.handleGatewayConnectionError(gidGateway)
    }

    /**
     * Fire-and-forget on the single thread: the returned Job is discarded, so stop cannot cancel
     * these tasks, and an exception thrown by a task goes to the coroutine's uncaught-exception
     * handling.
     */
    internal fun launchTaskOnBackground(task: () -> Unit) {
        GlobalScope.launch(singleThreadDispatcher) {
            task()
        }
    }
}
