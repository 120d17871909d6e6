/*
 * Logs a user into one site off the main thread. It first saves the given credentials for the
 * site, then looks up the site and its selected gateway through the controller and calls the
 * controller's site login. For WebRTC gateways it passes the Blue access token with an empty
 * username; for other gateways it passes the username and password. Success is posted to the main
 * thread before the listener sees it, while errors from the login call go straight to the error
 * listener on whichever thread reports them. A missing site or gateway produces an ApiErrorBundle
 * posted to the main thread.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.data.objects.Site
import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.exception.ApiErrorBundle
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.models.response.SiteLoginInfo
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class LoginSiteRunnable(
    val controller: MainController,
    private val gidSite: GidSite,
    private val username: String,
    private val password: String,
    private val blueAccessToken: String,
    val listener: ResponseHandler.Listener<SiteLoginInfo>?,
    val errorListener: ResponseHandler.ErrorListener?
) : Runnable {
    override fun run() {
        // Credentials are stored before any check, so they are saved even when the site is missing
        // or already authenticated.
        controller.updateSiteCredentials(gidSite, username, password)
        val site: Site? = controller.getSite(gidSite)
        if (site != null) {
            // An already authenticated site ends the run without calling either listener.
            if (site.status == Site.SiteStatus.AUTHENTICATED || site.status == Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION) {
                return
            }
            // A site with no selected gateway yields null here and takes the gateway-is-null error
            // path.
            val gateway: Gateway? = site.gatewaySelected?.let { controller.getGateway(it) }
            if (gateway != null) {
                if (Gateway.ConnectionType.WEBRTC == gateway.connectiontype) {
                    // WebRTC sites log in with the Blue access token instead of site credentials.
                    controller.loginToSite(site, "", blueAccessToken,
                        object : ResponseHandler.Listener<SiteLoginInfo> {
                            override fun onResponse(siteLoginInfo: SiteLoginInfo) {
                                controller.postOnMainThread {
                                    listener?.onResponse(
                                        siteLoginInfo
                                    )
                                }
                            }
                        }, object : ResponseHandler.ErrorListener {
                            override fun onErrorResponse(error: ErrorBundle) {
                                errorListener?.onErrorResponse(error)
                            }
                        })
                } else {
                    // Any connection type other than WebRTC uses the site username and password.
                    controller.loginToSite(site, username, password,
                        object : ResponseHandler.Listener<SiteLoginInfo> {
                            override fun onResponse(siteLoginInfo: SiteLoginInfo) {
                                controller.postOnMainThread {
                                    listener?.onResponse(
                                        siteLoginInfo
                                    )
                                }
                            }
                        }, object : ResponseHandler.ErrorListener {
                            override fun onErrorResponse(error: ErrorBundle) {
                                errorListener?.onErrorResponse(error)
                            }
                        })
                }
            } else {
                controller.postOnMainThread {
                    errorListener?.onErrorResponse(
                        ApiErrorBundle(
                            null,
                            "Site login failed: Gateway is null"
                        )
                    )
                }
            }
        } else {
            // Reached when the controller has no site for this identifier.
            controller.postOnMainThread {
                errorListener?.onErrorResponse(
                    ApiErrorBundle(
                        null,
                        "Site login failed: Site is null"
                    )
                )
            }
        }
    }
}
