/*
 * Runs the second and third extended video checks. A positive answer reports 10000 ms. Otherwise
 * it asks once more at a 5 second offset and reports 5000 if available or -1 if not. Request data
 * and the final listener are all read from the ExtendedVideoAvailableListener passed in.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.fragments.recorded_video.ampplayer.RecordedFragment
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class ExtendedVideoFallbackListener(
    val task: ExtendedVideoAvailableListener
) : ResponseHandler.Listener<Boolean> {
    override fun onResponse(isExtendedVideoAvailable: Boolean) {
        if (isExtendedVideoAvailable) {
            task.listener.onResponse(10000)
        } else {
            // Same direction rule as the 10 second retry with half the offset: NEXT adds 5000 ms
            // to videoStartTime, and any other type subtracts it.
            val requestDate = if (RecordedFragment.ExtendedVideoType.NEXT == task.extendedVideoType) task.videoStartTime.plusMillis(5000)
            else
                task.videoStartTime.minusMillis(5000)
            task.controller.isExtendedVideoAvailable(
                task.socketClient,
                task.cameraId,
                task.session,
                requestDate,
                object : ResponseHandler.Listener<Boolean> {
                    override fun onResponse(isExtendedVideoAvailable: Boolean) {
                        if (isExtendedVideoAvailable) {
                            task.listener.onResponse(5000)
                        } else {
                            // -1 means that none of the checked offsets was available.
                            task.listener.onResponse(-1)
                        }
                    }
                }
            )
        }
    }
}
