/*
 * Pairs an integer code, one of the negative constants below, with an underlying exception, and
 * reports them through ErrorBundle.
 */
package com.obtetra.acc_mobile.exception

class FedAuthError(
        val errorCode: Int = FED_AUTH_ERROR_GENERIC,
        val excep: Exception = Exception()
) : ErrorBundle {

    companion object {
        const val FED_AUTH_ERROR_GENERIC = -1
        const val FED_AUTH_ERROR_INIT = -2
        const val FED_AUTH_ERROR_AUTHENTICATE = -3
        const val FED_AUTH_ERROR_USER_CANCEL = -4
        const val FED_AUTH_ERROR_LOGOUT = -5
    }

    val error: Int
        get() = this.errorCode

    override fun getException(): Exception = this.excep


    /**
     * Falls back to fixed text when the wrapped exception has no message, as the default
     * Exception() has none.
     */
    override fun getErrorMessage(): String = this.excep.message ?: "Generic exception"
}
