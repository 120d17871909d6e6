/*
 * Groups the keys and channel names needed to publish and subscribe on PubNub.
 */
package com.obtetra.bluenetworkclient.Response

data class  PubnubInfo (
    val authKey: String,
    val cipherKey : String,
    val publishChannel: String,
    val subscribeChannel: String,
    val publishKey: String,
    val subscribeKey: String
)
