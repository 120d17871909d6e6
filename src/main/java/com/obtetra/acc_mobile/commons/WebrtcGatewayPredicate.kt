/*
 * Matches on connectiontype equal to WEBRTC. SwitchOrganizationTask passes it to getGatewaysSync
 * to pick the gateways it deletes before reconnecting.
 */
package com.obtetra.acc_mobile.commons

import com.annimon.stream.function.Predicate
import com.obtetra.acc_mobile.data.objects.Gateway

/**
 * Predicate matching the gateways connected through webRTC
 */
internal object WebrtcGatewayPredicate : Predicate<Gateway> {
    override fun test(gateway: Gateway): Boolean {
        return gateway.connectiontype == Gateway.ConnectionType.WEBRTC
    }
}
