package com.obtetra.stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Checks the gateway stand-in with socket.io-client 1.0.2, connected the way SocketClient connects. */
public class GatewayStandInTest {
    private GatewayServer server;
    private Socket socket;

    static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };

    static OkHttpClient trustAllClient() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{TRUST_ALL}, new SecureRandom());
        return new OkHttpClient.Builder().hostnameVerifier((h, s) -> true)
                .sslSocketFactory(ctx.getSocketFactory(), TRUST_ALL).build();
    }

    @Before
    public void start() throws Exception {
        server = GatewayServer.start(0);
        OkHttpClient ok = trustAllClient();
        IO.setDefaultOkHttpWebSocketFactory(ok);
        IO.setDefaultOkHttpCallFactory(ok);
        IO.Options opts = new IO.Options();
        opts.timeout = 7000;
        opts.secure = true;
        socket = IO.socket(new URI("https://127.0.0.1:" + server.port()), opts).io().socket(GatewayServer.NAMESPACE);
        CompletableFuture<Void> connected = new CompletableFuture<>();
        socket.on(Socket.EVENT_CONNECT, a -> connected.complete(null));
        socket.on(Socket.EVENT_CONNECT_ERROR, a -> connected.completeExceptionally(new AssertionError(String.valueOf(a[0]))));
        socket.connect();
        connected.get(10, TimeUnit.SECONDS);
    }

    @After
    public void stop() throws Exception {
        socket.disconnect();
        server.stop();
    }

    private Object call(String event, String json) throws Exception {
        CompletableFuture<Object> reply = new CompletableFuture<>();
        socket.emit(event, new Object[]{new JSONObject(json)}, (Ack) a -> reply.complete(a[0]));
        return reply.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void logsInListsCamerasAndReadsAJpeg() throws Exception {
        JSONArray sites = ((JSONObject) call("read-sites", "{}")).getJSONObject("result").getJSONArray("sites");
        assertEquals("site-1", sites.getJSONObject(0).getString("id"));

        JSONObject expired = (JSONObject) call("login", "{username:'retired',password:'retired-pass',siteId:'site-1',clientName:'t',clientVersion:'6.02'}");
        assertEquals("-1601", expired.getJSONObject("meta").getString("code"));

        JSONObject login = (JSONObject) call("login", "{username:'operator',password:'operator-pass',siteId:'site-1',clientName:'t',clientVersion:'6.02'}");
        assertEquals("success", login.getString("status"));
        String session = login.getJSONObject("result").getString("session");

        JSONArray cameras = ((JSONObject) call("read-cameras", "{session:'" + session + "',verbosity:'LOW'}"))
                .getJSONObject("result").getJSONArray("cameras");
        assertEquals("Lobby", cameras.getJSONObject(0).getString("name"));

        Object jpeg = call("read-media", "{cameraId:'cam-1',session:'" + session + "',format:'jpeg',media:'video',size:'320,240'}");
        assertTrue(jpeg instanceof byte[]);
        byte[] b = (byte[]) jpeg;
        assertTrue(b.length > 100 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8);
    }
}
