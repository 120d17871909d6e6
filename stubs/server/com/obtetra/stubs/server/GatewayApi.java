/*
 * Stand-in for the site gateway's request handling (socket.io namespace /mt/api/rt/v1): each event
 * the client emits is answered from GatewayState. Written from the
 * client's callers (networks/socket/io/SocketClient*.java, RequestFactory, models/response/*).
 * Transport-free, so a data-channel relay can reuse it: routes equal event names.
 */
package com.obtetra.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obtetra.stubs.server.GatewayState.Alarm;
import com.obtetra.stubs.server.GatewayState.Camera;
import com.obtetra.stubs.server.GatewayState.Named;
import com.obtetra.stubs.server.GatewayState.Output;
import com.obtetra.stubs.server.GatewayState.Recording;
import com.obtetra.stubs.server.GatewayState.Session;
import com.obtetra.stubs.server.GatewayState.Site;
import com.obtetra.stubs.server.GatewayState.User;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GatewayApi {

    /** What a connection lets the handler do besides answering. */
    public interface Connection {
        void subscribeGateway();

        void subscribeSite(String siteId);

        /** Runs after the acknowledgement has been sent. */
        void afterReply(Runnable r);
    }

    /** An action the state refuses; answered in the client's error shape. */
    static class Refused extends RuntimeException {
        final int code;

        Refused(int code, String name) {
            super(name);
            this.code = code;
        }
    }

    private final GatewayState state;

    public GatewayApi(GatewayState state) {
        this.state = state;
    }

    // Error codes the client translates (exception/SocketErrorBundle.java); the legacy table differs in two.
    private boolean legacy() {
        for (String c : state.capabilities()) {
            if (List.of("SOCKET_IO_V3", "AFT", "PTZ_LOCK", "TIMELINE_MULTI_LAYER", "TIMELINE_UMD",
                    "ACC_USERS_ADVANCED", "ACC_RESPONSE_CODES").contains(c)) return false;
        }
        return true;
    }

    private Refused notFound(String what) {
        return new Refused(legacy() ? -10010 : -25, what + " not found");
    }

    private Refused unreachable() {
        return new Refused(legacy() ? -203 : -337, "Site not reachable");
    }

    private static Refused denied(String why) {
        return new Refused(-64, why);
    }

    private static Refused failed(String why) {
        return new Refused(-1, why);
    }

    /** The ack payload for one request: a JsonObject, or byte[] for a JPEG. */
    public Object handle(String event, JsonObject q, Connection conn) {
        try {
            Object result = dispatch(event, q == null ? new JsonObject() : q, conn);
            if (result instanceof byte[] || result instanceof Raw) {
                return result instanceof Raw ? ((Raw) result).json : result;
            }
            JsonObject ok = new JsonObject();
            ok.addProperty("status", "success");
            ok.add("result", result == null ? new JsonObject() : (JsonElement) result);
            return ok;
        } catch (Refused r) {
            return error(r.code, r.getMessage());
        }
    }

    static JsonObject error(int code, String name) {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", String.valueOf(code));
        meta.addProperty("name", name);
        meta.addProperty("description", name);
        JsonObject e = new JsonObject();
        e.addProperty("status", "error");
        e.add("meta", meta);
        return e;
    }

    /** A reply sent as is, without the status envelope. */
    private static class Raw {
        final JsonObject json;

        Raw(JsonObject json) {
            this.json = json;
        }
    }

    private Object dispatch(String event, JsonObject q, Connection conn) {
        switch (event) {
            case "login": return login(q);
            case "logout": state.sessions.remove(str(q, "session")); return null;
            case "read-sites": return readSites();
            case "read-site": return readSite(q);
            case "read-capabilities": return obj("capabilities", arr(state.capabilities()));
            case "sub-notification": return subscribe(q, conn);
            case "read-cameras": return readCameras(q);
            case "read-camera": return readCamera(q);
            case "read-media": return readMedia(q);
            case "read-alarms": return readAlarms(q);
            case "read-alarm": return readAlarm(q);
            case "update-alarm": return updateAlarm(q);
            case "alarm-history": return alarmHistory(q);
            case "read-entity": return readEntity(q);
            case "read-timeline": return readTimeline(q);
            case "update-camera-trigger-digital-output": return trigger(q);
            case "update-camera-preset":
            case "update-camera-tour":
            case "update-camera-pattern":
            case "update-camera-tour-stop":
            case "update-camera-pan-tilt-zoom":
            case "update-camera-ptz-lock": return ptz(event, q);
            case "get-intercom-state": return intercomState(q);
            case "update-intercom": return updateIntercom(q);
            default: throw new Refused(-1, "Unknown request " + event);
        }
    }

    // ---- sessions and sites ----

    private JsonObject login(JsonObject q) {
        synchronized (state) {
            Site site = state.site(str(q, "siteId"));
            if (site == null) throw notFound("Site");
            if (!site.reachable) throw unreachable();
            User user = null;
            for (User u : site.users) if (u.username.equals(str(q, "username"))) user = u;
            for (User u : site.users) if (u.accessToken != null && u.accessToken.equals(str(q, "accessToken"))) user = u;
            if (user == null) throw new Refused(-10207, "Username not found");
            String password = user.accessToken != null && user.accessToken.equals(str(q, "accessToken")) ? user.password : str(q, "password");
            if (password == null || password.isEmpty()) {
                throw legacy() ? new Refused(-10212, "Empty password") : new Refused(-57, "Invalid credentials");
            }
            if (!password.equals(user.password)) throw new Refused(-57, "Invalid credentials");
            if (user.expired) throw new Refused(-1601, "Password expired");
            Session s = new Session(UUID.randomUUID().toString(), site, user);
            state.sessions.put(s.id, s);
            state.record("login " + site.id + " " + user.username);
            JsonObject r = new JsonObject();
            r.addProperty("session", s.id);
            r.addProperty("externalUserId", user.externalUserId);
            r.addProperty("domainId", user.domainId);
            return r;
        }
    }

    private Session session(JsonObject q) {
        Session s = state.sessions.get(String.valueOf(str(q, "session")));
        if (s == null) throw new Refused(-10000, "Invalid session");
        if (!s.site.reachable) throw unreachable();
        return s;
    }

    private JsonObject siteJson(Site s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("name", s.name);
        o.addProperty("isReachable", s.reachable);
        o.addProperty("reachable", s.reachable);
        return o;
    }

    private JsonObject readSites() {
        JsonArray a = new JsonArray();
        synchronized (state) {
            for (Site s : state.data.sites) a.add(siteJson(s));
        }
        return obj("sites", a);
    }

    private JsonObject readSite(JsonObject q) {
        synchronized (state) {
            for (Site s : state.data.sites) {
                if (s.id.equals(str(q, "id")) || s.name.equals(str(q, "name"))) return obj("site", siteJson(s));
            }
        }
        throw notFound("Site");
    }

    private JsonObject subscribe(JsonObject q, Connection conn) {
        if (!q.has("session")) {
            conn.subscribeGateway();
            return null;
        }
        Session s = session(q);
        conn.subscribeSite(s.site.id);
        conn.afterReply(() -> {
            state.push(state.notification("HELLO", s.site.id));
            state.push(state.notification("END_OF_CATALOG", s.site.id));
        });
        return null;
    }

    // ---- cameras ----

    private Camera camera(Session s, String id) {
        for (Camera c : s.site.cameras) if (c.id.equals(id)) return c;
        throw notFound("Camera");
    }

    private JsonObject cameraJson(Camera c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("location", c.location);
        o.addProperty("model", c.model);
        o.addProperty("recordedData", !c.recordings.isEmpty());
        o.addProperty("enableClientDewarping", c.fisheye);
        if (c.perspective != null) o.addProperty("perspective", c.perspective);
        o.addProperty("connected", c.online);
        o.addProperty("active", true);
        o.addProperty("defaultWidth", c.width);
        o.addProperty("defaultHeight", c.height);
        o.addProperty("connectionState", c.online ? "CONNECTED" : "DISCONNECTED");
        JsonArray links = new JsonArray();
        for (Output d : c.outputs) links.add(link(d.id, d.id, c.id, "DIGITAL_OUTPUT"));
        if (c.speaker) links.add(link(c.id + "-spk", c.id + "-spk", c.id, "AUDIO_OUTPUT"));
        if (c.microphone) links.add(link(c.id + "-mic", c.id + "-mic", c.id, "AUDIO_INPUT"));
        o.add("links", links);
        o.add("capabilities", obj("analytic", arr(c.analytics)));
        if (c.ptz != null) {
            JsonObject p = new JsonObject();
            p.addProperty("lockSessionId", c.ptz.lockSession);
            p.add("presets", named(c.ptz.presets));
            p.add("tours", named(c.ptz.tours));
            p.add("patterns", named(c.ptz.patterns));
            p.add("capabilities", arr(c.ptz.capabilities));
            o.add("ptzInfo", p);
        }
        return o;
    }

    private static JsonObject link(String id, String source, String target, String type) {
        JsonObject l = new JsonObject();
        l.addProperty("id", id);
        l.addProperty("source", source);
        l.addProperty("target", target);
        l.addProperty("type", type);
        return l;
    }

    private static JsonArray named(List<Named> list) {
        JsonArray a = new JsonArray();
        for (Named n : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id);
            o.addProperty("name", n.name);
            a.add(o);
        }
        return a;
    }

    private JsonObject readCameras(JsonObject q) {
        Session s = session(q);
        JsonArray a = new JsonArray();
        synchronized (state) {
            for (Camera c : s.site.cameras) a.add(cameraJson(c));
        }
        return obj("cameras", a);
    }

    private JsonObject readCamera(JsonObject q) {
        Session s = session(q);
        synchronized (state) {
            if (q.has("ids")) {
                JsonArray a = new JsonArray();
                for (JsonElement id : q.getAsJsonArray("ids")) {
                    for (Camera c : s.site.cameras) if (c.id.equals(id.getAsString())) a.add(cameraJson(c));
                }
                return obj("cameras", a);
            }
            return obj("camera", cameraJson(camera(s, str(q, "id"))));
        }
    }

    private Object readMedia(JsonObject q) {
        Session s = session(q);
        Camera c;
        synchronized (state) {
            c = camera(s, str(q, "cameraId"));
        }
        String format = str(q, "format");
        if ("spkc".equals(format)) {
            if (!c.speaker) return new Raw(error(-25, "No speaker"));
            JsonObject r = new JsonObject();
            r.addProperty("speakerEnabled", true);
            r.add("availableAudioCodecs", arr(c.audioCodecs));
            return new Raw(r);
        }
        if (!"jpeg".equals(format)) throw failed("Unsupported format " + format);
        if (!c.online) throw new Refused(-1, "Camera offline");
        long t = System.currentTimeMillis();
        if (q.has("t") && !"live".equals(str(q, "t"))) {
            t = GatewayState.parseTime(str(q, "t"));
            if (!recorded(c, t)) throw notFound("Recording");
        }
        int w = c.width, h = c.height;
        String size = str(q, "size");
        if (size != null) {
            String[] wh = size.split(",");
            int rw = Integer.parseInt(wh[0].trim()), rh = Integer.parseInt(wh[1].trim());
            if (rw > 0 && rh > 0) {
                w = rw;
                h = rh;
            }
        }
        synchronized (state) {
            c.jpegsServed++;
        }
        return Frames.jpeg(c, t, Math.min(w, 1920), Math.min(h, 1080));
    }

    boolean recorded(Camera c, long t) {
        for (Recording r : c.recordings) if (t >= state.at(r.startMin) && t <= state.at(r.endMin)) return true;
        return false;
    }

    private JsonObject readTimeline(JsonObject q) {
        Session s = session(q);
        long from = GatewayState.parseTime(str(q, "start")), to = GatewayState.parseTime(str(q, "end"));
        JsonArray timelines = new JsonArray();
        synchronized (state) {
            // Storage "LAYER_1" or "LAYER_2" asks for one layer; none (older gateways) or "ALL" for both.
            String storage = q.has("storage") ? str(q, "storage") : "";
            for (String id : str(q, "cameraIds").split(",")) {
                Camera c = camera(s, id.trim());
                List<Recording> recordings = new ArrayList<>(), motion = new ArrayList<>();
                if (!storage.equals("LAYER_2")) {
                    recordings.addAll(c.recordings);
                    motion.addAll(c.motion);
                }
                if (!storage.equals("LAYER_1")) recordings.addAll(c.archive);
                state.record("timeline " + c.id + " " + storage);
                JsonObject tl = new JsonObject();
                tl.addProperty("cameraId", c.id);
                tl.add("record", spans(recordings, from, to));
                tl.add("motion", spans(motion, from, to));
                tl.add("unloaded", new JsonArray());
                timelines.add(tl);
            }
        }
        return obj("timelines", timelines);
    }

    private JsonArray spans(List<Recording> recordings, long from, long to) {
        JsonArray a = new JsonArray();
        for (Recording r : recordings) {
            long start = Math.max(from, state.at(r.startMin)), end = Math.min(to, state.at(r.endMin));
            if (start < end) {
                JsonObject span = new JsonObject();
                span.addProperty("start", GatewayState.iso(start));
                span.addProperty("end", GatewayState.iso(end));
                a.add(span);
            }
        }
        return a;
    }

    private JsonObject readEntity(JsonObject q) {
        Session s = session(q);
        synchronized (state) {
            for (Camera c : s.site.cameras) {
                for (Output d : c.outputs) {
                    if (d.id.equals(str(q, "id"))) {
                        JsonObject e = new JsonObject();
                        e.addProperty("id", d.id);
                        e.addProperty("name", d.name);
                        return obj("entity", e);
                    }
                }
            }
        }
        throw notFound("Entity");
    }

    private JsonObject trigger(JsonObject q) {
        Session s = session(q);
        String id = q.has("entityId") ? str(q, "entityId") : str(q, "id");
        synchronized (state) {
            for (Camera c : s.site.cameras) {
                for (Output d : c.outputs) {
                    if (d.id.equals(id)) {
                        if (d.denied) throw denied("No permission to trigger " + d.name);
                        d.active = !d.active;
                        d.triggers++;
                        state.record("trigger " + d.id);
                        JsonObject r = new JsonObject();
                        r.addProperty("error", 0);
                        r.addProperty("cmdId", d.triggers);
                        return r;
                    }
                }
            }
        }
        throw notFound("Digital output");
    }

    // ---- PTZ ----

    private JsonObject ptz(String event, JsonObject q) {
        Session s = session(q);
        synchronized (state) {
            Camera c = camera(s, str(q, "id"));
            if (c.ptz == null) throw failed("Camera has no PTZ");
            GatewayState.Ptz p = c.ptz;
            if (p.lockSession != null && !p.lockSession.equals(s.id)) throw denied("PTZ locked by another user");
            switch (event) {
                case "update-camera-preset":
                    p.preset = known(p.presets, q.get("presetId").getAsInt(), "Preset");
                    p.tour = null;
                    p.pattern = null;
                    state.record("ptz-preset " + c.id + " " + p.preset);
                    break;
                case "update-camera-tour":
                    p.tour = known(p.tours, q.get("tourId").getAsInt(), "Tour");
                    p.pattern = null;
                    state.record("ptz-tour " + c.id + " " + p.tour);
                    break;
                case "update-camera-pattern":
                    p.pattern = known(p.patterns, q.get("patternId").getAsInt(), "Pattern");
                    p.tour = null;
                    state.record("ptz-pattern " + c.id + " " + p.pattern);
                    break;
                case "update-camera-tour-stop":
                    if (q.has("patternId")) p.pattern = null; else p.tour = null;
                    state.record((q.has("patternId") ? "ptz-pattern-stop " : "ptz-tour-stop ") + c.id);
                    break;
                case "update-camera-pan-tilt-zoom":
                    p.preset = null;
                    if (q.has("continuous")) {
                        JsonObject m = q.getAsJsonObject("continuous");
                        p.pan += num(m, "panAmount");
                        p.tilt += num(m, "tiltAmount");
                        p.zoom += num(m, "zoomAmount");
                        state.record("ptz-move " + c.id + " " + m);
                    } else {
                        p.lastFieldOfView = q.getAsJsonObject("fieldOfView");
                        state.record("ptz-fov " + c.id + " " + p.lastFieldOfView);
                    }
                    break;
                default: // update-camera-ptz-lock
                    boolean lock = q.get("lock").getAsBoolean();
                    p.lockSession = lock ? s.id : null;
                    state.record("ptz-lock " + c.id + " " + lock);
            }
        }
        return null;
    }

    private static int known(List<Named> list, int id, String what) {
        for (Named n : list) if (n.id == id) return id;
        throw new Refused(-25, what + " not found");
    }

    // ---- alarms ----

    private JsonObject alarmJson(Alarm a, Session s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("name", a.name);
        o.addProperty("state", a.state);
        o.addProperty("isAssignedToCurrentUser", s.user.username.equals(a.assignee));
        o.addProperty("timeOfLastStateChange", GatewayState.iso(a.lastChange));
        o.addProperty("type", a.type);
        o.add("associatedCameras", arr(a.cameras));
        o.addProperty("priority", a.priority);
        o.addProperty("isNoteRequired", a.noteRequired);
        o.addProperty("missedTriggers", Math.max(0, a.activations.size() - 1));
        o.addProperty("timeOfMostRecentActivation", GatewayState.iso(a.activations.get(a.activations.size() - 1)));
        if (a.lastAck > 0) o.addProperty("timeOfMostRecentAcknowledgement", GatewayState.iso(a.lastAck));
        if (a.lastPurge > 0) o.addProperty("timeOfMostRecentPurge", GatewayState.iso(a.lastPurge));
        o.addProperty("durationOfPreRecording", "PT10S");
        o.addProperty("durationOfPostRecording", "PT10S");
        o.add("digitalOutputsToActivate", arr(a.outputs));
        return o;
    }

    private Alarm alarm(Session s, String id) {
        for (Alarm a : s.site.alarms) if (a.id.equals(id)) return a;
        throw notFound("Alarm");
    }

    private JsonObject readAlarms(JsonObject q) {
        Session s = session(q);
        JsonArray a = new JsonArray();
        synchronized (state) {
            for (Alarm al : s.site.alarms) a.add(alarmJson(al, s));
        }
        return obj("alarms", a);
    }

    private JsonObject readAlarm(JsonObject q) {
        Session s = session(q);
        synchronized (state) {
            if (q.has("ids")) {
                JsonArray a = new JsonArray();
                for (JsonElement id : q.getAsJsonArray("ids")) {
                    for (Alarm al : s.site.alarms) if (al.id.equals(id.getAsString())) a.add(alarmJson(al, s));
                }
                return obj("alarms", a);
            }
            return obj("alarm", alarmJson(alarm(s, str(q, "id")), s));
        }
    }

    private JsonObject updateAlarm(JsonObject q) {
        Session s = session(q);
        String action = str(q, "action");
        Alarm a;
        synchronized (state) {
            a = alarm(s, str(q, "id"));
            String me = s.user.username;
            boolean mine = me.equals(a.assignee);
            switch (String.valueOf(action)) {
                case "CLAIM":
                    if (!a.state.equals("ACTIVE") && !(a.state.equals("ASSIGNED") && mine)) throw denied("Alarm cannot be claimed");
                    a.state = "ASSIGNED";
                    a.assignee = me;
                    break;
                case "UNCLAIM":
                    if (!a.state.equals("ASSIGNED") || !mine) throw denied("Alarm is not claimed by you");
                    a.state = "ACTIVE";
                    a.assignee = null;
                    break;
                case "ACKNOWLEDGE":
                    if (!a.state.equals("ACTIVE") && !(a.state.equals("ASSIGNED") && mine)) throw denied("Alarm cannot be acknowledged");
                    if (a.noteRequired && (str(q, "note") == null || str(q, "note").isEmpty())) throw failed("Note required");
                    if (a.type.equals("GRANTDENY") && str(q, "permission") == null) throw failed("Grant or deny required");
                    a.state = "ACKNOWLEDGED";
                    a.lastAck = System.currentTimeMillis();
                    break;
                case "PURGE":
                    if (!a.state.equals("ACKNOWLEDGED") && !a.state.equals("AUTOACKNOWLEDGED")) throw denied("Only acknowledged alarms can be purged");
                    a.state = "PURGED";
                    a.assignee = null;
                    a.lastPurge = System.currentTimeMillis();
                    break;
                default:
                    throw failed("Unknown action " + action);
            }
            a.lastChange = System.currentTimeMillis();
            if (q.has("note")) a.note = str(q, "note");
            if (q.has("permission")) a.permission = str(q, "permission");
            state.record("alarm " + a.id + " " + action + (q.has("permission") ? " " + str(q, "permission") : ""));
        }
        String siteId = s.site.id, id = a.id;
        state.notify("ALARMS", siteId, id);
        return null;
    }

    private JsonObject alarmHistory(JsonObject q) {
        Session s = session(q);
        long x = GatewayState.parseTime(str(q, "from")), y = GatewayState.parseTime(str(q, "to"));
        long from = Math.min(x, y), to = Math.max(x, y); // the client swaps them
        int limit = q.has("limit") ? Integer.parseInt(str(q, "limit")) : 10;
        JsonArray events = new JsonArray();
        synchronized (state) {
            List<Long> times = alarm(s, str(q, "id")).activations;
            for (int i = times.size() - 1; i >= 0 && events.size() < limit; i--) {
                if (times.get(i) >= from && times.get(i) <= to) {
                    JsonObject e = new JsonObject();
                    e.addProperty("time", GatewayState.iso(times.get(i)));
                    e.addProperty("type", "TRIGGERED");
                    events.add(e);
                }
            }
        }
        return obj("events", events);
    }

    // ---- intercom ----

    private Object intercomState(JsonObject q) {
        Session s = session(q);
        synchronized (state) {
            Camera c = camera(s, str(q, "id"));
            if (!c.intercom) throw notFound("Intercom");
            return obj("state", c.intercomState);
        }
    }

    private JsonObject updateIntercom(JsonObject q) {
        Session s = session(q);
        synchronized (state) {
            Camera c = camera(s, str(q, "id"));
            if (!c.intercom) throw notFound("Intercom");
            String action = str(q, "action");
            switch (String.valueOf(action)) {
                case "START":
                    if (!c.intercomState.equals("Pending")) throw failed("No call to answer");
                    c.intercomState = "Active";
                    break;
                case "END":
                case "IGNORE":
                    c.intercomState = "Idle";
                    break;
                default:
                    throw failed("Unknown action " + action);
            }
            state.record("intercom " + c.id + " " + action);
        }
        return null;
    }

    // ---- JSON helpers ----

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static double num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static JsonObject obj(String k, Object v) {
        JsonObject o = new JsonObject();
        if (v instanceof JsonElement) o.add(k, (JsonElement) v); else o.addProperty(k, String.valueOf(v));
        return o;
    }

    static JsonArray arr(List<String> list) {
        JsonArray a = new JsonArray();
        for (String s : list) a.add(s);
        return a;
    }
}
