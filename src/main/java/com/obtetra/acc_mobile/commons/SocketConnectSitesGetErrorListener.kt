/*
 * Failure callback for the sites request made after the certificate check passes. It marks the
 * gateway offline, broadcasts a socket error status and then reports false to the owner's optional
 * listener.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.connection.ConnectionStatus
import com.obtetra.acc_mobile.connection.ConnectionStatusManager
import com.obtetra.acc_mobile.connection.ConnectionType
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class SocketConnectSitesGetErrorListener(private val owner: SocketConnectCertListener) : ResponseHandler.ErrorListener {
    override fun onErrorResponse(errorContent: ErrorBundle?) {

        owner.gateway.setGatewayOnline(false)
        ConnectionStatusManager.updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.ERROR_SOCKET)

        owner.listener?.onResponse(false)
    }
}
