/*
 * Hands a successful site login result to the task's listener on the main thread by posting a
 * runnable through the task's controller. When that listener is null, the result is dropped.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.models.response.SiteLoginInfo
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class LoginSiteListener(val task: LoginSiteRunnable) : ResponseHandler.Listener<SiteLoginInfo> {

    override fun onResponse(siteLoginInfo: SiteLoginInfo) {
        task.controller.postOnMainThread(
            object : Runnable {
                override fun run() {
                    task.listener?.onResponse(siteLoginInfo)
                }
            }
        )
    }
}
