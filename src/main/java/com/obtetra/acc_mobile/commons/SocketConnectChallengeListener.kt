/*
 * Relays the user's answer to the certificate challenge opened by SocketConnectCertListener. True
 * reports success to the owner's listener and broadcasts a connected socket status; false reports
 * failure and broadcasts a socket error.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.connection.ConnectionStatus
import com.obtetra.acc_mobile.connection.ConnectionStatusManager
import com.obtetra.acc_mobile.connection.ConnectionType
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class SocketConnectChallengeListener(private val owner: SocketConnectCertListener) : ResponseHandler.Listener<Boolean> {

    override fun onResponse(content: Boolean?) {

        // A null answer matches neither branch, so nothing is reported or broadcast.
        if (content == true) {

            owner.listener?.onResponse(true)

            ConnectionStatusManager.updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.CONNECTED)

        } else if (content == false) {

            owner.listener?.onResponse(false)

            ConnectionStatusManager.updateAndBroadcastStatus(ConnectionType.SOCKET, ConnectionStatus.ERROR_SOCKET)
        }
    }
}
