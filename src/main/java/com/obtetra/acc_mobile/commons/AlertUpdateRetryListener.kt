/*
 * Retries fetching a list of alarms after an earlier request failed by asking the site again for
 * each alarm id through the socket client. All ids go into one synchronized set shared by
 * ProcessAlertUpdateListener and the inline error listener. Each of them removes its id once its
 * reply is handled. A resource-not-found error means the alarm is gone, so the local copy is
 * deleted and alarm and alarm-list update events are posted. socketClient and site must be
 * non-null when onErrorResponse runs.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.data.gid.GidAlarm
import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.data.objects.Site
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.exception.SocketErrorBundle
import com.obtetra.acc_mobile.networks.ApiClient
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import java.util.Collections

internal class AlertUpdateRetryListener(internal val controller: MainController,
                                        private val alertIds: ArrayList<String>,
                                        private val socketClient: ApiClient?,
                                        private val site: Site?,
                                        internal val gidSite: GidSite?) : ResponseHandler.ErrorListener {

    override fun onErrorResponse(bundle: ErrorBundle) {
        val pendingRetryIds = Collections.synchronizedSet(HashSet<String>(alertIds))
        pendingRetryIds.addAll(alertIds)

        // The synchronized set locks on itself, so holding it through the loop keeps removals from
        // other threads waiting until every request has been issued.
        synchronized(pendingRetryIds) {
            for (alertId in pendingRetryIds) {
                socketClient!!.alarmGet(site!!.sessionToken, alertId,
                        ProcessAlertUpdateListener(alertId, this, pendingRetryIds),
                        object : ResponseHandler.ErrorListener {
                            override fun onErrorResponse(errorBundle: ErrorBundle) {
                                if (errorBundle is SocketErrorBundle) {
                                    run {
                                        // -8: the alarm no longer exists on the site
                                        if (errorBundle.errorCode == SocketErrorBundle.resourceNotFound) {
                                            // Only a missing-resource error removes the alarm, and
                                            // only if it is still stored locally; other socket
                                            // errors just drop the id.
                                            val gidAlarm = GidAlarm(site!!.gidServer, alertId)
                                            val alarm = controller.getAlarm(gidAlarm)
                                            if (alarm != null) {
                                                controller.logger.info("Notification: process alarm notification succeeded: " + alarm.alarmInfo.name)
                                                controller.deleteAlarm(gidAlarm)
                                                controller.postAlertUpdateEvent(gidAlarm)
                                                controller.postAlertListUpdateEvent()
                                            }
                                        }
                                    }
                                } else {
                                    controller.logger.warn("Notification: process alarm notification failed: " + errorBundle.errorMessage)
                                }
                                // Reached on every error path, so a failed id always leaves the
                                // pending set.
                                pendingRetryIds.remove(alertId)
                            }
                        })
            }
            // Posted once after all requests are sent, not after their replies arrive.
            controller.postAlertListUpdateEvent()
        }
    }
}
