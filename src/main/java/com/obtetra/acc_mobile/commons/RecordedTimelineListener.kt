/*
 * Builds a Timeline from the requested start, end and request times, the storage, and the server's
 * timeline infos, then passes it to listener.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.data.objects.Timeline.Timeline
import com.obtetra.acc_mobile.exception.ApiErrorBundle
import com.obtetra.acc_mobile.models.response.TimelineInfoList
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class RecordedTimelineListener(
    val startTime: Long,
    val endTime: Long,
    val requestTime: Long,
    val storage: Timeline.Storage,
    val listener: ResponseHandler.Listener<Timeline>,
    private val errorListener: ResponseHandler.ErrorListener
) : ResponseHandler.Listener<TimelineInfoList> {

    override fun onResponse(t: TimelineInfoList) {
        // An IllegalArgumentException from building the Timeline or from the listener itself is
        // reported to errorListener as an ApiErrorBundle and does not propagate.
        try {
            listener.onResponse(
                Timeline(
                    startTime,
                    endTime,
                    requestTime,
                    storage,
                    t.timelineInfos
                )
            )
        } catch (e: IllegalArgumentException) {
            errorListener.onErrorResponse(ApiErrorBundle(e, e.localizedMessage))
        }
    }
}
