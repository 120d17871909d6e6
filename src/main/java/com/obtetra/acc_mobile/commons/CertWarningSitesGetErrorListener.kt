/*
 * Failure callback for the sites probe started by CertWarningNegativeListener: it marks the
 * owner's gateway offline, logs a warning and reports false to the owner's optional listener.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class CertWarningSitesGetErrorListener(private val owner: CertWarningNegativeListener) : ResponseHandler.ErrorListener {
    override fun onErrorResponse(errorContent: ErrorBundle?) {
        owner.gateway.setGatewayOnline(false)

        owner.controller.logger.warn("SitesGet failed")

        owner.listener?.onResponse(false)
    }
}
