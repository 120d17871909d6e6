/*
 * Delivers the fetched tenant list to the task's listener. A missing body gives null, not an
 * error.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.bluenetworkclient.Response.Tenants
import retrofit2.Response

internal class OrganizationsSuccessTask(
    val task: GetOrganizationsTask,
    val response: Response<Tenants>
) : Runnable {
    override fun run() {
        task.listener.onResponse(response.body()?.items)
    }
}
