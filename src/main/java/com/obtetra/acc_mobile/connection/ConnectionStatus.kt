/*
 * Stages of a connection's progress, from idle through errors to connected.
 */
package com.obtetra.acc_mobile.connection

enum class ConnectionStatus {
    NONE, ERROR_NO_INTERNET, ERROR_ACS, ERROR_SOCKET, LOGGING_TO_ACS, CONNECTING_TO_SITES, SETTING_UP_SITES, CONNECTED
}
