/*
 * Immutable holder for a single token string; equality comes from data class.
 */
package com.obtetra.bluenetworkclient.Response

data class FedLoginResponse(
    val token: String
)
