/*
 * Positive answer handler for the password-expired dialog; it performs no action.
 */
package com.obtetra.acc_mobile.commons

internal object PasswordExpiredPositiveListener : AsyncResponseDialog.PositiveListener<Any?> {
    override fun onPositiveResponse(response: Any?) {
        // No action needed
    }
}
