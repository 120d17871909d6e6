/*
 * Forwards an error bundle unchanged to the wrapped error listener, and does nothing when that
 * listener is null.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

class IgnoreIntercomErrorListener(val errorListener: ResponseHandler.ErrorListener?) : ResponseHandler.ErrorListener {
    override fun onErrorResponse(bundle: ErrorBundle) {
        errorListener?.onErrorResponse(bundle)
    }
}
