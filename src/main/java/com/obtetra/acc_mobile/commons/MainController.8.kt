package com.obtetra.acc_mobile.commons

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Handler
import androidx.collection.LruCache
import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.commons.dialog.DialogFactory
import com.obtetra.acc_mobile.commons.dialog.DialogFragmentConfirmation
import com.obtetra.acc_mobile.data.CertificateInfo
import com.obtetra.acc_mobile.data.SystemCatalog
import com.obtetra.acc_mobile.data.events.notification.FcmTokenUpdateEvent
import com.obtetra.acc_mobile.data.events.notification.GatewayRemoveEvent
import com.obtetra.acc_mobile.data.events.notification.GatewayStatusEvent
import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.data.objects.Site
import com.obtetra.acc_mobile.exception.ApiErrorBundle
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.models.request.HermesRegisterInfo
import com.obtetra.acc_mobile.networks.ApiClient
import com.obtetra.acc_mobile.networks.rest.HermesService
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.acc_mobile.utils.LogUtils
import java.io.IOException
import java.security.cert.CertificateException
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainController {
    private lateinit var handler: Handler
    private lateinit var eventbus: EventBus
    private lateinit var applicationContext: Context
    private var hermesService: HermesService? = null

    private var cameraThumbnailCache: LruCache<String, Bitmap>? = null
    internal lateinit var systemCatalog: SystemCatalog
    internal lateinit var logger: LogUtils

    fun deviceRegisterPush(hermesService: HermesService?, hermesRegisterInfo: HermesRegisterInfo, site: Site) {
        // An invalid token or a null service returns without enqueuing anything, so
        // hasSubscribedPushNotification is left unchanged.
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
                // The certificate dialog is shown in addition to logging. The -1 status selects
                // the message-only branch of handleHermesNetworkError.
                if (t.cause is CertificateException) {
                    showHermesInvalidCertificateDialog()
                }
                handleHermesNetworkError("Device register push failed: ${t.localizedMessage}", -1)
            }
        })
    }

    fun deviceUnregisterPush(hermesService: HermesService?, token: String, userId: String, domainId: String,
                             listener: ResponseHandler.Listener<Void>,
                             errorListener: ResponseHandler.ErrorListener) {
        // On this early return neither listener nor errorListener is invoked, so callers get no
        // callback at all.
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
                    // The caller's errorListener is notified before the failure is logged.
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
     * Stops at the first subscribed site that fails to unregister. Sites already handled stay
     * unregistered and logged out, and later sites are left untouched. It uses the hermesService
     * field, so a null field fails on the first subscribed site.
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

    fun unRegisterPushSynchronous(hermesService: HermesService?, token: String,
                                  site: Site?): Boolean {
        if (hermesService == null || token == "INVALID_FCM_TOKEN" || site == null) {
            return false
        }

        val hermesRegisterInfo = HermesRegisterInfo(token, site.userId, site.domainId)
        val deviceService = hermesService.deleteDevice(hermesRegisterInfo)
        try {
            // execute() blocks the calling thread until the response arrives.
            val hermesResponse = deviceService.execute()
            if (hermesResponse.isSuccessful) {
                // The flag is cleared and logout happens only on a successful response. A non-2xx
                // response returns false with the flag still set.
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
     * Unlike unRegisterPushForSitesSynchronous, unsubscribed sites are skipped, not logged out,
     * and the site is resolved through gidServer.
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

    private fun unRegisterPushBlueSiteSynchronous(token: String,
                                         gidSite: GidSite?): Boolean {
        if (token == "INVALID_FCM_TOKEN" || gidSite == null) {
            return false
        }

        // A GidSite with no matching Site yields false, and no request is sent.
        val site = getSite(gidSite) ?: return false
        val hermesRegisterInfo = HermesRegisterInfo(token, site.userId, site.domainId)
        val deviceService = hermesService!!.deleteDevice(hermesRegisterInfo)
        try {
            val hermesResponse = deviceService.execute()
            if (hermesResponse.isSuccessful) {
                // The subscription flag is cleared, but the site is not logged out from its web
                // endpoint.
                site.hasSubscribedPushNotification = false
                return true
            }
        } catch (exception: IOException) {
            return false
        }
        return false
    }

    /**
     * An empty token is ignored. Sites missing userId or domainId, or not connected, are skipped.
     * Registrations are asynchronous, so this returns before any response.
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
     * Unlike registration, this does not check isConnected. Every site with both ids gets an
     * unregister request.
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
     * -1 means no HTTP status was received. Example: ("Device register push failed", 409) logs
     * "Device register push failed, Duplicate registration. Http status code:(409)".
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
     * gateway must be non-null. The status is stored even when the gateway is offline, but the
     * event is posted only while gatewayOnline is true.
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

    fun removeAllRunnableOnMainThread() {
        // A null token removes every pending callback and message on this handler, not only
        // runnables posted through this class.
        handler.removeCallbacksAndMessages(null)
    }

    fun getCameraThumbnailFromCache(id: String): Bitmap? {
        // The cache must be assigned before use; a null cache throws NullPointerException here.
        return cameraThumbnailCache!![id]
    }

    fun addCameraThumbnailToCache(id: String, bitmap: Bitmap) {
        cameraThumbnailCache!!.put(id, bitmap)
    }

    fun clearCameraThumbnailCache() {
        cameraThumbnailCache!!.evictAll()
    }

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

    private fun registerConnectivityReceiver() {
        applicationContext.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleConnectivityChanges()
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun showCertChallengeDialog(gateway: Gateway, certificateInfo: CertificateInfo,
                                socketClient: ApiClient, listener: ResponseHandler.Listener<Boolean>?) {
        val activity = ACCApplication.currentActivity

        // With no current activity, no dialog is shown and the listener is never called.
        activity?.let {
            DialogFactory.getDialogFragmentCertChallenge(gateway.gatewayIp, CertChallengePositiveListener(this@MainController, gateway, certificateInfo, socketClient, listener),
                    object : AsyncResponseDialog.NegativeListener {
                // Rejecting the certificate clears the waiting flag and resets the fingerprint
                // before the socket is cleaned and the gateway is removed. The listener hears
                // false last.
                override fun onNegativeResponse(e: Error?) {
                    gateway.isWaitingForUserToTrustCert = false
                    gateway.fingerPrint = "-1"
                    socketClient.clean()
                    postGatewayEvent(GatewayRemoveEvent(gateway.gidGateway))
                    listener?.onResponse(false)
                }
            },
            CertChallengeClickListener(activity, this@MainController, gateway, certificateInfo, socketClient, listener)).
                    show(activity.supportFragmentManager, "server_certificate_dialog")
        }
    }

    fun showCertWarningDialog(gateway: Gateway, fingerPrint: String?,
                              socketClient: ApiClient, listener: AsyncResponse.Listener<Boolean>?) {
        val activity = ACCApplication.currentActivity

        activity?.let {
            DialogFactory.getDialogFragmentCertChanged(gateway.gatewayIp,
                object : AsyncResponseDialog.PositiveListener<Any?> {
                    // Accepting the changed-certificate warning still drops the connection and
                    // reports false. Only isWaitingForUserToTrustCert is set to true.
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

    fun postEvent(event: Any) {
        eventbus.post(event)
    }

    private fun showHermesInvalidCertificateDialog() {
        val activity = ACCApplication.currentActivity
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
            // This tag must match the one looked up above, or repeated certificate failures will
            // stack dialogs.
            DialogFactory.getDialogFragmentConfirmation(title, message, okButtonTitle, HermesInvalidCertificatePositiveListener).show(it.supportFragmentManager, "DIALOG_FRAGMENT_CONFIRMATION")
        }
    }
}
