/*
 * Passes every error bundle straight through to the wrapped error listener, without filtering it
 * or changing thread.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

class RecordedTimelineErrorListener(val errorListener: ResponseHandler.ErrorListener): ResponseHandler.ErrorListener {

    override fun onErrorResponse(bundle: ErrorBundle) {
        errorListener.onErrorResponse(bundle)
    }
}
