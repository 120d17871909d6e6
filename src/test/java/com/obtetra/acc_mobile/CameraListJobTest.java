/*
 * Drives the camera list under Robolectric against a local gateway server. Each test logs in,
 * selects the second tab, expands the site group at row 2 and reads the attached rows back by
 * title and thumbnail. titles(), thumbnail() and near() only read the rows the RecyclerView has
 * attached at that moment, so every check waits in AppDriver.idleUntil until the wanted state
 * appears. One test covers sorting, searching and the empty state. The other changes the gateway's
 * state and waits for the list to follow, through a pull-to-refresh or the gateway's
 * notifications.
 */
package com.obtetra.acc_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.host.HostTestRunner;
import com.obtetra.stubs.server.GatewayServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The camera list of the logged-in site. A tall screen lays out every row. */
@RunWith(HostTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class CameraListJobTest {
    /**
     * A new server is started before each test and stopped after it, so the two tests never share
     * gateway state.
     */
    private GatewayServer gw;
    /**
     * main and list are set only by openCameras(), so a test must call it before any helper that
     * reads the list or opens the menu.
     */
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        gw = GatewayServer.start(0);
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when the test fails, so the server's port is always released.
        gw.stop();
    }

    /** Logs in, opens the Cameras tab and expands the site's group (the default sort is by site). */
    private void openCameras() {
        main = AppDriver.startLoggedIn(gw).get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // The list is looked up only after the tab is selected.
        list = main.findViewById(R.id.fragment_cameralist_recyclerview);
        // Two rows stay in the list even when it is empty (see the empty-state check), so a third
        // child is the site's group row clicked next.
        AppDriver.idleUntil("the site group", () -> list.getChildCount() > 2, 10_000);
        list.getChildAt(2).performClick();
        // Five is the number of cameras the site starts with, so the wait ends once the whole
        // group is expanded.
        AppDriver.idleUntil("the cameras", () -> titles().size() >= 5, 10_000);
    }

    /** The cameras of the data file these tests use, and the one they add. */
    private static final List<String> KNOWN = List.of("Car park", "Front gate intercom", "Loading bay", "Lobby",
            "Warehouse dome", "Dome B", "Annex");

    /** The titles of the rows in order, of the cameras these tests know. */
    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.card_camera_textview_title);
            // Rows without a camera title view, and titles not in KNOWN, are skipped, so the
            // result holds only camera titles in on-screen order; rows off screen are missed,
            // which is why the screen is tall.
            if (t != null && KNOWN.contains(t.getText().toString())) out.add(t.getText().toString());
        }
        return out;
    }

    /**
     * Returns the named row's thumbnail bitmap, or null when no attached row has that title or its
     * drawable is not yet a BitmapDrawable; callers poll on the null until the image arrives.
     */
    private Bitmap thumbnail(String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(R.id.card_camera_textview_title);
            if (t != null && title.contentEquals(t.getText())) {
                ImageView image = row.findViewById(R.id.card_camera_imageview_thumbnail);
                return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
            }
        }
        return null;
    }

    /**
     * True when red, green and blue each differ from the expected colour by at most 7, ignoring
     * alpha; a red of 100 against 107 passes, against 108 fails.
     */
    private static boolean near(int colour, String expected) {
        int e = Color.parseColor(expected);
        return Math.abs(Color.red(colour) - Color.red(e)) < 8 && Math.abs(Color.green(colour) - Color.green(e)) < 8
                && Math.abs(Color.blue(colour) - Color.blue(e)) < 8;
    }

    /**
     * Opens the filter menu, then clicks the given row in the newest dialog; the fixed idles let
     * the dialog show and the list re-sort, and callers still poll for the new order.
     */
    private void sortBy(int row) {
        shadowOf(main).clickMenuItem(R.id.action_filter);
        AppDriver.idle(300);
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        AppDriver.idle(500);
    }

    private void search(String text) {
        // The search field lives in one of the list's own rows, so it is found through the list
        // rather than the activity.
        EditText field = list.findViewById(R.id.card_search_edit_text);
        field.setText(text);
        AppDriver.idle(500);
    }

    @Test
    public void camerasShowWithThumbnailsSortAndSearch() {
        openCameras();
        assertEquals(List.of("Car park", "Front gate intercom", "Loading bay", "Lobby", "Warehouse dome"), titles());
        // The thumbnail loads asynchronously, so the test waits for it before sampling pixel (2,
        // 2).
        AppDriver.idleUntil("Lobby's thumbnail", () -> thumbnail("Lobby") != null, 10_000);
        assertTrue(near(thumbnail("Lobby").getPixel(2, 2), "#2E5EAA"));
        // The Robolectric shadow's description records where the bitmap came from, so this checks
        // that the row shows the ic_offlinecam drawable.
        assertTrue(shadowOf(thumbnail("Loading bay")).getDescription().contains("ic_offlinecam"));

        sortBy(R.id.location_name_filter);
        // Both expected orders follow from the data file; changing that file means changing these
        // lists.
        AppDriver.idleUntil("sorted by location", () -> titles().equals(
                List.of("Front gate intercom", "Lobby", "Loading bay", "Warehouse dome", "Car park")), 10_000);
        sortBy(R.id.camera_name_filter);
        AppDriver.idleUntil("sorted by name", () -> titles().equals(
                List.of("Car park", "Front gate intercom", "Loading bay", "Lobby", "Warehouse dome")), 10_000);

        // Neither matching title contains the text, so the search also matches fields other than
        // the title.
        search("hall");
        AppDriver.idleUntil("the search's cameras", () -> titles().equals(List.of("Loading bay", "Warehouse dome")), 10_000);
        search("nothing like it");
        // With no match only the two fixed rows remain and the empty-state view shows.
        AppDriver.idleUntil("the empty state", () -> list.getChildCount() == 2
                && main.findViewById(R.id.fragment_cameralist_empty_state).getVisibility() == View.VISIBLE, 10_000);
    }

    /**
     * Drags the list down from its top and lets go, as a user pulls to refresh. Robolectric runs
     * the spinner's animation without drawing it, so the view's own onAnimationEnd, which the
     * drawn frame calls and the refresh listener hangs on, is called here when the animation ends.
     */
    private void pullToRefresh() throws Exception {
        ViewGroup layout = main.findViewById(R.id.fragment_cameralist_swipe_refresh_layout);
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Drags from y 50 down to 1250: moves at 60, 90 and on to 1230, with event times rising
        // with y so each move is later than the last, then the release at 1250.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int y = 60; y <= 1250; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1250, 0));
        // Child 1 of the layout is the view whose animation is treated as the spinner's.
        View spinner = layout.getChildAt(1);
        // Waits until the animation is gone or has ended, so onAnimationEnd is called only once
        // the spinner has finished.
        AppDriver.idleUntil("the spinner's animation", () -> spinner.getAnimation() == null || spinner.getAnimation().hasEnded(), 5_000);
        // View.onAnimationEnd is protected, so it is reached by reflection with setAccessible.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
    }

    @Test
    public void listFollowsTheGatewayOnRefreshAndNotifications() throws Exception {
        openCameras();
        // The field is written directly rather than through a GatewayState method, so the write
        // holds the state's monitor.
        synchronized (gw.state) {
            gw.state.camera("cam-3").name = "Dome B"; // renamed without a notification
        }
        // No notification went out, so only the refresh can bring the new name into the list.
        pullToRefresh();
        AppDriver.idleUntil("the refreshed name", () -> titles().contains("Dome B"), 10_000);

        // Nothing refreshes the list after this, so the new row and the removal must reach it
        // through the gateway's notifications.
        gw.state.addCamera("site-1", "cam-annex", "Annex", "Hall C");
        AppDriver.idleUntil("the new camera", () -> titles().contains("Annex"), 10_000);
        gw.state.removeCamera("cam-2");
        AppDriver.idleUntil("the removed camera gone", () -> !titles().contains("Car park"), 10_000);
        // Lobby's image is loaded first, so the check below sees it change to the offline
        // drawable.
        AppDriver.idleUntil("Lobby's thumbnail", () -> thumbnail("Lobby") != null, 10_000);
        gw.state.setCameraOnline("cam-1", false);
        AppDriver.idleUntil("Lobby offline", () -> thumbnail("Lobby") != null
                && shadowOf(thumbnail("Lobby")).getDescription().contains("ic_offlinecam"), 10_000);
    }
}
