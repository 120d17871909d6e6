/*
 * Tests the alarm detail screen against a GatewayServer. openAlarm taps a card on the home list
 * using AlarmListJobTest's helpers, then builds the detail activity from the started intent into
 * the detail field that text and act read. act presses an action and waits until both the server's
 * alarm state and the screen's status change. The tests cover paging through activations and the
 * clip intent, both answers of the grant-or-deny dialog, and actions the server refuses or the app
 * blocks.
 */
package com.obtetra.acc_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obtetra.acc_mobile.activities.AlertDetailActivity;
import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.host.HostTestRunner;
import com.obtetra.stubs.server.GatewayServer;
import com.obtetra.stubs.server.GatewayState;
import com.rd.PageIndicatorView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An alarm's detail: its activations, and the actions on it. */
@RunWith(HostTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class AlertDetailJobTest {
    private GatewayServer gw;
    /**
     * Set by openAlarm, so text and act need openAlarm first; a second openAlarm replaces it.
     */
    private AlertDetailActivity detail;

    @Before
    public void setUp() throws Exception {
        gw = GatewayServer.start(0);
    }

    @After
    public void tearDown() throws Exception {
        gw.stop();
    }

    /** From the home screen's alarm list, taps the named alarm's card and starts the screen it opens. */
    private void openAlarm(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.fragment_alertlist_recyclerview);
        AppDriver.idleUntil("the alarm " + name, () -> AlarmListJobTest.card(list, name) != null, 10_000);
        View card = AlarmListJobTest.card(list, name);
        AlarmListJobTest.tap(list, card.getLeft() + card.getWidth() / 2f, card.getTop() + card.getHeight() / 2f);
        // Taking the intent removes it from Robolectric's queue of started activities.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull("the card opens the alarm", next);
        // setup takes the screen through create, start and resume; the idle lets it load the
        // alarm.
        detail = Robolectric.buildActivity(AlertDetailActivity.class, next).setup().get();
        AppDriver.idle(300);
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private static String shown(long time) {
        // Uses the same short date and time formats as the screen, joined by " - ".
        Date d = new Date(time);
        return DateFormat.getDateInstance(DateFormat.SHORT).format(d) + " - " + DateFormat.getTimeInstance(DateFormat.SHORT).format(d);
    }

    /** Taps an action button and waits until the stand-in's alarm and the screen's status show the state. */
    private void act(int button, GatewayState.Alarm alarm, String state, String status) {
        detail.findViewById(button).performClick();
        // Both must hold: the server's state shows the request arrived, and the status text shows
        // the screen refreshed afterwards.
        AppDriver.idleUntil(status, () -> state.equals(alarm.state) && text(R.id.activity_alert_detail_status).equals(status), 10_000);
    }

    @Test
    public void activationsPageAndActionsChangeTheAlarm() {
        MainActivity main = AppDriver.startLoggedIn(gw).get();
        // Two retriggers on top of the first activation give three activations; times is read only
        // after both.
        gw.state.retriggerAlarm("alarm-1");
        gw.state.retriggerAlarm("alarm-1");
        GatewayState.Alarm alarm = gw.state.alarm("alarm-1");
        List<Long> times = alarm.activations;
        openAlarm(main, "Door forced");

        PageIndicatorView pages = detail.findViewById(R.id.activity_alert_detail_page_indicator);
        // The indicator opens on the newest activation, index 2.
        AppDriver.idleUntil("three activations", () -> pages.getCount() == 3, 10_000);
        assertEquals(2, pages.getSelection());
        assertEquals(shown(times.get(2)), text(R.id.activity_alert_detail_timestamp));
        // The left arrow steps back one page, to index 1 and the second activation's time.
        detail.findViewById(R.id.activity_alert_detail_left_pagination).performClick();
        AppDriver.idle(500);
        assertEquals(1, pages.getSelection());
        assertEquals(shown(times.get(1)), text(R.id.activity_alert_detail_timestamp));

        ViewPager pager = detail.findViewById(R.id.activity_alert_detail_recycler_view_container);
        // instantiateItem at the current position gives the fragment of the page on show, whose
        // view holds its thumbnail.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        View thumbnail = page.getView().findViewById(R.id.listitem_alert_info_camera_thumbnail_imageview);
        thumbnail.performClick();
        Intent clip = shadowOf(detail).getNextStartedActivity();
        assertEquals(CameraStreamActivity.class.getName(), clip.getComponent().getClassName());
        assertEquals("cam-1", clip.getStringExtra("idCamera"));
        assertEquals(1, clip.getIntExtra("typeVideo", -1));
        // The clip starts 10 s before the shown activation and lasts 20 s; an activation at 100
        // 000 ms gives a start of 90 000 ms. These match the pre-recording and the 0:20 end that
        // AlarmClipJobTest sees.
        assertEquals(times.get(1) - 10_000, ((DateTime) clip.getSerializableExtra("timeRecordedStartTime")).getMillis());
        assertEquals(20_000, clip.getIntExtra("durationRecorded", -1));

        // The assign button toggles: the first press assigns the alarm to the logged-in user,
        // "operator", and relabels the button Unassign. The second press returns the alarm to
        // ACTIVE.
        act(R.id.activity_alert_detail_assign_button, alarm, "ASSIGNED", "Status: Assigned to you");
        assertEquals("operator", alarm.assignee);
        assertEquals("Unassign", text(R.id.activity_alert_detail_assign_button_textview));
        act(R.id.activity_alert_detail_assign_button, alarm, "ACTIVE", "Status: Active");
        // Acknowledge, then purge, each checked on both the server and the screen.
        act(R.id.activity_alert_detail_ack_button, alarm, "ACKNOWLEDGED", "Status: Acknowledged");
        act(R.id.activity_alert_detail_purge_button, alarm, "PURGED", "Status: Purged");
    }

    /** The latest dialog's message, after it has shown. */
    private static String dialogMessage() {
        // Waits for any dialog to be showing and returns the latest one's message, which is not
        // necessarily from the last click.
        AppDriver.idleUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10_000);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void grantOrDenyAlarmAsksWhatToDoAndAcknowledgesWithIt() {
        MainActivity main = AppDriver.startLoggedIn(gw).get();
        GatewayState.Alarm alarm = gw.state.alarm("alarm-gd");
        openAlarm(main, "Gate access request");
        detail.findViewById(R.id.activity_alert_detail_ack_button).performClick();
        // The message names the gate release; the positive button answers with a grant.
        assertTrue(dialogMessage().contains("Gate release"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idleUntil("acknowledged", () -> text(R.id.activity_alert_detail_status).equals("Status: Acknowledged"), 10_000);
        assertEquals("GRANT", alarm.permission);

        // A retrigger on the server brings the open screen back to Active without reopening it, so
        // the same screen can be acknowledged again.
        gw.state.retriggerAlarm("alarm-gd");
        AppDriver.idleUntil("active again", () -> text(R.id.activity_alert_detail_status).equals("Status: Active"), 10_000);
        detail.findViewById(R.id.activity_alert_detail_ack_button).performClick();
        dialogMessage();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idleUntil("acknowledged", () -> text(R.id.activity_alert_detail_status).equals("Status: Acknowledged"), 10_000);
        assertTrue(gw.state.records.toString(), gw.state.records.contains("alarm alarm-gd ACKNOWLEDGE DENY"));
    }

    @Test
    public void actionsTheGatewayRefusesShowTheError() {
        MainActivity main = AppDriver.startLoggedIn(gw).get();
        GatewayState.Alarm alarm = gw.state.alarm("alarm-1");
        openAlarm(main, "Door forced");
        AppDriver.idleUntil("the alarm's status", () -> text(R.id.activity_alert_detail_status).equals("Status: Active"), 10_000);
        // Both fields change while gw.state's monitor is held, so any code that locks it sees them
        // change together.
        synchronized (gw.state) { // another user claims it; the app has not heard yet
            alarm.state = "ASSIGNED";
            alarm.assignee = "guard";
        }
        detail.findViewById(R.id.activity_alert_detail_assign_button).performClick();
        // String.valueOf turns a missing toast's null into "null", so the wait goes on instead of
        // throwing.
        AppDriver.idleUntil("the error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Could not assign the alert: "), 10_000);
        detail.findViewById(R.id.activity_alert_detail_ack_button).performClick();
        // After the refused assign, acknowledging shows the grant-or-deny acknowledgement error,
        // and the assignee stays the other user.
        assertEquals(detail.getString(R.string.alert_grant_or_deny_ack_error_content), dialogMessage());
        assertEquals("guard", alarm.assignee);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);

        // a grant or deny alarm with no output to grant cannot be acknowledged here
        int sent = gw.state.records.size();
        openAlarm(main, "Visitor at gate");
        detail.findViewById(R.id.activity_alert_detail_ack_button).performClick();
        assertEquals(detail.getString(R.string.alert_grant_or_deny_ack_error_content), dialogMessage());
        // The alarm stays ACTIVE and no request reaches the server: the app refuses the
        // acknowledgement itself.
        assertEquals("ACTIVE", gw.state.alarm("alarm-2").state);
        assertEquals(sent, gw.state.records.size());
    }
}
