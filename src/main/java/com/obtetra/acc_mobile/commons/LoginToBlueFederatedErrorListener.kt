/*
 * Moves a federated login error onto the main thread by posting a
 * LoginToBlueFederatedErrorRunnable that holds this listener and the error bundle.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class LoginToBlueFederatedErrorListener(
    val controller: MainController,
    val errorListener: ResponseHandler.ErrorListener
) : ResponseHandler.ErrorListener {
    override fun onErrorResponse(bundle: ErrorBundle) {
        controller.postOnMainThread(LoginToBlueFederatedErrorRunnable(this, bundle))
    }
}
