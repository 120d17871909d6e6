/*
 * Declares the HTTP endpoints of one remote API as a Retrofit interface, so that Retrofit can
 * generate an implementation that turns each method into a request against its base URL. Most
 * methods take the session cookie as a raw Cookie header, along with tenant and object ids that
 * fill the path template. Callers therefore need a signed-in cookie before they use those methods.
 * The login, EULA, configuration, region and password-reset methods send no cookie and need no
 * session. Most methods return a Call that the caller must execute or enqueue, while the
 * federated-user check is a suspend function that returns its Response directly.
 */
package com.obtetra.bluenetworkclient

import com.obtetra.bluenetworkclient.Request.CreateAccessTokenRequest
import com.obtetra.bluenetworkclient.Request.DisarmOptions
import com.obtetra.bluenetworkclient.Request.SignInReq
import com.obtetra.bluenetworkclient.Request.SignoutRequest
import com.obtetra.bluenetworkclient.Request.VerifyFedUserRequest
import com.obtetra.bluenetworkclient.Response.AccessToken
import com.obtetra.bluenetworkclient.Response.Alarm
import com.obtetra.bluenetworkclient.Response.AlarmChangeRequest
import com.obtetra.bluenetworkclient.Response.Alarms
import com.obtetra.bluenetworkclient.Response.Camera
import com.obtetra.bluenetworkclient.Response.ClipUrlResponse
import com.obtetra.bluenetworkclient.Response.Clusters
import com.obtetra.bluenetworkclient.Response.Configuration
import com.obtetra.bluenetworkclient.Response.Contact
import com.obtetra.bluenetworkclient.Response.Device
import com.obtetra.bluenetworkclient.Response.DigitalOutputEntitySettings
import com.obtetra.bluenetworkclient.Response.FedLoginResponse
import com.obtetra.bluenetworkclient.Response.GatewayEntityWrapper
import com.obtetra.bluenetworkclient.Response.Organization
import com.obtetra.bluenetworkclient.Response.P2pMediaParams
import com.obtetra.bluenetworkclient.Response.PoePorts
import com.obtetra.bluenetworkclient.Response.Profile
import com.obtetra.bluenetworkclient.Response.RegionSettings
import com.obtetra.bluenetworkclient.Response.SecurityToken
import com.obtetra.bluenetworkclient.Response.SignalingInfo
import com.obtetra.bluenetworkclient.Response.Signin
import com.obtetra.bluenetworkclient.Response.Site
import com.obtetra.bluenetworkclient.Response.SnapshotUrlResponse
import com.obtetra.bluenetworkclient.Response.StreamDetails
import com.obtetra.bluenetworkclient.Response.Subscriber
import com.obtetra.bluenetworkclient.Response.Tenant
import com.obtetra.bluenetworkclient.Response.Tenants
import com.obtetra.bluenetworkclient.Response.TriggerDigitalOut
import com.obtetra.bluenetworkclient.Response.User
import com.obtetra.bluenetworkclient.Response.VerifyUserLoginFederatedResponse

import java.util.ArrayList
import java.util.List

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Each Call returned here is single-use in Retrofit, so clone it to repeat a request. The Cookie
 * header string is sent unchanged, so callers must pass the whole header value themselves.
 */
interface BlueService {
    /**
     * The configured converter serializes DisarmOptions as the PUT body. The arm counterpart below
     * takes no options at all.
     */
    @PUT("api/v1/Organizations/{tenantId}/Cameras/{cameraId}/Disarm")
    fun disarmCamera(@Header("Cookie") sAuthToken: String,
                     @Path("tenantId") tenantId: String,
                     @Path("cameraId") cameraId: String,
                     @Body disarmOptions: DisarmOptions): Call<Response<ResponseBody>>

    @PUT("api/v1/Organizations/{tenantId}/Cameras/{cameraId}/Arm")
    fun armCamera(@Header("Cookie") sAuthToken: String,
                  @Path("tenantId") tenantId: String,
                  @Path("cameraId") cameraId: String): Call<Response<ResponseBody>>

