package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.data.events.error.ApiErrorEvent
import com.obtetra.acc_mobile.data.events.query.GatewaysSitesLoadedEvent
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.data.objects.Site

/** Response handler for retrieving gateways and then their servers. **/
class AllGatewaysAndServersListener(private val controller: MainController) : AsyncResponse.Listener<Collection<Gateway>?> {
    /**
     * Gateways are captured in the closure so one event carries both results; either collection
     * may be null.
     */
    override fun onResponse(gateways: Collection<Gateway>?) {
        // Callback on receiving all gateways.
        controller.systemCatalog.getServers(object : AsyncResponse.Listener<Collection<Site>?> {
            override fun onResponse(sites: Collection<Site>?) {
                // Post a GatewaysSitesLoadedEvent.
                val event = GatewaysSitesLoadedEvent(gateways, sites)
                controller.postQueryEvent(event)
            }
        }, object : AsyncResponse.ErrorListener {
            // The Error is not passed on: ApiErrorEvent always gets null, and no sites event is
            // posted.
            override fun onErrorResponse(e: Error?) {
                // Post an error event upon a query failure.
                val error = ApiErrorEvent(null)
                controller.postErrorEvent(error)
            }
        })
    }
}
