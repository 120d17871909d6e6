/*
 * Passes a response on to the wrapped listener as null, dropping the received value, and does
 * nothing when the listener is null.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

class IgnoreIntercomListener(val listener: ResponseHandler.Listener<Void>?) : ResponseHandler.Listener<Void> {
    override fun onResponse(value: Void?) {
        listener?.onResponse(null)
    }
}
