package com.obtetra.bluenetworkclient.Response

import java.util.HashMap

/**
 * Property names are capitalized and used as they stand; the deployments map is a mutable HashMap.
 */
data class RegionSettings(
  val IsWorldwideCentral : Boolean,
  val WorldwideCentral: String,
  val RegionalDeployments: HashMap<String, String>
)
