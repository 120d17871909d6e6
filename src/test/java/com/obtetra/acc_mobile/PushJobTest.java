package com.obtetra.acc_mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.obtetra.acc_mobile.activities.AlertDetailActivity;
import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.acc_mobile.commons.FcmMessagingService;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J17: push messages, their notifications and the app launched from them; device registration. */
@RunWith(com.obtetra.host.HostTestRunner.class)
public class PushJobTest {
    static final Map<String, String> ALARM = Map.of("type", "alarms", "name", "Door forced", "id", "alarm-7", "site_id", "site-1");
    static final Map<String, String> INTERCOM = Map.of("type", "intercom", "device_name", "Front gate", "device_id", "cam-3", "site_id", "site-1");

    @Test
    public void appLaunchedFromAPushOpensItsScreen() {
        AppDriver.startAndAcceptTerms();
        for (Map<String, String> data : new Map[] {ALARM, INTERCOM}) {
            Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            data.forEach(launch::putExtra);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            Intent next = shadowOf(main).getNextStartedActivity();
            if (data == ALARM) {
                assertEquals(AlertDetailActivity.class.getName(), next.getComponent().getClassName());
                assertEquals("alarm-7", next.getStringExtra("alert_id"));
                assertEquals("Door forced", next.getStringExtra("alert_name"));
            } else {
                assertEquals(CameraStreamActivity.class.getName(), next.getComponent().getClassName());
                assertEquals("cam-3", next.getStringExtra("idCamera"));
                assertEquals(FcmMessagingService.FcmNotificationType.INTERCOM.ordinal(), next.getIntExtra("notificationType", -1));
            }
        }
    }

    @Test
    public void pushWhileInBackgroundPostsANotificationThatOpensItsScreen() throws Exception {
        ActivityController<MainActivity> main = AppDriver.startAndAcceptTerms();
        main.pause().stop();
        AppDriver.idle(1500);
        FcmMessagingService service = Robolectric.buildService(FcmMessagingService.class).create().get();
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Map<String, String> data : new Map[] {ALARM, INTERCOM}) {
            service.onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com").setData(data).build());
            AppDriver.idle(300);
            List<Notification> posted = shadowOf(nm).getAllNotifications();
            Notification n = posted.get(posted.size() - 1);
            assertEquals("Default", n.getChannelId());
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
        assertEquals(2, shadowOf(nm).size());
    }
}
