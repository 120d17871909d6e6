/*
 * Checks whether a recorded clip can be extended and reports how far, as a count of milliseconds.
 * When the first check says the video is available it reports 15000 ms. Otherwise it asks the
 * controller again at a 10 second offset and hands the answer to ExtendedVideoFallbackListener,
 * which reads this object's fields.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.fragments.recorded_video.ampplayer.RecordedFragment
import com.obtetra.acc_mobile.networks.ApiClient
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import org.joda.time.DateTime

internal class ExtendedVideoAvailableListener(
    val controller: MainController,
    val listener: ResponseHandler.Listener<Int>,
    val extendedVideoType: RecordedFragment.ExtendedVideoType,
    val videoStartTime: DateTime,
    val socketClient: ApiClient,
    val cameraId: String,
    val session: String
) : ResponseHandler.Listener<Boolean> {
    override fun onResponse(isExtendedVideoAvailable: Boolean) {
        if (isExtendedVideoAvailable) {
            // Available at the first check, so report 15000 ms to the listener.
            listener.onResponse(15000)
        } else {
            // For NEXT the check moves 10000 ms after videoStartTime, and for any other type 10000
            // ms before it, so a start T gives T+10s or T-10s.
            val requestDate: DateTime
            // Not available at 15 seconds; retry with a 10 second offset
            requestDate = if (RecordedFragment.ExtendedVideoType.NEXT == extendedVideoType) videoStartTime.plusMillis(10000)
            else
                videoStartTime.minusMillis(10000)
            controller.isExtendedVideoAvailable(
                socketClient,
                cameraId,
                session,
                requestDate,
                ExtendedVideoFallbackListener(this)
            )
        }
    }
}
