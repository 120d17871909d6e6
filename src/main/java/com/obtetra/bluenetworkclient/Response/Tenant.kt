package com.obtetra.bluenetworkclient.Response

import com.google.gson.annotations.SerializedName

/**
 * userRoles is one String, not a list, so any splitting is left to callers.
 */
data class Tenant(
        @SerializedName("TenantId") val tenantId: String,
        @SerializedName("TenantName") val tenantName: String,
        @SerializedName("TenantType") val tenantType: String,
        @SerializedName("UserId") val userId: String,
        @SerializedName("UserRoles") val userRoles: String
)
