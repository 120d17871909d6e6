/*
 * Handles the reply to a gateway capabilities request, then connects a socket client to the
 * gateway at the given ip and port. Both outcomes take the same path on the controller's
 * cached-thread executor. Util.initSocketClient builds an ApiClient, socketConnectForNewGateway
 * connects it for gidGateway, and a short "connected" toast is posted to the main thread when the
 * connection listener gets true. The only difference is that a reply passes its body as capability
 * info, while a failure passes null.
 */
package com.obtetra.acc_mobile.commons

import android.widget.Toast

import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.data.gid.GidGateway
import com.obtetra.acc_mobile.models.response.GatewayCapabilitiesInfo
import com.obtetra.acc_mobile.networks.ApiClient
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.acc_mobile.utils.Util

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Callback for Retrofit server capability checking.
class AddGatewayWithIpCallback(private val mainController: MainController, private val ip: String,
                               private val port: String, private val gidGateway: GidGateway)
    : Callback<GatewayCapabilitiesInfo> {
    /**
     * Retrofit calls this for any HTTP reply, and for a non-2xx reply body() is null, so the
     * client is then built just as on failure.
     */
    override fun onResponse(call: Call<GatewayCapabilitiesInfo>,
                            response: Response<GatewayCapabilitiesInfo>) {
        //start a thread to establish socket connection.
        mainController.executorServiceCacheThread.execute {
            // get capability information from response.
            val client: ApiClient = Util.initSocketClient(response.body(), ip, port, gidGateway)
            mainController.socketConnectForNewGateway(client, gidGateway, object : ResponseHandler.Listener<Boolean> {
                override fun onResponse(success: Boolean?) {
                    mainController.allGatewaysAndServers
                    // The toast appears only when the connection succeeded. Toast is posted to
                    // the main thread.
                    if (success == true) {
                        mainController.postOnMainThread { Toast.makeText(mainController.applicationContext, com.obtetra.acc_mobile.utils.Util.getString(R.string.settings_gateway_dialog_address_connected), Toast.LENGTH_SHORT).show() }
                    }
                }
            })
        }
    }

    /**
     * A failed request still attempts the socket connection, only without capability info.
     */
    override fun onFailure(call: Call<GatewayCapabilitiesInfo>, t: Throwable) {
        mainController.executorServiceCacheThread.execute {
            val client: ApiClient = Util.initSocketClient(null, ip, port, gidGateway)
            mainController.socketConnectForNewGateway(client, gidGateway, object : ResponseHandler.Listener<Boolean> {
                override fun onResponse(success: Boolean?) {
                    mainController.allGatewaysAndServers
                    // A null or false result shows nothing.
                    if (success == true) {
                        mainController.postOnMainThread { Toast.makeText(mainController.applicationContext, com.obtetra.acc_mobile.utils.Util.getString(R.string.settings_gateway_dialog_address_connected), Toast.LENGTH_SHORT).show() }
                    }
                }
            })
        }
    }
}
