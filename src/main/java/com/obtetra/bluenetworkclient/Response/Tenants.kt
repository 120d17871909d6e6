package com.obtetra.bluenetworkclient.Response

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * count is held as a String, so callers must parse it before doing arithmetic with it.
 */
data class Tenants(
    @SerializedName("Items") val items: ArrayList<Tenant>,
    @SerializedName("NextPageLink") val nextPageLink: String,
    @SerializedName("Count") val count: String
)
