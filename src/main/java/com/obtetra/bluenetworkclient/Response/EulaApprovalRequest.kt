/*
 * Carries a EULA address, its acceptance address and a security token.
 */
package com.obtetra.bluenetworkclient.Response

data class EulaApprovalRequest(

    val EulaUrl: String,

    val AcceptanceUrl: String,

    val SecurityToken: String
)
