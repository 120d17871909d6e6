/*
 * When run, signals federated login success to the task's listener with null.
 */
package com.obtetra.acc_mobile.commons

internal class LoginToBlueFederatedRunnable(
    val task: LoginToBlueFederatedListener
) : Runnable {
    override fun run() {
        task.listener.onResponse(null)
    }
}
