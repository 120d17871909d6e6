/*
 * Tests the Alerts tab against a fresh GatewayServer, with each test logging in itself. One test
 * checks a card's time, status and recorded thumbnail, then raises an alarm on the server and
 * follows both the banner and a card to the detail screen's intent. card, text and tap are shared
 * with AlertDetailJobTest.
 */
package com.obtetra.acc_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.activities.AlertDetailActivity;
import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.host.HostTestRunner;
import com.obtetra.stubs.server.GatewayServer;

import java.text.DateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The alarm list (the Alerts tab, the first one) and the in-app alarm banner. */
@RunWith(HostTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class AlarmListJobTest {
    private GatewayServer gw;

    @Before
    public void setUp() throws Exception {
        gw = GatewayServer.start(0);
    }

    @After
    public void tearDown() throws Exception {
        gw.stop();
    }

    /** The card of the named alarm in the list, or null. */
    static View card(RecyclerView list, String name) {
        // Only laid-out children are searched, so a card off screen gives null; the title must
        // match exactly.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.listitem_alert_info_title);
            if (title != null && name.contentEquals(title.getText())) return list.getChildAt(i);
        }
        return null;
    }

    static String text(View card, int id) {
        // The view with this id inside the card must be a TextView, or the cast throws.
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** A finger down and up at the view's centre, given to the view that handles the touch. */
    static void tap(View target, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // x and y are in target's own coordinates; callers pass the centre of a view measured
        // relative to target.
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle(300);
    }

    @Test
    public void alarmsShowAndANewOneRaisesTheBannerThatOpensIt() {
        MainActivity main = AppDriver.startLoggedIn(gw).get();
        RecyclerView list = main.findViewById(R.id.fragment_alertlist_recyclerview);
        AppDriver.idleUntil("the alarms", () -> card(list, "Door forced") != null, 10_000);
        View door = card(list, "Door forced");
        // Short formats in the default locale, the same ones the card is expected to use, so the
        // assertion holds in whatever locale the runner has.
        DateFormat date = DateFormat.getDateInstance(DateFormat.SHORT), time = DateFormat.getTimeInstance(DateFormat.SHORT);
        Date activated = new Date(gw.state.alarm("alarm-1").activations.get(0));
        assertEquals(date.format(activated) + " - " + time.format(activated), text(door, R.id.listitem_alert_info_detail));
        assertEquals("Status: Active", text(door, R.id.listitem_alert_info_status));
        assertEquals("Status: Acknowledged", text(card(list, "Motion in car park"), R.id.listitem_alert_info_status));
        ImageView thumbnail = door.findViewById(R.id.listitem_alert_info_camera_thumbnail_imageview);
        // Waits for a BitmapDrawable whose Robolectric bitmap description mentions bytes, so a
        // placeholder that is not such a bitmap keeps the wait going.
        AppDriver.idleUntil("the recorded thumbnail", () -> thumbnail.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()).getDescription().contains("bytes"), 10_000);

        // Returns the new alarm's id, which must come back as the intent's alert_id below.
        String id = gw.state.raiseAlarm("site-1", "Glass break", "cam-1");
        AppDriver.idleUntil("the new alarm's card", () -> card(list, "Glass break") != null, 10_000);
        TextView banner = main.findViewById(R.id.textView1);
        AppDriver.idleUntil("the banner", () -> "Alert: Glass break".contentEquals(banner.getText()), 10_000);
        View bannerView = main.findViewById(R.id.alert_banner);
        // Tapped through touch events at the centre of the banner, in the banner's own
        // coordinates.
        tap(bannerView, bannerView.getWidth() / 2f, bannerView.getHeight() / 2f);
        // getNextStartedActivity removes the intent it returns, so the one read after the card tap
        // below belongs to that tap alone.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertNotNull("tapping the banner opens the alarm", detail);
        assertEquals(AlertDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getStringExtra("alert_id"));

        View card = card(list, "Door forced");
        // The card's position is relative to the list, so the touch goes through the list's
        // dispatch to reach the card.
        tap(list, card.getLeft() + card.getWidth() / 2f, card.getTop() + card.getHeight() / 2f);
        detail = shadowOf(main).getNextStartedActivity();
        assertNotNull("tapping a card opens the alarm", detail);
        assertEquals("alarm-1", detail.getStringExtra("alert_id"));
    }
}
