/*
 * Drives the pan-tilt-zoom controls of the "Car park" live view against a gateway stub that is
 * started before each test and stopped after it, and checks each action through the PTZ state the
 * stub keeps for camera "cam-2". Every test opens the view through openCarPark, then taps buttons,
 * picks rows from bottom sheets or touches the picture. It then idles until a field of that state
 * changes or a time limit passes. Tests that need a locked camera or fewer capabilities change ptz
 * before opening the view. lastMove and pick are the shared helpers for reading the move log and
 * choosing from a sheet.
 */
package com.obtetra.acc_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.host.HostTestRunner;
import com.obtetra.host.MediaHost;
import com.obtetra.host.ShadowAMPFFmpeg;
import com.obtetra.stubs.server.GatewayServer;
import com.obtetra.stubs.server.GatewayState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** PTZ control of the "Car park" camera from its live view. */
@RunWith(HostTestRunner.class)
@Config(shadows = ShadowAMPFFmpeg.class, qualifiers = "w400dp-h1200dp")
public class PtzJobTest {
    /**
     * A new stub per test, so one test's presets, locks and move log never reach the next.
     */
    private GatewayServer gw;
    /**
     * Tests seed this record and read it back, so the assertions hold only while "cam-2" is the
     * camera the app shows as "Car park".
     */
    private GatewayState.Ptz ptz;

    @Before
    public void setUp() throws Exception {
        MediaHost.registerDecoders();
        gw = GatewayServer.start(0);
        ptz = gw.state.camera("cam-2").ptz;
    }

    @After
    public void tearDown() throws Exception {
        gw.stop();
    }

    private CameraStreamActivity openCarPark() {
        // Waiting for the left PTZ button means the controls are on screen, since every test taps
        // or checks them right after opening.
        CameraStreamActivity live = LiveView.open(AppDriver.startLoggedIn(gw).get(), "Car park");
        LiveView.waitFor(live, R.id.ptz_btn_left);
        return live;
    }

    @Test
    public void presetTourAndLockFromTheLiveView() {
        CameraStreamActivity live = openCarPark();
        // In the default mode the left button opens the preset sheet, where "Ramp" is preset 2 in
        // the stub.
        LiveView.tap(live.findViewById(R.id.ptz_btn_left));
        pick(ShadowDialog.getLatestDialog(), "Ramp");
        AppDriver.idleUntil("the camera goes to preset 2", () -> Integer.valueOf(2).equals(ptz.preset), 5_000);

        LiveView.tap(live.findViewById(R.id.ptz_btn_right));
        pick(ShadowDialog.getLatestDialog(), "Perimeter");
        AppDriver.idleUntil("the camera runs tour 1", () -> Integer.valueOf(1).equals(ptz.tour), 5_000);
        // Opening the tour sheet again while a tour runs is how the stop button is reached.
        LiveView.tap(live.findViewById(R.id.ptz_btn_right));
        ShadowDialog.getLatestDialog().findViewById(R.id.stop_tour_btn).performClick();
        AppDriver.idleUntil("the tour stops", () -> ptz.tour == null, 5_000);

        live.findViewById(R.id.ptz_lock).performClick();
        // Both the stub's lock and the button's selected state must hold, so this wait gets 10
        // seconds instead of 5.
        AppDriver.idleUntil("the camera is locked and the screen shows it", () -> ptz.lockSession != null
                && live.findViewById(R.id.ptz_lock).isSelected(), 10_000);
        // A second click on the same toggle releases the lock.
        live.findViewById(R.id.ptz_lock).performClick();
        AppDriver.idleUntil("the camera is unlocked", () -> ptz.lockSession == null, 5_000);
    }

    @Test
    public void manualModeZoomsPansAndZoomsOutFully() {
        CameraStreamActivity live = openCarPark();
        live.findViewById(R.id.ptz_manual).performClick();
        // Lets the mode switch settle before the right button is reused for zoom.
        AppDriver.idle(300);
        LiveView.tap(live.findViewById(R.id.ptz_btn_right)); // now "zoom in": hold and release
        // A tap is a hold then a release, so the camera gets a zoom move and then a STOP; the zoom
        // is read only after the STOP.
        AppDriver.idleUntil("zoom in, then stop", () -> lastMove().contains("STOP"), 5_000);
        assertEquals(0.5, ptz.zoom, 1e-9);

        View root = live.getSupportFragmentManager().findFragmentByTag("LIVE_STREAM_FRAGMENT").getView();
        // Touches land at the centre of the width and a third of the way down the picture.
        float x = root.getWidth() / 2f, y = root.getHeight() / 3f;
        holdThenDragRight(root, x, y);
        // Letting go 100 px right of the start, where the drag ended, must send a STOP.
        LiveView.touch(root, MotionEvent.ACTION_UP, x + 100, y);
        AppDriver.idleUntil("the pan stops", () -> lastMove().contains("STOP"), 5_000);
        // The drag is purely horizontal, so tilt must stay at 0.
        assertEquals(0.0, ptz.tilt, 1e-9);

        LiveView.tap(live.findViewById(R.id.ptz_btn_1x));
        // The 1x button asks for a full zoom-out, which the move records as a zoomAmount of -1.
        AppDriver.idleUntil("the camera zooms out fully", () -> lastMove().contains("\"zoomAmount\":-1"), 5_000);
    }

