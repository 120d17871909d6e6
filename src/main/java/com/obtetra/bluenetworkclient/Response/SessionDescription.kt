/*
 * Pairs an SDP text with its type string, both declared non-null.
 */
package com.obtetra.bluenetworkclient.Response

data class SessionDescription(
  val sdp: String,
  val type: String
)
