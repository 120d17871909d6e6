/*
 * Retrofit interface that registers a device with the push service and removes it again, sending
 * the same HermesRegisterInfo JSON body to the same path for both. It also holds base URLs for the
 * integration, staging and production servers.
 */
package com.obtetra.acc_mobile.networks.rest;

import com.obtetra.acc_mobile.models.request.HermesRegisterInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HTTP;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface HermesService {

    // Int Server
    public static final String INTEGRATION_URL = "https://integration.api.example";
    // Production Server
    public static final String PRODUCTION_STAGING_URL = "https://staging.api.example";
    public static final String PRODUCTION_URL = "https://production.api.example";

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/api/v1/PushService/Devices")
    Call<String> postDevice(@Body HermesRegisterInfo hermesRegisterInfo);

    @Headers("Content-Type: application/json;charset=UTF-8")
    @HTTP(method = "DELETE", path = "/api/v1/PushService/Devices", hasBody = true)
    Call<String> deleteDevice(@Body HermesRegisterInfo hermesRegisterInfo);
}
