/*
 * Helpers that walk the main screen's camera list to open a camera's live view and that send
 * touches to its controls. openController selects the second tab, waits for the site row and taps
 * it to expand, then waits for the camera row and taps that. It then builds CameraStreamActivity
 * from the intent that tap recorded. Row lookups search the list's attached children for a
 * TextView with the exact text, and every lookup and touch idles the looper so the UI updates
 * between steps.
 */
package com.obtetra.acc_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.acc_mobile.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opens a camera's live view from the camera list and works its controls as a user would. */
final class LiveView {
    private LiveView() {
    }

    /** Cameras tab, opens the site's group and taps the camera's row; returns the live view. */
    static CameraStreamActivity open(MainActivity main, String camera) {
        return openController(main, camera).get();
    }

    /** As open, with the live view's controller, so that a test can close it. */
    static ActivityController<CameraStreamActivity> openController(MainActivity main, String camera) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // Waits up to ten seconds for each row, since the list fills asynchronously.
        AppDriver.idleUntil("the camera list shows the site", () -> row(main, AppDriver.SITE) != null, 10_000);
        row(main, AppDriver.SITE).performClick();
        AppDriver.idleUntil("the camera list shows " + camera, () -> row(main, camera) != null, 10_000);
        row(main, camera).performClick();
        // The tap only records the start, so the activity is built and set up here from that
        // intent.
        Intent live = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(CameraStreamActivity.class, live).setup();
    }

    private static View row(MainActivity main, String text) {
        // Idles before each lookup so the polling loops that call row advance the UI.
        AppDriver.idle(100);
        return find(main.findViewById(R.id.fragment_cameralist_recyclerview), text);
    }

    /** The child of the list that shows the text, or null. */
    static View find(RecyclerView list, String text) {
        // A null list, as before the fragment has a view, yields null instead of throwing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        // Matches the whole text exactly. A TextView is not a ViewGroup, so the search stops at
        // it.
        if (v instanceof TextView) return text.contentEquals(((TextView) v).getText());
        if (!(v instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Waits until the live view shows the view with that id, and returns it. */
    static View waitFor(CameraStreamActivity live, int id) {
        // isShown requires the view and all its parents to be visible and attached, not merely
        // present in the tree.
        AppDriver.idleUntil("the live view shows " + live.getResources().getResourceEntryName(id), () -> {
            View v = live.findViewById(id);
            return v != null && v.isShown();
        }, 15_000);
        return live.findViewById(id);
    }

    /** A finger down on the view. */
    static void press(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
    }

    /** The finger lifted from the view. */
    static void release(View v) {
        touch(v, MotionEvent.ACTION_UP);
    }

    /** Down and up on the view, for controls that act on touches rather than clicks. */
    static void tap(View v) {
        press(v);
        release(v);
    }

    private static void touch(View v, int action) {
        // Touches the centre of the view.
        touch(v, action, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    /** A touch event at a point of the view. */
    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time equals its event time. It is recycled after
        // dispatch because obtain takes it from a pool.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        // The idle lets the control react before the next step.
        AppDriver.idle(200);
    }
}
