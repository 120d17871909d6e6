/*
 * Maps an organization record's capitalized JSON keys onto camel-case Kotlin properties through
 * Gson annotations. Every property carries @Expose, so the class still fills completely when Gson
 * is set to read only exposed fields.
 */
package com.obtetra.bluenetworkclient.Response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Sixteen properties are non-null Strings; only streamIdleTimeoutInMinutes is a nullable Int, so
 * that value may be absent. Changing a SerializedName string changes which JSON key fills that
 * property.
 */
data class Organization (
    @Expose
    @SerializedName("Id")
    val id: String,
    @Expose
    @SerializedName("Name")
    val name: String,
    @Expose
    @SerializedName("Address")
    val address: String,
    @Expose
    @SerializedName("Status")
    val status: String,
    @Expose
    @SerializedName("Type")
    val type: String,
    @Expose
    @SerializedName("AdministratorId")
    val administratorId: String,
    @Expose
    @SerializedName("AdministratorName")
    val administratorName: String,
    @Expose
    @SerializedName("AdministratorPhone")
    val administratorPhone: String,
    @Expose
    @SerializedName("AdministratorEmail")
    val administratorEmail: String,
    @Expose
    @SerializedName("DealerId")
    val dealerId: String,
    @Expose
    @SerializedName("DealerAddress")
    val dealerAddress: String,
    @Expose
    @SerializedName("DealerPhone")
    val dealerPhone: String,
    @Expose
    @SerializedName("ProviderId")
    val providerId: String,
    @Expose
    @SerializedName("ProviderName")
    val providerName: String,
    @Expose
    @SerializedName("ProviderAddress")
    val providerAddress: String,
    @Expose
    @SerializedName("ProviderPhone")
    val providerPhone: String,
    @Expose
    @SerializedName("StreamIdleTimeoutInMinutes")
    val streamIdleTimeoutInMinutes: Int?,
)
