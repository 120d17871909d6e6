/*
 * Declares the client's HTTP API as a Retrofit interface whose calls return RxJava Observables.
 * Retrofit builds each request from the annotations, nothing is sent until subscription, and each
 * new subscription sends the request again. Most calls take the session as a raw Cookie header
 * string that callers pass in every time; login, EULA, forgot-password and video-clip calls send
 * none. Calls typed Response<...> pass every HTTP status to onNext, while the others emit decoded
 * bodies and report non-2xx statuses as errors.
 */
package com.obtetra.bluenetworkclient

import com.obtetra.bluenetworkclient.Request.DisarmOptions
import com.obtetra.bluenetworkclient.Request.SignInReq
import com.obtetra.bluenetworkclient.Response.Alarm
import com.obtetra.bluenetworkclient.Response.AlarmChangeRequest
import com.obtetra.bluenetworkclient.Response.Alarms
import com.obtetra.bluenetworkclient.Response.Camera
import com.obtetra.bluenetworkclient.Response.Clusters
import com.obtetra.bluenetworkclient.Response.Contact
import com.obtetra.bluenetworkclient.Response.Device
import com.obtetra.bluenetworkclient.Response.DigitalOutputEntitySettings
import com.obtetra.bluenetworkclient.Response.GatewayEntityWrapper
import com.obtetra.bluenetworkclient.Response.Organization
import com.obtetra.bluenetworkclient.Response.PoePorts
import com.obtetra.bluenetworkclient.Response.Profile
import com.obtetra.bluenetworkclient.Response.SecurityToken
import com.obtetra.bluenetworkclient.Response.SignalingInfo
import com.obtetra.bluenetworkclient.Response.Signin
import com.obtetra.bluenetworkclient.Response.Site
import com.obtetra.bluenetworkclient.Response.SnapshotUrlResponse
import com.obtetra.bluenetworkclient.Response.StreamDetails
import com.obtetra.bluenetworkclient.Response.Tenant
import com.obtetra.bluenetworkclient.Response.TriggerDigitalOut
import com.obtetra.bluenetworkclient.Response.User

import io.reactivex.Observable

import java.util.ArrayList

import okhttp3.ResponseBody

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

interface BlueServiceRx {

    /**
     * Accounts/Users has no organization segment; the reply decodes into a list of Tenant.
     */
    @GET(Constants.API_VERSION + "Accounts/Users")
    fun fetchTenants(
        @Header("Cookie") cookie: String
    ): Observable<ArrayList<Tenant>>

    /**
     * Returns the same Tenant list type as fetchTenants, but scoped under one organization path.
     */
    @GET(Constants.API_VERSION + "Organizations/{tenantId}/Accounts/Users")
    fun getAvatars(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String
    ): Observable<ArrayList<Tenant>>

    @GET(Constants.API_VERSION + "Organizations/{id}")
    fun fetchOrganization(
        @Header("Cookie") cookie: String,
        @Path("id") organizationId: String
    ): Observable<Organization>

    /**
     * No cookie header is taken, so this can be called before sign-in; the reply decodes as
     * Signin.
     */
    @GET(Constants.API_VERSION + "Accounts/EulaDocumentUri")
    fun getEULAUrl(): Observable<Signin>

    @GET(Constants.API_VERSION + "Accounts/Profile")
    fun fetchProfile(
        @Header("Cookie") cookie: String
    ): Observable<Profile>

    /**
     * Because of the Response<ResponseBody> wrapper, a rejected update such as a 400 arrives
     * through onNext with isSuccessful false rather than as an error, so subscribers must check
     * the status themselves.
     */
    @PUT(Constants.API_VERSION + "Accounts/Profile")
    fun updateProfile(
        @Header("Cookie") cookie: String,
        @Body profile: Profile
    ): Observable<Response<ResponseBody>>

    @Streaming
    @GET
    fun fetchVideoClip(
        @Url url: String
    ): Observable<Response<ResponseBody>>

    /**
     * The third path value is bound by the key "userId", whatever the Kotlin parameter is called.
     */
    @GET(Constants.API_VERSION + "Organizations/{tenantId}/Users/{userId}")
    fun fetchUserProfile(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("userId") usserId: String
    ): Observable<Profile>

    @GET(Constants.API_VERSION + "Organizations/{tenantId}/Cameras/{cameraId}")
    fun fetchCameraWithId(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("cameraId") cameraId: String
    ): Observable<Camera>

    /**
     * The backslash stops Kotlin string templating, so the query name sent is literally $filter;
     * Retrofit URL-encodes the filter text itself.
     */
    @GET(Constants.API_VERSION + "Organizations/{tenantId}/Cameras")
    fun fetchCameras(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Query("\$filter") filter: String
    ): Observable<List<Camera>>

