/*
 * Models a user record: name, contact details, tenant and customer-tenant identity, role, time
 * zone, culture, a federated-login flag and a list of Policy entries. Gson fills it from JSON
 * whose capitalized keys are mapped onto the camelCase properties by @SerializedName.
 */
package com.obtetra.bluenetworkclient.Response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class Profile (
    @Expose
    @SerializedName("Id")
    val id: String,
    @Expose
    @SerializedName("FirstName")
    val firstName: String = "",
    @Expose
    @SerializedName("LastName")
    val lastName: String = "",
    @Expose
    @SerializedName("EmailAddress")
    val emailAddress:String = "",
    @Expose
    @SerializedName("PhoneNumber")
    val phoneNumber: String,
    @Expose
    @SerializedName("TenantId")
    val tenantId:String = "",
    @Expose
    @SerializedName("TenantName")
    val tenantName: String,
    @Expose
    @SerializedName("TenantType")
    val tenantType: String,
    @Expose
    @SerializedName("Role")
    val role: String,
    @Expose
    @SerializedName("TimeZone")
    val timeZone: String,
    @Expose
    @SerializedName("CustomerTenantId")
    val customerTenantId: String,
    @Expose
    @SerializedName("CustomerTenantName")
    val customerTenantName: String,
    @Expose
    @SerializedName("CustomerTenantType")
    val customerTenantType: String,
    @Expose
    @SerializedName("DefaultOrganization")
    val defaultOrganization: String,
    @Expose
    @SerializedName("DesiredCulture")
    val desiredCulture: String,
    @Expose
    @SerializedName("IsUserLoginFederated")
    val isUserLoginFederated: Boolean,
    @Expose
    @SerializedName("Policies")
    val policies: ArrayList<Policy>
)
