/*
 * Success callback for the sites probe started by CertWarningNegativeListener: it marks the
 * gateway online, then fetches sites, subscribes to notifications and reports true, as the owner
 * does for an online gateway.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.models.response.SiteInfoList
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class CertWarningSitesGetListener(private val owner: CertWarningNegativeListener) : ResponseHandler.Listener<SiteInfoList> {

    override fun onResponse(content: SiteInfoList?) {

        owner.gateway.setGatewayOnline(true)

        owner.controller.fetchAllSitesFromGateway(owner.gateway, null)

        owner.socketClient.subscribeGatewayNotification()

        owner.listener?.onResponse(true)
    }
}
