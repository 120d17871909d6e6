/*
 * Fetches regional deployments, caches the result on controller.blueRegionalDeployments and posts
 * the outcome to the main thread as RegionsSuccessTask or RegionsFailureTask.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.bluenetworkclient.Response.RegionalDeploymentInfo

internal class GetRegionsTask(
    val controller: MainController,
    val listener: ResponseHandler.Listener<RegionalDeploymentInfo>,
    val errorListener: ResponseHandler.ErrorListener
) : Runnable {
    override fun run() {
        val response = controller.fetchRegion()
        // A null response and a response with a null body are both failures, and the cache is
        // cleared so earlier deployments are not left in it.
        if (response?.body() == null) {
            controller.blueRegionalDeployments = null
            controller.postOnMainThread(RegionsFailureTask(this))
        } else {
            // The body was checked for null just above, so this !! does not throw.
            val deployments = response.body()!!.regionalDeployments
            val deploymentInfo = RegionalDeploymentInfo(deployments)
            // The cache is set before posting, so it is already current when the success listener
            // runs.
            controller.blueRegionalDeployments = deploymentInfo
            controller.postOnMainThread(RegionsSuccessTask(this, deploymentInfo))
        }
    }
}
