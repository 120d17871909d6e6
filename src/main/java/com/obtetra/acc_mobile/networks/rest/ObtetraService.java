/*
 * Retrofit interface for the gateway's REST media endpoints. Most calls hit the same media path
 * and differ in method, query parameters and body. It also covers fetching a manifest from a full
 * URL, reading gateway capabilities and posting a peer-to-peer request as JSON. Streaming calls
 * return ResponseBody, which the caller must read and close.
 */
package com.obtetra.acc_mobile.networks.rest;

import com.obtetra.acc_mobile.models.response.GatewayCapabilitiesInfo;
import com.obtetra.acc_mobile.networks.webrtc.Direct;
import com.google.gson.JsonObject;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ObtetraService {
    @GET("/mt/api/rest/v1/media")
    @Streaming
    Call<ResponseBody> getStreamMetaData(@Query("session") String sessionId,
                                         @Query("cameraId") String cameraId,
                                         @Query("media") String mediaType,
                                         @Query("format") String format,
                                         @Query("t") String timestamp );

    /**
     * Same request as the overload above, with an added range query parameter.
     */
    @GET("/mt/api/rest/v1/media")
    @Streaming
    Call<ResponseBody> getStreamMetaData(@Query("session") String sessionId,
                                         @Query("cameraId") String cameraId,
                                         @Query("media") String mediaType,
                                         @Query("format") String format,
                                         @Query("t") String timestamp,
                                         @Query("range") String range);

    @GET
    Call<ResponseBody> getStreamMPDLive( @Url String url);

    @GET("/mt/api/rest/v1/capabilities")
        Call<GatewayCapabilitiesInfo> getGatewayCapabilities();

    @Headers("Content-Type: application/json")
    @POST("/mt/api/rest/v1/p2p")
    Call<Direct.RestRspP2pDirect> p2pDirect(@Body JsonObject body);

    /**
     * A POST to the media endpoint whose Void result means only the HTTP status matters to the
     * caller.
     */
    @POST("/mt/api/rest/v1/media")
    Call<Void> checkAudioTalkDownUsability( @Query("cameraId") String cameraId,
                                            @Query("session") String sessionId,
                                            @Query("t") String timestamp,
                                            @Query("media") String mediaType,
                                            @Body RequestBody body);

    @Headers("Transfer-Encoding: chunked")
    @POST("/mt/api/rest/v1/media")
    @Streaming
    Call<ResponseBody> postAudioData( @Query("cameraId") String cameraId,
                                      @Query("session") String sessionId,
                                      @Query("t") String timestamp,
                                      @Query("media") String mediaType,
                                      @Body RequestBody body );
}
