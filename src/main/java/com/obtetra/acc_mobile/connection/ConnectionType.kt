/*
 * Names the two links whose status ConnectionStatusManager tracks separately.
 */
package com.obtetra.acc_mobile.connection

enum class ConnectionType {
    WEB_RTC, SOCKET
}
