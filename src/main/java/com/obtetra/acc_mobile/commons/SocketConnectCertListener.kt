/*
 * Receives the certificate reported when a socket connects and decides how the connection
 * continues. The literal fingerprint "0", or one equal to the gateway's stored fingerprint, skips
 * user confirmation and goes straight to a sites request. Any other fingerprint opens the
 * certificate challenge dialog. The follow-up listeners it creates read its public fields to end
 * the flow.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.data.CertificateInfo
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.networks.ApiClient
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class SocketConnectCertListener internal constructor(val controller: MainController,
                                                     val gateway: Gateway,
                                                     val socketClient: ApiClient,
                                                     val listener: ResponseHandler.Listener<Boolean>?) : ResponseHandler.Listener<CertificateInfo> {

    override fun onResponse(certInfo: CertificateInfo) {

        if (certInfo.fingerPrint == "0" || certInfo.fingerPrint == gateway.fingerPrint) {

            gateway.setIsWaitingForUserToTrustCert(false)

            // Only the "0" case overwrites the stored fingerprint, because a matching fingerprint
            // is already stored.
            if (certInfo.fingerPrint == "0") {
                gateway.setFingerPrint("0")
            }

            socketClient.sitesGet(null, SocketConnectSitesGetListener(this), SocketConnectSitesGetErrorListener(this))

        } else { //unknown or changed certificate

            // The dialog's answer comes back through SocketConnectChallengeListener, which reports
            // it to this object's listener.
            controller.showCertChallengeDialog(gateway, certInfo, socketClient, SocketConnectChallengeListener(this))
        }
    }
}
