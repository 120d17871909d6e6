/*
 * Checks how the app handles push messages. MainActivity is launched with a push payload as
 * extras, and a payload is also delivered to FcmMessagingService while the app is in the
 * background. Each path must open the right screen with the right extras. A further test logs into
 * a site through a local gateway and checks that the push token is registered with, replaced at
 * and removed from the push service. That service is started once for the class. Its certificate
 * goes into a temporary PKCS12 trust store named by the JVM's javax.net.ssl properties, which are
 * cleared, and the server stopped, after all tests.
 */
package com.obtetra.acc_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.obtetra.acc_mobile.activities.AlertDetailActivity;
import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.acc_mobile.activities.SettingActivity;
import com.obtetra.acc_mobile.commons.FcmMessagingService;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.stubs.server.CloudServer;
import com.obtetra.stubs.server.GatewayServer;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Push messages, their notifications and the app launched from them; device registration. */
@RunWith(com.obtetra.host.HostTestRunner.class)
public class PushJobTest {
    /**
     * Both payloads are FCM data maps: an alarm with its id and site, and an intercom call naming
     * its device. Tests pick the expected branch by reference (data == ALARM), so these exact
     * instances must be iterated.
     */
    static final Map<String, String> ALARM = Map.of("type", "alarms", "name", "Door forced", "id", "alarm-7", "site_id", "site-1");
    static final Map<String, String> INTERCOM = Map.of("type", "intercom", "device_name", "Front gate", "device_id", "cam-3", "site_id", "site-1");

    @Test
    public void appLaunchedFromAPushOpensItsScreen() {
        AppDriver.startAndAcceptTerms();
        // new Map[] is a raw array, so each element is taken as Map<String, String> unchecked; the
        // same two payloads drive both branches below.
        for (Map<String, String> data : new Map[] {ALARM, INTERCOM}) {
            Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Each payload entry is copied into the launch intent as a String extra.
            data.forEach(launch::putExtra);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // MainActivity must hand off during setup: the next started activity is read at once,
            // with no idle.
            Intent next = shadowOf(main).getNextStartedActivity();
            if (data == ALARM) {
                assertEquals(AlertDetailActivity.class.getName(), next.getComponent().getClassName());
                assertEquals("alarm-7", next.getStringExtra("alert_id"));
                assertEquals("Door forced", next.getStringExtra("alert_name"));
            } else {
                assertEquals(CameraStreamActivity.class.getName(), next.getComponent().getClassName());
                assertEquals("cam-3", next.getStringExtra("idCamera"));
                // The notification type travels as the enum's ordinal int; the default of -1 makes
                // a missing extra fail the comparison.
                assertEquals(FcmMessagingService.FcmNotificationType.INTERCOM.ordinal(), next.getIntExtra("notificationType", -1));
            }
        }
    }

