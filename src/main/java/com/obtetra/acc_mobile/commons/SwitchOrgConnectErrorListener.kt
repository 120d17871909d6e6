/*
 * Error callback for the ACS connect made when there are no webRTC gateways to delete; it forwards
 * the error bundle to the task's error listener on the main thread.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class SwitchOrgConnectErrorListener(private val owner: SwitchOrganizationTask) : ResponseHandler.ErrorListener {

    override fun onErrorResponse(errorBundle: ErrorBundle?) {

        owner.controller.postOnMainThread(Runnable {
            owner.errorListener.onErrorResponse(errorBundle)
        })
    }

}
