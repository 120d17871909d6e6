/*
 * Success callback for a digital output trigger request. It captures the response, which may be
 * null, in TriggerDigitalOutputRunnable and posts it, so the caller's AsyncResponse listener is
 * called on the main thread.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.models.response.TriggerDigitalOutputResponse
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class TriggerDigitalOutputListener(private val controller: MainController,
                                   val listener: AsyncResponse.Listener<TriggerDigitalOutputResponse>)
    : ResponseHandler.Listener<TriggerDigitalOutputResponse> {

    override fun onResponse(triggerDigitalOutputResponse: TriggerDigitalOutputResponse?) {

        controller.postOnMainThread(TriggerDigitalOutputRunnable(this, triggerDigitalOutputResponse))
    }
}
