/*
 * Handles the negative answer of a certificate warning dialog. It clears the gateway's
 * waiting-for-trust flag, stores the fingerprint given at construction, and, if the gateway is
 * online, fetches its sites, subscribes to notifications and reports success at once.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.networks.ApiClient

internal class CertWarningNegativeListener(val controller: MainController,
                                  val gateway: Gateway,
                                  val socketClient: ApiClient,
                                  val listener: AsyncResponse.Listener<Boolean>?,
                                  private val fingerPrint: String?)
    : AsyncResponseDialog.NegativeListener {

    override fun onNegativeResponse(e: Error?) {

        gateway.setIsWaitingForUserToTrustCert(false)
        gateway.setFingerPrint(fingerPrint)

        val gatewayOnline = gateway.gatewayOnline

        if (gatewayOnline) {

            controller.fetchAllSitesFromGateway(gateway, null)
            socketClient.subscribeGatewayNotification()

            listener?.onResponse(true)

        } else if (!gatewayOnline) {

            // When the gateway is offline, a sites request probes it first, and its two callbacks
            // read this object's public fields to finish with true or false.
            socketClient.sitesGet(null, CertWarningSitesGetListener(this), CertWarningSitesGetErrorListener(this))
        }

    }
}
