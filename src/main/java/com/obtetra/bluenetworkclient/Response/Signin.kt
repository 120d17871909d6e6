/*
 * Carries a reason code string and an EulaApprovalRequest, using capitalized property names.
 */
package com.obtetra.bluenetworkclient.Response

data class Signin(
  val ReasonCode: String,
  val EulaApprovalRequest: EulaApprovalRequest
)
