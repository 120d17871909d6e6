/*
 * Stand-in for the site gateway's state (the gateway is a server that commands cameras; it is not
 * rebuilt). Read from a small JSON data file (stubs/server/gateway.json); GatewayApi answers the
 * client's requests from it and the methods below change it as tests need, pushing the
 * `notification` events the client listens for.
 */
package com.obtetra.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class GatewayState {

    public static class User {
        public String username, password, externalUserId, domainId;
        /** The cloud access token a cloud site's login carries instead of a username and password. */
        public String accessToken;
        public boolean expired;
    }

    public static class Named {
        public int id;
        public String name;
    }

    public static class Ptz {
        public List<Named> presets = new ArrayList<>(), tours = new ArrayList<>(), patterns = new ArrayList<>();
        public List<String> capabilities = new ArrayList<>();
        // what the camera is doing now
        public Integer preset, tour, pattern;
        public double pan, tilt, zoom;
        public String lockSession;
        public JsonObject lastFieldOfView;
    }

    public static class Output {
        public String id, name;
        /** The logged-in users have no permission to trigger it. */
        public boolean denied;
        public boolean active;
        public int triggers;
    }

    /** Minutes relative to the time the state was loaded (negative = in the past). */
    public static class Recording {
        public int startMin, endMin;
    }

    public static class Camera {
        public String id, name, location, model, color = "#406080";
        /** Mounting of a fisheye lens (CEILING, WALL or FLOOR); none for other cameras. */
        public String perspective;
        /** Serves JPEG images only: its MPD has no video. */
        public boolean jpegOnly;
        public int width = 1920, height = 1080;
        public boolean online = true, fisheye, speaker, microphone, intercom;
        public List<String> audioCodecs = new ArrayList<>(List.of("audio/pcmu", "audio/opus"));
        public List<String> analytics = new ArrayList<>();
        public JsonArray detections = new JsonArray();
        public Ptz ptz;
        public List<Output> outputs = new ArrayList<>();
        public List<Recording> recordings = new ArrayList<>();
        /** Motion spans, and recordings kept on the second storage layer (timeline layers, 6.14). */
        public List<Recording> motion = new ArrayList<>(), archive = new ArrayList<>();
        /** An HTTP status the camera's recorded MPD requests fail with (0: none), e.g. 503. */
        public int mpdFailure;
        // what the camera is doing now
        public String intercomState = "Idle";
        public long talkdownBytes;
        /** Every talk-down received, decoded to 16-bit samples (48 kHz for Opus, 8 kHz for PCMU). */
        public short[] talkdownPcm = new short[0];
        public int jpegsServed;
        public String talkdownCodec;
    }

    public static class Alarm {
        public String id, name, state = "ACTIVE", type = "NORMAL";
        public int priority = 1;
        public List<String> cameras = new ArrayList<>();
        public boolean noteRequired;
        public int activatedMin;
        public List<String> outputs = new ArrayList<>();
        // what happened to it
        public String assignee, note, permission;
        public List<Long> activations = new ArrayList<>();
        public long lastChange, lastAck, lastPurge;
    }

    public static class Site {
        public String id, name;
        public boolean reachable = true;
        public List<User> users = new ArrayList<>();
        public List<Camera> cameras = new ArrayList<>();
        public List<Alarm> alarms = new ArrayList<>();
    }

    public static class Data {
        public List<String> capabilities = new ArrayList<>();
        public List<Site> sites = new ArrayList<>();
    }

    public static class Session {
        public final String id;
        public final Site site;
        public final User user;

        Session(String id, Site site, User user) {
            this.id = id;
            this.site = site;
            this.user = user;
        }
    }

    public final Data data;
    /** Whole seconds, as the MPD and timeline times the client reads. */
    public final long loadedAt = System.currentTimeMillis() / 1000 * 1000;
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Every action the client asked for, in order, e.g. "ptz-preset C1 2", "trigger DO1". */
    public final List<String> records = new CopyOnWriteArrayList<>();
    /** Notifications pushed, and how many the client acknowledged. */
    public final List<JsonObject> notificationsSent = new CopyOnWriteArrayList<>();
    public final List<Object> notificationAcks = new CopyOnWriteArrayList<>();

    private volatile Consumer<JsonObject> notifier = n -> { };
    private int sequence, nextId = 1;

    public GatewayState(Data data) {
        this.data = data;
        for (Site s : data.sites) {
            for (Alarm a : s.alarms) {
                long t = at(a.activatedMin);
                a.activations.add(t);
                a.lastChange = t;
            }
        }
    }

    public static GatewayState load(Path file) throws IOException {
        return new GatewayState(new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class));
    }

    void setNotifier(Consumer<JsonObject> notifier) {
        this.notifier = notifier;
    }

    long at(int minutes) {
        return loadedAt + minutes * 60_000L;
    }

    // ---- look-ups ----

    public synchronized Site site(String id) {
        for (Site s : data.sites) if (s.id.equals(id)) return s;
        return null;
    }

    public synchronized Camera camera(String id) {
        for (Site s : data.sites) for (Camera c : s.cameras) if (c.id.equals(id)) return c;
        return null;
    }

    public synchronized Alarm alarm(String id) {
        for (Site s : data.sites) for (Alarm a : s.alarms) if (a.id.equals(id)) return a;
        return null;
    }

    synchronized Site siteOfCamera(String cameraId) {
        for (Site s : data.sites) for (Camera c : s.cameras) if (c.id.equals(cameraId)) return s;
        return null;
    }

    synchronized Site siteOfAlarm(String alarmId) {
        for (Site s : data.sites) for (Alarm a : s.alarms) if (a.id.equals(alarmId)) return s;
        return null;
    }

    public List<String> capabilities() {
        return Collections.unmodifiableList(data.capabilities);
    }

    /** Changes the capabilities the REST call answers (they pick the client's SocketClient version). */
    public synchronized void setCapabilities(List<String> capabilities) {
        data.capabilities = new ArrayList<>(capabilities);
    }

    synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    void record(String what) {
        records.add(what);
    }

    // ---- state changes tests call; each pushes the notification the client expects ----

    /** Raises a new ACTIVE alarm on a site; returns its id. */
    public String raiseAlarm(String siteId, String name, String cameraId) {
        Alarm a = new Alarm();
        synchronized (this) {
            a.id = newId("A-new-");
            a.name = name;
            if (cameraId != null) a.cameras.add(cameraId);
            long now = System.currentTimeMillis();
            a.activations.add(now);
            a.lastChange = now;
            site(siteId).alarms.add(a);
        }
        notify("ALARMS", siteId, a.id);
        return a.id;
    }

    /** Triggers an existing alarm again: back to ACTIVE with a new activation time. */
    public void retriggerAlarm(String alarmId) {
        synchronized (this) {
            Alarm a = alarm(alarmId);
            long now = System.currentTimeMillis();
            a.state = "ACTIVE";
            a.assignee = null;
            a.activations.add(now);
            a.lastChange = now;
        }
        notify("ALARMS", siteOfAlarm(alarmId).id, alarmId);
    }

    public void setCameraOnline(String cameraId, boolean online) {
        synchronized (this) {
            camera(cameraId).online = online;
        }
        notify("CAMERAS", siteOfCamera(cameraId).id, cameraId);
    }

    /** A camera joins a site. */
    public void addCamera(String siteId, String cameraId, String name, String location) {
        Camera c = new Camera();
        c.id = cameraId;
        c.name = name;
        c.location = location;
        c.model = "H5A-B";
        synchronized (this) {
            site(siteId).cameras.add(c);
        }
        notify("CAMERAS", siteId, cameraId);
    }

    /** A camera leaves its site; the notification names it, and reading it finds nothing. */
    public void removeCamera(String cameraId) {
        Site s = siteOfCamera(cameraId);
        synchronized (this) {
            s.cameras.remove(camera(cameraId));
        }
        notify("CAMERAS", s.id, cameraId);
    }

    public void renameCamera(String cameraId, String name) {
        synchronized (this) {
            camera(cameraId).name = name;
        }
        notify("CAMERAS", siteOfCamera(cameraId).id, cameraId);
    }

    public void setSiteReachable(String siteId, boolean reachable) {
        synchronized (this) {
            site(siteId).reachable = reachable;
        }
        notify("SITES", null, siteId);
    }

    /** Someone rings at an intercom camera: its state becomes "Pending" and a rule action is pushed. */
    public void startIntercomCall(String cameraId) {
        synchronized (this) {
            camera(cameraId).intercomState = "Pending";
        }
        JsonObject inner = new JsonObject();
        inner.addProperty("type", "RULE_ACTION_TYPE_VIDEO_INTERCOM_CALL");
        inner.addProperty("cameraId", cameraId);
        JsonObject n = notification("RULE_ACTION_CLIENT", siteOfCamera(cameraId).id);
        n.add("event", inner);
        push(n);
    }

    public void heartbeat(String siteId) {
        push(notification("HEARTBEAT", siteId));
    }

    // ---- notifications ----

    void notify(String type, String siteId, String... ids) {
        JsonObject n = notification(type, siteId);
        JsonArray a = new JsonArray();
        for (String id : ids) a.add(id);
        n.add("ids", a);
        if (ids.length == 1) n.addProperty("id", ids[0]);
        push(n);
    }

    synchronized JsonObject notification(String type, String siteId) {
        JsonObject n = new JsonObject();
        n.addProperty("type", type);
        if (siteId != null) n.addProperty("siteId", siteId);
        n.addProperty("sequence", String.valueOf(++sequence));
        n.addProperty("time", iso(System.currentTimeMillis()));
        return n;
    }

    void push(JsonObject n) {
        notificationsSent.add(n);
        notifier.accept(n);
    }

    // ---- time formats the client uses ----

    static String iso(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    static String isoSeconds(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    static String compact(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    /** Reads "yyyyMMddTHHmmss.SSSZ" or ISO-8601 (dashes and colons are dropped first). */
    static long parseTime(String s) {
        String c = s.replace("-", "").replace(":", "");
        String[] forms = {"yyyyMMdd'T'HHmmss.SSS'Z'", "yyyyMMdd'T'HHmmss'Z'"};
        for (String form : forms) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(form, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                f.setLenient(false);
                return f.parse(c).getTime();
            } catch (Exception ignored) {
            }
        }
        throw new IllegalArgumentException("bad time " + s);
    }
}
