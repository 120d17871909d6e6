/*
 * Posted when the organization fetch returns null, it reports a BlueAPIError to the fetching
 * task's error listener.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.exception.BlueAPIError

internal class OrganizationsFailureTask(
    val task: GetOrganizationsTask
) : Runnable {
    override fun run() {
        task.errorListener.onErrorResponse(BlueAPIError("Fetch Organizations fail"))
    }
}
