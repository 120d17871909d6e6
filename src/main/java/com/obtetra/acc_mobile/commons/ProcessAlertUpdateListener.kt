/*
 * Handles a fetched alarm in three steps: the controller processes it for the task's site, the
 * alert id leaves the shared pending set, then an update event is posted.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.models.response.AlarmInfo
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class ProcessAlertUpdateListener (
    private val alertId: String,
    private val task: AlertUpdateRetryListener,
    private val ids: MutableSet<String>
) : ResponseHandler.Listener<AlarmInfo> {
    override fun onResponse(alarmInfo: AlarmInfo) {
        // Throws if the task has no site, leaving the id in the set.
        val alarm = task.controller.processAlertUpdateReceived(alarmInfo, task.gidSite!!)
        ids.remove(alertId)
        task.controller.postAlertUpdateEvent(alarm)
    }
}
