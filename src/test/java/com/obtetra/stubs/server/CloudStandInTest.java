package com.obtetra.stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;

/** Checks the cloud stand-in: login sets the cookie, which then opens the profile. */
public class CloudStandInTest {
    @Test
    public void loginSetsACookieThatOpensTheProfile() throws Exception {
        CloudServer cloud = CloudServer.start(0);
        try {
            OkHttpClient http = GatewayStandInTest.trustAllClient();
            MediaType json = MediaType.get("application/json; charset=utf-8");
            String cookie;
            try (Response r = http.newCall(new Request.Builder().url(cloud.baseUrl() + "api/v1/Accounts/Login")
                    .post(RequestBody.create(json, "{\"email\":\"alice@example.test\",\"password\":\"alice-pass\"}")).build()).execute()) {
                assertEquals(200, r.code());
                cookie = r.header("Set-Cookie");
            }
            assertTrue(cookie, cookie.startsWith(CloudServer.COOKIE + "=") && cookie.contains("Expires="));
            try (Response r = http.newCall(new Request.Builder().url(cloud.baseUrl() + "api/v4/Accounts/Profile")
                    .header("Cookie", cookie.split(";")[0]).build()).execute()) {
                assertEquals(200, r.code());
                assertTrue(r.body().string().contains("\"EmailAddress\":\"alice@example.test\""));
            }
        } finally {
            cloud.stop();
        }
    }
}
