package com.obtetra.bluenetworkclient.Request

import com.google.gson.annotations.SerializedName

/**
 * The federated login sends no password; Gson then leaves the key out.
 */
data class SignInReq(
    @SerializedName("Email") val email: String,
    @SerializedName("Password") val password: String?,
    @SerializedName("Platform") val platform: String,
    @SerializedName("Application") val application: String,
    @SerializedName("ClientId") val clientId: String,
    @SerializedName("PushToken") val pushToken: String?
)
