/*
 * Stand-in for a gateway's end of the WebRTC data channel: it answers
 * each request packet the app sends with GatewayApi (routes equal event names) and an MPD from
 * GatewayServer, as a response packet with a base64 payload. The stand-in servers run outside the
 * test sandbox's class loader, so this takes and gives packet text; the org.webrtc stand-in's
 * DataChannel.relay, set in the sandbox, hands it what the app sends and gives the answer to
 * channel.receive.
 */
package com.obtetra.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class DataChannelRelay {
    private final GatewayServer gateway;
    private final GatewayApi api;

    public DataChannelRelay(GatewayServer gateway) {
        this.gateway = gateway;
        this.api = new GatewayApi(gateway.state);
    }

    /** The response packet for a request packet, or null for anything else the app sends. */
    public String answer(String text) {
        JsonObject packet = JsonParser.parseString(text).getAsJsonObject();
        if (!"request".equals(packet.get("command").getAsString())) return null;
        JsonObject params = packet.getAsJsonObject("params");
        String route = params.get("route").getAsString();
        JsonObject query = params.has("query") && params.get("query").isJsonObject() ? params.getAsJsonObject("query") : new JsonObject();
        gateway.state.record("data-channel " + route);
        String type;
        byte[] payload;
        GatewayState.Camera camera = "read-media".equals(route) && "mpd".equals(str(query, "format"))
                ? gateway.state.camera(str(query, "cameraId")) : null;
        if (camera != null) {
            type = "application/dash+xml";
            payload = gateway.mpd(camera, str(query, "session"), str(query, "t")).getBytes(StandardCharsets.UTF_8);
        } else {
            Object answer = api.handle(route, query, new GatewayApi.Connection() {
                @Override public void subscribeGateway() { }
                @Override public void subscribeSite(String siteId) { }
                @Override public void afterReply(Runnable r) { new Thread(r).start(); }
            });
            if (answer instanceof byte[]) {
                type = "image/jpeg";
                payload = (byte[]) answer;
            } else {
                // The app's adaptor puts the payload under "result" and reads status and meta from it.
                JsonObject o = (JsonObject) answer;
                JsonElement body = "success".equals(str(o, "status")) && o.has("result") ? o.get("result") : o;
                type = "application/json";
                payload = body.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        JsonObject headers = new JsonObject();
        headers.addProperty("content-type", type);
        JsonObject data = new JsonObject();
        data.addProperty("payload", Base64.getEncoder().encodeToString(payload));
        data.addProperty("endPayload", true);
        JsonObject out = new JsonObject();
        out.addProperty("id", params.get("id").getAsInt());
        out.addProperty("route", route);
        out.add("headers", headers);
        out.add("data", data);
        JsonObject response = new JsonObject();
        response.addProperty("command", "response");
        response.add("params", out);
        return response.toString();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
