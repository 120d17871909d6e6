/*
 * Matches gateways whose status is connected, for filtering gateways with the annimon stream API.
 */
package com.obtetra.acc_mobile.commons

import com.annimon.stream.function.Predicate
import com.obtetra.acc_mobile.data.objects.Gateway

internal object ConnectedGatewayPredicate : Predicate<Gateway> {

    override fun test(gateway: Gateway): Boolean {
        return gateway.status === Gateway.GatewayStatus.connected
    }
}
