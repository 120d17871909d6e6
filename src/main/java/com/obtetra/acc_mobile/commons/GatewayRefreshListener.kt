/*
 * Counts down a shared queue of connected gateway ids as each gateway's refresh reports back, and
 * notifies the optional listener once the queue is empty.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import java.util.concurrent.ConcurrentLinkedQueue

internal class GatewayRefreshListener(private val connectedGatewayGids: ConcurrentLinkedQueue<String>,
                                      private val gw: Gateway,
                                      private val listener: ResponseHandler.Listener<Void>?) : ResponseHandler.Listener<Boolean> {

    override fun onResponse(b: Boolean?) {
        connectedGatewayGids.remove(gw.gidGateway.gatewayGid)

        // With two gateways, only the second reply finds the queue empty.
        if (connectedGatewayGids.isEmpty()) {
            listener?.onResponse(null)
        }
    }
}
