/*
 * Success listener singleton that discards the response where one is required.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

private object LogoutSiteNoOpListener : ResponseHandler.Listener<Void?> {
    override fun onResponse(v: Void?) {
        // Do nothing
    }
}
