/*
 * Gson fills the single string from the JSON key "AccessToken", capital A included.
 */
package com.obtetra.bluenetworkclient.Response

import com.google.gson.annotations.SerializedName

data class AccessToken(@SerializedName("AccessToken") val accessToken: String)
