/*
 * Sends PTZ lock, intercom state and media speaker requests to a gateway that speaks endpoint
 * version 6.14.4, over the Socket.IO connection inherited from the parent class. Each request
 * method first builds a JSON payload through RequestFactory. It then emits the payload under a
 * named event and handles the reply in the emit's acknowledgement callback. Replies are parsed
 * with the shared mJsonParser and mGson. A success reply goes to the listener, while a failure
 * reply's meta object is turned into an error through configureSocketErrorBundle. Failures while
 * building the payload are reported to the error listener at once, and nothing is emitted.
 */
package com.obtetra.acc_mobile.networks.socket.io;

import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.exception.ApiErrorBundle;
import com.obtetra.acc_mobile.exception.SocketErrorBundle;
import com.obtetra.acc_mobile.models.response.GatewayErrorMeta;
import com.obtetra.acc_mobile.models.response.IntercomStateInfo;
import com.obtetra.acc_mobile.models.response.MediaSpeakerInfo;
import com.google.gson.JsonObject;

import io.socket.client.Ack;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketClient_6_14_4 extends SocketClient_6_14 {

    public SocketClient_6_14_4(URI webSocketURL, GidGateway gidGateway) {
        super(webSocketURL, gidGateway);
    }

    public SocketClient_6_14_4(String ip, String port) {
        super(ip, port);
    }

    @Override
    public Constant.WebEndpointVersion getVersion() {
        return Constant.WebEndpointVersion.VERSION_6_14_4;
    }

    @Override
    public void ptzUpdateLock(String cameraId, boolean lockStatus, String session, final ResponseHandler.Listener<Void> listener, final ResponseHandler.ErrorListener errorListener) {
        try {
            // Payload building sits inside a try that catches any Exception, not only
            // JSONException, and reports it as a SocketErrorBundle carrying the exception's
            // message.
            JSONObject ptzLockRequest = RequestFactory.ptzLockRequest(cameraId, lockStatus, session);
            mSocket.emit("update-camera-ptz-lock", ptzLockRequest, new Ack() {
                @Override
                public void call(Object... args) {
                    // The ack's first argument is the server reply; its string form is parsed into
                    // a JSON object that is expected to hold a string status field.
                    JsonObject json = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                    if (json == null) {
                        errorListener.onErrorResponse(new SocketErrorBundle("Unexpected payload: lock ptz: payload is null"));
                    } else {
                        // If payload does not have the status, we're fucked
                        String status = json.get("status").getAsString();

                        // isRequestSuccessful decides from the status string alone; every other
                        // status is handled as a gateway error described by meta.
                        if (isRequestSuccessful(status)) {
                            if (listener != null) {
                                listener.onResponse(null);
                            }
                        } else {
                            // We need to pull out the meta to get info about the error
                            JsonObject metaObj = json.getAsJsonObject("meta");
                            // The meta is serialized back to text so Gson can map it onto
                            // GatewayErrorMeta, and configureSocketErrorBundle turns that into the
                            // error passed on.
                            GatewayErrorMeta meta = mGson.fromJson(metaObj.toString(), GatewayErrorMeta.class);
                            errorListener.onErrorResponse(configureSocketErrorBundle(meta));
                        }
                    }
                }
            });
        } catch (Exception e) {
            errorListener.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    @Override
    public void getIntercomState(String session, String cameraId, final ResponseHandler.Listener<IntercomStateInfo> listener, final ResponseHandler.ErrorListener errorListener) {
        try {
            // Only JSONException from payload building is caught here, and it is reported as an
            // ApiErrorBundle rather than a SocketErrorBundle.
            JSONObject getIntercomStateRequest = RequestFactory.intercomGetStateRequest(session, cameraId);
            mSocket.emit("get-intercom-state", getIntercomStateRequest, new Ack() {
                @Override
                public void call(Object... args) {
                    JsonObject json = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                    if (json == null) {
                        SocketErrorBundle errorBundle = new SocketErrorBundle("Unexpected payload: getIntercomState: payload is null");
                        // Both listeners are optional in this callback: when one is null, that
                        // outcome is dropped without any report.
                        if (errorListener != null) {
                            errorListener.onErrorResponse(errorBundle);
                        }

                    } else {
                        // If payload does not have the status, we're fucked
                        String status = json.get("status").getAsString();

                        if (isRequestSuccessful(status)) {
                            // The parsed reply is re-serialized so Gson maps every field of it,
                            // status included, onto the model.
                            IntercomStateInfo info = mGson.fromJson(json.toString(), IntercomStateInfo.class);

                            if (listener != null) {
                                listener.onResponse(info);
                            }

                        } else {
                            // We need to pull out the meta to get info about the error
                            JsonObject metaObj = json.getAsJsonObject("meta");
                            GatewayErrorMeta meta = mGson.fromJson(metaObj.toString(), GatewayErrorMeta.class);
                            if (errorListener != null) {
                                errorListener.onErrorResponse(configureSocketErrorBundle(meta));
                            }
                        }
                    }
                }
            });
        } catch (JSONException exc) {
            errorListener.onErrorResponse(new ApiErrorBundle(exc, exc.getLocalizedMessage()));
        }
    }

    @Override
    public void updateIntercomState(String session, String cameraId, String state, final ResponseHandler.Listener<Void> listener, final ResponseHandler.ErrorListener errorListener) {
        try {
            JSONObject updateIntercomRequest = RequestFactory.intercomUpdateStateRequest(session, cameraId, state);

            mSocket.emit("update-intercom", updateIntercomRequest, new Ack() {
                @Override
                public void call(Object... args) {
                    JsonObject json = mJsonParser.parse(args[0].toString()).getAsJsonObject();
                    if (json == null) {
                        SocketErrorBundle errorBundle = new SocketErrorBundle("Unexpected payload: updateIntercomState: payload is null");
                        if (errorListener != null) {
                            errorListener.onErrorResponse(errorBundle);
                        }

                    } else {
                        // If payload does not have the status, we're fucked
                        String status = json.get("status").getAsString();

                        if (isRequestSuccessful(status)) {
                            if (listener != null) {
                                listener.onResponse(null);
                            }

                        } else {
                            // We need to pull out the meta to get info about the error
                            JsonObject metaObj = json.getAsJsonObject("meta");
                            GatewayErrorMeta meta = mGson.fromJson(metaObj.toString(), GatewayErrorMeta.class);
                            if (errorListener != null) {
                                errorListener.onErrorResponse(configureSocketErrorBundle(meta));
                            }
                        }
                    }
                }
            });
        } catch (JSONException exc) {
            errorListener.onErrorResponse(new ApiErrorBundle(exc, exc.getLocalizedMessage()));
        }
    }

    @Override
    public void getMediaSpeakerInfo(String session, String cameraId, final ResponseHandler.Listener<MediaSpeakerInfo> listener, final ResponseHandler.ErrorListener errorListener) {
        try {
            // The request takes cameraId before session, the reverse of the intercom requests.
            JSONObject mediaSpeakerInfoRequest = RequestFactory.mediaSpeakerInfoRequest(cameraId, session);
            mSocket.emit("read-media", mediaSpeakerInfoRequest, new Ack() {
                @Override
                public void call(Object... args) {
                    // All ack handling is wrapped in its own try, so a malformed reply, a missing
                    // meta or a Gson failure reaches the error listener as an Unexpected payload
                    // bundle instead of escaping the callback.
                    try {
                        String jsonText;
                        // The reply may arrive as raw bytes, which are decoded with the platform
                        // default charset; any other object is read through toString().
                        if(args[0] instanceof byte[]) {
                            jsonText = new String((byte[])args[0]);
                        } else {
                            jsonText = args[0].toString();
                        }

                        JsonObject json = mJsonParser.parse(jsonText).getAsJsonObject();

                        // The key name is read from MediaSpeakerInfo's companion object; a reply
                        // lacking it, for example one holding only status and meta, takes the
                        // error branch.
                        if (json.has(MediaSpeakerInfo.Companion.getSpeakerEnableKey())) {
                            if (listener != null) {
                                // Gson maps the original reply text rather than the parsed
                                // JsonObject, so the model is built straight from what the server
                                // sent.
                                listener.onResponse(mGson.fromJson(jsonText, MediaSpeakerInfo.class));
                            }
                        } else {
                            // We need to pull out the meta to get info about the error
                            JsonObject metaObj = json.getAsJsonObject("meta");
                            GatewayErrorMeta meta = mGson.fromJson(metaObj.toString(), GatewayErrorMeta.class);
                            if (errorListener != null) {
                                errorListener.onErrorResponse(configureSocketErrorBundle(meta));
                            }
                        }
                    } catch (Exception exc) {
                        if (errorListener != null) {
                            errorListener.onErrorResponse(new SocketErrorBundle("Unexpected payload: getMediaSpeakerInfo: " + exc.getLocalizedMessage()));
                        }
                    }
                }
            });
        } catch (JSONException exc) {
            // Payload-building failures become an ApiErrorBundle and are reported only when an
            // error listener was supplied.
            ApiErrorBundle errorBundle = new ApiErrorBundle(exc, exc.getLocalizedMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(errorBundle);
            }
        }
    }
}
