/*
 * Switches the user's organization, deletes the webRTC gateways from the system catalog, then
 * reconnects to ACS with the stored service cookie. Each outcome reaches the caller's listener or
 * errorListener through controller.postOnMainThread, by way of the SwitchOrg* listeners and
 * runnables that read this task's public fields.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class SwitchOrganizationTask(val controller: MainController,
                             private val userId: String,
                             val listener: ResponseHandler.Listener<Void>,
                             val errorListener: ResponseHandler.ErrorListener) : Runnable {

    override fun run() {

        val switchOrgResponse = controller.switchOrganization(controller.blueServiceCookie, userId)

        // A null switch result fails the whole task before any gateway is touched.
        if (switchOrgResponse != null) {

            val webRTCGateways = controller.systemCatalog.getGatewaysSync(WebrtcGatewayPredicate)

            if (!webRTCGateways.isEmpty()) {

                //Delete all webRTC gateways, stopping at the first failure
                val webRTCGatewaysDeleted = webRTCGateways.firstOrNull {
                    // firstOrNull stops at the first deletion that returns false, so the result is
                    // null only when every deletion succeeded. For gateways A, B and C where B
                    // fails, A is deleted, C is never tried and the flag is false.
                    !controller.systemCatalog.processDeleteGatewayAndConnectedSites(it.gidGateway)
                } == null

                if (webRTCGatewaysDeleted) {

                    controller.mConnectionManager.connectToACS(controller.blueServiceCookie,
                            SwitchOrgDeleteSuccessListener(this),
                            SwitchOrgDeleteErrorListener(this))

                } else {

                    // Gateways deleted before the failure stay deleted, and only a null error is
                    // reported.
                    controller.postOnMainThread(SwitchOrgDeleteFailRunnable(this))
                }

            } else {

                controller.mConnectionManager.connectToACS(controller.blueServiceCookie,
                        SwitchOrgConnectSuccessListener(this),
                        SwitchOrgConnectErrorListener(this))
            }

        } else {

            controller.postOnMainThread(SwitchOrgFailRunnable(this))
        }
    }
}
