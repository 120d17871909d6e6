package com.obtetra.bluenetworkclient.Response

import java.util.ArrayList

/**
 * GatewayCapabilities is a mutable list, and copy() shares that same list instead of duplicating
 * it.
 */
data class Cluster(
    val Id: String,
    val TenantId: String,
    val LocationId: String,
    val Name: String,
    val RemoteId: String,
    val GatewayCapabilities: ArrayList<String>
)