    /*
    * Get the camera details for the specified camera within the specified tenant
    */
    @GET("api/v1/Organizations/{tenantId}/Cameras/{cameraId}")
    fun fetchCameraWithId(@Header("Cookie") sAuthToken: String,
                          @Path("tenantId") tenantId: String,
                          @Path("cameraId") cameraId: String): Call<Camera>

    /*
    * Get the list of cameras within the specified tenant
    */
    @GET("api/v1/Organizations/{tenantId}/Cameras")
    fun fetchCameras(@Header("Cookie") sAuthToken: String,
                     @Path("tenantId") tenantId: String,
                     @Query("\$filter") filter: String): Call<List<Camera>>

    /*
    * Get the list of cameras within the specified camera group
    */
    @GET("api/v1/Organizations/{tenantId}/CameraGroups/{id}/Cameras")
    fun fetchCamerasWithLocationId(@Header("Cookie") sAuthToken: String,
                                   @Path("tenantId") tenantId: String,
                                   @Path("id") cameraGroupId: String): Call<List<Camera>>

    /*
    * Get the list of devices within the specified location
    */
    @GET("api/v1/Organizations/{tenantId}/Locations/{id}/Devices")
    fun getDevicesWithLocationId(@Header("Cookie") sAuthToken: String,
                                 @Path("tenantId") tenantId: String,
                                 @Path("id") locationId: String): Call<List<Device>>

    /*
    * Get the list of locations withing the specified tenant
    */
    @GET("api/v1/Organizations/{tenantId}/Locations")
    fun fetchLocations(@Header("Cookie") sAuthToken: String,
                       @Path("tenantId") tenantId: String): Call<List<Site>>

    /*
    * Get the list of locations withing the specified tenant matching the filter
    */
    @GET("api/v1/Organizations/{tenantId}/Locations")
    fun fetchLocationsWithFilter(@Header("Cookie") sAuthToken: String,
                                 @Path("tenantId") tenantId: String,
                                 @Query("\$filter") filter: String): Call<List<Site>>

    /*
    * Get the list of locations for the specified subscriber organization
    */
    @GET("api/v1/Organizations/{subscriberOrgId}/Locations")
    fun fetchLocationsForSubscriber(@Header("Cookie") sAuthToken: String,
                                    @Path("subscriberOrgId") subscriberOrgId: String): Call<List<Site>>

    /*
    * Get the location with the provided location id within the specified tenant
    */
    @GET("api/v1/Organizations/{tenantId}/Locations/{locationId}")
    fun fetchLocation(@Header("Cookie") sAuthToken: String,
                      @Path("tenantId") tenantId: String,
                      @Path("locationId") locationId: String): Call<Site>

    /**
     * The backslash stops Kotlin from reading a string template, so the query key is literally
     * $filter. Retrofit URL-encodes the value, so a filter containing spaces or quotes goes out
     * escaped rather than raw.
     */
    @GET("api/v1/Organizations/{tenantId}/Devices")
    fun fetchDevices(@Header("Cookie") sAuthToken: String,
                     @Path("tenantId") tenantId: String,
                     @Query("\$filter") filter: String): Call<List<Device>>

    /**
     * Retrofit URL-encodes path values by default, so a slash inside deviceId is escaped and
     * cannot add path segments.
     */
    @GET("api/v1/Organizations/{tenantId}/Devices/{deviceId}")
    fun fetchDeviceForId(@Header("Cookie") sAuthToken: String,
                         @Path("tenantId") tenantId: String,
                         @Path("deviceId") deviceId: String): Call<Device>

    /**
     * This lists contacts for the whole tenant. The next method reads the same resource under one
     * location's sub-path.
     */
    @GET("api/v1/Organizations/{tenantId}/Contacts")
    fun getContacts(@Header("Cookie") sAuthToken: String,
                    @Path("tenantId") tenantId: String): Call<List<Contact>>

    @GET("api/v1/Organizations/{tenantId}/Locations/{locationId}/Contacts")
    fun getContactsForLocation(@Header("Cookie") sAuthToken: String,
                               @Path("tenantId") tenantId: String,
                               @Path("locationId") locationId: String): Call<List<Contact>>

