/*
 * Carries available deployments as a mutable string-to-string HashMap, marked with Gson's Expose.
 */
package com.obtetra.bluenetworkclient.Response

import com.google.gson.annotations.Expose

import java.util.HashMap

data class RegionalDeploymentInfo(
  @Expose val availableDeployments: HashMap<String, String>
)
