/*
 * Positive answer handler for an invalid-certificate dialog; accepting it triggers nothing
 * further.
 */
package com.obtetra.acc_mobile.commons

internal object HermesInvalidCertificatePositiveListener : AsyncResponseDialog.PositiveListener<Any?> {
    override fun onPositiveResponse(response: Any?) {
        // No action needed
    }

}
