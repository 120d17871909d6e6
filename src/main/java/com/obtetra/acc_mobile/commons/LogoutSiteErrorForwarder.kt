/*
 * Wraps an optional error listener so that a non-null one can be passed on; each error is
 * forwarded when the wrapped listener exists and dropped otherwise.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

private class LogoutSiteErrorForwarder(
    private val errorListener: ResponseHandler.ErrorListener?
) : ResponseHandler.ErrorListener {
    override fun onErrorResponse(bundle: ErrorBundle) {
        if (errorListener != null) {
            errorListener.onErrorResponse(bundle)
        }
    }
}