    /**
     * This takes no Cookie header, so it can be called before any session exists.
     */
    @POST("api/v1/Accounts/Login")
    fun postLogin(@Body signInReq : SignInReq): Call<Signin>

    /**
     * This sends the same SignInReq body as postLogin but adds an Authorization header, whose
     * value the caller builds and Retrofit sends unchanged.
     */
    @POST("api/v1/Accounts/FederatedLogin")
    fun postLoginFederatedAuth(@Header("Authorization") authorizationValue: String,
                               @Body loginRequest : SignInReq): Call<FedLoginResponse>

    @POST
    fun sendEulaAcceptance(@Url eulaUrl: String,
                           @Body securityToken: SecurityToken): Call<Response<String>>

    @POST("api/v1/Accounts/EulaAcceptanceRequest")
    fun sendEulaAcceptance(@Body securityToken: SecurityToken): Call<Response<String>>

    /**
     * This needs no authentication header and reuses the Signin type for its response.
     */
    @GET("api/v1/Accounts/EulaDocumentUri")
    fun getEULAUrl(): Call<Signin>

    /**
     * This writes a new state for one alarm. fetchAlarm reads the same path with GET.
     */
    @PUT("api/v1/Organizations/{tenantId}/Alarms/{alarmId}")
    fun setAlarmState(@Header("Cookie") sAuthToken: String,
                      @Path("tenantId") tenantId: String,
                      @Path("alarmId") alarmId: String,
                      @Body request: AlarmChangeRequest): Call<Response<ResponseBody>>

    /**
     * The tenant id sits inside parentheses in OData key form, so tenant "t1" gives
     * odata/v1/Alarms(t1). The Int top is written in decimal, so 50 becomes $top=50.
     */
    @GET("odata/v1/Alarms({tenantId})")
    fun getAlarms(@Header("Cookie") sAuthToken: String,
                  @Path("tenantId") tenantId: String,
                  @Query("\$filter") dateFilter: String,
                  @Query("\$top") top: Int,
                  @Query("\$count") count: String): Call<Alarms>

    /**
     * This uses a v2 route. initiateP2P posts to a cluster id under this same Clusters path.
     */
    @GET("api/v2/Organizations/{tenantId}/Clusters")
    fun getClusters(@Header("Cookie") sAuthToken: String,
                    @Path("tenantId") tenantId: String): Call<Clusters>

    @POST("api/v2/Organizations/{tenantId}/Clusters/{clusterId}/InitiateP2P")
    fun initiateP2P(@Header("Cookie") cookie: String,
                    @Path("tenantId") tenantId: String,
                    @Path("clusterId") clusterId: String): Call<SignalingInfo>

    /**
     * getMedia passes its options as a single query string over GET, whereas this method posts
     * them as a serialized P2pMediaParams body. Both parse into StreamDetails.
     */
    @POST("api/v1/Organizations/{tenantId}/Devices/{deviceId}/Gateway/p2p-media")
    fun getP2PMedia(@Header("Cookie") cookie: String,
                    @Path("tenantId") tenantId: String,
                    @Path("deviceId") deviceId: String,
                    @Body mediaParams: P2pMediaParams): Call<StreamDetails>

    @GET("api/v1/Organizations/{tenantId}/Devices/{deviceId}/Gateway/entities")
    fun fetchGatewayEntities(@Header("Cookie") cookie: String,
                             @Path("tenantId") tenantId: String,
                             @Path("deviceId") deviceId: String): Call<GatewayEntityWrapper>

    /**
     * settingParams is sent as the value of the parameters query key. Retrofit encodes it but does
     * not otherwise build it.
     */
    @GET("api/v1/Organizations/{tenantId}/Devices/{deviceId}/Gateway/entity-settings")
    fun fetchGatewayEntitySettings(@Header("Cookie") cookie: String,
                                   @Path("tenantId") tenantId: String,
                                   @Path("deviceId") deviceId: String,
                                   @Query("parameters") settingParams: String): Call<DigitalOutputEntitySettings>

