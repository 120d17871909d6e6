/*
 * Main-thread half of TriggerDigitalOutputListener: it hands the captured response, possibly null,
 * to the owner's listener.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.models.response.TriggerDigitalOutputResponse

internal class TriggerDigitalOutputRunnable(private val owner: TriggerDigitalOutputListener,
                                   private val response: TriggerDigitalOutputResponse?)
    : Runnable {

    override fun run() {

        owner.listener.onResponse(response)
    }
}
