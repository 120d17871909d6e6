/*
 * Plays recorded video of the Lobby camera (cam-1) against a local gateway and follows it through
 * timeline scrubbing and the calendar picker. It checks both the rendered frames and the requests
 * the gateway logged. setUp starts the gateway, keeps its load time as the base of every expected
 * time, and changes a recording before logging in. drag moves the timeline with a touch gesture,
 * tapDay computes and taps a calendar cell, and drawnBars renders a view into a recording Canvas
 * to collect its colours. mpdRequested parses the gateway's request log to tell whether an MPD was
 * asked for inside a time window.
 */
package com.obtetra.acc_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.obtetra.acc_mobile.activities.CalendarActivity;
import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.acc_mobile.commons.TimelineView;
import com.obtetra.host.HostTestRunner;
import com.obtetra.host.MediaHost;
import com.obtetra.host.ShadowAMPFFmpeg;
import com.obtetra.libampplayer.AMPPlayerView.AMPGLRender;
import com.obtetra.libampplayer.AMPPlayerView.AMPGlSurfaceView;
import com.obtetra.stubs.server.GatewayServer;
import com.haibin.calendarview.MonthView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Recorded video with timeline and calendar, on a gateway at 6.14.4. */
@RunWith(HostTestRunner.class)
@Config(shadows = ShadowAMPFFmpeg.class, qualifiers = "w400dp-h1200dp")
public class RecordedJobTest {
    /**
     * One minute in milliseconds; expected times are written as loaded minus minutes, so loaded -
     * 150 * MIN is 9,000,000 ms before the gateway's load time.
     */
    private static final long MIN = 60_000;
    private GatewayServer gw;
    private MainActivity main;
    /**
     * The gateway's loadedAt, in epoch milliseconds; every time window the tests check is an
     * offset back from it.
     */
    private long loaded;

    @Before
    public void setUp() throws Exception {
        MediaHost.registerDecoders();
        gw = GatewayServer.start(0);
        loaded = gw.state.loadedAt;
        // The lobby camera is still recording.
        gw.state.camera("cam-1").recordings.get(1).endMin = 60;
        main = AppDriver.startLoggedIn(gw).get();
    }

    @After
    public void tearDown() throws Exception {
        gw.stop();
    }

