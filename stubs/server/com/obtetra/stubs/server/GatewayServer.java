/*
 * Stand-in for the site gateway (a server that commands cameras; not rebuilt): one HTTPS port on
 * 127.0.0.1 serving socket.io protocol 2.x (EIO=3, namespace /mt/api/rt/v1, acknowledgements and
 * `notification` pushes) and the REST paths /mt/api/rest/v1/{capabilities,media,p2p} that the
 * client's ObtetraService, player and audio upload call. Served libraries do the protocol work:
 * Jetty 9.4, engine.io-server 6 (EIO 3) and socket.io-server 4. Answers come from GatewayState.
 *
 * Command line: GatewayServer <port> [data file]   (port 0 picks a free one; it is printed)
 */
package com.obtetra.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obtetra.stubs.server.GatewayState.Camera;
import com.obtetra.stubs.server.GatewayState.Recording;
import com.obtetra.stubs.server.GatewayState.Session;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoServerOptions;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GatewayServer {
    public static final String NAMESPACE = "/mt/api/rt/v1";
    public static final String REST = "/mt/api/rest/v1";
    /** The data file in the project, relative to its root (the working directory of tests). */
    public static final String DEFAULT_DATA = "stubs/server/gateway.json";

    public final GatewayState state;
    public final GatewayApi api;
    public final Tls tls = new Tls("127.0.0.1");
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private Server jetty;
    private int port;

    public GatewayServer(GatewayState state) {
        this.state = state;
        this.api = new GatewayApi(state);
        state.setNotifier(this::route);
    }

    /** Starts on 127.0.0.1 with the project's data file; port 0 picks a free port. */
    public static GatewayServer start(int port) throws Exception {
        return start(port, Paths.get(DEFAULT_DATA));
    }

    public static GatewayServer start(int port, Path dataFile) throws Exception {
        GatewayServer s = new GatewayServer(GatewayState.load(dataFile));
        s.listen(port);
        return s;
    }

    public int port() {
        return port;
    }

    /** The SHA-1 fingerprint the app computes for this server's certificate. */
    public String fingerprint() {
        return tls.sha1Fingerprint();
    }

    /** Stops as a gateway going down would: every client connection is dropped. */
    public void stop() throws Exception {
        for (Connection c : connections) c.socket.disconnect(true);
        if (jetty != null) jetty.stop();
    }

    void listen(int wanted) throws Exception {
        EngineIoServer eio = new EngineIoServer(EngineIoServerOptions.newFromDefault().setPingInterval(10_000).setPingTimeout(20_000));
        SocketIoServer sio = new SocketIoServer(eio);
        SocketIoNamespace ns = sio.namespace(NAMESPACE);
        ns.on("connection", args -> accept((SocketIoSocket) args[0]));

        jetty = new Server();
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStore(tls.keyStore);
        ssl.setKeyStorePassword(Tls.PASSWORD);
        ServerConnector connector = new ServerConnector(jetty, ssl);
        connector.setHost("127.0.0.1");
        connector.setPort(wanted);
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new SocketIoServlet(eio)), "/socket.io/*");
        context.addServlet(new ServletHolder(new RestServlet()), REST + "/*");
        jetty.setHandler(context);
        jetty.start();
        port = connector.getLocalPort();
    }

    // ---- socket.io ----

    /** engine.io's polling requests and its WebSocket upgrade share the path /socket.io/. */
    static class SocketIoServlet extends WebSocketServlet {
        private final transient EngineIoServer eio;

        SocketIoServlet(EngineIoServer eio) {
            this.eio = eio;
        }

        @Override
        public void configure(WebSocketServletFactory factory) {
            factory.setCreator((req, resp) -> new JettyWebSocketHandler(eio));
        }

        @Override
        protected void doGet(HttpServletRequest q, HttpServletResponse r) throws IOException {
            eio.handleRequest(q, r);
        }

        @Override
        protected void doPost(HttpServletRequest q, HttpServletResponse r) throws IOException {
            eio.handleRequest(q, r);
        }

        @Override
        protected void doOptions(HttpServletRequest q, HttpServletResponse r) throws IOException {
            eio.handleRequest(q, r);
        }
    }

    /** One client connection on the namespace and what it subscribed to. */
    class Connection implements GatewayApi.Connection {
        final SocketIoSocket socket;
        volatile boolean gateway;
        final Set<String> sites = ConcurrentHashMap.newKeySet();
        private final List<Runnable> after = new ArrayList<>();

        Connection(SocketIoSocket socket) {
            this.socket = socket;
        }

        @Override
        public void subscribeGateway() {
            gateway = true;
        }

        @Override
        public void subscribeSite(String siteId) {
            sites.add(siteId);
        }

        @Override
        public void afterReply(Runnable r) {
            after.add(r);
        }

        synchronized void send(JsonObject n) {
            socket.send("notification", new Object[]{toOrgJson(n)}, ack -> state.notificationAcks.add(ack.length > 0 ? ack[0] : null));
        }
    }

    private void accept(SocketIoSocket socket) {
        Connection c = new Connection(socket);
        connections.add(c);
        socket.on("disconnect", a -> connections.remove(c));
        socket.registerAllEventListener((event, args) -> {
            if (args.length == 0 || !(args[args.length - 1] instanceof SocketIoSocket.ReceivedByLocalAcknowledgementCallback)) {
                return; // every request the client sends asks for an ack
            }
            SocketIoSocket.ReceivedByLocalAcknowledgementCallback ack =
                    (SocketIoSocket.ReceivedByLocalAcknowledgementCallback) args[args.length - 1];
            JsonObject q = args.length > 1 && args[0] instanceof JSONObject
                    ? JsonParser.parseString(args[0].toString()).getAsJsonObject() : new JsonObject();
            Object reply;
            List<Runnable> after;
            synchronized (c) {
                try {
                    reply = api.handle(event, q, c);
                } catch (RuntimeException e) {
                    reply = GatewayApi.error(-1, String.valueOf(e));
                }
                after = new ArrayList<>(c.after);
                c.after.clear();
            }
            ack.sendAcknowledgement(reply instanceof byte[] ? reply : toOrgJson((JsonObject) reply));
            after.forEach(Runnable::run);
        });
    }

    private void route(JsonObject n) {
        String type = n.get("type").getAsString();
        String site = n.has("siteId") ? n.get("siteId").getAsString() : null;
        for (Connection c : connections) {
            if (type.equals("SITES") ? c.gateway : site != null && c.sites.contains(site)) c.send(n);
        }
    }

    static JSONObject toOrgJson(JsonObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- REST ----

    class RestServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest q, HttpServletResponse r) throws IOException {
            String path = q.getPathInfo() == null ? "" : q.getPathInfo();
            try {
                if (path.equals("/capabilities") && q.getMethod().equals("GET")) {
                    JsonObject body = new JsonObject();
                    body.addProperty("status", "success");
                    body.add("result", GatewayApi.obj("capabilities", GatewayApi.arr(state.capabilities())));
                    json(r, 200, body);
                } else if (path.equals("/media") && q.getMethod().equals("GET")) {
                    getMedia(q, r);
                } else if (path.equals("/media") && q.getMethod().equals("POST")) {
                    postAudio(q, r);
                } else if (path.equals("/p2p") && q.getMethod().equals("POST")) {
                    p2p(q, r);
                } else {
                    json(r, 404, GatewayApi.error(-25, "No such path " + path));
                }
            } catch (GatewayApi.Refused e) {
                json(r, e.code == -10000 ? 401 : e.code == -64 ? 403 : 404, GatewayApi.error(e.code, e.getMessage()));
            }
        }
    }

    private Camera camera(HttpServletRequest q) {
        Session s = state.sessions.get(String.valueOf(q.getParameter("session")));
        if (s == null) throw new GatewayApi.Refused(-10000, "Invalid session");
        synchronized (state) {
            for (Camera c : s.site.cameras) if (c.id.equals(q.getParameter("cameraId"))) return c;
        }
        throw new GatewayApi.Refused(-25, "Camera not found");
    }

    private void getMedia(HttpServletRequest q, HttpServletResponse r) throws IOException {
        Camera c = camera(q);
        if ("mpd".equals(q.getParameter("format"))) {
            if (!c.online) throw new GatewayApi.Refused(-1, "Camera offline");
            state.record("mpd " + c.id + " " + q.getParameter("t"));
            if (c.mpdFailure > 0 && !"live".equals(q.getParameter("t"))) {
                json(r, c.mpdFailure, GatewayApi.error(-1, "Media server unavailable"));
                return;
            }
            r.setStatus(200);
            r.setContentType("application/dash+xml;charset=utf-8");
            r.getWriter().write(mpd(c, q.getParameter("session"), q.getParameter("t")));
        } else if ("meta".equals(q.getParameter("media"))) {
            state.record("meta " + c.id);
            r.setStatus(200);
            r.setContentType("application/x-ndjson;charset=utf-8");
            try {
                Streams.meta(r.getOutputStream(), c, System.currentTimeMillis());
            } catch (IOException gone) {
                // the client closed the stream
            }
        } else {
            // A representation's stream (ctx), or the manual stream (quality, size), in the media host's framing.
            if (!c.online) throw new GatewayApi.Refused(-1, "Camera offline");
            String ctx = String.valueOf(q.getParameter("ctx"));
            String t = q.getParameter("t");
            long start = System.currentTimeMillis(), end = 0;
            if (t != null && !t.equals("live")) {
                start = GatewayState.parseTime(t.split(",")[0]);
                end = -1;
                for (Recording rec : c.recordings) {
                    if (start >= state.at(rec.startMin) && start <= state.at(rec.endMin)) end = state.at(rec.endMin);
                }
                if (end < 0) throw new GatewayApi.Refused(-25, "No recording at " + t);
            }
            int w = c.width, h = c.height;
            if (ctx.equals("bg_lo") || "low".equals(q.getParameter("quality"))) {
                w /= 2;
                h /= 2;
            }
            if (ctx.startsWith("tile")) {
                w /= TILES;
                h /= TILES;
            }
            if (q.getParameter("size") != null) {
                String[] wh = q.getParameter("size").split(",");
                w = Integer.parseInt(wh[0]);
                h = Integer.parseInt(wh[1]);
            }
            boolean audio = ctx.startsWith("audio");
            if (audio && !c.microphone) throw new GatewayApi.Refused(-25, "No microphone");
            state.record("stream " + c.id + " " + (audio ? ctx : w + "x" + h) + (end > 0 ? " recorded" : " live"));
            r.setStatus(200);
            r.setContentType(audio ? "audio/webm" : "video/mp4");
            r.setHeader("x-avg-media-time", GatewayState.compact(start));
            try {
                if (audio) Streams.audio(r.getOutputStream(), c, start, end);
                else Streams.video(r.getOutputStream(), c, w, h, start, end);
            } catch (IOException gone) {
                // the client closed the stream
            }
        }
    }

    /** Tiles per side of a camera's picture in the MPD. */
    static final int TILES = 4;

    /**
     * The MPD: two full-frame video representations, tiles and, with a
     * microphone, audio; no video for a camera that serves JPEG images only.
     */
    String mpd(Camera c, String session, String t) {
        long start = System.currentTimeMillis(), end = 0;
        boolean live = t == null || t.equals("live");
        if (!live) {
            String[] parts = t.split(",");
            long at = GatewayState.parseTime(parts[0]);
            boolean next = parts.length > 1 && parts[1].equals("g");
            Recording found = null;
            for (Recording rec : c.recordings) {
                if ((at >= state.at(rec.startMin) && at <= state.at(rec.endMin)) || (next && state.at(rec.startMin) >= at
                        && (found == null || rec.startMin < found.startMin))) {
                    found = rec;
                    if (!next) break;
                }
            }
            if (found == null) throw new GatewayApi.Refused(-25, "No recording at " + t);
            start = state.at(found.startMin);
            end = state.at(found.endMin);
        }
        String base = REST + "/media?session=" + session + "&amp;cameraId=" + c.id + "&amp;ctx=";
        String srd = "<SupplementalProperty schemeIdUri=\"urn:mpeg:dash:srd:2014\" value=\"0,0,0," + c.width + "," + c.height + "," + c.width + "," + c.height + "\"/>";
        StringBuilder x = new StringBuilder();
        x.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        x.append("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" type=\"")
                .append(live ? "dynamic" : "static").append("\" minBufferTime=\"PT1S\" availabilityStartTime=\"")
                .append(GatewayState.isoSeconds(start)).append('"');
        if (!live) {
            x.append(" availabilityEndTime=\"").append(GatewayState.isoSeconds(end))
                    .append("\" mediaPresentationDuration=\"PT").append((end - start) / 1000).append("S\"");
        }
        x.append(">\n <Period>\n");
        if (!c.jpegOnly) {
            x.append("  <AdaptationSet>\n   ").append(srd).append('\n');
            x.append(representation("bg_hi", c.width, c.height, base));
            x.append(representation("bg_lo", c.width / 2, c.height / 2, base));
            x.append("  </AdaptationSet>\n");
            // Full-resolution tiles, TILES x TILES of them, each in its own adaptation set.
            int tw = c.width / TILES, th = c.height / TILES;
            for (int i = 0; i < TILES * TILES; i++) {
                x.append("  <AdaptationSet>\n   <SupplementalProperty schemeIdUri=\"urn:mpeg:dash:srd:2014\" value=\"0,")
                        .append(i % TILES * tw).append(',').append(i / TILES * th).append(',').append(tw).append(',').append(th)
                        .append(',').append(c.width).append(',').append(c.height).append("\"/>\n")
                        .append(representation("tile" + i, tw, th, base)).append("  </AdaptationSet>\n");
            }
        }
        if (c.microphone) {
            x.append("  <AdaptationSet>\n   <SupplementalProperty schemeIdUri=\"urn:avg:audiotrack:v1\" value=\"mic00\"/>\n")
                    .append("   <Representation id=\"audio0\" bandwidth=\"64000\" mimeType=\"audio/webm\" codecs=\"opus\" audioSamplingRate=\"48000\"><BaseURL>")
                    .append(base).append("audio0</BaseURL></Representation>\n  </AdaptationSet>\n");
        }
        x.append(" </Period>\n</MPD>\n");
        return x.toString();
    }

    private static String representation(String id, int w, int h, String base) {
        return "   <Representation id=\"" + id + "\" bandwidth=\"" + (w * h * 2) + "\" width=\"" + w + "\" height=\"" + h
                + "\" mimeType=\"video/mp4\" codecs=\"avc1.42c01f\"><BaseURL>" + base + id + "</BaseURL></Representation>\n";
    }

    /** Talk-down: the codec probe (one byte) and the chunked upload; the bytes are counted and decoded per camera. */
    private void postAudio(HttpServletRequest q, HttpServletResponse r) throws IOException {
        Camera c = camera(q);
        String codec = String.valueOf(q.getContentType()).split(";")[0].trim();
        if (!c.speaker) throw new GatewayApi.Refused(-25, "No speaker");
        if (!c.audioCodecs.contains(codec)) {
            json(r, 415, GatewayApi.error(-1, "Unsupported codec " + codec));
            return;
        }
        long n = 0;
        byte[] buf = new byte[8192];
        short[] pcm = new short[0];
        OpusDecoder opus = codec.equals("audio/opus") ? opusDecoder() : null;
        try (InputStream in = q.getInputStream()) {
            // The client writes and flushes one packet per chunk, and a read returns at most one
            // chunk. An Opus packet is a header byte (8) and the encoded frame; the header alone
            // is a muted frame. PCMU is one G.711 mu-law byte per sample.
            for (int k; (k = in.read(buf)) > 0; ) {
                n += k;
                synchronized (state) {
                    c.talkdownCodec = codec;
                    c.talkdownBytes += k;
                }
                short[] samples = new short[opus == null ? k : 5760];
                int count = k;
                if (opus == null) {
                    for (int i = 0; i < k; i++) samples[i] = ulaw(buf[i]);
                } else {
                    try {
                        count = k > 1 ? opus.decode(buf, 1, k - 1, samples, 0, samples.length, false) : 0;
                    } catch (OpusException e) {
                        throw new IOException("undecodable Opus packet of " + k + " bytes", e);
                    }
                }
                pcm = append(pcm, samples, count);
            }
        }
        synchronized (state) {
            c.talkdownPcm = append(c.talkdownPcm, pcm, pcm.length);
        }
        state.record("talkdown " + c.id + " " + codec + " " + n);
        r.setStatus(200);
    }

    private static OpusDecoder opusDecoder() {
        try {
            return new OpusDecoder(48000, 1);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    private static short[] append(short[] a, short[] b, int count) {
        short[] r = Arrays.copyOf(a, a.length + count);
        System.arraycopy(b, 0, r, a.length, count);
        return r;
    }

    /** G.711 mu-law to linear 16-bit. */
    static short ulaw(byte b) {
        int u = ~b & 0xFF;
        int magnitude = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (short) ((u & 0x80) != 0 ? 0x84 - magnitude : magnitude - 0x84);
    }

    /** Direct WebRTC signalling: the offer is recorded and answered for a peer on this machine. */
    private void p2p(HttpServletRequest q, HttpServletResponse r) throws IOException {
        JsonObject body = JsonParser.parseString(new String(q.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject offer = body.getAsJsonObject("signaling").getAsJsonObject("p2pInfo").getAsJsonObject("sessionDescription");
        state.record("p2p offer");
        JsonObject sd = new JsonObject();
        sd.addProperty("type", "answer");
        sd.addProperty("sdp", offer.get("sdp").getAsString().replace("a=setup:actpass", "a=setup:active"));
        JsonObject cand = new JsonObject();
        cand.addProperty("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host");
        cand.addProperty("sdpMLineIndex", 0);
        cand.addProperty("sdpMid", "0");
        JsonArray cands = new JsonArray();
        cands.add(cand);
        JsonObject p2pInfo = new JsonObject();
        p2pInfo.add("sessionDescription", sd);
        p2pInfo.add("iceCandidates", cands);
        JsonObject signaling = new JsonObject();
        signaling.addProperty("provider", "direct");
        signaling.add("p2pInfo", p2pInfo);
        JsonObject out = new JsonObject();
        out.addProperty("status", "success");
        out.add("result", GatewayApi.obj("signaling", signaling));
        json(r, 200, out);
    }

    static void json(HttpServletResponse r, int status, JsonObject body) throws IOException {
        r.setStatus(status);
        r.setContentType("application/json;charset=utf-8");
        r.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        GatewayServer s = start(port, Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA));
        System.out.println("Gateway stand-in on https://127.0.0.1:" + s.port() + "  certificate SHA-1 " + s.fingerprint());
        Thread.currentThread().join();
    }
}
