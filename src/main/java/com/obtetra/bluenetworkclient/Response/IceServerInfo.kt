/*
 * Describes one ICE server: its list of URLs plus username and credential.
 */
package com.obtetra.bluenetworkclient.Response

import java.util.ArrayList

data class IceServerInfo (
    val urls : ArrayList<String>,
    val username: String,
    val credential: String
)
