/*
 * Keeps a process-wide connection state for the socket and WebRTC links and publishes it through a
 * StateFlow. setConnectionStatus first stages each update in nextState, and the update becomes
 * visible only when broadcast copies nextState into the flow. The update methods change one link's
 * status, carry the other's over and broadcast. After a CONNECTED broadcast they stage NONE for
 * that link, so the published value stays CONNECTED until the next broadcast. networkUnavailable
 * instead writes the flow directly and leaves nextState unchanged.
 */
package com.obtetra.acc_mobile.connection

import com.obtetra.acc_mobile.utils.LogUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object ConnectionStatusManager {
    val logger = LogUtils.getLogger(ConnectionStatusManager::class.java.simpleName)

    private var nextState = ConnectionState(
        eventSocket = ConnectionStatus.NONE,
        eventWebRTC = ConnectionStatus.NONE,
        siteName = "",
        totalClusters = 0,
        currentClusterIndex = 0
    )

    data class ConnectionState(
        val eventSocket: ConnectionStatus,
        val eventWebRTC: ConnectionStatus,
        val siteName: String,
        val totalClusters: Int,
        val currentClusterIndex: Int
    ) {
        // True only when both links report ERROR_NO_INTERNET, as networkUnavailable sets them.
        fun noInternet(): Boolean {
            return this.eventSocket == ConnectionStatus.ERROR_NO_INTERNET &&
                    this.eventWebRTC == ConnectionStatus.ERROR_NO_INTERNET
        }

        // True for any status other than NONE, including errors and CONNECTED.
        fun isWebRtcConnecting(): Boolean = this.eventWebRTC != ConnectionStatus.NONE

        fun isSocketConnecting(): Boolean = this.eventSocket != ConnectionStatus.NONE
    }

    private val _currentState = MutableStateFlow(nextState)
    val currentState: StateFlow<ConnectionState> = _currentState

    private fun setConnectionStatus(
        socketConnectionStatus: ConnectionStatus,
        webRTCConnectionStatus: ConnectionStatus,
        siteName: String,
        totalClusters: Int,
        currentClusterIndex: Int
    ) {
        nextState = ConnectionState(
            eventSocket = socketConnectionStatus,
            eventWebRTC = webRTCConnectionStatus,
            siteName = siteName,
            totalClusters = totalClusters,
            currentClusterIndex = currentClusterIndex
        )
    }

    /**
     * Because nextState is left as it was, the next broadcast from any other method replaces this
     * no-internet state with the staged one.
     */
    fun networkUnavailable() {
        _currentState.value = ConnectionState(
            eventSocket = ConnectionStatus.ERROR_NO_INTERNET,
            eventWebRTC = ConnectionStatus.ERROR_NO_INTERNET,
            siteName = "",
            totalClusters = 0,
            currentClusterIndex = 0
        )
    }

    fun reset() {
        setConnectionStatus(
            ConnectionStatus.NONE,
            ConnectionStatus.NONE,
            siteName = "",
            totalClusters = 0,
            currentClusterIndex = 0
        )
        broadcast()
    }

    fun broadcast() {
        // MutableStateFlow skips a value equal to the current one. Rebroadcasting an unchanged
        // data class therefore emits nothing to collectors, though the log line below is still
        // written.
        _currentState.value = nextState
        logger.info("Broadcast connection event, socket: ${nextState.eventSocket}, webRTC: ${nextState.eventWebRTC}")
    }

    fun updateAndBroadcastStatus(type: ConnectionType, event: ConnectionStatus) {
        when (type) {
            // Site name and cluster counts are reset to empty and 0 on every plain status update.
            ConnectionType.SOCKET -> setConnectionStatus(event, nextState.eventWebRTC, "", 0, 0)
            ConnectionType.WEB_RTC -> setConnectionStatus(nextState.eventSocket, event, "", 0, 0)
            else -> {}
        }
        broadcast()
        // Once connected, the next broadcast starts from NONE for this connection type
        if (event == ConnectionStatus.CONNECTED) {
            when (type) {
                // Example: a SOCKET CONNECTED update publishes socket CONNECTED. If WEB_RTC then
                // reports LOGGING_TO_ACS, the published state shows socket NONE and webRTC
                // LOGGING_TO_ACS.
                ConnectionType.SOCKET -> setConnectionStatus(
                    ConnectionStatus.NONE,
                    nextState.eventWebRTC,
                    "",
                    0,
                    0
                )

                ConnectionType.WEB_RTC -> setConnectionStatus(
                    nextState.eventSocket,
                    ConnectionStatus.NONE,
                    "",
                    0,
                    0
                )

                else -> {}
            }
        }
    }

    fun updateAndBroadcastSiteSetupStatus(
        type: ConnectionType,
        event: ConnectionStatus,
        siteName: String,
        totalClusters: Int,
        currentClusterIndex: Int
    ) {
        // For SOCKET nothing is staged, but the broadcast below still republishes the current
        // nextState.
        when (type) {
            ConnectionType.WEB_RTC -> setConnectionStatus(
                nextState.eventSocket,
                event,
                siteName,
                totalClusters,
                currentClusterIndex
            )

            else -> {}
        }
        broadcast()
        when (event) {
            ConnectionStatus.CONNECTED ->
                when (type) {
                    ConnectionType.WEB_RTC -> setConnectionStatus(
                        nextState.eventSocket,
                        ConnectionStatus.NONE,
                        "",
                        0,
                        0
                    )

                    else -> {}
                }

            else -> {}
        }
    }

    fun isWebRTCConnected(): Boolean {
        // Reads the published value, not nextState, so it stays true after a CONNECTED broadcast
        // even though NONE has been staged.
        return currentState.value.eventWebRTC == ConnectionStatus.CONNECTED
    }
}
