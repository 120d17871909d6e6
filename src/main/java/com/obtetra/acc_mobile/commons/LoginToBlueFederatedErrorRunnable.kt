/*
 * Posted by LoginToBlueFederatedErrorListener, it delivers the stored bundle to that listener's
 * error listener.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.exception.ErrorBundle

internal class LoginToBlueFederatedErrorRunnable(
    val task: LoginToBlueFederatedErrorListener,
    val bundle: ErrorBundle
) : Runnable {
    override fun run() {
        task.errorListener.onErrorResponse(bundle)
    }
}
