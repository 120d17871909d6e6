package com.obtetra.bluenetworkclient.Response

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * gatewayCapabilities is a mutable list, and copy() shares that same list instead of duplicating
 * it.
 */
data class Cluster(
    @SerializedName("Id") val id: String,
    @SerializedName("TenantId") val tenantId: String,
    @SerializedName("LocationId") val locationId: String,
    @SerializedName("Name") val name: String,
    @SerializedName("RemoteId") val remoteId: String,
    @SerializedName("GatewayCapabilities") val gatewayCapabilities: ArrayList<String>
)
