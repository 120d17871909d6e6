/*
 * Checks the state of every intercom on a site and shows an intercom call banner for each one
 * reported as Pending. Each check runs asynchronously through the controller. The banner is added
 * by a runnable posted to the main thread.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.data.events.notification.IntercomCallEvent
import com.obtetra.acc_mobile.data.objects.InterCom.IntercomCall
import com.obtetra.acc_mobile.data.objects.Site
import com.obtetra.acc_mobile.models.response.IntercomStateInfo
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class IntercomStateCheckRunnable(private val controller: MainController, private val site: Site) : Runnable {
    override fun run() {
        for (intercomId in site.intercoms) {
            val gidServer = site.gidServer
            controller.checkIntercomState(gidServer, intercomId,
                    object : ResponseHandler.Listener<IntercomStateInfo> {
                        override fun onResponse(response: IntercomStateInfo) {
                            // Replies with a null result or any other state string, including
                            // other casings of "Pending", are ignored.
                            if (response.result != null && response.result!!.state == "Pending") {
                                try {
                                    controller.postOnMainThread(Runnable {
                                        NotificationBannerManager.getInstance()
                                                .addIntercom(IntercomCallEvent(gidServer, intercomId, IntercomCall(response)))
                                    })

                                } catch (e: Exception) {
                                    controller.logger.warn("Failed to display intercom banner: " + e.localizedMessage)
                                }

                            }
                        }
                    }, null)
        }
    }
}
