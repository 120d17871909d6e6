/*
 * Names a signaling provider alongside PubnubInfo, AblyInfo and P2pInfo values, all declared
 * non-null.
 */
package com.obtetra.bluenetworkclient.Response

data class Signaling(
  val provider: String,
  val pubnubInfo: PubnubInfo,
  val ablyInfo: AblyInfo,
  val p2pInfo: P2pInfo
)
