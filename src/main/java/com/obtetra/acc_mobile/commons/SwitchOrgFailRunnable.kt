/*
 * Posted to the main thread when the organization switch returns null; it reports a BlueAPIError
 * to the task's error listener.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.exception.BlueAPIError

internal class SwitchOrgFailRunnable(private val owner: SwitchOrganizationTask) : Runnable {

    override fun run() {
        owner.errorListener.onErrorResponse(BlueAPIError("Switch Organization fail"))
    }
}