    /**
     * With a leading slash Retrofit resolves the path against the host root, dropping any path
     * segments in the base URL, whereas fetchLocationsWithFilter appends to them.
     */
    @GET("/" + Constants.API_VERSION + "Organizations/{tenantId}/Locations")
    fun fetchLocations(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String
    ): Observable<List<Site>>

    @GET(Constants.API_VERSION + "Organizations/{tenantId}/Locations")
    fun fetchLocationsWithFilter(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Query("\$filter") filter: String
    ): Observable<List<Site>>

    @GET(Constants.API_VERSION + "Organizations/{tenantId}/Locations/{locationId}")
    fun fetchLocation(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("locationId") locationId: String
    ): Observable<Site>

    /**
     * The path segment is CameraGroups, and the group id fills the "id" placeholder.
     */
    @GET(Constants.API_VERSION + "Organizations/{tenantId}/CameraGroups/{id}/Cameras")
    fun fetchCamerasWithLocationId(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("id") cameraGroupId: String
    ): Observable<List<Camera>>

    @GET(Constants.API_VERSION + "Organizations/{tenantId}/Locations/{id}/Devices")
    fun getDevicesWithLocationId(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("id") locationId: String
    ): Observable<List<Device>>

    @GET(Constants.API_VERSION + "Organizations/{tenantId}/Devices/{deviceId}")
    fun fetchDeviceForId(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("deviceId") deviceId: String
    ): Observable<Device>

    @GET(Constants.API_VERSION + "Organizations/{tenantId}/Devices")
    fun fetchDevices(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Query("\$filter") filter: String
    ): Observable<List<Device>>

    /**
     * The reply is left as a raw ResponseBody rather than a decoded type, so the caller parses it
     * and must close the body.
     */
    @GET(Constants.API_VERSION + "Organizations/{tenantId}/Devices/{deviceId}/Gateway/cameras")
    fun fetchPoeCameras(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("deviceId") deviceId: String
    ): Observable<Response<ResponseBody>>

    @GET(Constants.API_VERSION + "Organizations/{tenantId}/Devices/{deviceId}/Gateway/entities")
    fun fetchGatewayEntities(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("deviceId") deviceId: String
    ): Observable<GatewayEntityWrapper>

    /**
     * settingParams is sent as a single "parameters" query value, so any structure has to be
     * encoded into that one string by the caller.
     */
    @GET(Constants.API_VERSION + "Organizations/{tenantId}/Devices/{deviceId}/Gateway/entity-settings")
    fun fetchGatewayEntitySettings(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("deviceId") deviceId: String,
        @Query("parameters") settingParams: String
    ): Observable<DigitalOutputEntitySettings>

    /**
     * POST with no body; the outcome shows only in the status of the returned Response.
     */
    @POST(Constants.API_VERSION + "Organizations/{tenantId}/Devices/{deviceId}/Gateway/Reboot")
    fun rebootDevice(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("deviceId") deviceId: String
    ): Observable<Response<ResponseBody>>

    /**
     * OData key syntax puts tenantId inside parentheses, and this path skips
     * Constants.API_VERSION. For example top=20 and count="true" give
     * ?$filter=...&$top=20&$count=true, with the Int turned into text.
     */
    @GET("odata/v1/Alarms({tenantId})")
    fun getAlarms(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Query("\$filter") filter: String,
        @Query("\$top") top: Int,
        @Query("\$count") count: String
    ): Observable<Alarms>

    /**
     * The caller supplies the whole URL: absolute URLs are used as given and relative ones are
     * resolved against the base URL, so any query string already in it is sent unchanged.
     */
    @GET
    fun fetchMoreAlarms(
        @Header("Cookie") cookie: String,
        @Url url: String
    ): Observable<Alarms>

    @GET(Constants.API_VERSION + "Organizations/{tenantId}/Alarms/{alarmId}")
    fun fetchAlarm(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("alarmId") alarmId: String
    ): Observable<Alarm>

    @GET(Constants.API_VERSION + "Organizations/{tenantId}/Contacts")
    fun getContacts(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String
    ): Observable<List<Contact>>

    @GET(Constants.API_VERSION + "Organizations/{tenantId}/Locations/{locationId}/Contacts")
    fun getContactsForLocation(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("locationId") locationId: String
    ): Observable<List<Contact>>

    /**
     * Options for the gateway media request are packed into the "parameters" query string, as in
     * fetchGatewayEntitySettings.
     */
    @GET(Constants.API_VERSION + "Organizations/{tenantId}/Devices/{deviceId}/Gateway/media")
    fun getMedia(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("deviceId") deviceId: String,
        @Query("parameters") parameters: String
    ): Observable<StreamDetails>