    @Test
    public void recordedVideoFollowsTheTimelineAndTheCalendar() {
        ActivityController<CameraStreamActivity> controller = openCamera("Lobby");
        CameraStreamActivity stream = controller.get();
        // The live fragment's GL renderer must have frames before recorded mode is entered from
        // the menu.
        AppDriver.idleUntil("live frames", () -> !renderer(stream, "LIVE_STREAM_FRAGMENT").getFrames().isEmpty(), 15_000);
        assertTrue(shadowOf(stream).clickMenuItem(R.id.menu_live_action_go_to_recorded));
        AppDriver.idle(300);

        // The timeline of both storage layers, and the recording from 20 s ago playing.
        AMPGLRender render = renderer(stream, "RECORDED_STREAM_FRAGMENT");
        AppDriver.idleUntil("recorded frames", () -> !render.getFrames().isEmpty(), 15_000);
        assertTrue(gw.state.records.contains("timeline cam-1 LAYER_1"));
        assertTrue(gw.state.records.contains("timeline cam-1 LAYER_2"));
        assertTrue(gw.state.records.contains("stream cam-1 960x540 recorded"));
        TimelineView timeline = stream.findViewById(R.id.timeline_scale_container);
        // The timeline is drawn into a recording canvas; all three colours must be among its
        // filled rects and lines.
        Set<Integer> bars = drawnBars(timeline);
        assertTrue("recording, motion and second-layer stripes " + bars, bars.contains(TimelineView.COLOR_BAR_DEFAULT_CONTINUOUS_RECORDING)
                && bars.contains(TimelineView.COLOR_BAR_DEFAULT_MOTION) && bars.contains(STRIPES));

        // Scrub back to the earlier recording: its MPD at that time, then the next recording's.
        drag(timeline, (timeline.getPointedTime() - (loaded - 150 * MIN)) / timeline.getTimePerDistance());
        AppDriver.idleUntil("playback in the earlier recording", () -> !render.getFrames().isEmpty()
                && timeline.getPointedTime() > loaded - 180 * MIN && timeline.getPointedTime() < loaded - 120 * MIN, 15_000);
        // The plain request must fall between minutes -180 and -120, and the ",g" request within
        // 2000 ms after minute -120; the records list is the failure message, to show what was
        // asked.
        assertTrue(gw.state.records.toString(), mpdRequested(loaded - 180 * MIN, loaded - 120 * MIN, ""));
        assertTrue(gw.state.records.toString(), mpdRequested(loaded - 120 * MIN, loaded - 120 * MIN + 2000, ",g"));

        // The calendar: pick yesterday, apply, and the timeline returns to that day.
        stream.findViewById(R.id.view_recorded_util_button_calendar).performClick();
        // The calendar is started for a result; the test builds CalendarActivity from that intent
        // itself and stops the stream activity meanwhile.
        Intent pick = shadowOf(stream).getNextStartedActivityForResult().intent;
        controller.pause().stop();
        ActivityController<CalendarActivity> calendar = Robolectric.buildActivity(CalendarActivity.class, pick).setup();
        AppDriver.idle(500);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // When yesterday is in the previous month, as on the 1st, the calendar must page back
        // before the day can be tapped.
        if (yesterday.getMonthValue() != LocalDate.now().getMonthValue()) {
            calendar.get().findViewById(R.id.previousMonthBtn).performClick();
            AppDriver.idle(300);
        }
        tapDay(calendar.get(), yesterday);
        assertTrue(shadowOf(calendar.get()).clickMenuItem(R.id.action_calendar_done));
        // The calendar's result code and intent are delivered by hand, then the stream activity is
        // restarted and resumed to return to it.
        shadowOf(stream).receiveResult(pick, shadowOf(calendar.get()).getResultCode(), shadowOf(calendar.get()).getResultIntent());
        controller.restart().resume();
        AppDriver.idle(1000);
        // The pointed time becomes a date in the default zone, the same zone LocalDate.now() used
        // for yesterday.
        LocalDate shown = java.time.Instant.ofEpochMilli(timeline.getPointedTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        assertEquals(yesterday, shown);
    }

    /**
     * Compared against the paint colours the timeline draws, to find the stripe paint.
     */
    private static final int STRIPES = android.graphics.Color.parseColor("#48001527");

    @Test
    public void scrubToTimeWithoutRecordingShowsTheOverlayThenEntersTheNextRecording() {
        ActivityController<CameraStreamActivity> controller = openCamera("Lobby");
        CameraStreamActivity stream = controller.get();
        AppDriver.idleUntil("live frames", () -> !renderer(stream, "LIVE_STREAM_FRAGMENT").getFrames().isEmpty(), 15_000);
        shadowOf(stream).clickMenuItem(R.id.menu_live_action_go_to_recorded);
        AppDriver.idle(300);
        AMPGLRender render = renderer(stream, "RECORDED_STREAM_FRAGMENT");
        AppDriver.idleUntil("recorded frames", () -> !render.getFrames().isEmpty(), 15_000);

        // A minute before the recording that began an hour ago: nothing recorded there.
        TimelineView timeline = stream.findViewById(R.id.timeline_scale_container);
        // Same distance formula as above, aimed at loaded - 61 min.
        drag(timeline, (timeline.getPointedTime() - (loaded - 61 * MIN)) / timeline.getTimePerDistance());
        // The MPD at that time fails; then the first recording after it is asked for (",g").
        AppDriver.idleUntil("the next recording's MPD", () -> mpdRequested(loaded - 62 * MIN, loaded - 60 * MIN, ",g"), 15_000);
        AppDriver.idle(300);
        // Both checks use minutes -62 to -60, a one-minute margin on each side of the target.
        assertTrue(mpdRequested(loaded - 62 * MIN, loaded - 60 * MIN, ""));
        assertEquals(View.VISIBLE, stream.findViewById(R.id.fragment_recorded_stream_error_state).getVisibility());
        // The overlay must be visible with an empty title.
        assertEquals("", ((TextView) stream.findViewById(R.id.fragment_recorded_stream_error_state_title)).getText().toString());

        // The timeline moves on by itself until it reaches the recording, which then plays.
        render.clearData();
        // Idles 70 s, longer than the one-minute gap between the target and minute -60, before
        // polling.
        AppDriver.idle(70_000);
        AppDriver.idleUntil("playback in the next recording", () -> !render.getFrames().isEmpty()
                && timeline.getPointedTime() >= loaded - 60 * MIN, 15_000);
    }

    /** Whether the app asked the gateway for the camera's MPD at a time in [from, to] with the suffix. */
    private boolean mpdRequested(long from, long to, String suffix) {
        for (String r : gw.state.records) {
            // Only entries starting "mpd cam-1 2" count, the 2 being the first digit of the year.
            // An empty suffix matches every entry, so entries ending ",g" are excluded to tell a
            // plain request from a next-recording one.
            if (!r.startsWith("mpd cam-1 2") || !r.endsWith(suffix) || (suffix.isEmpty() && r.endsWith(",g"))) continue;
            // Characters 10 to 28 are the 19-character yyyyMMdd'T'HHmmss.SSS stamp right after
            // "mpd cam-1 ", read as UTC.
            long t = java.time.LocalDateTime.parse(r.substring(10, 29), java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss.SSS"))
                    .toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
            if (t >= from && t <= to) return true;
        }
        return false;
    }

    /** Draws the view as a frame would and returns the colours of its filled bars and lines. */
    private static Set<Integer> drawnBars(View v) {
        Set<Integer> colours = new HashSet<>();
        // Only drawRect(RectF, Paint) and drawLine are captured; neither calls super, so those
        // shapes never reach the bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                colours.add(paint.getColor());
            }

            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                colours.add(paint.getColor());
            }
        };
        // The view must have a nonzero size, or createBitmap above throws
        // IllegalArgumentException.
        v.draw(canvas);
        return colours;
    }

    /** One finger on the timeline moves right by dx pixels (back in time), in steps, and lifts. */
    private static void drag(View v, double dx) {
        // All events share down time t; moves follow 20 ms apart and the lift comes at 250 ms.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f, x = 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten equal steps of dx / 10; the view is drawn after each step, as between frames.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, (float) (x + dx * i / 10), y, 0));
            drawnBars(v);
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, (float) (x + dx), y, 0));
        // Gives the work that follows the lift time to run before the caller checks.
        AppDriver.idle(500);
    }

    /** Taps the day's cell of the calendar's month grid, drawn first as a frame would. */
    private static void tapDay(Activity calendar, LocalDate day) {
        MonthView month = findMonthView(calendar.getWindow().getDecorView(), day);
        assertNotNull(month);
        drawnBars(month);
        LocalDate first = day.withDayOfMonth(1);
        // The month grid is 7 by 6 equal cells.
        int cellW = month.getWidth() / 7, cellH = month.getHeight() / 6;
        // lead counts the cells before the 1st: a month starting on Wednesday with Monday weeks
        // gives lead 2, so its 10th is index 11, column 4 of row 1.
        int lead = 0;
        while (!first.minusDays(lead).getDayOfWeek().equals(weekStart())) lead++;
        int index = lead + day.getDayOfMonth() - 1;
        // The touch lands at the centre of that cell.
        float x = (index % 7) * cellW + cellW / 2f, y = (index / 7) * cellH + cellH / 2f;
        long t = SystemClock.uptimeMillis();
        month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle(300);
    }

    private static java.time.DayOfWeek weekStart() {
        // Calendar's first day 1 is Calendar.SUNDAY; any other value is taken as Monday.
        return java.util.Calendar.getInstance().getFirstDayOfWeek() == 1 ? java.time.DayOfWeek.SUNDAY : java.time.DayOfWeek.MONDAY;
    }

    private static MonthView findMonthView(View v, LocalDate day) {
        // Depth-first search returning the first MonthView that is shown and has a width, skipping
        // hidden or unlaid views.
        if (v instanceof MonthView && v.isShown() && v.getWidth() > 0) return (MonthView) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            MonthView m = findMonthView(((ViewGroup) v).getChildAt(i), day);
            if (m != null) return m;
        }
        return null;
    }

    private ActivityController<CameraStreamActivity> openCamera(String name) {
        return LiveView.openController(main, name);
    }

    private static AMPGLRender renderer(CameraStreamActivity stream, String fragment) {
        View root = stream.getSupportFragmentManager().findFragmentByTag(fragment).getView();
        // A tag with no matching fragment makes findFragmentByTag return null, and getView then
        // throws NullPointerException.
        return ((AMPGlSurfaceView) root.findViewById(R.id.glk_view)).mAMPGLRender;
    }
}
