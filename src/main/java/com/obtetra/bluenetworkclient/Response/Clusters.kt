package com.obtetra.bluenetworkclient.Response

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * count is held as a String, so parse it before doing any arithmetic or comparison.
 */
data class Clusters(
@SerializedName("Items") val items : ArrayList<Cluster>,
@SerializedName("NextPageLink") val nextPageLink : String,
@SerializedName("Count") val count: String
)
