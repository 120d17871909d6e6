/*
 * Success callback for the sites request made after the certificate check passes. It marks the
 * gateway online and subscribes to gateway notifications, then fetches all sites and waits for
 * that fetch's result before finishing. True broadcasts a connected socket status and reports
 * success; false broadcasts a socket error and reports failure.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.connection.ConnectionStatus
import com.obtetra.acc_mobile.connection.ConnectionStatusManager
import com.obtetra.acc_mobile.connection.ConnectionType
import com.obtetra.acc_mobile.models.response.SiteInfoList
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class SocketConnectSitesGetListener(private val owner: SocketConnectCertListener) : ResponseHandler.Listener<SiteInfoList> {
    override fun onResponse(content: SiteInfoList?) {

        owner.gateway.gatewayOnline = true

        owner.socketClient.subscribeGatewayNotification()

        owner.controller.fetchAllSitesFromGateway(owner.gateway, object : ResponseHandler.Listener<Boolean> {
            override fun onResponse(content: Boolean) {
                if (content) {

                    // In both branches the status is broadcast before the owner's listener is
                    // told.
                    ConnectionStatusManager.updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.CONNECTED)

                    owner.listener?.onResponse(true)

                } else {

                    ConnectionStatusManager.updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.ERROR_SOCKET)

                    owner.listener?.onResponse(false)

                }
            }
        })
    }
}
