/*
 * Groups ersUri and ersPort with the authCode, sessionKey, room and streamName for one stream.
 */
package com.obtetra.bluenetworkclient.Response

data class StreamDetails(
        val ersUri: String,
        val ersPort: Int,
        val authCode: String,
        val sessionKey: String,
        val room: String,
        val streamName: String) {
}
