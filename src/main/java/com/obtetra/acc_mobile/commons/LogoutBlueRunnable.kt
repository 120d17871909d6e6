/*
 * Signs the user out of the Blue service in a fixed sequence on a worker thread. First it removes
 * push registrations for the sites of every connected WebRTC gateway; any failure shows a dialog,
 * reports an error and stops before anything else changes. Otherwise those gateways' sites are
 * logged out, their sockets disconnected and the gateways removed. The Blue profile is then
 * cleared, a stored password may be wiped, and a logout request is sent synchronously. Both
 * outcomes of that request reset the WebRTC connection status and notify a listener on the main
 * thread, and the federated authenticator is logged out last either way.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.commons.dialog.DialogFactory
import com.obtetra.acc_mobile.connection.ConnectionStatus
import com.obtetra.acc_mobile.connection.ConnectionStatusManager
import com.obtetra.acc_mobile.connection.ConnectionType
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.exception.BlueAPIError
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.bluenetworkclient.Installation
import com.obtetra.bluenetworkclient.Request.SignoutRequest

internal class LogoutBlueRunnable(private val controller: MainController, private val errorListener: ResponseHandler.ErrorListener?, private val listener: ResponseHandler.Listener<Void>?) : Runnable {
    override fun run() {
        // Cancel all pending Blue Service requests.
        controller.blueServiceClient.httpClient?.dispatcher()?.cancelAll()

        // 1. Unregister from Hermes.

        for (gateway in controller.allGatewaysSync) {
            // Only WebRTC gateways that still have a socket client are handled in this pass.
            if (gateway.socketClient != null && Gateway.ConnectionType.WEBRTC == gateway.connectiontype) {
                val sites = controller.systemCatalog.getSitesForGateway(gateway.gidGateway)
                // Synchronous, so the run blocks here for each gateway's sites.
                val isUnRegisterSuccess: Boolean = MainController.getInstance().unRegisterPushForBlueSitesSynchronous(sites)
                if (!isUnRegisterSuccess) {
                    controller.postOnMainThread {
                        val activity = ACCApplication.getCurrentActivity()
                        val dialog = DialogFactory.getDialogFragmentConfirmation(
                            controller.applicationContext.getString(R.string.dialog_settings_logout_error_title),
                            controller.applicationContext.getString(R.string.dialog_settings_logout_error_content),
                            controller.applicationContext.getString(R.string.dialog_response_ok), object : AsyncResponseDialog.PositiveListener<Any?> {
                                override fun onPositiveResponse(o: Any?) {
                                    // Do nothing
                                }
                            })
                        // The dialog appears only if an activity is current; the error listener is
                        // called either way.
                        activity?.let { dialog.show(it.supportFragmentManager, "DIALOG_FRAGMENT_CONFIRMATION") }
                        errorListener?.onErrorResponse(
                            BlueAPIError("SignIn fail:Unregister Hermes fail")
                        )
                    }
                    // Returning here leaves gateways, profile, session and server logout
                    // untouched, and skips federated logout.
                    return
                }
            }
        }

        // 2. Log out and remove the Blue gateways.
        for (gateway in controller.allGatewaysSync) {
            if (gateway.socketClient != null && Gateway.ConnectionType.WEBRTC == gateway.connectiontype) {

                // Blue gateway will have it's corresponding site(s) logged out first.
                val sitesForGateway = controller.systemCatalog.getSitesForGateway(gateway.gidGateway)
                for (site in sitesForGateway) {
                    // Sites are logged out before the socket they use is disconnected.
                    controller.logoutSite(site.gidServer)
                }
                gateway.socketClient.disconnect()
                // The removal outcome is only logged; it never stops the logout.
                controller.removeGateway(gateway.gidGateway, object : ResponseHandler.Listener<Void?> {
                    override fun onResponse(v: Void?) {
                        controller.logger.info("Gateway removed")
                    }
                }, object : AsyncResponse.ErrorListener {
                    override fun onErrorResponse(e: Error) {
                        controller.logger.warn("Fail to remove gateway")
                    }
                })
            }
        }

        // 3. Remove the Blue integration profile.
        controller.blueProfileInfo = null

        // 4. Clean local Blue session information.
        if (!Settings.getBlueSavedPassword(controller.applicationContext)) {
            controller.setBlueCredentials(controller.usernameBlue, controller.fedUpnBlue, controller.domainBlue, "")
        }

        // 5. Send logout message to Blue server.
        val blueService = controller.blueServiceClient.blueService
        val tokenHeader = controller.blueServiceCookie
        val deviceId = Installation.id(ACCApplication.getInstance())
        // The response may be null, which the check below treats like a failed request.
        val response = controller.executeBlueServiceRequest(blueService.postLogout(tokenHeader, SignoutRequest(deviceId)))
        if (response != null && true.equals(response.isSuccessful)) {
            controller.logger.info("Logout from Blue successful")
            ConnectionStatusManager.updateAndBroadcastStatus(ConnectionType.WEB_RTC, ConnectionStatus.NONE)
            // This pass matches every WebRTC gateway, including those without a socket client that
            // step 2 skipped.
            for (gateway in controller.allGatewaysSync) {
                if (Gateway.ConnectionType.WEBRTC == gateway.connectiontype) {
                    controller.removeGateway(gateway.gidGateway, object : ResponseHandler.Listener<Void?> {
                        override fun onResponse(v: Void?) {
                            controller.logger.info("Gateway removed")
                        }
                    }, object : AsyncResponse.ErrorListener {
                        override fun onErrorResponse(e: Error) {
                            controller.logger.warn("Fail to remove gateway")
                        }
                    })
                }
            }
            controller.postOnMainThread { listener?.onResponse(null) }
        } else {
            // With a null response the message ends in the text null.
            controller.logger.warn("Logout from Blue failed: " + response?.errorBody()
                .toString())
            // The status is reset to NONE even though the server logout failed.
            ConnectionStatusManager.updateAndBroadcastStatus(ConnectionType.WEB_RTC, ConnectionStatus.NONE)
            controller.postOnMainThread {
                errorListener?.onErrorResponse(BlueAPIError("SignOut fail:" + response?.errorBody()
                    .toString())
                )
            }
        }

        // 6. Log out from the federated authenticator.
        controller.federatedAuthenticator.logout(null)
    }
}
