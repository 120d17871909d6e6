/*
 * Extends the 6.12 client with a digital-output trigger. It builds the request with
 * RequestFactory's 6.14 variant, emits it on mSocket, and in the Ack callback decodes either the
 * "result" object into a TriggerDigitalOutputResponse for the listener or the "meta" error for the
 * error listener. All other behavior is inherited.
 */
package com.obtetra.acc_mobile.networks.socket.io;

import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.exception.SocketErrorBundle;
import com.obtetra.acc_mobile.models.response.GatewayErrorMeta;
import com.obtetra.acc_mobile.models.response.TriggerDigitalOutputResponse;
import com.google.gson.JsonObject;

import io.socket.client.Ack;

import java.net.URI;

import org.json.JSONObject;

/**
 * Socket Client supporting Acc v6.14
 */
public class SocketClient_6_14 extends SocketClient_6_12 {
    public SocketClient_6_14(String ip, String port) {
        super(ip, port);
    }

    public SocketClient_6_14(URI webSocketURL, GidGateway gidGateway) {
        super(webSocketURL, gidGateway);
    }

    @Override
    public Constant.WebEndpointVersion getVersion() {
        return Constant.WebEndpointVersion.VERSION_6_14;
    }

    /**
     * Unlike the void PTZ commands, this method calls the listener without a null check, so a
     * non-null listener is required when the reply succeeds.
     */
    @Override
    public void triggerDigitalOutput(
            String id, String sessionToken, boolean isToggle,
            ResponseHandler.Listener<TriggerDigitalOutputResponse> listener,
            ResponseHandler.ErrorListener errorListener) {
        try {
            // isToggle is forwarded unchanged to the request builder, which decides how it shapes
            // the request.
            final JSONObject request = RequestFactory.triggerDigitalOutputRequest_6_14(id, sessionToken, isToggle);

            // The reply arrives asynchronously; the surrounding try only catches failures from
            // building or emitting the request.
            mSocket.emit("update-camera-trigger-digital-output", request, (Ack) args -> {
                final JsonObject triggerResult = mJsonParser.parse(args[0].toString()).getAsJsonObject();

                if (triggerResult == null) {
                    errorListener.onErrorResponse(new SocketErrorBundle("Unexpected payload: Trigger D/O: payload is null"));
                } else {
                    final String responseStatus = triggerResult.get("status").getAsString();
                    if (isRequestSuccessful(responseStatus)) {
                        // The success payload is decoded from "result" through toString into the
                        // response model.
                        final JsonObject resultObj = triggerResult.getAsJsonObject("result");
                        final TriggerDigitalOutputResponse triggerResponse =
                                mGson.fromJson(resultObj.toString(), TriggerDigitalOutputResponse.class);
                        listener.onResponse(triggerResponse);
                    } else {
                        final JsonObject resultObj = triggerResult.getAsJsonObject("meta");
                        errorListener.onErrorResponse(configureSocketErrorBundle(
                                mGson.fromJson(resultObj.toString(), GatewayErrorMeta.class)));
                    }
                }
            });
        } catch (Exception e) {
            // Any exception is reduced to its localized message inside a SocketErrorBundle.
            errorListener.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }
}
