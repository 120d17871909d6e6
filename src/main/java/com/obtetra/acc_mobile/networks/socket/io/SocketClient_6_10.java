/*
 * Implements the 6.10 socket protocol on top of SocketClient_6_8 by overriding login, camera
 * listing and the PTZ commands. Each command builds a JSONObject with RequestFactory, emits it on
 * the inherited mSocket under a named event, and handles the reply in an Ack callback. Every
 * callback parses args[0] with mJsonParser and checks the status string with isRequestSuccessful.
 * It then either decodes the "result" object with mGson for the listener, or decodes "meta" into a
 * GatewayErrorMeta for the error listener. Login also signs each request with a time-based client
 * response built from a SHA-256 digest.
 */
package com.obtetra.acc_mobile.networks.socket.io;

import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZContinuous;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZFieldOfView;
import com.obtetra.acc_mobile.exception.ApiErrorBundle;
import com.obtetra.acc_mobile.exception.SocketErrorBundle;
import com.obtetra.acc_mobile.models.response.AnalyticInfoMap;
import com.obtetra.acc_mobile.models.response.CameraInfo;
import com.obtetra.acc_mobile.models.response.CameraInfoList;
import com.obtetra.acc_mobile.models.response.GatewayErrorMeta;
import com.obtetra.acc_mobile.models.response.LinkInfoMap;
import com.obtetra.acc_mobile.models.response.PTZInfoMap;
import com.obtetra.acc_mobile.models.response.SiteLoginInfo;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import io.socket.client.Ack;

import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket Client supporting Acc v6.10
 */
public class SocketClient_6_10 extends SocketClient_6_8 {
    /**
     * Name passed to MessageDigest.getInstance; if the runtime lacks it, NoSuchAlgorithmException
     * reaches the catch in login.
     */
    private static final String HASH_ALGORITHM = "SHA-256";
    /**
     * Leading part of the client response; the timestamp and the digest are joined to it with
     * colons.
     */
    private static final String NONCE = "accmobile";

    /**
     * Both constructors only forward to the parent, so connection setup is the same as in the 6.8
     * client.
     */
    public SocketClient_6_10(String ip, String port) {
        super(ip, port);
    }

    public SocketClient_6_10(URI webSocketURL, GidGateway gidGateway) {
        super(webSocketURL, gidGateway);
    }

    /**
     * Reports 6.10; each subclass in this document overrides it again with its own version.
     */
    @Override
    public Constant.WebEndpointVersion getVersion() {
        return Constant.WebEndpointVersion.VERSION_6_10;
    }

    /**
     * Logs in to the site and passes the site login info to the listener.
     * @param username
     * @param password
     * @param siteId id of the site to log in to
     */
    @Override
    public void login(String username, String password, String siteId,
                      final ResponseHandler.Listener<SiteLoginInfo> listener, final ResponseHandler.ErrorListener errorListener) {
        // The try only covers building and emitting the request; exceptions thrown inside the Ack
        // callback happen later, when the reply arrives, and are not caught here.
        try {
            mLogger.info("Site: Attempt to login to site: [" + siteId + "]");
            // Builds the signed request; this is where NoSuchAlgorithmException or JSONException
            // can be thrown.
            final JSONObject requestParams = this.configureLoginRequestParamsFor6_10(username, password, siteId);

            // The Ack lambda runs once the server acknowledges the "login" event, and it receives
            // the reply as args[0].
            mSocket.emit("login", requestParams, (Ack) args -> {
                // Assumes args[0] exists and is a JSON object; a reply that is not an object makes
                // getAsJsonObject throw inside the callback.
                final JsonObject loginResult = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                final String loginStatus = loginResult.get("status").getAsString();
                if (loginResult == null) {
                    errorListener.onErrorResponse(new ApiErrorBundle(null, "Invalid Payload"));
                } else if (isRequestSuccessful(loginStatus)) {
                    mLogger.info("Site: Site login succeeded: [" + siteId + "]");
                    // On success the "result" object is decoded with mGson into SiteLoginInfo,
                    // which goes to the listener unchanged.
                    final JsonObject resultObj = loginResult.getAsJsonObject("result");
                    final SiteLoginInfo loginInfo = mGson.fromJson(resultObj.toString(), SiteLoginInfo.class);
                    listener.onResponse(loginInfo);
                } else {
                    mLogger.info("Site: Site login failed: siteId=" + siteId);
                    // On failure the "meta" object carries the gateway error, which
                    // configureSocketErrorBundle turns into the bundle passed to the error
                    // listener.
                    final JsonObject metaObj = loginResult.getAsJsonObject("meta");
                    errorListener.onErrorResponse(configureSocketErrorBundle(
                            mGson.fromJson(metaObj.toString(), GatewayErrorMeta.class)));
                }
            });
        } catch (JSONException | NoSuchAlgorithmException e) {
            // Both caught exception types are reported with the message "JSONException"; the real
            // cause travels as the bundle's first argument and in the warning log.
            errorListener.onErrorResponse(new ApiErrorBundle(e, "JSONException"));
            mLogger.warn(e.getLocalizedMessage());
        }
    }

