/*
 * Stand-in for the cloud sign-in and organization service ("Blue"/ACS, bluenetworkclient) and for
 * the push service's device registration (networks/rest/HermesService). Not rebuilt: a plain HTTPS
 * JSON server on 127.0.0.1 over Jetty, answering the paths the client calls (BlueService.kt)
 * from a small data file (stubs/server/cloud.json).
 * Login sets a cookie with an expiry; the other calls require it.
 *
 * Command line: CloudServer <port> [data file]
 */
package com.obtetra.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CloudServer {
    public static final String DEFAULT_DATA = "stubs/server/cloud.json";
    public static final String COOKIE = "ACSAuth";

    public static class Tenant {
        public String tenantId, tenantName, tenantType, userId;
        public List<String> userRoles = new ArrayList<>();
    }

    public static class User {
        public String id, email, password, firstName, lastName, phone, domain, bearerToken;
        public boolean eulaAccepted = true, federated, profileComplete = true;
        public List<Tenant> tenants = new ArrayList<>();
        public String currentTenant;
    }

    public static class Data {
        public List<User> users = new ArrayList<>();
        /** Organization objects as the client reads them (PascalCase), by Id. */
        public List<JsonObject> organizations = new ArrayList<>();
        /** Clusters by organization id; each may carry "Signaling" for InitiateP2P. */
        public Map<String, List<JsonObject>> clusters = new ConcurrentHashMap<>();
        public List<String> regions = new ArrayList<>();
        public double cookieHours = 8;
    }

    private static class CookieSession {
        final User user;
        final long expires;

        CookieSession(User user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    public final Data data;
    /** Also valid for the push service's default host, which stubs/host/hosts points at 127.0.0.1. */
    public final Tls tls = new Tls("127.0.0.1", "push.example");
    /** Every call that changes something, in order, e.g. "login alice@…", "switch org-2", "logout". */
    public final List<String> records = new CopyOnWriteArrayList<>();
    /** Push registrations by DeviceId (the body the client posted); DELETE removes them. */
    public final Map<String, JsonObject> pushDevices = new ConcurrentHashMap<>();
    private final Map<String, CookieSession> cookies = new ConcurrentHashMap<>();
    private Server jetty;
    private int port;

    public CloudServer(Data data) {
        this.data = data;
    }

    public static CloudServer start(int port) throws Exception {
        return start(port, Paths.get(DEFAULT_DATA));
    }

    public static CloudServer start(int port, Path dataFile) throws Exception {
        CloudServer s = new CloudServer(new Gson().fromJson(Files.readString(dataFile, StandardCharsets.UTF_8), Data.class));
        s.listen(port);
        return s;
    }

    public int port() {
        return port;
    }

    /** The base URL the app's cloud server setting takes (ends with '/'). */
    public String baseUrl() {
        return "https://127.0.0.1:" + port + "/";
    }

    public void stop() throws Exception {
        if (jetty != null) jetty.stop();
    }

    /** Makes every issued cookie invalid, as an expiry on the server side would. */
    public void expireCookies() {
        cookies.clear();
    }

    public User user(String email) {
        for (User u : data.users) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    void listen(int wanted) throws Exception {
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
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest q, HttpServletResponse r) throws IOException {
                handle(q, r);
            }
        }), "/*");
        jetty.setHandler(context);
        jetty.start();
        port = connector.getLocalPort();
    }

    private static final class Reply extends RuntimeException {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpServletRequest q, HttpServletResponse r) throws IOException {
        String path = q.getRequestURI();
        String m = q.getMethod();
        String raw = new String(q.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = raw.isBlank() ? new JsonObject() : JsonParser.parseString(raw).getAsJsonObject();
        Matcher x;
        JsonElement out;
        int status = 200;
        try {
            if (m.equals("POST") && path.equals("/api/v1/Accounts/Login")) {
                out = login(body, r);
            } else if (m.equals("POST") && path.equals("/api/v1/Accounts/FederatedLogin")) {
                out = federatedLogin(q, r);
            } else if (m.equals("POST") && path.equals("/api/v2/Accounts/VerifyUserLoginFederated")) {
                User u = user(first(body, "email", "Email", "userName", "UserName"));
                if (u == null || !u.federated) throw new Reply(404, reason("UserNotFederated"));
                JsonObject o = new JsonObject();
                o.addProperty("userName", u.email);
                o.addProperty("domain", u.domain);
                out = o;
            } else if (m.equals("GET") && path.equals("/api/v4/Accounts/Profile")) {
                out = profile(session(q).user);
            } else if (m.equals("GET") && path.equals("/api/v1/Utilities/Regions")) {
                out = regions();
            } else if (m.equals("GET") && path.equals("/api/v2/Accounts/Users")) {
                User u = session(q).user;
                JsonArray items = new JsonArray();
                for (Tenant t : u.tenants) {
                    JsonObject o = new JsonObject();
                    o.addProperty("TenantId", t.tenantId);
                    o.addProperty("TenantName", t.tenantName);
                    o.addProperty("TenantType", t.tenantType);
                    o.addProperty("UserId", t.userId);
                    o.addProperty("UserRoles", String.join(",", t.userRoles));
                    items.add(o);
                }
                out = page(items);
            } else if (m.equals("PUT") && (x = match("/api/v1/Accounts/Users/([^/]+)", path)) != null) {
                out = switchOrganization(session(q).user, x.group(1));
                status = 204;
            } else if (m.equals("POST") && path.equals("/api/v1/Accounts/Logout")) {
                CookieSession s = session(q);
                cookies.values().remove(s);
                records.add("logout " + s.user.email + " " + first(body, "deviceId", "DeviceId", "clientId"));
                out = null;
            } else if ((x = match("/api/v1/Organizations/([^/]+)", path)) != null && m.equals("GET")) {
                out = organization(session(q).user, x.group(1));
            } else if ((x = match("/api/v2/Organizations/([^/]+)/Clusters", path)) != null && m.equals("GET")) {
                organization(session(q).user, x.group(1));
                JsonArray items = new JsonArray();
                for (JsonObject c : data.clusters.getOrDefault(x.group(1), List.of())) {
                    JsonObject copy = c.deepCopy();
                    copy.remove("Signaling");
                    items.add(copy);
                }
                out = page(items);
            } else if ((x = match("/api/v2/Organizations/([^/]+)/CreateAccessToken", path)) != null && m.equals("POST")) {
                User u = session(q).user;
                organization(u, x.group(1));
                records.add("access-token " + x.group(1) + " " + body);
                JsonObject o = new JsonObject();
                o.addProperty("AccessToken", "stand-in." + UUID.randomUUID() + "." + u.id);
                out = o;
            } else if ((x = match("/api/v2/Organizations/([^/]+)/Clusters/([^/]+)/InitiateP2P", path)) != null && m.equals("POST")) {
                organization(session(q).user, x.group(1));
                out = null;
                for (JsonObject c : data.clusters.getOrDefault(x.group(1), List.of())) {
                    if (c.get("Id").getAsString().equals(x.group(2))) out = c.get("Signaling");
                }
                if (out == null) throw new Reply(404, reason("ClusterNotFound"));
                records.add("initiate-p2p " + x.group(2));
            } else if (path.equals("/api/v1/PushService/Devices") && (m.equals("POST") || m.equals("DELETE"))) {
                String device = first(body, "DeviceId");
                if (device == null) throw new Reply(400, reason("DeviceIdMissing"));
                if (m.equals("POST")) pushDevices.put(device, body); else pushDevices.remove(device);
                records.add((m.equals("POST") ? "push-register " : "push-unregister ") + device);
                out = null;
                status = 204;
            } else {
                throw new Reply(404, reason("NotFound"));
            }
        } catch (Reply e) {
            status = e.status;
            out = e.body;
        }
        r.setStatus(status);
        if (out != null && status != 204) {
            r.setContentType("application/json;charset=utf-8");
            r.getOutputStream().write(withCamelCase(out).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonElement login(JsonObject body, HttpServletResponse r) {
        User u = user(String.valueOf(first(body, "email", "Email", "userName", "UserName", "username")));
        if (u == null || u.federated || !String.valueOf(first(body, "password", "Password")).equals(u.password)) {
            throw new Reply(401, reason("InvalidCredentials"));
        }
        if (!u.eulaAccepted) throw new Reply(403, eula(u));
        issueCookie(u, r);
        records.add("login " + u.email);
        return reason("0");
    }

    private JsonElement federatedLogin(HttpServletRequest q, HttpServletResponse r) {
        String auth = String.valueOf(q.getHeader("Authorization"));
        User found = null;
        for (User u : data.users) if (u.federated && auth.equals("Bearer " + u.bearerToken)) found = u;
        if (found == null) throw new Reply(401, reason("InvalidToken"));
        if (!found.profileComplete) throw new Reply(409, reason("ProfileIncomplete"));
        if (!found.eulaAccepted) throw new Reply(403, eula(found));
        String token = issueCookie(found, r);
        records.add("federated-login " + found.email);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        return o;
    }

    private String issueCookie(User u, HttpServletResponse r) {
        String token = UUID.randomUUID().toString();
        long expires = System.currentTimeMillis() + (long) (data.cookieHours * 3_600_000L);
        cookies.put(token, new CookieSession(u, expires));
        String when = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(expires).atZone(ZoneOffset.UTC));
        r.addHeader("Set-Cookie", COOKIE + "=" + token + "; Expires=" + when + "; Path=/; Secure; HttpOnly");
        return token;
    }

    private CookieSession session(HttpServletRequest q) {
        String cookie = String.valueOf(q.getHeader("Cookie"));
        Matcher x = Pattern.compile(COOKIE + "=([^;\\s]+)").matcher(cookie);
        CookieSession s = x.find() ? cookies.get(x.group(1)) : null;
        if (s == null || s.expires < System.currentTimeMillis()) throw new Reply(401, reason("Unauthorized"));
        return s;
    }

    private JsonObject eula(User u) {
        JsonObject req = new JsonObject();
        req.addProperty("EulaUrl", baseUrl() + "eula.html");
        req.addProperty("AcceptanceUrl", baseUrl() + "api/v1/Accounts/EulaAcceptanceRequest");
        req.addProperty("SecurityToken", "eula-" + u.id);
        JsonObject o = reason("EulaNotAccepted");
        o.add("EulaApprovalRequest", req);
        return o;
    }

    private JsonObject profile(User u) {
        Tenant t = currentTenant(u);
        JsonObject p = new JsonObject();
        p.addProperty("Id", u.id);
        p.addProperty("FirstName", u.firstName);
        p.addProperty("LastName", u.lastName);
        p.addProperty("EmailAddress", u.email);
        p.addProperty("PhoneNumber", u.phone);
        p.addProperty("TenantId", t.tenantId);
        p.addProperty("TenantName", t.tenantName);
        p.addProperty("TenantType", t.tenantType);
        p.addProperty("Role", t.userRoles.isEmpty() ? null : t.userRoles.get(0));
        p.addProperty("TimeZone", "UTC");
        p.addProperty("CustomerTenantId", t.tenantId);
        p.addProperty("CustomerTenantName", t.tenantName);
        p.addProperty("CustomerTenantType", t.tenantType);
        p.addProperty("DefaultOrganization", u.tenants.get(0).tenantId);
        p.addProperty("DesiredCulture", "en-US");
        p.addProperty("IsUserLoginFederated", u.federated);
        p.add("Policies", new JsonArray());
        return p;
    }

    private Tenant currentTenant(User u) {
        for (Tenant t : u.tenants) if (t.tenantId.equals(u.currentTenant)) return t;
        return u.tenants.get(0);
    }

    private JsonObject organization(User u, String id) {
        boolean member = false;
        for (Tenant t : u.tenants) member |= t.tenantId.equals(id);
        if (!member) throw new Reply(403, reason("Forbidden"));
        for (JsonObject o : data.organizations) if (o.get("Id").getAsString().equals(id)) return o;
        throw new Reply(404, reason("OrganizationNotFound"));
    }

    private JsonObject switchOrganization(User u, String userId) {
        for (Tenant t : u.tenants) {
            if (t.userId.equals(userId)) {
                u.currentTenant = t.tenantId;
                records.add("switch " + t.tenantId);
                return null;
            }
        }
        throw new Reply(404, reason("UserNotFound"));
    }

    private JsonObject regions() {
        JsonObject map = new JsonObject();
        for (String name : data.regions) map.addProperty(name, baseUrl());
        JsonObject o = new JsonObject();
        o.addProperty("IsWorldwideCentral", true);
        o.addProperty("WorldwideCentral", baseUrl());
        o.add("RegionalDeployments", map);
        return o;
    }

    private static JsonObject page(JsonArray items) {
        JsonObject o = new JsonObject();
        o.add("Items", items);
        o.add("NextPageLink", null);
        o.addProperty("Count", items.size());
        return o;
    }

    private static JsonObject reason(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("ReasonCode", code);
        return o;
    }

    private static Matcher match(String regex, String path) {
        Matcher x = Pattern.compile(regex).matcher(path);
        return x.matches() ? x : null;
    }

    private static String first(JsonObject o, String... keys) {
        for (String k : keys) if (o.has(k) && !o.get(k).isJsonNull()) return o.get(k).getAsString();
        return null;
    }

    /** The client's models are PascalCase but some callers read camelCase: send both spellings. */
    static JsonElement withCamelCase(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(withCamelCase(x));
            return a;
        }
        if (!e.isJsonObject()) return e;
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
            String k = en.getKey();
            // region names are data, not field names
            JsonElement v = k.equals("RegionalDeployments") ? en.getValue() : withCamelCase(en.getValue());
            o.add(k, v);
            String camel = Character.toLowerCase(k.charAt(0)) + k.substring(1);
            if (!e.getAsJsonObject().has(camel)) o.add(camel, v);
        }
        return o;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        CloudServer s = start(port, Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA));
        System.out.println("Cloud stand-in on " + s.baseUrl());
        Thread.currentThread().join();
    }
}
