/*
 * Main-thread half of TriggerDigitalOutputErrorListener: it passes the captured error bundle,
 * possibly null, to the owner's error listener.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.exception.ErrorBundle

internal class TriggerDigitalOutputErrorRunnable(private val owner: TriggerDigitalOutputErrorListener,
                                        private val errorBundle: ErrorBundle?)
    : Runnable {

    override fun run() {

        owner.errorListener.onErrorResponse(errorBundle)
    }
}
