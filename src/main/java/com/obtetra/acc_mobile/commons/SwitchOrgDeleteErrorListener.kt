/*
 * Error callback for the ACS connect made after every webRTC gateway was deleted; it forwards the
 * error bundle to the task's error listener on the main thread.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class SwitchOrgDeleteErrorListener(private val owner: SwitchOrganizationTask) : ResponseHandler.ErrorListener {

    override fun onErrorResponse(errorBundle: ErrorBundle?) {
        owner.controller.postOnMainThread(Runnable {
            owner.errorListener.onErrorResponse(errorBundle)
        })
    }

}
