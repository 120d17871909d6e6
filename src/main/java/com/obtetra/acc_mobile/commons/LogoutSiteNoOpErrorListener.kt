/*
 * Error listener singleton that ignores every error, for calls that require one where no handling
 * is wanted.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

private object LogoutSiteNoOpErrorListener : ResponseHandler.ErrorListener {
    override fun onErrorResponse(bundle: ErrorBundle) {
        // Do nothing
    }
}
