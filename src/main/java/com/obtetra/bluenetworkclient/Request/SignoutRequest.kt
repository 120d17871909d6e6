package com.obtetra.bluenetworkclient.Request

import com.google.gson.annotations.SerializedName

/**
 * clientId is the installation id that the login sent as ClientId.
 */
data class SignoutRequest(@SerializedName("ClientId") val clientId: String)