    /**
     * Fetches the camera list and adds lookup maps to each CameraInfo before delivering it; the
     * listener receives a non-null list, which is empty when the result has no cameras.
     */
    @Override
    public void camerasGet(final String sessionToken, final ResponseHandler.Listener<ArrayList<CameraInfo>> listener,
                           final ResponseHandler.ErrorListener errorListener) {

        try {
            final JSONObject jsonObject = RequestFactory.camerasGetRequest(sessionToken, true);

            // Sends "read-cameras"; the reply is handled asynchronously in the Ack callback below.
            mSocket.emit("read-cameras", jsonObject, (Ack) args -> {
                JsonObject resultObj;
                final JsonObject getCamerasResponse = mJsonParser.parse(args[0].toString()).getAsJsonObject();

                // The null branch reports a payload error without reading the status field.
                if (getCamerasResponse == null) {
                    errorListener.onErrorResponse(new SocketErrorBundle("Unexpected payload: alarmsGet: payload is null"));
                } else {
                    final String responseStatus = getCamerasResponse.get("status").getAsString();

                    if (isRequestSuccessful(responseStatus)) {
                        resultObj = getCamerasResponse.getAsJsonObject("result");
                        // mGson decodes the JsonObject directly here, while the other callbacks go
                        // through toString first.
                        final CameraInfoList cameras = mGson.fromJson(resultObj, CameraInfoList.class);
                        final ArrayList<CameraInfo> cameraArray =
                                cameras.getmCameras() != null ? cameras.getmCameras() : new ArrayList<CameraInfo>();
                        // Each camera's raw links, capability info and PTZ info are wrapped in
                        // LinkInfoMap, AnalyticInfoMap and PTZInfoMap here, so those maps are set
                        // before any listener reads them.
                        for (CameraInfo cam: cameraArray) {
                            cam.setLinkInfoMap(new LinkInfoMap(cam.getLinks()));
                            cam.setAnalyticsInfoMap(new AnalyticInfoMap(cam.getCapabilityInfo()));
                            cam.setPtzInfoMap(new PTZInfoMap(cam.getPTZInfo()));
                        }
                        listener.onResponse(cameraArray);
                    } else {
                        // Failure replies go through configureSocketErrorBundle in the same way as
                        // in login.
                        resultObj = getCamerasResponse.getAsJsonObject("meta");
                        errorListener.onErrorResponse(configureSocketErrorBundle(
                                mGson.fromJson(resultObj.toString(), GatewayErrorMeta.class)));
                    }
                }
            });
        } catch (JSONException e) {
            // Only request building can land here; the bundle carries the exception's own message,
            // whereas login uses a fixed label.
            errorListener.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.warn("JsonException: " + e.getLocalizedMessage());
        }
    }

