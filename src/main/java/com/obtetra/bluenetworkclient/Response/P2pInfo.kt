/*
 * Response pairing one session description with its list of ICE candidates.
 */
package com.obtetra.bluenetworkclient.Response

import java.util.ArrayList

data class P2pInfo(
    val sessionDescription: SessionDescription,
    val iceCandidates: ArrayList<IceCandidates>
)
