/*
 * When run, signals login success to the task's listener with null.
 */
package com.obtetra.acc_mobile.commons

internal class LoginToBlueRunnable(
    val task: LoginToBlueListener
) : Runnable {
    override fun run() {
        task.listener.onResponse(null)
    }
}