    // The client response is "accmobile:<timestamp>:<SHA-256 of timestamp + auth key hash>".
    private JSONObject configureLoginRequestParamsFor6_10(String userId, String password, String siteId)
            throws JSONException, NoSuchAlgorithmException {
        // The time is read fresh on each call, so every login sends a new timestamp and digest.
        final DateTime time = new DateTime();
        // Milliseconds are truncated to whole seconds; for example, a getMillis() of 12345678
        // gives ts "12345".
        final String ts = String.valueOf(((time.getMillis() / 1000L) | 0L));
        // With ts "12345" the nonce is "accmobile:12345".
        final String nonce = NONCE + ":" + ts;
        // The digest input is the timestamp digits followed by the fixed key-hash string, so the
        // digest changes whenever the second changes.
        final String token = ts + "DEV_AUTH_KEY_HASH_PLACEHOLDER";
        // The final value has three colon-separated parts, for example "accmobile:12345:" followed
        // by the 64 lowercase hex digits from hash256.
        final String clientResponse = nonce + ":" + hash256(token);

        // The client response is handed to RequestFactory.loginRequest together with the
        // credentials and the site id.
        final JSONObject requestObj = RequestFactory.loginRequest(userId, password, siteId, clientResponse);

        return requestObj;
    }

    /**
     * Hashes the text with SHA-256.
     * @param text
     * @return the digest as a lowercase hex string
     * @throws NoSuchAlgorithmException
     */
    private static String hash256(String text) throws NoSuchAlgorithmException {
        // A new MessageDigest is taken on each call, so no digest state carries over between
        // hashes.
        final MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
        // getBytes() uses the platform default charset; for the ASCII characters in the login
        // token, that gives one byte per character.
        md.update(text.getBytes());
        // SHA-256 always yields 32 bytes, which bytesToHex turns into 64 characters.
        final byte[] digestBytes = md.digest();

        final String digestStr = bytesToHex(digestBytes);

        return digestStr;
    }

    /**
     * Encodes each byte as exactly two lowercase hex digits, so the output is twice as long as the
     * input array.
     */
    private static String bytesToHex(byte[] bytes) {
        final StringBuffer result = new StringBuffer();
        for (byte byt : bytes) {
            // Adding 0x100 forces a three-digit hex value, so the leading zero survives when
            // substring(1) drops the extra 1. Byte 10 gives 0x10a, then "10a", then "0a"; byte -1
            // masks to 0xff and gives "1ff", then "ff".
            result.append(Integer.toString((byt & 0xff) + 0x100, 16).substring(1));
        }
        return result.toString();
    }

