package com.obtetra.bluenetworkclient.Response

import com.google.gson.annotations.SerializedName

import java.util.HashMap

/**
 * The JSON keys are capitalized (SerializedName); the deployments map is a mutable HashMap.
 */
data class RegionSettings(
  @SerializedName("IsWorldwideCentral") val isWorldwideCentral : Boolean,
  @SerializedName("WorldwideCentral") val worldwideCentral: String,
  @SerializedName("RegionalDeployments") val regionalDeployments: HashMap<String, String>
)
