/*
 * Exposes the shared connection state from ConnectionStatusManager as a Flow, emitting each state
 * object it receives. The ViewModel also offers a network check backed by Util and a check that
 * MainController reports no connected gateway.
 */
package com.obtetra.acc_mobile.connection.viewmodel

import androidx.lifecycle.ViewModel

import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.connection.ConnectionStatusManager
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.utils.Util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ConnectionStatusViewModel : ViewModel() {
    fun getConnectionStatus(): Flow<ConnectionStatusManager.ConnectionState> {
        // The mapping returns the same state object it receives for each emission.
        return ConnectionStatusManager.currentState.map {
            if (isNetworkAvailable() && !it.noInternet() && !it.isWebRtcConnecting() && it.isSocketConnecting() && isNoGatewayConnected()) {}
            it
        }
    }

    /** Returns true if a network connection is available **/
    fun isNetworkAvailable(): Boolean = Util.isNetworkAvailable()

    /**
     * Returns true when the list from MainController holds no gateway whose status is connected,
     * for example when no gateways are known.
     */
    private fun isNoGatewayConnected(): Boolean {
        val numberOfGatewayConnected: List<Gateway> =
            MainController.instance.getGateways { gateway: Gateway ->
                gateway.status == Gateway.GatewayStatus.connected
            }
        return numberOfGatewayConnected.isEmpty()
    }
}