    /**
     * Activates a stored preset. As in the other PTZ commands below, the listener may be null and
     * is then skipped, while errorListener must be non-null for both failure paths.
     */
    @Override
    public void ptzPresetActivate(final String cameraId, final int presetId, final String sessionToken,
                                  final ResponseHandler.Listener<Void> listener, final ResponseHandler.ErrorListener errorListener) {
        try {
            final JSONObject jsonObject = RequestFactory.ptzPresetActivateRequest(cameraId, presetId, sessionToken);
            // Sent as "update-camera-preset"; a successful reply carries no data, so the listener
            // is called with null.
            mSocket.emit("update-camera-preset", jsonObject, (Ack) args -> {
                final JsonObject activationResult = mJsonParser.parse(args[0].toString()).getAsJsonObject();

                if (activationResult == null) {
                    errorListener.onErrorResponse(new SocketErrorBundle("Unexpected payload: Activate PTZPreset: payload is null"));
                } else {
                    final String responseStatus = activationResult.get("status").getAsString();
                    if (isRequestSuccessful(responseStatus)) {
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    } else {
                        final JsonObject resultObj = activationResult.getAsJsonObject("meta");
                        errorListener.onErrorResponse(configureSocketErrorBundle(
                                mGson.fromJson(resultObj.toString(), GatewayErrorMeta.class)));
                    }
                }
            });
        } catch (Exception e) {
            // Catches any exception from building or emitting the request, not just JSONException,
            // and reports only its message.
            errorListener.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    /**
     * Starts a PTZ tour by id, using the same reply handling as preset activation.
     */
    @Override
    public void ptzTourStart(final String cameraId, final int tourId, final String sessionToken,
                             final ResponseHandler.Listener<Void> listener, final ResponseHandler.ErrorListener errorListener) {
        try {
            final JSONObject jsonObject = RequestFactory.ptzTourRequest(cameraId, tourId, sessionToken);
            // The event is "update-camera-tour"; a successful reply notifies the listener only if
            // one was given.
            mSocket.emit("update-camera-tour", jsonObject, (Ack) args -> {
                final JsonObject activationResult = mJsonParser.parse(args[0].toString()).getAsJsonObject();

                if (activationResult == null) {
                    errorListener.onErrorResponse(new SocketErrorBundle("Unexpected payload: Start PTZTour: payload is null"));
                } else {
                    final String responseStatus = activationResult.get("status").getAsString();
                    if (isRequestSuccessful(responseStatus)) {
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    } else {
                        final JsonObject resultObj = activationResult.getAsJsonObject("meta");
                        errorListener.onErrorResponse(configureSocketErrorBundle(
                                mGson.fromJson(resultObj.toString(), GatewayErrorMeta.class)));
                    }
                }
            });
        } catch (Exception e) {
            errorListener.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    /**
     * Starts a PTZ pattern by id; the flow matches ptzTourStart apart from the request builder and
     * the event name.
     */
    @Override
    public void ptzPatternStart(final String cameraId, final int patternId, final String sessionToken,
                             final ResponseHandler.Listener<Void> listener, final ResponseHandler.ErrorListener errorListener) {
        try {
            final JSONObject jsonObject = RequestFactory.ptzPatternRequest(cameraId, patternId, sessionToken);
            mSocket.emit("update-camera-pattern", jsonObject, (Ack) args -> {
                final JsonObject activationResult = mJsonParser.parse(args[0].toString()).getAsJsonObject();

                if (activationResult == null) {
                    errorListener.onErrorResponse(new SocketErrorBundle("Unexpected payload: Start PTZTour: payload is null"));
                } else {
                    final String responseStatus = activationResult.get("status").getAsString();
                    if (isRequestSuccessful(responseStatus)) {
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    } else {
                        final JsonObject resultObj = activationResult.getAsJsonObject("meta");
                        errorListener.onErrorResponse(configureSocketErrorBundle(
                                mGson.fromJson(resultObj.toString(), GatewayErrorMeta.class)));
                    }
                }
            });
        } catch (Exception e) {
            errorListener.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    /**
     * Stops a running tour; no tour id is needed, only the camera.
     */
    @Override
    public void ptzTourStop(final String cameraId, final String sessionToken,
                            final ResponseHandler.Listener<Void> listener, final ResponseHandler.ErrorListener errorListener) {
        try {
            final JSONObject jsonObject = RequestFactory.ptzStopTourRequest(cameraId, sessionToken);
            mSocket.emit("update-camera-tour-stop", jsonObject, (Ack) args -> {
                final JsonObject deactivationResult = mJsonParser.parse(args[0].toString()).getAsJsonObject();

                if (deactivationResult == null) {
                    errorListener.onErrorResponse(new SocketErrorBundle("Unexpected payload: Stop PTZTour: payload is null"));
                } else {
                    final String responseStatus = deactivationResult.get("status").getAsString();
                    if (isRequestSuccessful(responseStatus)) {
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    } else {
                        final JsonObject resultObj = deactivationResult.getAsJsonObject("meta");
                        errorListener.onErrorResponse(configureSocketErrorBundle(
                                mGson.fromJson(resultObj.toString(), GatewayErrorMeta.class)));
                    }
                }
            });
        } catch (Exception e) {
            errorListener.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    /**
     * Stops a pattern by sending the request from ptzStopPatternRequest under the same
     * "update-camera-tour-stop" event that ptzTourStop uses, so the request body is what differs
     * between the two.
     */
    @Override
    public void ptzPatternStop(final String cameraId, final String sessionToken,
                            final ResponseHandler.Listener<Void> listener, final ResponseHandler.ErrorListener errorListener) {
        try {
            final JSONObject jsonObject = RequestFactory.ptzStopPatternRequest(cameraId, sessionToken);
            mSocket.emit("update-camera-tour-stop", jsonObject, (Ack) args -> {
                final JsonObject deactivationResult = mJsonParser.parse(args[0].toString()).getAsJsonObject();

                if (deactivationResult == null) {
                    errorListener.onErrorResponse(new SocketErrorBundle("Unexpected payload: Stop PTZTour: payload is null"));
                } else {
                    final String responseStatus = deactivationResult.get("status").getAsString();
                    if (isRequestSuccessful(responseStatus)) {
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    } else {
                        final JsonObject resultObj = deactivationResult.getAsJsonObject("meta");
                        errorListener.onErrorResponse(configureSocketErrorBundle(
                                mGson.fromJson(resultObj.toString(), GatewayErrorMeta.class)));
                    }
                }
            });
        } catch (Exception e) {
            errorListener.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    /**
     * Continuous move. The Gson built with serializeNulls keeps null fields of PTZContinuous in
     * the request as explicit JSON nulls instead of omitting them.
     */
    @Override
    public void ptzMoveContinuous(final String cameraId, final String sessionToken, final PTZContinuous ptzContinuous,
                                  final ResponseHandler.Listener<Void> listener, final ResponseHandler.ErrorListener errorListener) {
        try {
            final JSONObject jsonObject = RequestFactory.ptzMoveContinuousRequest(
                    new GsonBuilder().serializeNulls().create(), cameraId, sessionToken, ptzContinuous);
            // Continuous moves and field-of-view moves share the "update-camera-pan-tilt-zoom"
            // event.
            mSocket.emit("update-camera-pan-tilt-zoom", jsonObject, (Ack) args -> {
                final JsonObject deactivationResult = mJsonParser.parse(args[0].toString()).getAsJsonObject();

                if (deactivationResult == null) {
                    errorListener.onErrorResponse(new SocketErrorBundle("Unexpected payload: pan-tilt-zoom ptz: payload is null"));
                } else {
                    final String responseStatus = deactivationResult.get("status").getAsString();
                    if (isRequestSuccessful(responseStatus)) {
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    } else {
                        final JsonObject resultObj = deactivationResult.getAsJsonObject("meta");
                        errorListener.onErrorResponse(configureSocketErrorBundle(
                                mGson.fromJson(resultObj.toString(), GatewayErrorMeta.class)));
                    }
                }
            });
        } catch (Exception e) {
            errorListener.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    /**
     * Moves the camera to a field of view. The Gson passed to RequestFactory is a default one
     * without serializeNulls, unlike the one in ptzMoveContinuous.
     */
    @Override
    public void ptzMoveToFieldOfView(final String cameraId, final String sessionToken, final PTZFieldOfView fieldOfView,
                                  final ResponseHandler.Listener<Void> listener, final ResponseHandler.ErrorListener errorListener) {
        try {
            final JSONObject jsonObject = RequestFactory.ptzMoveToFieldOfView(
                    new GsonBuilder().create(), cameraId, sessionToken, fieldOfView);
            mSocket.emit("update-camera-pan-tilt-zoom", jsonObject, (Ack) args -> {
                final JsonObject deactivationResult = mJsonParser.parse(args[0].toString()).getAsJsonObject();

                if (deactivationResult == null) {
                    errorListener.onErrorResponse(new SocketErrorBundle("Unexpected payload: pan-tilt-zoom ptz: payload is null"));
                } else {
                    final String responseStatus = deactivationResult.get("status").getAsString();
                    if (isRequestSuccessful(responseStatus)) {
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    } else {
                        final JsonObject resultObj = deactivationResult.getAsJsonObject("meta");
                        errorListener.onErrorResponse(configureSocketErrorBundle(
                                mGson.fromJson(resultObj.toString(), GatewayErrorMeta.class)));
                    }
                }
            });
        } catch (Exception e) {
            errorListener.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }
}
