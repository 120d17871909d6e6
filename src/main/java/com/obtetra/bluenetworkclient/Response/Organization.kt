package com.obtetra.bluenetworkclient.Response

import com.google.gson.annotations.Expose

data class Organization (
    @Expose
    val Id: String,
    @Expose
    val Name: String,
    @Expose
    val Address: String,
    @Expose
    val Status: String,
    @Expose
    val Type: String,
    @Expose
    val AdministratorId: String,
    @Expose
    val AdministratorName: String,
    @Expose
    val AdministratorPhone: String,
    @Expose
    val AdministratorEmail: String,
    @Expose
    val DealerId: String,
    @Expose
    val DealerAddress: String,
    @Expose
    val DealerPhone: String,
    @Expose
    val ProviderId: String,
    @Expose
    val ProviderName: String,
    @Expose
    val ProviderAddress: String,
    @Expose
    val ProviderPhone: String,
    @Expose
    val StreamIdleTimeoutInMinutes: Int?,
)
