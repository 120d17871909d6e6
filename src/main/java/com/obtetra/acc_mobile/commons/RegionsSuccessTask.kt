/*
 * Delivers the deployment info, already cached on the controller by GetRegionsTask, to the task's
 * listener.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.bluenetworkclient.Response.RegionalDeploymentInfo

internal class RegionsSuccessTask(
    val task: GetRegionsTask,
    val deploymentInfo: RegionalDeploymentInfo
) : Runnable {
    override fun run() {
        task.listener.onResponse(deploymentInfo)
    }
}
