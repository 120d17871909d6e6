/*
 * Reconciles the controller's public sites for a gateway with the site list in a SiteInfoList
 * reply. Sites not yet known are added under the gateway and reconnected, and known ones get the
 * new server info and are reconnected too. For WEBRTC gateways each site also receives the
 * DataChannelClient's access token. Sites that belonged to the gateway but are absent from the
 * reply have the gateway detached and may be deleted. Finally the optional listener gets true and
 * the gateway is marked connected.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.data.objects.Site
import com.obtetra.acc_mobile.models.response.SiteInfoList
import com.obtetra.acc_mobile.networks.ApiClient
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.acc_mobile.networks.webrtc.DataChannelClient

/** Update sites related to a [Gateway]. **/
class PublicSitesListener(
        private val socketClient: ApiClient?, private val mainController: MainController,
        private val gateway: Gateway,
        private val listener: ResponseHandler.Listener<Boolean>?
) : ResponseHandler.Listener<SiteInfoList> {
    override fun onResponse(data: SiteInfoList) {
        // Collects the known sites that are still reported, so they survive the removal pass
        // below.
        val sites = HashSet<Site>()
        // get current sites associated with the gateway.
        val currentSites = mainController.getPublicSitesFromGateway(gateway.gidGateway)
        // Example: with current sites {A, B} and a report of {B, C}, C is added and connected, B
        // is refreshed, and A is handled as removed.
        for (newSite in data.sites) {
            val gidSite = GidSite(newSite.id)
            val existingSite = mainController.getSite(gidSite)
            val exists = existingSite != null
            if (!exists) {
                // add new sites to the gateway model and connect to them.
                val site = mainController.getSite(mainController.addSite(gateway.gidGateway, newSite))
                if (Gateway.ConnectionType.WEBRTC == gateway.connectiontype) {
                    site!!.blueAccessToken = (socketClient as DataChannelClient).blueAccessToken
                }
                mainController.reconnectGatewayToSite(site, newSite, gateway.gidGateway)
            } else {
                // update existing sites.
                val site = existingSite

                sites.add(site!!)
                site.serverInfo = newSite
                if (Gateway.ConnectionType.WEBRTC == gateway.connectiontype) {
                    site.blueAccessToken = (socketClient as DataChannelClient).blueAccessToken
                }
                mainController.reconnectGatewayToSite(site, newSite, gateway.gidGateway)
            }
        }
        // handle any removed sites.
        currentSites.removeAll(sites)
        // A site is deleted only when removeGateway returns true, and each deletion posts alert
        // and camera list updates.
        for (removedSite in currentSites) {
            // remove gateway and delete the site if removeGateway reports it.
            if (removedSite.removeGateway(gateway.gidGateway)) {
                mainController.deleteSite(removedSite.gidServer, false)
                mainController.postAlertListUpdateEvent()
                mainController.postCameraListUpdateEvent()
            }
        }
        listener?.onResponse(true)
        mainController.updateGatewayStatus(gateway, Gateway.GatewayStatus.connected)
    }
}
