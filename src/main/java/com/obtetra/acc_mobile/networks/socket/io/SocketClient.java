/*
 * Connects the app to one gateway over a socket.io websocket and implements the gateway API as
 * named events with acknowledgement callbacks. Each request method builds a JSON body with
 * RequestFactory and emits it. Its ack reparses the first argument and branches on "status": on
 * success it turns "result" into a model through mGson, and otherwise it turns "meta" into a
 * GatewayErrorMeta that the subclass maps through configureSocketErrorBundle. The constructors
 * install process-wide OkHttp factories carrying a custom trust manager before the socket is
 * created, and then commonInit registers the connection, reconnection and notification listeners.
 * connect stores one-shot handlers that the first connect or error consumes; later reconnects,
 * disconnects and pushed notifications go to MainController.
 */
package com.obtetra.acc_mobile.networks.socket.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Size;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.ACCApplication;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.CertificateInfo;
import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZContinuous;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZFieldOfView;
import com.obtetra.acc_mobile.exception.ApiErrorBundle;
import com.obtetra.acc_mobile.exception.SocketErrorBundle;
import com.obtetra.acc_mobile.models.deserializer.CapabilityInfoTypeDeserializer;
import com.obtetra.acc_mobile.models.response.AlarmInfo;
import com.obtetra.acc_mobile.models.response.AlarmInfoList;
import com.obtetra.acc_mobile.models.response.AlertHistoryList;
import com.obtetra.acc_mobile.models.response.AnalyticInfoMap;
import com.obtetra.acc_mobile.models.response.CameraInfo;
import com.obtetra.acc_mobile.models.response.CameraInfoList;
import com.obtetra.acc_mobile.models.response.CapabilityInfo;
import com.obtetra.acc_mobile.models.response.EntityInfo;
import com.obtetra.acc_mobile.models.response.GatewayCapabilitiesValueInfo;
import com.obtetra.acc_mobile.models.response.GatewayErrorMeta;
import com.obtetra.acc_mobile.models.response.GatewayNotificationInfo;
import com.obtetra.acc_mobile.models.response.IntercomStateInfo;
import com.obtetra.acc_mobile.models.response.LinkInfoMap;
import com.obtetra.acc_mobile.models.response.MediaSpeakerInfo;
import com.obtetra.acc_mobile.models.response.PTZInfoMap;
import com.obtetra.acc_mobile.models.response.SiteInfo;
import com.obtetra.acc_mobile.models.response.SiteInfoList;
import com.obtetra.acc_mobile.models.response.SiteLoginInfo;
import com.obtetra.acc_mobile.models.response.TimelineInfoList;
import com.obtetra.acc_mobile.models.response.TriggerDigitalOutputResponse;
import com.obtetra.acc_mobile.networks.ApiClient;
import com.obtetra.acc_mobile.utils.LogUtils;
import com.obtetra.acc_mobile.utils.Util;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link ApiClient} for client-gateway connections via socket.io websocket
 */
public abstract class SocketClient implements ApiClient {

    /**
     * Namespace opened on the manager right after IO.socket; every emit and listener in this class
     * uses the namespaced socket, not the root one.
     */
    private static final String NAMESPACE = "/mt/api/rt/v1";

    /**
     * Key of the ack body whose value isRequestSuccessful compares against the two result strings
     * below.
     */
    protected static final String RESPONSE_KEY_STATUS = "status";
    protected static final String RESPONSE_RESULT_SUCCESS = "success";
    protected static final String RESPONSE_RESULT_ERROR = "error";

    /**
     * Key of the object holding error details on a non-success ack; it is deserialized into
     * GatewayErrorMeta.
     */
    protected static final String RESPONSE_KEY_META = "meta";

    // specific Notifications from Gateway
    protected static final String NOTIFICATION_KEY_SITE = "SITES";
    /**
     * HELLO through RULE_ACTION_CLIENT are the types requested by subscribeSiteNotification; SITES
     * is not requested there but is still dispatched by handleGatewayNotification.
     */
    protected static final String NOTIFICATION_KEY_HELLO= "HELLO";
    protected static final String NOTIFICATION_KEY_ALARMS = "ALARMS";
    protected static final String NOTIFICATION_KEY_CAMERAS = "CAMERAS";
    protected static final String NOTIFICATION_KEY_END_OF_CATALOG = "END_OF_CATALOG";
    protected static final String NOTIFICATION_KEY_HEARTBEAT = "HEARTBEAT";
    protected static final String NOTIFICATION_KEY_RULE_ACTION = "RULE_ACTION_CLIENT";

    /**
     * Milliseconds assigned to IO.Options.timeout by configureConnectionOptions.
     */
    private static final int TIMEOUT = 7000;
    /**
     * Size requested by the Bitmap mediaGet when lowerQuality is set; it changes only the request,
     * because the later scaling still uses the caller's width and height.
     */
    private static final int DEFAULT_THUMBNAIL_WIDTH = 250;
    private static final int DEFAULT_THUMBNAIL_HEIGHT = 250;

    /**
     * Gateway identity passed to MainController and logged by every connection listener. The URI
     * constructor sets it, the ip/port constructor leaves it null, so setGidGateway must run
     * before connect events or notifications arrive.
     */
    private GidGateway mGidGateway;

    /**
     * Set only by the ip/port constructor; with the URI constructor it stays null, and getProtocol
     * returns null and getPort returns -1.
     */
    private URI mUri;
    protected LogUtils mLogger = new LogUtils(getClass());

    /**
     * The namespaced socket, reassigned once in the constructor; the manager behind it comes from
     * mSocket.io().
     */
    protected Socket mSocket;
    /**
     * Built in commonInit with the CapabilityInfo deserializer, so every model that nests
     * CapabilityInfo is parsed through it.
     */
    protected Gson mGson;
    protected JsonParser mJsonParser;

    /**
     * One-shot handlers stored by connect; handleSocketConnected and handleSocketConnectError
     * clear both after the first outcome, so later events fall through to MainController.
     */
    private ResponseHandler.Listener<CertificateInfo> mConnectionResultHandler;
    private ResponseHandler.ErrorListener mConnectionErrorHandler;

    /**
     * Filled by the trust manager during the TLS handshake and sent in the CertificateInfo built
     * on each connect; commonInit starts both as empty strings.
     */
    private String mFingerPrint;
    private String mCertDetail;

    /**
     * Builds the socket for a given URI. configureSSLOptions must run before IO.socket, because it
     * sets the static default OkHttp factories that the new manager picks up. Any failure is
     * logged and rethrown as IllegalStateException, so a half-built client is never returned.
     */
    public SocketClient(URI uri, GidGateway gidGateway){
        try {
            IO.Options opts = configureConnectionOptions();
            X509TrustManager trustManager = Util.getDefaultTrustManager();
            configureSSLOptions(trustManager);
            mSocket = IO.socket(uri, opts);
            // Swaps the root socket for the namespaced one on the same manager; the root socket is
            // not used after this.
            mSocket = mSocket.io().socket(NAMESPACE);
            mGidGateway = gidGateway;
            // Runs last so the listeners are attached to the final namespaced socket.
            commonInit();
        } catch (Exception e) {
            mLogger.warn("Error Initializing SocketClient: " + e.getLocalizedMessage());
            throw new IllegalStateException("Error Initializing SocketClient", e);
        }
    }

