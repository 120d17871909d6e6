/*
 * Holds one tenant's id, name, type and billing number, all as Strings.
 */
package com.obtetra.bluenetworkclient.Response

data class Subscriber(
        val TenantId: String,
        val TenantName: String,
        val TenantType: String,
        val BillingNumber: String
)
