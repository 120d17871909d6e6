package com.obtetra.bluenetworkclient.Response

/**
 * User
 * Representative user model.  It is up to the caller to decide which properties are meaningful.  In some cases,
 * not all will be relevant
 *
 * @property TenantId Tenant ID
 * @property TenantName Name of the tenant the identity belongs to
 * @property TenantType Type of the tenant
 * @property UserId User ID
 * @property UserRoles Assigned roles
 */
data class BlueUser(
    val TenantId: String,
    val TenantName: String,
    val TenantType: String,
    val UserId: String,
    val UserRoles: String
){}
