/*
 * Combines a Signaling value with a mutable ArrayList of IceServerInfo entries.
 */
package com.obtetra.bluenetworkclient.Response

import java.util.ArrayList

data class SignalingInfo(
  val signaling: Signaling,
  val iceServers: ArrayList<IceServerInfo>
)