    /**
     * The prefix api/v1 is written out instead of Constants.API_VERSION, and no cookie is sent.
     */
    @POST("api/v1/Accounts/Login")
    fun postLogin(
        @Body signInReq: SignInReq
    ): Observable<Signin>

    @POST("api/v1/Accounts/EulaAcceptanceRequest")
    fun sendEulaAcceptance(
        @Body securityToken: SecurityToken
    ): Observable<Response<String>>

    @POST
    fun sendEulaAcceptance(
        @Url url: String,
        @Body securityToken: SecurityToken
    ): Observable<Response<String>>

    /**
     * Response<Void> discards any body, so only the status shows success; the email goes in the
     * query string, not a body.
     */
    @POST(Constants.API_VERSION + "Accounts/ForgotPassword")
    fun sendForgotPasswordEmail(
        @Query("email") email: String
    ): Observable<Response<Void>>

    /**
     * Alarm state changes are a PUT of AlarmChangeRequest to the alarm resource, with the same
     * status handling as the other Response<ResponseBody> calls.
     */
    @PUT(Constants.API_VERSION + "Organizations/{tenantId}/Alarms/{alarmId}")
    fun setAlarmState(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("alarmId") alarmId: String,
        @Body request: AlarmChangeRequest
    ): Observable<Response<ResponseBody>>

    /**
     * Not organization-scoped: the avatar id sits directly under Accounts/Users, and clientId is
     * added as a query parameter.
     */
    @PUT(Constants.API_VERSION + "Accounts/Users/{id}")
    fun switchAvatar(
        @Header("Cookie") cookie: String,
        @Path("id") avatarId: String,
        @Query("clientId") clientId: String
    ): Observable<Response<ResponseBody>>

    @GET(Constants.API_VERSION + "Organizations/{tenantId}/UsersPublicInfo/{id}")
    fun getUserPublicInfo(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("id") userId: String
    ): Observable<User>

    /**
     * Uses the V2 prefix, as does initiateP2P below, so changing either prefix constant moves a
     * different set of calls.
     */
    @GET(Constants.API_VERSION_V2 + "Organizations/{tenantId}/Clusters")
    fun getClusters(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String
    ): Observable<Clusters>

    /**
     * POST with no body; the reply decodes into SignalingInfo.
     */
    @POST(Constants.API_VERSION_V2 + "Organizations/{tenantId}/Clusters/{clusterId}/InitiateP2P")
    fun initiateP2P(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("clusterId") clusterId: String
    ): Observable<SignalingInfo>

    /**
     * GET decodes a SnapshotUrlResponse; refreshSnapshot below POSTs to the identical path, so
     * only the HTTP method tells the two calls apart.
     */
    @GET(Constants.API_VERSION + "Organizations/{tenantId}/Devices/{deviceId}/Cameras/{cameraId}/Snapshot")
    fun getSnapshot(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("deviceId") deviceId: String,
        @Path("cameraId") cameraId: String
    ): Observable<SnapshotUrlResponse>

    @POST(Constants.API_VERSION + "Organizations/{tenantId}/Devices/{deviceId}/Cameras/{cameraId}/Snapshot")
    fun refreshSnapshot(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("deviceId") deviceId: String,
        @Path("cameraId") cameraId: String
    ): Observable<Response<String>>

    /**
     * PUT of a TriggerDigitalOut body to the gateway; the result is reported only through the
     * Response status.
     */
    @PUT(Constants.API_VERSION + "Organizations/{tenantId}/Devices/{deviceId}/Gateway/camera-trigger-digital-output")
    fun triggerDigitalOutput(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("deviceId") deviceId: String,
        @Body settings: TriggerDigitalOut
    ): Observable<Response<ResponseBody>>

    /**
     * The PoePorts body is sent whole in one PUT to the gateway's poe resource.
     */
    @PUT(Constants.API_VERSION + "Organizations/{tenantId}/Devices/{deviceId}/Gateway/poe")
    fun sendPoeSettings(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("deviceId") deviceId: String,
        @Body poePorts: PoePorts
    ): Observable<Response<ResponseBody>>

    /**
     * Arming sends no body, while disarmCamera requires a DisarmOptions body; both report their
     * result only through the Response status.
     */
    @PUT(Constants.API_VERSION + "Organizations/{tenantId}/Cameras/{cameraId}/Arm")
    fun armCamera(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("cameraId") cameraId: String
    ): Observable<Response<ResponseBody>>

    @PUT(Constants.API_VERSION + "Organizations/{tenantId}/Cameras/{cameraId}/Disarm")
    fun disarmCamera(
        @Header("Cookie") cookie: String,
        @Path("tenantId") tenantId: String,
        @Path("cameraId") cameraId: String,
        @Body disarmOptions: DisarmOptions
    ): Observable<Response<ResponseBody>>
}
