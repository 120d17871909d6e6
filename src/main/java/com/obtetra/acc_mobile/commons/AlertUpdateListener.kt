/*
 * Wraps a listener so that every response reaches it as null, signalling an update without its
 * payload.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

/** Pass update to listener, discarding response. **/
class AlertUpdateListener(
        private val listener: ResponseHandler.Listener<Any>
) : ResponseHandler.Listener<Any> {
    override fun onResponse(value: Any?) {
        listener.onResponse(null)
    }
}
