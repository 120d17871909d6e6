/*
 * Handles the user accepting a gateway's certificate. The certificate's fingerprint is stored on
 * the gateway, the waiting-for-trust flag is cleared, and a sites request is sent. On success the
 * gateway is marked online, gateway notifications are subscribed and all sites are fetched, with
 * the fetch result passed to the optional listener. On failure the gateway is marked offline and
 * the listener receives false.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.data.CertificateInfo
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.models.response.SiteInfoList
import com.obtetra.acc_mobile.networks.ApiClient
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class CertChallengePositiveListener(private val controller: MainController,
                                             private val gateway: Gateway,
                                             private val certificateInfo: CertificateInfo,
                                             private val socketClient: ApiClient?,
                                             private val listener: ResponseHandler.Listener<Boolean>?) : AsyncResponseDialog.PositiveListener<Any> {

    override fun onPositiveResponse(o: Any?) {
        gateway.fingerPrint = certificateInfo.fingerPrint
        gateway.isWaitingForUserToTrustCert = false

        // If OK then get sites
        socketClient!!.sitesGet(null, object : ResponseHandler.Listener<SiteInfoList> {
            override fun onResponse(siteInfoList: SiteInfoList) {
                gateway.gatewayOnline = true

                // The subscription is made before the full site fetch starts, right after the
                // first successful reply.
                socketClient.subscribeGatewayNotification()
                controller.fetchAllSitesFromGateway(gateway, object : ResponseHandler.Listener<Boolean> {
                    override fun onResponse(response: Boolean) {
                        // Forwards the fetch result unchanged; both branches report to the
                        // optional listener.
                        if (response) {
                            listener?.onResponse(true)
                        } else {
                            listener?.onResponse(false)
                        }
                    }
                })
            }
        }) { errorBundle ->
            gateway.gatewayOnline = false
            listener?.onResponse(false)
        }
    }

}