    /** Dragging right, then as far left, turns the camera; letting go after a small last move stops it. */
    @Test
    public void reversedDragTurnsTheCameraAndLettingGoStopsIt() {
        CameraStreamActivity live = openCarPark();
        live.findViewById(R.id.ptz_manual).performClick();
        AppDriver.idle(300);
        View root = live.getSupportFragmentManager().findFragmentByTag("LIVE_STREAM_FRAGMENT").getView();
        float x = root.getWidth() / 2f, y = root.getHeight() / 3f;
        holdThenDragRight(root, x, y);
        // Moving from 100 px right to 100 px left of the start reverses the pan.
        LiveView.touch(root, MotionEvent.ACTION_MOVE, x - 100, y);
        AppDriver.idleUntil("the camera pans left", () -> lastMove().contains("\"panAmount\":-"), 5_000);
        LiveView.touch(root, MotionEvent.ACTION_MOVE, x - 5, y);
        // A 5 px offset gives a pan slower than 0.1, so its amount prints as "-0.0…", for example
        // -0.05; the prefix also rules out a faster pan such as -0.5.
        AppDriver.idleUntil("the camera pans slowly left", () -> lastMove().contains("\"panAmount\":-0.0"), 5_000);
        LiveView.touch(root, MotionEvent.ACTION_UP, x - 5, y);
        AppDriver.idleUntil("the pan stops", () -> lastMove().contains("STOP"), 5_000);
    }

    @Test
    public void cameraLockedByAnotherUserDisablesTheControlsAndKeepsTheLock() {
        // Set before opening, so the view loads with the camera already locked by another session.
        ptz.lockSession = "someone-else";
        CameraStreamActivity live = openCarPark();
        assertFalse(live.findViewById(R.id.ptz_btn_left).isEnabled());
        assertFalse(live.findViewById(R.id.ptz_manual).isEnabled());

        live.findViewById(R.id.ptz_lock).performClick();
        AppDriver.idleUntil("the unlock is refused", () -> live.getString(R.string.ptz_error_message_unlock_failed)
                .equals(ShadowToast.getTextOfLatestToast()), 5_000);
        // The refused unlock must leave the other session's lock in place.
        assertEquals("someone-else", ptz.lockSession);
    }

    @Test
    public void cameraWithPatternsOnlyOffersThemWithoutAStopButton() {
        // Without TOURS the right button lists patterns, where "Sweep" is pattern 1 in the stub.
        ptz.capabilities.remove("TOURS");
        CameraStreamActivity live = openCarPark();
        LiveView.tap(live.findViewById(R.id.ptz_btn_right));
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The stop button is checked for INVISIBLE specifically, not GONE.
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.stop_tour_btn).getVisibility());
        pick(sheet, "Sweep");
        AppDriver.idleUntil("the camera runs pattern 1", () -> Integer.valueOf(1).equals(ptz.pattern), 5_000);
    }

    /** Holds still for a second on the picture, then drags to the right: a continuous pan. */
    private void holdThenDragRight(View root, float x, float y) {
        LiveView.touch(root, MotionEvent.ACTION_DOWN, x, y);
        // 1100 ms is just past the one-second hold, so the move that follows is read as a
        // continuous pan.
        AppDriver.idle(1100);
        LiveView.touch(root, MotionEvent.ACTION_MOVE, x + 100, y);
        AppDriver.idleUntil("the camera pans right", () -> ptz.pan > 0, 5_000);
    }

    /** The last continuous move that the camera got; other records may follow it. */
    private String lastMove() {
        // reduce keeps the last matching record, or "" when there is none, so contains checks stay
        // false until a move arrives; for records [move A, lock, move B] it returns move B.
        return gw.state.records.stream().filter(r -> r.startsWith("ptz-move")).reduce("", (a, b) -> b);
    }

    private static void pick(Dialog sheet, String name) {
        // Gives the sheet's list time to lay out its rows before one is searched for by name.
        AppDriver.idle(100);
        View row = LiveView.find((RecyclerView) sheet.findViewById(R.id.recycler_view), name);
        // The message names the missing row when the sheet does not list it.
        assertNotNull("the sheet lists " + name, row);
        row.performClick();
        AppDriver.idle(300);
    }
}
