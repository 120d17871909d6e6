/*
 * Holds five immutable strings as one value, with generated equality, copy and destructuring.
 */
package com.obtetra.bluenetworkclient.Response

data class AblyInfo(val channelName: String,
                    val eventName: String,
                    val key: String,
                    val token: String,
                    val cipherKey: String)
