/*
 * Fetches organizations on the calling thread and posts the outcome to the main thread. A non-null
 * response goes to OrganizationsSuccessTask and a null one to OrganizationsFailureTask.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.bluenetworkclient.Response.Tenant

internal class GetOrganizationsTask(
    val controller: MainController,
    val listener: ResponseHandler.Listener<ArrayList<Tenant>>,
    val errorListener: ResponseHandler.ErrorListener
) : Runnable {
    override fun run() {
        controller.fetchOrganizations()?.let {
            controller.postOnMainThread(
                OrganizationsSuccessTask(this, it)
            )
        } ?: run {
            controller.postOnMainThread(OrganizationsFailureTask(this))
        }
    }
}
