/*
 * Success callback for the ACS connect made when there are no webRTC gateways; it posts a null
 * response to the task's listener on the main thread.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class SwitchOrgConnectSuccessListener(private val owner: SwitchOrganizationTask) : ResponseHandler.Listener<Void> {

    override fun onResponse(content: Void?) {

        owner.controller.postOnMainThread(Runnable {
            owner.listener.onResponse(null)
        })
    }


}
