/*
 * Drives the saved-view screens under Robolectric the way a finger would, using synthetic touch
 * events for taps, drags and swipes, and finds rows, panels, frames and toolbar text in the live
 * view tree. Tests start from a resumed home screen. pickCameras and open pause and stop that home
 * controller and build the next activity from the intent it started, so home must be restarted and
 * resumed before the strip is used again, as create does. Every wait goes through AppDriver's idle
 * helpers and is bounded at 10 or 15 seconds.
 */
package com.obtetra.acc_mobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.acc_mobile.activities.SavedViewCreateActivity;
import com.obtetra.acc_mobile.activities.SavedViewStreamActivity;
import com.obtetra.acc_mobile.ui.SavedViewStreamPanel;
import com.obtetra.libampplayer.AMPContainer.AMPVideoFrame;
import com.obtetra.libampplayer.AMPPlayerView.AMPGlSurfaceView;
import com.obtetra.stubs.server.GatewayServer;
import com.obtetra.stubs.server.GatewayState;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The steps of the saved-view jobs that a user takes with a finger. */
final class SavedViewDriver {

    private SavedViewDriver() {
    }

    /**
     * Three more cameras on the gateway stand-in's site-1 (Workshop cam-6, Yard cam-7, Zone B
     * cam-8), so that seven are online; added before the app logs in.
     */
    static void addCameras(GatewayServer gw) {
        // Each row holds an id, a name and a colour, and every camera gets the same location and
        // model. They go into site-1's camera list in the gateway's state, so this must run before
        // the app logs in and reads that list.
        String[][] more = {{"cam-6", "Workshop", "#AA3344"}, {"cam-7", "Yard", "#33AA88"}, {"cam-8", "Zone B", "#8888AA"}};
        for (String[] m : more) {
            GatewayState.Camera camera = new GatewayState.Camera();
            camera.id = m[0];
            camera.name = m[1];
            camera.color = m[2];
            camera.location = "First floor";
            camera.model = "H5A-D";
            gw.state.site("site-1").cameras.add(camera);
        }
    }

    /** A finger's tap at the middle of the view: a disabled or unclickable view takes no click. */
    static void tap(View v) {
        // Both events use view-local coordinates at the centre, for example (100, 24) for a 200×48
        // view. The up comes 50 ms after the down, far short of a long press, so the view treats
        // the pair as a click.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        // The view posts its click instead of running it inside the up event, so this idle gives
        // the handler, and whatever it starts, time to run before the caller looks.
        AppDriver.idle(300);
    }