    /**
     * The TriggerDigitalOut body is serialized by the converter and sent with PUT, alongside the
     * cookie and the gateway device id.
     */
    @PUT("api/v1/Organizations/{tenantId}/Devices/{deviceId}/Gateway/camera-trigger-digital-output")
    fun triggerDigitalOutput(@Header("Cookie") cookie: String,
                             @Path("tenantId") tenantId: String,
                             @Path("deviceId") deviceId: String,
                             @Body settings: TriggerDigitalOut): Call<Response<ResponseBody>>

    @GET("api/v1/Organizations/{tenantId}/Devices/{deviceId}/Gateway/media")
    fun getMedia(@Header("Cookie") cookie: String,
                 @Path("tenantId") tenantId: String,
                 @Path("deviceId") deviceId: String,
                 @Query("parameters") parameters: String): Call<StreamDetails>

    /**
     * GET and PUT on this same poe path read and write a PoePorts value, so a caller can fetch,
     * edit and send back the same object.
     */
    @GET("api/v1/Organizations/{tenantId}/Devices/{deviceId}/Gateway/poe")
    fun fetchPoeSettings(@Header("Cookie") cookie: String,
                         @Path("tenantId") tenantId: String,
                         @Path("deviceId") deviceId: String): Call<PoePorts>

    @GET("api/v1/Organizations/{tenantId}/Devices/{deviceId}/Gateway/cameras")
    fun fetchPoeCameras(@Header("Cookie") cookie: String,
                        @Path("tenantId") tenantId: String,
                        @Path("deviceId") deviceId: String): Call<Response<ResponseBody>>

    @PUT("api/v1/Organizations/{tenantId}/Devices/{deviceId}/Gateway/poe")
    fun sendPoeSettings(@Header("Cookie") cookie: String,
                        @Path("tenantId") tenantId: String,
                        @Path("deviceId") deviceId: String,
                        @Body poePorts: PoePorts): Call<Response<ResponseBody>>

    @GET("api/v1/Organizations/{tenantId}/Clips/{clipId}")
    fun getClipUrl(@Header("Cookie") cookie: String,
                   @Path("tenantId") tenantId: String,
                   @Path("clipId") clipId: String): Call<ClipUrlResponse>

    /**
     * The organization id fills the same first path slot that the other methods use for tenantId.
     */
    @GET("api/v1/Organizations/{id}")
    fun fetchOrganization(@Header("Cookie") cookie: String,
                          @Path("id") organizationId: String): Call<Organization>

    /**
     * GET reads from this path, and refreshSnapshot POSTs to the same path with an empty body.
     */
    @GET("api/v1/Organizations/{tenantId}/Devices/{deviceId}/Cameras/{cameraId}/Snapshot")
    fun getSnapshot(@Header("Cookie") cookie: String,
                    @Path("tenantId") tenantId: String,
                    @Path("deviceId") deviceId: String,
                    @Path("cameraId") cameraId: String): Call<SnapshotUrlResponse>

    @POST("api/v1/Organizations/{tenantId}/Devices/{deviceId}/Cameras/{cameraId}/Snapshot")
    fun refreshSnapshot(@Header("Cookie") cookie: String,
                        @Path("tenantId") tenantId: String,
                        @Path("deviceId") deviceId: String,
                        @Path("cameraId") cameraId: String): Call<Response<String>>

    /**
     * Like the region lookups below, this sends no cookie.
     */
    @GET("api/v1/Utilities/Configuration")
    fun getConfig(): Call<Configuration>

    /**
     * The caller supplies the whole URL, query included. It is used as given, or resolved against
     * the base URL if it is relative, and the result parses into the same Alarms type as
     * getAlarms.
     */
    @GET
    fun fetchMoreAlarms(@Header("Cookie") cookie: String,
                        @Url url: String): Call<Alarms>

    @GET("api/v1/Organizations/{tenantId}/Alarms/{alarmId}")
    fun fetchAlarm(@Header("Cookie") cookie: String,
                   @Path("tenantId") tenantId: String,
                   @Path("alarmId") alarmId: String): Call<Alarm>

