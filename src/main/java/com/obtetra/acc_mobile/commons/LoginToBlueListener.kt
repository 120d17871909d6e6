/*
 * Turns a login success into a main thread callback by posting LoginToBlueRunnable. The received
 * value is not passed on.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class LoginToBlueListener(
    val controller: MainController,
    val listener: ResponseHandler.Listener<Void>
) : ResponseHandler.Listener<Void> {

    override fun onResponse(value: Void?) {
        controller.postOnMainThread(LoginToBlueRunnable(this))
    }
}
