package com.obtetra.acc_mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obtetra.acc_mobile.activities.AlertDetailActivity;
import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.acc_mobile.commons.FcmMessagingService;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J17: the app launched from a push notification opens the alarm or the intercom call. */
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
}