    /**
     * Because this is a suspend function returning Response, a non-2xx status does not throw, so
     * callers must check isSuccessful. Network and conversion failures still throw.
     */
    @POST("api/v2/Accounts/VerifyUserLoginFederated")
    suspend fun getIsUserFederated(@Body verifyFedUserRequest: VerifyFedUserRequest): Response<VerifyUserLoginFederatedResponse>

    /**
     * The email travels in the URL query even though this is a POST. The Void type means only the
     * status code is examined.
     */
    @POST("api/v1/Accounts/ForgotPassword")
    fun sendForgotPasswordEmail(@Query("email") email: String): Call<Void>

    /**
     * This sends the session cookie together with a serialized SignoutRequest body.
     */
    @POST("api/v1/Accounts/Logout")
    fun postLogout(@Header("Cookie") sAuthToken: String,
                   @Body body: SignoutRequest): Call<Void>

    @GET("api/v1/Organizations/{tenantId}/UsersPublicInfo/{id}")
    fun getUserPublicInfo(@Header("Cookie") sAuthToken: String,
                          @Path("tenantId") tenantId: String,
                          @Path("id") userId: String): Call<User>

    /**
     * No tenant id is passed, unlike most methods here, so only the cookie identifies the caller.
     */
    @GET("api/v1/Accounts/Customers")
    fun fetchSubscribersForDealer(@Header("Cookie") authToken: String): Call<List<Subscriber>>

    @POST("api/v1/Organizations/{tenantId}/Devices/{deviceId}/Gateway/Reboot")
    fun rebootDevice(@Header("Cookie") cookie: String,
                     @Path("tenantId") tenantId: String,
                     @Path("deviceId") deviceId: String): Call<Response<ResponseBody>>

    /**
     * The v1 and v2 region routes both parse into RegionSettings, so the converter must accept
     * whatever each returns.
     */
    @GET("api/v1/Utilities/Regions")
    fun getRegions() : Call<RegionSettings>

    @GET("api/v2/Utilities/Regions")
    fun getRegionsV2() : Call<RegionSettings>

    /**
     * This v2 route needs both the cookie and a CreateAccessTokenRequest body, and its result
     * parses into AccessToken.
     */
    @POST("api/v2/Organizations/{tenantId}/CreateAccessToken")
    fun createAccessToken(@Header("Cookie") cookie: String,
                          @Path("tenantId") tenantId: String,
                          @Body createAccessTokenRequest: CreateAccessTokenRequest): Call<AccessToken>

    @GET
    @Streaming
    fun fetchVideoClip(@Url url: String): Call<Response<ResponseBody>>

    /**
     * This reads from the v4 profile route, while updateProfile writes to the v1 route. Both use
     * the Profile type.
     */
    @GET("api/v4/Accounts/Profile")
    fun fetchProfile(@Header("Cookie") cookie: String): Call<Profile>

    /**
     * This reads from the tenant's Accounts/Users path but parses the result as an ArrayList of
     * Tenant.
     */
    @GET("api/v1/Organizations/{tenantId}/Accounts/Users")
    fun getAvatars(@Header("Cookie") sAuthToken: String,
                   @Path("tenantId") tenantId: String): Call<ArrayList<Tenant>>

    @GET("api/v1/Organizations/{tenantId}/Users/{userId}")
    fun fetchUserProfile(@Header("Cookie") cookie: String,
                         @Path("tenantId") tenantId: String,
                         @Path("userId") userId: String): Call<Profile>

    @PUT("api/v1/Accounts/Profile")
    fun updateProfile(@Header("Cookie") cookie: String,
                      @Body profile: Profile): Call<Response<ResponseBody>>

    /**
     * This v2 route has no tenant in its path and returns the Tenants type rather than a list.
     */
    @GET("api/v2/Accounts/Users")
    fun fetchTenants(@Header("Cookie") cookie: String): Call<Tenants>

    @PUT("api/v1/Accounts/Users/{id}")
    fun switchAvatar(@Header("Cookie") cookie: String,
                     @Path("id") avatarId: String,
                     @Query("clientId") clientId: String): Call<Void>
}
