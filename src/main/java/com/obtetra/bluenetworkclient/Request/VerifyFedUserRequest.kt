package com.obtetra.bluenetworkclient.Request

import com.google.gson.annotations.SerializedName

/**
 * Keys are lower camel case, like those of VerifyUserLoginFederatedResponse.
 */
data class VerifyFedUserRequest(@SerializedName("email") val email: String)