    /** Long-presses the list's item at one position and drags it onto the item at another. */
    static void drag(RecyclerView list, int from, int to) {
        // Both positions must be laid out on screen, because findViewByPosition returns null for
        // an item that is not.
        View a = list.getLayoutManager().findViewByPosition(from), b = list.getLayoutManager().findViewByPosition(to);
        float x0 = a.getLeft() + a.getWidth() / 2f, y0 = a.getTop() + a.getHeight() / 2f;
        // This is the offset between the two items' top-left corners, and the finger travels it
        // starting from the centre of the first item.
        float dx = b.getLeft() - a.getLeft(), dy = b.getTop() - a.getTop();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Holding still this long lets the long press start the drag before any move arrives.
        AppDriver.idle(800);
        // The dragged item's far edge must pass the target's before the target gives way. The
        // finger lifts at once: past the list's edge the helper scrolls on every frame.
        for (int i = 1; i <= 12; i++) {
            // There are twelve steps of a tenth each, so the finger overshoots to 120% of the
            // offset: with dy = 200 it moves 20, 40 … 240 pixels down.
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + dx * i / 10, y0 + dy * i / 10, 0));
        }
        // The up lands on the last move's point, 1.2 times the offset.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x0 + dx * 1.2f, y0 + dy * 1.2f, 0));
        // This gives the drop and the reorder that follows it time to finish.
        AppDriver.idle(500);
    }

    /** The list's row that shows the text somewhere in it, or null. */
    static View row(RecyclerView list, String text) {
        // Only the children currently laid out are searched, so a row scrolled out of view is not
        // found. A null list gives null.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Walks the view tree depth-first. A TextView matches only when its whole text equals the
     * string, so "Car" does not match "Car park". Views that are neither text nor groups never
     * match.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView) return text.contentEquals(((TextView) v).getText());
        if (!(v instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The Cameras tab's saved-view strip, once the camera list has shown it. */
    static RecyclerView strip(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // The strip's view may not exist right after the tab switch, so this waits up to 10
        // seconds for it.
        AppDriver.idleUntil("the saved-view strip", () -> main.findViewById(R.id.save_views) != null, 10_000);
        return main.findViewById(R.id.save_views);
    }

    /**
     * From the strip: "+" (or the empty strip's placeholder card), opens the site's group, picks the
     * cameras in order; returns the create screen, still on its camera selection.
     */
    static ActivityController<SavedViewCreateActivity> pickCameras(ActivityController<MainActivity> main, String... cameras) {
        RecyclerView strip = strip(main.get());
        View add = main.get().findViewById(R.id.add_view);
        // With no saved views the "+" button is not visible, and the strip's first child is the
        // placeholder card that starts creation instead.
        tap(add.getVisibility() == View.VISIBLE ? add : strip.getChildAt(0));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull("the strip opens the saved-view creation", next);
        // Home is paused and stopped as it would be behind the new screen, and it stays that way
        // until a caller restarts it.
        main.pause().stop();
        ActivityController<SavedViewCreateActivity> create = Robolectric.buildActivity(SavedViewCreateActivity.class, next).setup();
        RecyclerView list = create.get().findViewById(R.id.fragment_camera_selection_list_recyclerView);
        // The camera rows sit under the site's group row, which has to be tapped open first.
        AppDriver.idleUntil("the site's group", () -> row(list, AppDriver.SITE) != null, 10_000);
        tap(row(list, AppDriver.SITE));
        // Cameras are tapped in the given order, and that order sets the pick numbers they get (1,
        // 2, 3…).
        for (String camera : cameras) {
            AppDriver.idleUntil(camera, () -> row(list, camera) != null, 10_000);
            tap(row(list, camera));
        }
        return create;
    }

    /** On the preview page: Save, types the name and saves in the dialog. */
    static AlertDialog save(SavedViewCreateActivity create, String name) {
        // Save opens the naming dialog, which is the most recent dialog and so the one
        // getLatestDialog returns.
        tap(create.findViewById(R.id.menu_create_saved_view_save));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.sv_name)).setText(name);
        // The dialog is returned so the caller can inspect it after the positive button has acted.
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        return dialog;
    }

    /** Creates a saved view of the cameras through the strip and comes back to the home screen. */
    static void create(ActivityController<MainActivity> main, String name, String... cameras) {
        ActivityController<SavedViewCreateActivity> create = pickCameras(main, cameras);
        // Next moves from the camera selection to the preview page, where Save is.
        tap(create.get().findViewById(R.id.menu_create_saved_view_next));
        save(create.get(), name);
        // The create screen is destroyed and home is restarted and resumed, leaving home in the
        // resumed state that the next helper expects.
        create.pause().stop().destroy();
        main.restart().resume();
        // strip() reselects the Cameras tab on every poll. The wait ends once a card with exactly
        // this name is laid out.
        AppDriver.idleUntil("the strip shows " + name, () -> row(strip(main.get()), name) != null, 10_000);
    }

    /** Taps the named card in the strip and starts the saved-view screen it opens. */
    static ActivityController<SavedViewStreamActivity> open(ActivityController<MainActivity> main, String name) {
        // The card must be laid out in the strip, or row returns null and the tap has no view.
        tap(row(strip(main.get()), name));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull("the card opens its saved view", next);
        // This is the same hand-off as in pickCameras: home stays stopped until the caller
        // restarts it.
        main.pause().stop();
        return Robolectric.buildActivity(SavedViewStreamActivity.class, next).setup();
    }

    /** The panels of the saved view the pager shows now. */
    static RecyclerView page(SavedViewStreamActivity screen) {
        ViewPager pager = screen.findViewById(R.id.fragment_saved_views_view_pager);
        // The pager also keeps neighbouring pages as children. The shown page is the child whose
        // left edge equals the scroll offset, for example left 400 at scrollX 400 for the second
        // page of a pager 400 pixels wide. While the pager is settling no child lines up, and the
        // result is null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return (RecyclerView) pager.getChildAt(i);
        }
        return null;
    }

    /** The panel of the shown saved view that streams the camera, or null. */
    static SavedViewStreamPanel panel(SavedViewStreamActivity screen, String camera) {
        RecyclerView page = page(screen);
        for (int i = 0; page != null && i < page.getChildCount(); i++) {
            // Every child of a page is expected to hold a panel with a camera name. The first
            // panel whose name text equals the camera wins.
            SavedViewStreamPanel panel = page.getChildAt(i).findViewById(R.id.sv_tile_videoview);
            if (camera.contentEquals(((TextView) panel.findViewById(R.id.camera_name)).getText())) return panel;
        }
        return null;
    }

    /** The last video frame the panel's renderer was handed, or null. */
    static AMPVideoFrame frame(SavedViewStreamPanel panel) {
        AMPGlSurfaceView view = panel.findViewById(R.id.player_view);
        // The renderer keeps its frames in a map. Whichever entry comes first is taken, or null
        // while the map is empty.
        return view.mAMPGLRender.getFrames().values().stream().findFirst().orElse(null);
    }

    /** A finger's swipe across the pager to the next (or previous) saved view. */
    static void swipe(SavedViewStreamActivity screen, boolean toNext) {
        ViewPager pager = screen.findViewById(R.id.fragment_saved_views_view_pager);
        float w = pager.getWidth(), y = pager.getHeight() / 2f;
        // Swiping to the next view drags right to left, from 80% to 20% of the width, and to the
        // previous view the other way. On a pager 400 pixels wide that is 320 to 80.
        float from = toNext ? w * 0.8f : w * 0.2f, to = toNext ? w * 0.2f : w * 0.8f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Ten moves with short idles between them give the pager both a distance and a velocity to
        // page on.
        for (int i = 1; i <= 10; i++) {
            AppDriver.idle(10);
            pager.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
        // Robolectric draws no frames: the pager's settling scroll is stepped as frames would.
        for (int frame = 0; frame < 60; frame++) {
            AppDriver.idle(16);
            pager.computeScroll();
        }
        // A last idle lets work posted by the page change run.
        AppDriver.idle(100);
    }

    /** Swipes through the saved views until the one with the name shows. */
    static void swipeTo(SavedViewStreamActivity screen, String name) {
        // The subtitle reads position/count, so "2/3" gives at = 2 and count = 3.
        String[] page = ((TextView) screen.findViewById(R.id.toolbar_subtitle)).getText().toString().split("/");
        int at = Integer.parseInt(page[0]), count = Integer.parseInt(page[1]);
        // Swipes forward from the current position to the last view, then backward from the last
        // toward the first, stopping once the title starts with the name and a space. From "1/3"
        // to the third view this swipes forward twice. From "3/3" to the first view it skips the
        // forward loop and swipes back twice.
        for (int i = at; i < count && !title(screen).startsWith(name + " "); i++) swipe(screen, true);
        for (int i = count; i > 1 && !title(screen).startsWith(name + " "); i--) swipe(screen, false);
    }

    /** The toolbar's "more" icon: the action sheet of the shown saved view. */
    static Dialog more(SavedViewStreamActivity screen) {
        // The toolbar's third child is taken as its menu view, and that view's last child as the
        // "more" icon. The sheet the icon shows is the latest dialog.
        ViewGroup menu = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.toolbar)).getChildAt(2);
        tap(menu.getChildAt(menu.getChildCount() - 1));
        return ShadowDialog.getLatestDialog();
    }

    /** The title and subtitle the saved-view screen's toolbar shows. */
    static String title(SavedViewStreamActivity screen) {
        // The two parts are joined with a space, so "Back" and "2/2" give "Back 2/2". That is why
        // callers match the name followed by a space.
        return ((TextView) screen.findViewById(R.id.toolbar_title)).getText() + " "
                + ((TextView) screen.findViewById(R.id.toolbar_subtitle)).getText();
    }
}
