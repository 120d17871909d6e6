/*
 * Passes site login errors straight to the task's error listener on the calling thread, and drops
 * them when that listener is null.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class LoginSiteErrorListener(val task: LoginSiteRunnable) : ResponseHandler.ErrorListener {

    override fun onErrorResponse(bundle: ErrorBundle) {
        task.errorListener?.onErrorResponse(bundle)
    }
}
