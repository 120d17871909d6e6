package com.obtetra.bluenetworkclient.Response

import java.util.ArrayList

/**
 * Count is held as a String, so callers must parse it before doing arithmetic with it.
 */
data class Tenants(
    val Items: ArrayList<Tenant>,
    val NextPageLink: String,
    val Count: String
)