    @Test
    public void pushWhileInBackgroundPostsANotificationThatOpensItsScreen() throws Exception {
        ActivityController<MainActivity> main = AppDriver.startAndAcceptTerms();
        // Pausing and stopping the activity puts the app in the background before any message
        // arrives; the idle then runs pending work.
        main.pause().stop();
        AppDriver.idle(1500);
        FcmMessagingService service = Robolectric.buildService(FcmMessagingService.class).create().get();
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Map<String, String> data : new Map[] {ALARM, INTERCOM}) {
            // Each message carries only a data map, so the notification checked below must have
            // been built by the service.
            service.onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com").setData(data).build());
            AppDriver.idle(300);
            List<Notification> posted = shadowOf(nm).getAllNotifications();
            // The newest notification is taken because the previous payload's notification is
            // still in the list; it must be on the "Default" channel.
            Notification n = posted.get(posted.size() - 1);
            assertEquals("Default", n.getChannelId());
            // Sending the content intent starts the target activity, which is read from the
            // application's shadow because MainActivity is stopped.
            n.contentIntent.send();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (data == ALARM) {
                assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_notification_banner_placeholder, "Door forced"),
                        shadowOf(n).getContentText().toString());
                assertEquals(AlertDetailActivity.class.getName(), next.getComponent().getClassName());
                assertEquals("alarm-7", next.getStringExtra("alert_id"));
                assertEquals("Door forced", next.getStringExtra("alert_name"));
                assertEquals("site-1", next.getStringExtra("site_id"));
                assertEquals(true, next.getBooleanExtra("from_notification", false));
            } else {
                assertEquals(RuntimeEnvironment.getApplication().getString(R.string.intercom_notification_banner_placeholder, "Front gate"),
                        shadowOf(n).getContentText().toString());
                assertEquals(CameraStreamActivity.class.getName(), next.getComponent().getClassName());
                assertEquals("cam-3", next.getStringExtra("idCamera"));
                assertEquals("Front gate", next.getStringExtra("nameCamera"));
                assertEquals("site-1", next.getStringExtra("idSite"));
                assertEquals(FcmMessagingService.FcmNotificationType.INTERCOM.ordinal(), next.getIntExtra("notificationType", -1));
            }
        }
        // Two payloads must leave two notifications, so the second did not replace the first.
        assertEquals(2, shadowOf(nm).size());
    }

    /**
     * The push service: the cloud stand-in on port 443 under the app's default push host name
     * (stubs/host/hosts). The device trusts its certificate as an installed CA from before the
     * app starts, as the app's push client takes the platform's trust when it is built.
     */
    private static CloudServer push;

    @BeforeClass
    public static void startPushService() throws Exception {
        push = CloudServer.start(443);
        // The store is a temp file removed when the JVM exits; load(null, null) creates an empty
        // store for the server's certificate.
        File store = File.createTempFile("push-trust", ".p12");
        store.deleteOnExit();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("push", push.tls.certificate);
        try (FileOutputStream out = new FileOutputStream(store)) {
            // This password must match javax.net.ssl.trustStorePassword below, or the store cannot
            // be opened.
            ks.store(out, "trust".toCharArray());
        }
        // The JVM's default SSLContext reads these properties when it is first initialised, so a
        // context built before this point would not see them.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
    }

    @AfterClass
    public static void stopPushService() throws Exception {
        // Cleared so later test classes in the same JVM do not pick up this store.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        push.stop();
    }

    @Test
    public void siteLoginRegistersThePushTokenAndLogoutUnregistersIt() throws Exception {
        // A gateway for this test only, stopped in finally so a failing assertion does not leave
        // it running.
        GatewayServer gw = GatewayServer.start(0);
        try {
            ActivityController<MainActivity> main = AppDriver.startAndAcceptTerms();
            // Firebase hands the app its token.
            FcmMessagingService service = Robolectric.buildService(FcmMessagingService.class).create().get();
            // The token arrives before any site login, so registering it has to wait for the login
            // below.
            service.onNewToken("fcm-token-1");
            SettingActivity settings = AppDriver.openSettings(main.get()).get();
            AppDriver.addGateway(settings, gw);
            AppDriver.loginSite(settings, AppDriver.SITE, AppDriver.USER, AppDriver.PASSWORD);
            // The push service keys device records by token, so the lookup below uses the same
            // string.
            AppDriver.idleUntil("the token registered", () -> push.pushDevices.containsKey("fcm-token-1"), 10_000);
            // The stand-in runs outside the sandbox's class loader: its JSON is read back as text.
            JsonObject device = JsonParser.parseString(String.valueOf((Object) push.pushDevices.get("fcm-token-1"))).getAsJsonObject();
            // The record must name the FCM device type, the logged-in user and the site's domain.
            assertEquals("FCM", device.get("DeviceType").getAsString());
            assertEquals("ext-operator", device.get("UserId").getAsString());
            assertEquals("dom-1", device.get("DomainId").getAsString());

            // Firebase refreshes the token: the old one is removed and the new one registered.
            service.onNewToken("fcm-token-2");
            // Comparing with Set.of checks both that the new token is present and that the old one
            // is gone.
            AppDriver.idleUntil("the new token registered", () -> push.pushDevices.keySet().equals(Set.of("fcm-token-2")), 10_000);

            // Tapping the logged-in site's row opens an AlertDialog whose positive button logs
            // out.
            AppDriver.siteRow(settings, AppDriver.SITE).performClick();
            AppDriver.idle(300);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppDriver.idleUntil("logged out", () -> AppDriver.siteStatus(AppDriver.SITE) == Site.SiteStatus.AUTHENTICATION_REQUIRE, 10_000);
            // Logout must remove the current token, and that unregister must be the push service's
            // latest request.
            assertTrue(push.pushDevices.isEmpty());
            assertEquals("push-unregister fcm-token-2", push.records.get(push.records.size() - 1));
        } finally {
            gw.stop();
        }
    }
}
