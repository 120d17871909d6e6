package com.obtetra.bluenetworkclient.Response

import com.google.gson.annotations.Expose

import java.util.ArrayList

data class Profile (
    @Expose
    val Id: String,
    @Expose
    val FirstName: String = "",
    @Expose
    val LastName: String = "",
    @Expose
    val EmailAddress:String = "",
    @Expose
    val PhoneNumber: String,
    @Expose
    val TenantId:String = "",
    @Expose
    val TenantName: String,
    @Expose
    val TenantType: String,
    @Expose
    val Role: String,
    @Expose
    val TimeZone: String,
    @Expose
    val CustomerTenantId: String,
    @Expose
    val CustomerTenantName: String,
    @Expose
    val CustomerTenantType: String,
    @Expose
    val DefaultOrganization: String,
    @Expose
    val DesiredCulture: String,
    @Expose
    val IsUserLoginFederated: Boolean,
    @Expose
    val Policies: ArrayList<Policy>
)
