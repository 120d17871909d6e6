/*
 * Gson request body that sends the cluster ids as a JSON array under ClusterIds.
 */
package com.obtetra.bluenetworkclient.Request

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class CreateAccessTokenRequest(@SerializedName("ClusterIds") val clusterIds: ArrayList<String>)
