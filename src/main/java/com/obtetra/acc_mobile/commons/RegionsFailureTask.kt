/*
 * Posted after a failed region fetch, it reports a BlueAPIError to the task's error listener.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.exception.BlueAPIError

internal class RegionsFailureTask(
    val task: GetRegionsTask
) : Runnable {
    override fun run() {
        task.errorListener.onErrorResponse(BlueAPIError("Fetch region failed"))
    }
}
