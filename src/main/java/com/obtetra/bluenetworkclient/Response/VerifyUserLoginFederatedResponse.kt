/*
 * Holds the user name and domain that Gson maps from the JSON keys "userName" and "domain".
 */
package com.obtetra.bluenetworkclient.Response

import com.google.gson.annotations.SerializedName

data class VerifyUserLoginFederatedResponse (@SerializedName("userName") val userName: String,
                                             @SerializedName("domain") val domain: String) {
}