    /**
     * Same setup as the URI constructor, but the URI comes from Util.parseToUri and is kept in
     * mUri; mGidGateway stays null until setGidGateway.
     */
    public SocketClient(String ip, String port){
        try {
            IO.Options opts = configureConnectionOptions();
            X509TrustManager trustManager = Util.getDefaultTrustManager();
            configureSSLOptions(trustManager);
            mUri = configureUri(ip, port);
            mSocket = IO.socket(mUri, opts);
            mSocket = mSocket.io().socket(NAMESPACE);
            commonInit();
        } catch (Exception e) {
            mLogger.warn("Error Initializing SocketClient: " + e.getLocalizedMessage());
            throw new IllegalStateException("Error Initializing SocketClient", e);
        }
    }

    @Override
    public void setGidGateway(GidGateway gidGateway){
        mGidGateway = gidGateway;
    }
    @Override
    public void login(String username, String password, String siteId, ResponseHandler.Listener<SiteLoginInfo> responseHandler, ResponseHandler.ErrorListener errorHandler){
        try {
            mLogger.info("Site: Attempt to login to site: ["+siteId+"]");
            JSONObject request = RequestFactory.loginRequest(username, password, siteId);
            mSocket.emit("login", request, (Ack) args -> {
                // The ack delivers an org.json value; it is stringified and reparsed so Gson can
                // work on its own tree.
                JsonObject payload = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                String status = payload.get(RESPONSE_KEY_STATUS).getAsString();
                if(payload == null){
                    errorHandler.onErrorResponse(new ApiErrorBundle(null, "Invalid Payload"));
                }else if(isRequestSuccessful(status)){
                    mLogger.info("Site: Site login succeeded: [" + siteId + "]");
                    payload = payload.getAsJsonObject("result");
                    responseHandler.onResponse(mGson.fromJson(payload.toString(), SiteLoginInfo.class));
                } else {
                    mLogger.info("Site: Site login failed: siteId=" + siteId);
                    payload = payload.getAsJsonObject(RESPONSE_KEY_META);
                    errorHandler.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(payload.toString(), GatewayErrorMeta.class)));
                }
            });
        }catch (JSONException e){
            errorHandler.onErrorResponse(new ApiErrorBundle(e, "JSONException"));
            mLogger.warn(e.getLocalizedMessage());
        }
    }

    @Override
    public void sitesGet(String session, ResponseHandler.Listener<SiteInfoList> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try {
            JSONObject request = RequestFactory.sitesGetRequest(session);
            mSocket.emit("read-sites", request, (Ack) args -> {
                JsonObject payload = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                if(payload == null){
                    errorHandler.onErrorResponse(new ApiErrorBundle(null, "Invalid Payload"));
                }else if(isRequestSuccessful(payload.get(RESPONSE_KEY_STATUS).getAsString())){
                    payload = payload.getAsJsonObject("result");
                    responseHandler.onResponse(mGson.fromJson(payload.toString(), SiteInfoList.class));
                } else {
                    payload = payload.getAsJsonObject(RESPONSE_KEY_META);
                    errorHandler.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(payload.toString(), GatewayErrorMeta.class)));
                }
            });
        }catch (JSONException e){
            errorHandler.onErrorResponse(new ApiErrorBundle(e, "JSONException"));
            mLogger.warn(e.getLocalizedMessage());
        }
    }

    @Override
    public void siteGetWithId(String siteId, ResponseHandler.Listener<SiteInfo> responseHandler, ResponseHandler.ErrorListener errorHandler){
        try {
            JSONObject request = RequestFactory.siteGetWithIdRequest(siteId);
            mSocket.emit("read-site", request, (Ack) args -> {
                JsonObject payload = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                if(payload == null){
                    ApiErrorBundle errorBundle = new ApiErrorBundle(null, "Invalid Payload");
                    mLogger.info("SiteGetWithId fail: " + siteId);
                    errorHandler.onErrorResponse(errorBundle);
                }else if(isRequestSuccessful(payload.get(RESPONSE_KEY_STATUS).getAsString())){
                    payload = payload.getAsJsonObject("result");
                    payload = payload.getAsJsonObject("site");
                    SiteInfo siteInfo = mGson.fromJson(payload.toString(), SiteInfo.class);
                    mLogger.info("SiteGetWithId success: " + siteInfo.getId());
                    responseHandler.onResponse(siteInfo);
                } else {
                    payload = payload.getAsJsonObject(RESPONSE_KEY_META);
                    errorHandler.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(payload.toString(), GatewayErrorMeta.class)));
                }
            });
        }catch (JSONException e){
            errorHandler.onErrorResponse(new ApiErrorBundle(e, "JSONException"));
            mLogger.warn(e.getLocalizedMessage());
        }
    }

    @Override
    public void siteGetWithName(String siteName, ResponseHandler.Listener<SiteInfo> responseHandler, ResponseHandler.ErrorListener errorHandler){
        try {
            JSONObject request = RequestFactory.siteGetWithNameRequest(siteName);
            mSocket.emit("read-site", request, (Ack) args -> {
                JsonObject payload = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                if(payload == null){
                    ApiErrorBundle errorBundle = new ApiErrorBundle(null, "Invalid Payload");
                    mLogger.info("SiteGetWithName fail: " + siteName);
                    errorHandler.onErrorResponse(errorBundle);
                }else if(isRequestSuccessful(payload.get(RESPONSE_KEY_STATUS).getAsString())){
                    payload = payload.getAsJsonObject("result");
                    payload = payload.getAsJsonObject("site");
                    SiteInfo siteInfo = mGson.fromJson(payload.toString(), SiteInfo.class);
                    mLogger.info("SiteGetWithName success: " + siteInfo.getId());
                    responseHandler.onResponse(siteInfo);
                } else {
                    payload = payload.getAsJsonObject(RESPONSE_KEY_META);
                    errorHandler.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(payload.toString(), GatewayErrorMeta.class)));
                }
            });
        }catch (JSONException e){
            errorHandler.onErrorResponse(new ApiErrorBundle(e, "JSONException"));
            mLogger.warn(e.getLocalizedMessage());
        }
    }

    @Override
    public void logout(GidSite gidSite, String session){
        try {
            JSONObject request = RequestFactory.logoutRequest(session);
            // The server gid is read before the emit so the ack lambda can log it without touching
            // gidSite again.
            String gidSiteString = gidSite.getServerGid();
            mSocket.emit("logout", request, (Ack) args -> {
                JSONObject response = (JSONObject) args[0];
                if(response == null){
                    mLogger.info("Site: Logout failed ["+gidSiteString+"]");
                } else {
                    mLogger.info("Site: Logout succeeded ["+gidSiteString+"]");
                }
            });
        }catch (JSONException e){
            mLogger.warn(e.getLocalizedMessage());
        }
    }


    @Override
    public void camerasGet(String session, ResponseHandler.Listener<ArrayList<CameraInfo>> responseHandler, ResponseHandler.ErrorListener errorHandler) {

        try {
            JSONObject request = RequestFactory.camerasGetRequest(session, false);
            mSocket.emit("read-cameras",request, (Ack) args -> {
               JsonObject payload = mJsonParser.parse(args[0].toString()).getAsJsonObject();
               if(payload == null){
                   errorHandler.onErrorResponse(new SocketErrorBundle("Unexpected payload: alarmsGet: payload is null"));
               }else if(isRequestSuccessful(payload.get(RESPONSE_KEY_STATUS).getAsString())){
                   payload = payload.getAsJsonObject("result");
                   // Deserializes straight from the JsonObject tree instead of a string, which
                   // gives the same result without another serialization.
                   CameraInfoList cameraList = mGson.fromJson(payload, CameraInfoList.class);
                   ArrayList<CameraInfo> cameras;
                   if(cameraList.getmCameras() != null){
                       cameras = cameraList.getmCameras();
                   }else{
                       cameras = new ArrayList<>();
                   }
                   // Builds the link, analytics and PTZ lookup maps from each camera's raw fields
                   // so callers get CameraInfo objects that are ready to use; the same three steps
                   // appear in both cameraGet variants.
                   for(CameraInfo camera : cameras){
                       camera.setLinkInfoMap(new LinkInfoMap(camera.getLinks()));
                       camera.setAnalyticsInfoMap(new AnalyticInfoMap(camera.getCapabilityInfo()));
                       camera.setPtzInfoMap(new PTZInfoMap(camera.getPTZInfo()));
                   }
                   responseHandler.onResponse(cameras);
               } else {
                   payload = payload.getAsJsonObject(RESPONSE_KEY_META);
                   errorHandler.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(payload.toString(), GatewayErrorMeta.class)));
               }
            });
        }catch (JSONException e){
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.warn("JsonException: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void cameraGet(String session, List<String> cameraIds, ResponseHandler.Listener<ArrayList<CameraInfo>> responseHandler, ResponseHandler.ErrorListener errorHandler) {

       cameraGet(session, cameraIds.toArray(new String[0]), responseHandler, errorHandler);
    }

    @Override
    public void cameraGet(String session, String[] cameraIds, ResponseHandler.Listener<ArrayList<CameraInfo>> responseHandler, ResponseHandler.ErrorListener errorHandler) {

        try {
            JSONObject request = RequestFactory.cameraGetRequest(session, cameraIds);
            mSocket.emit("read-camera",request, (Ack) args -> {
                JsonObject payload = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                if(payload == null){
                    errorHandler.onErrorResponse(new SocketErrorBundle("Unexpected payload: cameraGet: payload is null"));
                }else if(isRequestSuccessful(payload.get(RESPONSE_KEY_STATUS).getAsString())){
                    payload = payload.getAsJsonObject("result");
                    JsonArray jsonArray = payload.getAsJsonArray("cameras");
                    Iterator<JsonElement> i = jsonArray.iterator();
                    ArrayList<CameraInfo> cameras = new ArrayList<>();
                    while(i.hasNext()){
                        JsonObject camera = (JsonObject) i.next();
                        CameraInfo cameraInfo = mGson.fromJson(camera.toString(), CameraInfo.class);
                        cameraInfo.setLinkInfoMap(new LinkInfoMap(cameraInfo.getLinks()));
                        cameraInfo.setAnalyticsInfoMap(new AnalyticInfoMap(cameraInfo.getCapabilityInfo()));
                        cameraInfo.setPtzInfoMap(new PTZInfoMap(cameraInfo.getPTZInfo()));
                        cameras.add(cameraInfo);
                    }
                    responseHandler.onResponse(cameras);
                } else {
                    payload = payload.getAsJsonObject(RESPONSE_KEY_META);
                    errorHandler.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(payload.toString(), GatewayErrorMeta.class)));
                }
            });
        }catch (JSONException e){
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.warn("JsonException: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void cameraGet(String session, String cameraId, ResponseHandler.Listener<CameraInfo> responseHandler, ResponseHandler.ErrorListener errorHandler) {

        try{
            JSONObject request = RequestFactory.cameraGetRequest(session, cameraId);
            mSocket.emit("read-camera", request, (Ack) args -> {
                JsonObject payload = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                if(payload == null){
                    errorHandler.onErrorResponse(new SocketErrorBundle("Unexpected payload: cameraGet: payload is null"));
                }else if(isRequestSuccessful(payload.get(RESPONSE_KEY_STATUS).getAsString())){
                    payload = payload.getAsJsonObject("result");
                    payload = payload.getAsJsonObject("camera");
                    CameraInfo cameraInfo = mGson.fromJson(payload.toString(), CameraInfo.class);
                    cameraInfo.setLinkInfoMap(new LinkInfoMap(cameraInfo.getLinks()));
                    cameraInfo.setAnalyticsInfoMap(new AnalyticInfoMap(cameraInfo.getCapabilityInfo()));
                    cameraInfo.setPtzInfoMap(new PTZInfoMap(cameraInfo.getPTZInfo()));
                    responseHandler.onResponse(cameraInfo);
                } else {
                    payload = payload.getAsJsonObject(RESPONSE_KEY_META);
                    errorHandler.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(payload.toString(), GatewayErrorMeta.class)));
                }
            });
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.warn("JsonException: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void mediaGetMpd(String cameraId, String session, String timeStamp, String t_max, String t_min, ResponseHandler.Listener<String> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        errorHandler.onErrorResponse(new ApiErrorBundle(new RuntimeException(), "Method Not Implemented"));
    }

    @Override
    public void mediaGet(String cameraId, String session, String format, String mediaType, String range, final int width, final int height, boolean lowerQuality, final boolean shouldScaleBitmap, String timeStamp, String t_max, String t_min, ResponseHandler.Listener<Bitmap> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        int requestWidth = 0;
        int requestHeight = 0;
        if(lowerQuality){
            requestWidth = DEFAULT_THUMBNAIL_WIDTH;
        }else{
            requestWidth = width;
        }
        if(lowerQuality) {
            requestHeight = DEFAULT_THUMBNAIL_HEIGHT;
        }else{
            requestHeight = height;
        }
        try{
            // The size pair is turned into the request's size string by
            // Util.getMediaSizeStringFromDimension; range, timestamps and bounds pass through
            // unchanged.
            JSONObject request = RequestFactory.mediaRequest(cameraId, session, format, mediaType, range, Util.getMediaSizeStringFromDimension(requestWidth, requestHeight), timeStamp, t_max, t_min);
            mSocket.emit("read-media", request, new Ack() {
                @Override
                public void call(Object... args) {
                    // Fails when the ack is not raw bytes, and also when the caller's own width or
                    // height is 0 or below, even if bytes arrived; the error text is the localized
                    // "stream not available" string.
                    if(args[0] == null || !(args[0] instanceof byte[]) || width <= 0 || height <= 0){
                        mLogger.warn("mediaGet failed: Invalid payload or view's width and/or height is <= 0");
                        if(errorHandler != null) errorHandler.onErrorResponse(new SocketErrorBundle(ACCApplication.getInstance().getString(R.string.fragment_camera_live_error_text_stream_not_available)));
                        return;
                    }
                    byte[] data = (byte[]) args[0];
                    if(data != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if(shouldScaleBitmap){
                            // Util computes the target size from the bitmap's size and the
                            // caller's width and height; see Util for how the aspect ratio is
                            // handled.
                            Point newBitmapSize = Util.scaleThumbnailWithDimension(bitmap.getWidth(), bitmap.getHeight(), width, height);
                            Bitmap resized = Bitmap.createScaledBitmap(bitmap, newBitmapSize.x, newBitmapSize.y, true);
                            // createScaledBitmap can hand back the same instance when the size
                            // does not change, so the source is recycled only when a new bitmap
                            // was made.
                            if (bitmap != resized)
                                bitmap.recycle();
                            bitmap = resized;
                        }
                        if(responseHandler != null) responseHandler.onResponse(bitmap);
                    }else{
                        if(errorHandler != null) errorHandler.onErrorResponse(new SocketErrorBundle(ACCApplication.getInstance().getString(R.string.fragment_camera_live_error_text_stream_not_available)));
                    }
                }
            });

        }catch(JSONException e){
            ApiErrorBundle errorBundle = new ApiErrorBundle(e, null);
            errorHandler.onErrorResponse(errorBundle);
            mLogger.warn("Error getting media from site");
        }
    }

    @Override
    public void mediaGet(String cameraId, String session, String format, String mediaType, Size requestSize, String timeStamp, String t_max, String t_min, ResponseHandler.Listener<byte[]> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try{
            // The range is always null here, and the size string comes from requestSize.
            JSONObject request = RequestFactory.mediaRequest(cameraId, session, format, mediaType, null, Util.getMediaSizeStringFromDimension(requestSize.getWidth(), requestSize.getHeight()), timeStamp, t_max, t_min);
            mSocket.emit("read-media", request, (Ack) args -> {
                byte[] data;
                if(args[0] == null || !(args[0] instanceof byte[])){
                    mLogger.warn("mediaGet failed: Invalid payload");
                    if(errorHandler != null) errorHandler.onErrorResponse(new SocketErrorBundle(ACCApplication.getInstance().getString(R.string.fragment_camera_live_error_text_stream_not_available)));
                    return;
                }
                data = (byte[]) args[0];
                if(responseHandler != null) responseHandler.onResponse(data);
            });
        }catch(JSONException e){
            ApiErrorBundle errorBundle = new ApiErrorBundle(e, null);
            if(errorHandler != null)errorHandler.onErrorResponse(errorBundle);
            mLogger.warn("Error getting media from site");
        }
    }

    @Override
    public void mediaCheck(String cameraId, String session, String timeStamp, String t_max, String t_min, ResponseHandler.Listener<Boolean> responseHandler){
        String format = "jpeg";
        String type = "video";
        String t_range = null;
        String params = Util.getMediaSizeStringFromDimension(0, 0);
        try{
            JSONObject request = RequestFactory.mediaRequest(cameraId, session, format, type, t_range, params, timeStamp, t_max, t_min);
            mSocket.emit("read-media", request, (Ack) args -> {
                byte[] dataTest;
                if(args[0] instanceof JSONObject){
                    mLogger.warn("mediaGet failed: Invalid format(JSONObject)");
                    responseHandler.onResponse(false);
                }else if((dataTest = (byte[]) args[0]) != null){
                    responseHandler.onResponse(true);
                }else{
                    responseHandler.onResponse(false);
                }
            });
        }catch(JSONException e){
            responseHandler.onResponse(false);
            mLogger.warn("Error getting media from site");
        }
    }

    @Override
    public void capabilityGet(ResponseHandler.Listener<GatewayCapabilitiesValueInfo> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        JSONObject request = RequestFactory.empty();
        mSocket.emit("read-capabilities", request, (Ack) args -> {
            JsonObject payload = mJsonParser.parse(args[0].toString()).getAsJsonObject();
            if(payload == null){
                errorHandler.onErrorResponse(new SocketErrorBundle("Unexpected payload: capabilities: payload is null"));
            }else if(isRequestSuccessful(payload.get(RESPONSE_KEY_STATUS).getAsString())){
                payload = payload.getAsJsonObject("result");
                JsonObject capabilities = payload;
                if(capabilities == null){
                    errorHandler.onErrorResponse(new SocketErrorBundle("Unexpected payload: capabilities: capabilities is null"));
                }else{
                    GatewayCapabilitiesValueInfo gatewayCapabilitiesValueInfo = mGson.fromJson(capabilities, GatewayCapabilitiesValueInfo.class);
                    responseHandler.onResponse(gatewayCapabilitiesValueInfo);
                }
            } else {
                payload = payload.getAsJsonObject(RESPONSE_KEY_META);
                errorHandler.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(payload.toString(), GatewayErrorMeta.class)));
            }
        });

    }

    @Override
    public void alarmsGet(String session, ResponseHandler.Listener<ArrayList<AlarmInfo>> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try{
            JSONObject request = RequestFactory.alarmsGetRequest(session);
            mSocket.emit("read-alarms", request, (Ack) args -> {
                JsonObject payload = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                if(payload == null){
                    errorHandler.onErrorResponse(new SocketErrorBundle("Unexpected payload: alarmsGet: payload is null"));
                }else if(isRequestSuccessful(payload.get(RESPONSE_KEY_STATUS).getAsString())){
                    payload = payload.getAsJsonObject("result");
                    JsonObject alarms = payload;
                    if(alarms == null){
                        errorHandler.onErrorResponse(new SocketErrorBundle("Unexpected payload: alarmsGet: alarmList is null"));
                    }else{
                        AlarmInfoList alarmList = mGson.fromJson(alarms, AlarmInfoList.class);
                        if(alarmList.getAlarms() != null) {
                            responseHandler.onResponse(alarmList.getAlarms());
                        }else {
                            responseHandler.onResponse(new ArrayList<>());
                        }
                    }
                } else {
                    payload = payload.getAsJsonObject(RESPONSE_KEY_META);
                    errorHandler.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(payload.toString(), GatewayErrorMeta.class)));
                }
            });
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.warn("JsonException: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void alarmGet(String session, List<String> alarmIds, ResponseHandler.Listener<ArrayList<AlarmInfo>> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        alarmGet(session, alarmIds.toArray(new String[0]), responseHandler, errorHandler);
    }

    @Override
    public void alarmGet(String session, String[] alarmIds, ResponseHandler.Listener<ArrayList<AlarmInfo>> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try{
            JSONObject request = RequestFactory.alarmGetRequest(session, alarmIds);
            mSocket.emit("read-alarm", request, (Ack) args -> {
                JsonObject payload = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                if(payload == null){
                    errorHandler.onErrorResponse(new SocketErrorBundle("Unexpected payload: alarmGet: payload is null"));
                }else if(isRequestSuccessful(payload.get(RESPONSE_KEY_STATUS).getAsString())){
                    payload = payload.getAsJsonObject("result");
                    JsonArray jsonArray = payload.getAsJsonArray("alarms");
                    Iterator<JsonElement> i = jsonArray.iterator();
                    ArrayList<AlarmInfo> alarms = new ArrayList<>();
                    while(i.hasNext()){
                        JsonObject alarm = (JsonObject) i.next();
                        AlarmInfo alarmInfo = mGson.fromJson(alarm.toString(), AlarmInfo.class);
                        alarms.add(alarmInfo);
                    }
                    responseHandler.onResponse(alarms);
                } else {
                    payload = payload.getAsJsonObject(RESPONSE_KEY_META);
                    errorHandler.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(payload.toString(), GatewayErrorMeta.class)));
                }
            });
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.warn("JsonException: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void alarmGet(String session, String alarmId, ResponseHandler.Listener<AlarmInfo> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try{
            JSONObject request = RequestFactory.alarmGetRequest(session, alarmId);
            mSocket.emit("read-alarm", request, (Ack) args -> {
                JsonObject payload = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                if(payload == null){
                    errorHandler.onErrorResponse(new SocketErrorBundle("Unexpected payload: alarmGet: payload is null"));
                }else if(isRequestSuccessful(payload.get(RESPONSE_KEY_STATUS).getAsString())){
                    payload = payload.getAsJsonObject("result");
                    payload = payload.getAsJsonObject("alarm");
                    responseHandler.onResponse(mGson.fromJson(payload.toString(), AlarmInfo.class));
                } else {
                    payload = payload.getAsJsonObject(RESPONSE_KEY_META);
                    errorHandler.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(payload.toString(), GatewayErrorMeta.class)));
                }
            });
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.warn("JsonException: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void alarmUpdate(String session, String alarmId, String action, String permission, String note, ResponseHandler.Listener responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try{
            JSONObject request = RequestFactory.alertUpdateRequest(session, alarmId, action, permission, note);
            mSocket.emit("update-alarm", request, (Ack) args -> {
                JsonObject payload = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                if(payload == null){
                    errorHandler.onErrorResponse(new SocketErrorBundle("Unexpected payload: alarmGet: payload is null"));
                }else if(isRequestSuccessful(payload.get(RESPONSE_KEY_STATUS).getAsString())){
                    responseHandler.onResponse(null);
                } else {
                    payload = payload.getAsJsonObject(RESPONSE_KEY_META);
                    errorHandler.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(payload.toString(), GatewayErrorMeta.class)));
                }
            });
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.warn("JsonException: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void alertHistoryGet(String session, String id, String periodStart, String periodEnd, String maxHits, String timeFilter, ResponseHandler.Listener<AlertHistoryList> responseHandler, ResponseHandler.ErrorListener errorHandler) {

        try{
            JSONObject request = RequestFactory.alertHistoryGetRequest(session , id, periodStart, periodEnd, maxHits, timeFilter);
            mSocket.emit("alarm-history", request, (Ack) args -> {
                JsonObject payload = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                if(payload == null){
                    errorHandler.onErrorResponse(new SocketErrorBundle("Unexpected payload: alertHistoryGet: payload is null"));
                }else if(isRequestSuccessful(payload.get(RESPONSE_KEY_STATUS).getAsString())){
                    payload = payload.getAsJsonObject("result");
                    responseHandler.onResponse(mGson.fromJson(payload.toString(), AlertHistoryList.class));
                } else {
                    payload = payload.getAsJsonObject(RESPONSE_KEY_META);
                    errorHandler.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(payload.toString(), GatewayErrorMeta.class)));
                }
            });
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.warn("JsonException: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void entityGet(String session, String id, ResponseHandler.Listener<EntityInfo> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try{
            JSONObject request = RequestFactory.entityRequest(session , id);
            mSocket.emit("read-entity", request, new Ack() {
                @Override
                public void call(Object... args) {
                    JsonObject payload = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                    if(payload == null){
                        SocketErrorBundle bundle = new SocketErrorBundle("Unexpected payload: alertHistoryGet: payload is null");
                        errorHandler.onErrorResponse(bundle);
                    }else {
                        String status = payload.get(RESPONSE_KEY_STATUS).getAsString();
                        if(isRequestSuccessful(status)) {
                            payload = payload.getAsJsonObject("result");
                            payload = payload.getAsJsonObject("entity");
                            EntityInfo info = mGson.fromJson(payload.toString(), EntityInfo.class);
                            responseHandler.onResponse(info);
                        }else{
                            payload = payload.getAsJsonObject(RESPONSE_KEY_META);
                            GatewayErrorMeta errorMeta = mGson.fromJson(payload.toString(), GatewayErrorMeta.class);
                            errorHandler.onErrorResponse(configureSocketErrorBundle(errorMeta));
                        }
                    }
                }
            });
        } catch (JSONException e) {
        }
    }

    @Override
    public void timelineGet(String session, String cameraId, String startTimestamp, String endTimestamp, String scope, String storage, ResponseHandler.Listener<TimelineInfoList> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try{
            JSONObject request = RequestFactory.timelineRequest(session, cameraId, startTimestamp, endTimestamp, scope, storage);
            mSocket.emit("read-timeline", request, (Ack) args -> {
                JsonObject payload = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                if(payload == null){
                    errorHandler.onErrorResponse(new SocketErrorBundle("Unexpected payload: getTimelineInfo: payload is null"));
                }else if(isRequestSuccessful(payload.get(RESPONSE_KEY_STATUS).getAsString())){
                    payload = payload.getAsJsonObject("result");
                    responseHandler.onResponse(mGson.fromJson(payload.toString(), TimelineInfoList.class));
                }else{
                    payload = payload.getAsJsonObject(RESPONSE_KEY_META);
                    errorHandler.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(payload.toString(), GatewayErrorMeta.class)));
                }
            });
        }catch (JSONException e) {
            errorHandler.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    @Override
    public void triggerDigitalOutput(String id, String session, boolean toggle, ResponseHandler.Listener<TriggerDigitalOutputResponse> responseHandler, ResponseHandler.ErrorListener errorHandler){
        try {
            JSONObject request = RequestFactory.triggerDigitalOutputRequest(id, session, toggle);
            mSocket.emit("update-camera-trigger-digital-output", request, (Ack) args -> {
                JsonObject payload = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                if(payload == null){
                    errorHandler.onErrorResponse(new SocketErrorBundle("Unexpected payload: triggerDigitalIO: payload is null"));
                }else if(isRequestSuccessful(payload.get(RESPONSE_KEY_STATUS).getAsString())){
                    payload = payload.getAsJsonObject("result");
                    responseHandler.onResponse(mGson.fromJson(payload.toString(), TriggerDigitalOutputResponse.class));
                } else {
                    payload = payload.getAsJsonObject(RESPONSE_KEY_META);
                    errorHandler.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(payload.toString(), GatewayErrorMeta.class)));
                }
            });
        }catch (Exception e) {
            errorHandler.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    @Override
    public void ptzMoveContinuous(String cameraId, String sessToken, PTZContinuous ptz, ResponseHandler.Listener<Void> resultListener, ResponseHandler.ErrorListener errorListener) {
    }

    @Override
    public void ptzMoveToFieldOfView(String cameraId, String sessToken, PTZFieldOfView ptz, ResponseHandler.Listener<Void> resultListener, ResponseHandler.ErrorListener errorListener) {
    }

    @Override
    public void ptzPatternStart(String cameraId, int patternId, String sessToken, ResponseHandler.Listener<Void> resultListener, ResponseHandler.ErrorListener errorListener) {
    }

    @Override
    public void ptzPatternStop(String cameraId, String sessToken, ResponseHandler.Listener<Void> resultListener, ResponseHandler.ErrorListener errorListener) {
    }

    @Override
    public void ptzPresetActivate(String cameraId, int presetId, String sessToken, ResponseHandler.Listener<Void> resultListener, ResponseHandler.ErrorListener errorListener) {
    }

    @Override
    public void ptzTourStart(String cameraId, int tourId, String sessToken, ResponseHandler.Listener<Void> resultListener, ResponseHandler.ErrorListener errorListener) {
    }

    @Override
    public void ptzTourStop(String cameraId, String sessToken, ResponseHandler.Listener<Void> resultListener, ResponseHandler.ErrorListener errorListener) {
    }

    @Override
    public void ptzUpdateLock(String cameraId, boolean value, String sessToken, ResponseHandler.Listener<Void> resultListener, ResponseHandler.ErrorListener errorListener) {
    }

    @Override
    public void getIntercomState(String siteToken, String cameraId, ResponseHandler.Listener<IntercomStateInfo> resultListener, ResponseHandler.ErrorListener errorListener) {
    }

    @Override
    public void updateIntercomState(String siteToken, String cameraId, String state, ResponseHandler.Listener<Void> resultListener, ResponseHandler.ErrorListener errorListener) {

    }

    @Override
    public void offNotification(String notification){
        mSocket.off(notification);
    }

    @Override
    public void subscribeGatewayNotification() {
        mLogger.info("Subscribing public notification: ["+mGidGateway.getGatewayGid()+"]");
        try{
            JSONObject request = RequestFactory.notificationSubscriptionRequest(null, null);
            mSocket.emit("sub-notification", request, (Ack) args -> {
                JsonObject response = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                if(response != null){
                    if(isRequestSuccessful(response.get(RESPONSE_KEY_STATUS).getAsString())){
                        mLogger.info("Subscribed to public notification: succeeded ["+mGidGateway.getGatewayGid()+"]");
                    }else{
                        mLogger.info("Subscribed to public notification: failed ["+mGidGateway.getGatewayGid()+"]");
                    }
                }
            });
        }catch(JSONException e){
            mLogger.info("Notification: Subscribe to public notification: failed ["+mGidGateway.getGatewayGid()+"]");
        }
    }

    @Override
    public void subscribeSiteNotification(GidSite gidSite, String session, ResponseHandler.Listener<Void> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        mLogger.info("Subscribing site notification: ["+gidSite.getServerGid()+"]");
        try{

            // SITES is left out of this list; handleGatewayNotification still dispatches it when
            // the gateway sends it.
            JSONObject request = RequestFactory.notificationSubscriptionRequest(session, new String[]{
                NOTIFICATION_KEY_HELLO,
                NOTIFICATION_KEY_ALARMS,
                NOTIFICATION_KEY_CAMERAS,
                NOTIFICATION_KEY_END_OF_CATALOG,
                NOTIFICATION_KEY_HEARTBEAT,
                NOTIFICATION_KEY_RULE_ACTION
            });
            mSocket.emit("sub-notification", request, (Ack) args -> {
                JsonObject response = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                if(response != null){
                    if(isRequestSuccessful(response.get(RESPONSE_KEY_STATUS).getAsString())){
                        mLogger.info("Subscribed to site notification: succeeded ["+gidSite.getServerGid()+"]");
                        responseHandler.onResponse(null);
                    }else{
                        mLogger.info("Subscribed to site notification: failed ["+gidSite.getServerGid()+"]");
                        // The failure branch reuses the response variable for the "meta" object
                        // before mapping it to an error bundle.
                        response = response.getAsJsonObject(RESPONSE_KEY_META);
                        errorHandler.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(response.toString(), GatewayErrorMeta.class)));
                    }
                }
            });
        }catch(JSONException e){
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.info("Subscribe to site notification: failed ["+gidSite.getServerGid()+"]");
        }
    }


    @Override
    public void connect(ResponseHandler.Listener<CertificateInfo> responseHandler, ResponseHandler.ErrorListener errorHandler){
        mConnectionResultHandler = responseHandler;
        mConnectionErrorHandler = errorHandler;
        mSocket.connect();
    }

    @Override
    public void clean(){
        mSocket.off();
        mSocket.disconnect();
    }

    @Override
    public boolean isConnected(){
        return mSocket.connected();
    }

    @Override
    public GidGateway getGidGateway(){
        return mGidGateway;
    }

    @Override
    public String getProtocol(){
        if(mUri != null) {
            return mUri.getScheme();
        }
        return null;
    }

    @Override
    public int getPort() {
        if(mUri != null)
            return mUri.getPort();
        return -1;
    }

    @Override
    public abstract Constant.WebEndpointVersion getVersion();

    @Override
    public void disconnect(){
        mSocket.disconnect();
    }

    @Override
    public void getMediaSpeakerInfo(String session, String cameraId, ResponseHandler.Listener<MediaSpeakerInfo> responseHandler, ResponseHandler.ErrorListener errorHandler){
        if(errorHandler != null)errorHandler.onErrorResponse(new ApiErrorBundle(null, "MediaSpeakerInfo not supported"));
    }

    private void commonInit(){
        // Builds the parser and Gson, resets the certificate fields, then attaches all listeners
        // before any connect can fire events.
        GsonBuilder gsonBuilder = new GsonBuilder();
        mJsonParser = new JsonParser();
        // The anonymous TypeToken captures the CapabilityInfo type for the custom deserializer;
        // serializeNulls affects only output, not parsing.
        mGson = gsonBuilder.registerTypeAdapter(new TypeToken<CapabilityInfo>(){}.getType(), new CapabilityInfoTypeDeserializer()).serializeNulls().create();
        mFingerPrint = "";
        mCertDetail = "";
        configureConnectionListener();
        configureDisconnectListener();
        configureReconnectionListener();
        configureGatewayNotificationListener();
    }

    private URI configureUri(String ip, String port) throws URISyntaxException {
        return Util.parseToUri(ip, port);
    }

    private IO.Options configureConnectionOptions() {
        // secure is set on every connection, and the timeout comes from TIMEOUT.
        IO.Options opts = new IO.Options();
        opts.timeout = TIMEOUT;
        opts.secure = true;
        return opts;
    }

    public void configureSSLOptions(final X509TrustManager defaultTrustManager) throws Exception{
        // Wraps the default trust manager in one X509TrustManager. The resulting OkHttp client is
        // set as the static default factory, so it applies to every socket.io connection created
        // afterwards in the process.
        TrustManager[] trustManagers = new TrustManager[] {
                new X509TrustManager() {
                    // Holds the default manager only while the last server check passed default
                    // validation; the client check and the accepted issuers delegate only then.
                    private X509TrustManager mTrustManager;
                    @Override
                    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
                        // Delegates only when the last server check passed default validation;
                        // otherwise the client chain is not checked at all.
                        if (mTrustManager != null) {
                            try {
                                mTrustManager.checkClientTrusted(x509Certificates, authType);
                            }catch (Exception e){
                                throw new CertificateException("Error validating ssl certificate");
                            }
                        }
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
                        try{
                            // Tries default validation first; when it passes, the fingerprint and
                            // detail are overwritten with fixed values.
                            mTrustManager = defaultTrustManager;
                            mTrustManager.checkServerTrusted(x509Certificates, authType);
                            mFingerPrint = "0";
                            mCertDetail = "";
                        }catch (Exception e){
                            try{
                                // Fallback path: the leaf certificate must be within its validity
                                // dates. Its SHA1 digest over the encoded form is hex-formatted by
                                // Util, and its text form is kept for CertificateInfo.
                                mTrustManager = null;
                                X509Certificate x509Certificate = x509Certificates[0];
                                // Checking validity
                                x509Certificate.checkValidity();
                                // Hashing
                                MessageDigest md = MessageDigest.getInstance("SHA1");
                                byte[] digest = md.digest(x509Certificate.getEncoded());
                                mFingerPrint = Util.byteToHexFormatted(digest);
                                mCertDetail = x509Certificate.toString();
                            } catch (Exception f){
                                throw new CertificateException("Error validating certificate");
                            }

                        }
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        // Issuers come from the default manager only after default validation
                        // passed; otherwise the list is empty.
                        if(mTrustManager != null) {
                            return mTrustManager.getAcceptedIssuers();
                        }
                        return new X509Certificate[0];
                    }
                }
        };
        // The SSL context and the hostname verifier both come from Util; the same trust manager
        // instance is handed to OkHttp with the socket factory.
        SSLContext sslContext = Util.configureSSLContext(trustManagers);
        HostnameVerifier hostnameVerifier = Util.configureHostnameVerifier();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .hostnameVerifier(hostnameVerifier)
                .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager)trustManagers[0])
                .build();

        // Installing both factories covers the websocket transport and the HTTP polling transport.
        IO.setDefaultOkHttpWebSocketFactory(okHttpClient);
        IO.setDefaultOkHttpCallFactory(okHttpClient);
    }

    protected boolean isRequestSuccessful(String status){
        // Only an exact "success" counts; "error" and any other value are false, and an unknown
        // value also logs a warning.
        if(status.equals(RESPONSE_RESULT_SUCCESS)){
            return true;
        } else if(status.equals(RESPONSE_RESULT_ERROR)){
            return false;
        }else{
            mLogger.warn("Unidentified Status");
            return false;
        }
    }

    /**
     * Acknowledges a pushed notification back to the gateway with true.
     */
    private void handleNotificationSuccess(Ack acknowledgement){
        acknowledgement.call(true);
    }

    private void handleNotificationFail(Ack acknowledgement){
        acknowledgement.call(false);
    }

    /**
     * Subclasses turn the gateway's error meta into the bundle given to every error handler on the
     * non-success path.
     */
    public abstract SocketErrorBundle configureSocketErrorBundle(GatewayErrorMeta errorMeta);

    private void configureGatewayNotificationListener(){
        // args[0] is the notification body and args[1] the gateway's ack callback. The ack is sent
        // only after dispatch returns, so an exception in dispatch leaves the notification
        // unacknowledged.
        mSocket.on("notification", args -> {
            JsonObject payload = mJsonParser.parse(args[0].toString()).getAsJsonObject();
            if(payload == null){
                mLogger.warn("Gateway notification: payload is null");
            }else{
                handleGatewayNotification(mGson.fromJson(payload.toString(), GatewayNotificationInfo.class));
                handleNotificationSuccess((Ack) args[1]);
            }
        });
    }
    private void configureConnectionListener(){
        // The connection-error listener is registered with once each time a connect succeeds, so
        // it fires at most once per successful connect.
        mSocket.on(Socket.EVENT_CONNECT, args -> {
            handleSocketConnected();
            registerConnectionErrorListener(mSocket);
            mLogger.info("Socket: Gateway connected: ["+mGidGateway.getGatewayGid()+"]");
        });
        mSocket.on(Socket.EVENT_CONNECTING, args -> {
            handleSocketConnecting();
            mLogger.info("Socket: Gateway connecting: ["+mGidGateway.getGatewayGid()+"]");
        });
        // Connect errors and timeouts share handleSocketConnectError, which reports to any pending
        // connect handler and then disconnects.
        mSocket.on(Socket.EVENT_CONNECT_ERROR, args -> {
            handleSocketConnectError();
            mLogger.info("Socket: Gateway connect error: ["+mGidGateway.getGatewayGid()+"]: " + args[0].toString());
        });
        mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, args -> {
            mLogger.info("Socket: Gateway connect timeout: ["+mGidGateway.getGatewayGid()+"]");
            handleSocketConnectError();
        });
    }

    private void configureDisconnectListener(){
        // Every disconnect, whether from clean, disconnect, an error or the network, is reported
        // to MainController.
        mSocket.on(Socket.EVENT_DISCONNECT, args -> {
            handleSocketDisconnected();
            mLogger.info("Socket: Gateway disconnected: ["+mGidGateway.getGatewayGid()+"]");
        });
    }

    private void registerConnectionErrorListener(Socket socket){
        // Reports the first error after a connect through the same path as a connect failure.
        socket.once(Socket.EVENT_ERROR, args -> {
            mLogger.info("Socket: Gateway error: ["+mGidGateway.getGatewayGid()+"]");
            handleSocketConnectError();
        });
    }

    private void configureReconnectionListener(){
        // Reconnect and reconnect_attempt are only logged; "reconnecting" is reported to
        // MainController like a first connect attempt.
        mSocket.on("reconnect", args -> mLogger.info("Socket: Gateway reconnect: ["+mGidGateway.getGatewayGid()+"]"))
                .on("reconnect_attempt", args -> mLogger.info("Socket: Gateway reconnect attempt: ["+mGidGateway.getGatewayGid()+"]"))
                .on("reconnecting", args -> {
                    handleSocketConnecting();
                    mLogger.info("Socket: Gateway reconnecting: ["+mGidGateway.getGatewayGid()+"]");
                });
        // One listener serves both reconnect_failed and reconnect_error, so either one disconnects
        // the socket and consumes any pending connect handler.
        Emitter.Listener onFailedReconnect = args -> {
            mLogger.info("Socket: Gateway reconnect error: ["+mGidGateway.getGatewayGid()+"]");
            handleSocketConnectError();
        };
        mSocket.on("reconnect_failed", onFailedReconnect);
        mSocket.on("reconnect_error", onFailedReconnect);
    }

    private void handleSocketConnected(){
        // The first connect after connect() goes to the stored handler, and both handlers are then
        // cleared. Any later connect, such as after a reconnect, goes to MainController with the
        // current certificate values.
        if(mConnectionResultHandler != null){
            mConnectionResultHandler.onResponse(new CertificateInfo(mFingerPrint, mCertDetail));
            mConnectionResultHandler = null;
            mConnectionErrorHandler = null;
        }else{
            MainController.Companion.getInstance().handleReconnectedGateway(mGidGateway, new CertificateInfo(mFingerPrint, mCertDetail));
        }
    }

    private void handleSocketConnectError(){
        // Only a pending connect attempt gets a callback, and the pair is cleared so it fires
        // once. The disconnect runs on every error.
        if(mConnectionErrorHandler != null){
            mConnectionErrorHandler.onErrorResponse(new SocketErrorBundle("Socket fail to connect"));
            mConnectionErrorHandler = null;
            mConnectionResultHandler = null;
        }
        mSocket.disconnect();
    }

    private void handleSocketDisconnected(){
        // Called for every EVENT_DISCONNECT; MainController decides what follows.
        MainController.Companion.getInstance().handleDisconnectedGateway(mGidGateway);
    }

    private void handleSocketConnecting(){
        // Shared by the first connection attempt and by "reconnecting".
        MainController.Companion.getInstance().handleConnectingGateway(mGidGateway);
    }

    private void handleGatewayNotification(GatewayNotificationInfo gatewayNotificationInfo){

        String sequenceNumber = "null";
        if(gatewayNotificationInfo.getSequence() != null)
            sequenceNumber = gatewayNotificationInfo.getSequence();

        String notificationType = gatewayNotificationInfo.getType();
        if(notificationType.equals(NOTIFICATION_KEY_HELLO)){
            mLogger.info("Notification Received: Type:" + gatewayNotificationInfo.getType() + " from gateway:[ ] sequence:" + sequenceNumber);

            handleSiteHello(gatewayNotificationInfo);
        } else if(notificationType.equals(NOTIFICATION_KEY_SITE)){
            String siteId = "null"; ArrayList<String> siteIds = new ArrayList<>();
            if(gatewayNotificationInfo.getSiteId() != null)
                siteId = gatewayNotificationInfo.getSiteId();
            if(gatewayNotificationInfo.getIds() != null)
                siteIds = gatewayNotificationInfo.getIds();
            mLogger.info("Notification Received: Type:" + gatewayNotificationInfo.getType() + " from site:[ " + siteId + "] sequence:" + sequenceNumber + " Site ids:"+siteIds.toString());

            handleGatewaySiteNotification(gatewayNotificationInfo);
        } else if(notificationType.equals(NOTIFICATION_KEY_ALARMS)){
            String siteId = "null"; ArrayList<String> alarmIds = new ArrayList<>();
            if(gatewayNotificationInfo.getSiteId() != null)
                siteId = gatewayNotificationInfo.getSiteId();
            if(gatewayNotificationInfo.getIds() != null)
                alarmIds = gatewayNotificationInfo.getIds();
            mLogger.info("Notification Received: Type:" + gatewayNotificationInfo.getType() + " from site:[ " + siteId +"] sequence:" + sequenceNumber + " alarm ids:" + alarmIds.toString());

            handleSiteAlertNotification(gatewayNotificationInfo);
        }else if(notificationType.equals(NOTIFICATION_KEY_CAMERAS)){
            String siteId = "null"; ArrayList<String> cameraIds = new ArrayList<>();
            if(gatewayNotificationInfo.getSiteId() != null)
                siteId = gatewayNotificationInfo.getSiteId();
            if(gatewayNotificationInfo.getIds() != null)
                cameraIds = gatewayNotificationInfo.getIds();
            mLogger.info("Notification Received: Type:" + gatewayNotificationInfo.getType() + " from site:[ " + siteId +"] sequence:" + sequenceNumber + " camera ids:" + cameraIds.toString());

            handleSiteCameraNotification(gatewayNotificationInfo);
        }else if(notificationType.equals(NOTIFICATION_KEY_END_OF_CATALOG)){
            String siteId = "null"; ArrayList<String> cameraIds = new ArrayList<>();
            if(gatewayNotificationInfo.getSiteId() != null)
                siteId = gatewayNotificationInfo.getSiteId();
            if(gatewayNotificationInfo.getIds() != null)
                cameraIds = gatewayNotificationInfo.getIds();
            mLogger.info("Notification Received: Type:" + gatewayNotificationInfo.getType() + " from site:[ " + siteId +"] sequence:" + sequenceNumber + " camera ids:" + cameraIds.toString());

            handleSiteEndOfCatalogNotification(gatewayNotificationInfo);
        }else if(notificationType.equals(NOTIFICATION_KEY_HEARTBEAT)){
            String siteId = "null";
            if(gatewayNotificationInfo.getSiteId() != null)
                siteId = gatewayNotificationInfo.getSiteId();
            mLogger.info("Notification Received: Type:" + gatewayNotificationInfo.getType() + " from site:[ " + siteId +"] sequence:" + sequenceNumber);
        }else if(notificationType.equals(NOTIFICATION_KEY_RULE_ACTION)){
            String siteId = "null"; ArrayList<String> cameraIds = new ArrayList<>();
            if(gatewayNotificationInfo.getSiteId() != null)
                siteId = gatewayNotificationInfo.getSiteId();
            if(gatewayNotificationInfo.getIds() != null)
                cameraIds = gatewayNotificationInfo.getIds();
            mLogger.info("Notification Received: Type:" + gatewayNotificationInfo.getType() + " from site:[ " + siteId +"] sequence:" + sequenceNumber + " camera ids:" + cameraIds.toString());

            // Only the video intercom call event type is forwarded; other rule actions are logged
            // and dropped.
            if(gatewayNotificationInfo.getEvent() != null && gatewayNotificationInfo.getEvent().getType() != null && gatewayNotificationInfo.getEvent().getType().equals("RULE_ACTION_TYPE_VIDEO_INTERCOM_CALL")){
                handleRuleActionNotification(gatewayNotificationInfo);
            }

        }else{
            mLogger.warn("Notification Received: unknown notification: " + gatewayNotificationInfo.getType());
        }
    }

    private void handleGatewaySiteNotification(GatewayNotificationInfo gatewayNotificationInfo){
        // Passes this client so MainController can fetch the changed sites through it.
        MainController.Companion.getInstance().processSiteUpdate(this, mGidGateway, gatewayNotificationInfo.getIds());
    }

    private void handleSiteHello(GatewayNotificationInfo gatewayNotificationInfo){
        // Only the site id is passed; the ids list is not used for HELLO.
        MainController.Companion.getInstance().processSiteHello(gatewayNotificationInfo.getSiteId());
    }

    private void handleSiteCameraNotification(GatewayNotificationInfo gatewayNotificationInfo){
        // Passes this client and the changed camera ids so MainController can fetch the updated
        // cameras with cameraGet.
        MainController.Companion.getInstance().processCameraUpdate(this, gatewayNotificationInfo.getSiteId(), gatewayNotificationInfo.getIds());
    }

    private void handleSiteAlertNotification(GatewayNotificationInfo gatewayNotificationInfo){
        // Passes this client and the changed alarm ids so MainController can fetch the updated
        // alarms with alarmGet.
        MainController.Companion.getInstance().processAlertUpdate(this, gatewayNotificationInfo.getSiteId(), gatewayNotificationInfo.getIds());
    }

    private void handleSiteEndOfCatalogNotification(GatewayNotificationInfo gatewayNotificationInfo){
        // Only the site id is passed for the end-of-catalog signal; the ids it carries are logged
        // but not forwarded.
        MainController.Companion.getInstance().processEndOfCatalog(gatewayNotificationInfo.getSiteId());
    }

    private void handleRuleActionNotification(GatewayNotificationInfo gatewayNotificationInfo){
        // Forwards the site id and the event object; the caller has already checked that the event
        // type is the intercom call.
        MainController.Companion.getInstance().processRuleActionNotification(gatewayNotificationInfo.getSiteId(), gatewayNotificationInfo.getEvent());
    }
}
