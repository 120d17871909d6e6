package com.obtetra.bluenetworkclient.Response

// {
//   "candidate":"string",
//   "sdpMid":"string",
//   "sdpMLineIndex":0
//  }

data class IceCandidates(
    val candidate: String,
    val sdpMid: String,
    val sdpMLineIndex: Int
)
