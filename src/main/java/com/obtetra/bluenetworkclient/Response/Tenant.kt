package com.obtetra.bluenetworkclient.Response

/**
 * UserRoles is one String, not a list, so any splitting is left to callers.
 */
data class Tenant(
        val TenantId: String,
        val TenantName: String,
        val TenantType: String,
        val UserId: String,
        val UserRoles: String
)
