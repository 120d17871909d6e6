/*
 * Forwards any error to the optional wrapped listener as null, discarding its details.
 */
package com.obtetra.acc_mobile.commons

internal class RemoveGatewayErrorListener(private val errorlistener: AsyncResponse.ErrorListener?) : AsyncResponse.ErrorListener {

    override fun onErrorResponse(e: Error) {
        errorlistener?.onErrorResponse(null)
    }
}
