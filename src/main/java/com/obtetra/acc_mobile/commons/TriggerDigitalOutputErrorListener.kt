/*
 * Error callback for a digital output trigger request. It wraps the error bundle in
 * TriggerDigitalOutputErrorRunnable and posts it, so the caller's error listener runs on the main
 * thread.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class TriggerDigitalOutputErrorListener(private val controller: MainController,
                                        val errorListener: ResponseHandler.ErrorListener)
    : ResponseHandler.ErrorListener {

    override fun onErrorResponse(bundle: ErrorBundle?) {

        controller.postOnMainThread(TriggerDigitalOutputErrorRunnable(this, bundle))
    }
}
