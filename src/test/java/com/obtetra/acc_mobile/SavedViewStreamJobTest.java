/*
 * Runs the full saved-view jobs against the gateway server. One test opens a view and checks that
 * a video camera streams while a camera marked JPEG-only is polled for images. It then swipes to
 * the other view, reorders its panels by drag and opens a camera's live view from a panel. The
 * other test renames a view, adds a camera to it and removes a second view from the saved-view
 * screen, then checks the strip and the stored catalog. savedView reads the app's in-memory list,
 * while stored and named read the catalog reloaded from storage, so a change shown on screen can
 * be told apart from a change persisted.
 */
package com.obtetra.acc_mobile;

import static com.obtetra.acc_mobile.SavedViewDriver.frame;
import static com.obtetra.acc_mobile.SavedViewDriver.panel;
import static com.obtetra.acc_mobile.SavedViewDriver.row;
import static com.obtetra.acc_mobile.SavedViewDriver.tap;
import static com.obtetra.acc_mobile.SavedViewDriver.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.acc_mobile.activities.SavedViewStreamActivity;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.SystemCatalog;
import com.obtetra.acc_mobile.data.objects.SavedView.SVPanel;
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView;
import com.obtetra.host.HostTestRunner;
import com.obtetra.host.MediaHost;
import com.obtetra.host.ShadowAMPFFmpeg;
import com.obtetra.stubs.server.GatewayServer;
import com.obtetra.stubs.server.GatewayState;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Stream, reorder, rename, modify and remove saved views. */
@RunWith(HostTestRunner.class)
@Config(shadows = ShadowAMPFFmpeg.class, qualifiers = "w400dp-h1400dp")
public class SavedViewStreamJobTest {
    private GatewayServer gw;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        MediaHost.registerDecoders();
        gw = GatewayServer.start(0);
        SavedViewDriver.addCameras(gw);
        main = AppDriver.startLoggedIn(gw);
    }

    @After
    public void tearDown() throws Exception {
        gw.stop();
    }

    @Test
    public void panelsStreamOrPollImagesSwipeReorderAndOpenTheCamera() {
        SavedViewDriver.create(main, "Front", "Lobby", "Car park");
        SavedViewDriver.create(main, "Back", "Workshop", "Yard");
        GatewayState.Camera yard = gw.state.camera("cam-7");
        // Yard is marked JPEG-only after the views exist but before "Back" opens, so its panel
        // meets this from its first request.
        yard.jpegOnly = true;
        ActivityController<SavedViewStreamActivity> controller = SavedViewDriver.open(main, "Back");
        SavedViewStreamActivity screen = controller.get();
        assertTrue(title(screen), title(screen).startsWith("Back "));
        AppDriver.idleUntil("video in the Workshop panel", () -> frame(panel(screen, "Workshop")) != null, 15_000);
        // This snapshots the count so far. More than two further images show that polling repeats,
        // not that a single image loaded.
        int served = yard.jpegsServed;
        AppDriver.idleUntil("images polled into the Yard panel", () -> yard.jpegsServed > served + 2
                && ((ImageView) panel(screen, "Yard").findViewById(R.id.snap_shot_image_view)).getDrawable() instanceof BitmapDrawable, 15_000);
        // The server's records show Workshop (cam-6) streamed at 1920x1080 live, and that no
        // stream was ever requested for Yard (cam-7).
        assertTrue(gw.state.records.contains("stream cam-6 1920x1080 live"));
        assertTrue(gw.state.records.stream().noneMatch(r -> r.startsWith("stream cam-7")));
        assertNull("no video in a panel that polls images", frame(panel(screen, "Yard")));

        // swipe to the other view: its cameras stream
        SavedViewDriver.swipeTo(screen, "Front");
        assertTrue(title(screen), title(screen).startsWith("Front "));
        AppDriver.idleUntil("video in the Car park panel", () -> frame(panel(screen, "Car park")) != null, 15_000);
        // Lobby is cam-1, so its stream has started on the Front page too.
        assertTrue(gw.state.records.contains("stream cam-1 1920x1080 live"));

        // drag the first panel onto the second: the view keeps the new order
        SavedViewDriver.drag(SavedViewDriver.page(screen), 0, 1);
        assertEquals("Car park", ((TextView) SavedViewDriver.page(screen).getChildAt(0).findViewById(R.id.camera_name)).getText().toString());
        assertEquals(List.of("Car park", "Lobby"), cameraNames(savedView("Front")));

        // tapping a panel opens the camera's live view
        tap(panel(screen, "Car park"));
        // The intent targets the camera's live screen and carries Car park's id, cam-2.
        Intent live = shadowOf(screen).getNextStartedActivity();
        assertEquals(CameraStreamActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("cam-2", live.getStringExtra("idCamera"));
        controller.pause().stop().destroy();
    }

    /**
     * Returns the first view with exactly this name from the app's in-memory list, or null.
     */
    static SavedView savedView(String name) {
        for (SavedView view : MainController.Companion.getInstance().getAllSavedViewSync()) {
            if (name.equals(view.getName())) return view;
        }
        return null;
    }

    /**
     * Returns the camera names in panel order, which is the order the assertions compare.
     */
    static List<String> cameraNames(SavedView view) {
        List<String> names = new ArrayList<>();
        for (SVPanel panel : view.getPanels()) names.add(panel.getCamera().getName());
        return names;
    }

    /** The catalog the app archived, as loaded again from its storage. */
    static SystemCatalog stored() {
        // A fresh catalog loaded from the app's storage shows what was written there, apart from
        // any in-memory state.
        SystemCatalog stored = new SystemCatalog();
        stored.load(MainController.Companion.getInstance().getApplicationContext());
        return stored;
    }

    /**
     * Returns the first view matching the name exactly, or null.
     */
    static SavedView named(List<SavedView> views, String name) {
        for (SavedView view : views) if (name.equals(view.getName())) return view;
        return null;
    }

    @Test
    public void renameModifyCamerasAndRemoveShowInTheStripAndPersist() {
        SavedViewDriver.create(main, "Gate", "Lobby", "Car park");
        SavedViewDriver.create(main, "Rooms", "Workshop", "Yard");
        ActivityController<SavedViewStreamActivity> screen = SavedViewDriver.open(main, "Gate");
        // The "more" sheet on the saved-view screen offers rename, and the toolbar title updates
        // at once.
        SavedViewDriver.tap(SavedViewDriver.more(screen.get()).findViewById(R.id.sv_action_rename));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.sv_name)).setText("Entrance");
        tap(rename.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(title(screen.get()), title(screen.get()).startsWith("Entrance "));

        // modify cameras: Workshop joins, and the page shows three panels
        tap(SavedViewDriver.more(screen.get()).findViewById(R.id.sv_action_modify_cameras));
        // The camera selection opens inside the saved-view screen itself, so its list is looked up
        // there.
        RecyclerView list = screen.get().findViewById(R.id.fragment_camera_selection_list_recyclerView);
        AppDriver.idleUntil("the site's group", () -> row(list, AppDriver.SITE) != null, 10_000);
        tap(row(list, AppDriver.SITE));
        AppDriver.idleUntil("Workshop", () -> row(list, "Workshop") != null, 10_000);
        // Lobby and Car park stay picked, and Workshop joins as the third camera.
        tap(row(list, "Workshop"));
        tap(screen.get().findViewById(R.id.menu_create_saved_view_next));
        // The page can be null while the pager settles, so both checks are polled.
        AppDriver.idleUntil("three panels", () -> SavedViewDriver.page(screen.get()) != null
                && SavedViewDriver.page(screen.get()).getChildCount() == 3, 10_000);

        // swipe to the other view and remove it
        SavedViewDriver.swipeTo(screen.get(), "Rooms");
        assertTrue(title(screen.get()), title(screen.get()).startsWith("Rooms "));
        tap(SavedViewDriver.more(screen.get()).findViewById(R.id.sv_action_remove));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Removing the shown view finishes the saved-view screen.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        main.restart().resume();
        AppDriver.idleUntil("the strip shows the new name", () -> row(SavedViewDriver.strip(main.get()), "Entrance") != null, 10_000);
        assertNull(row(SavedViewDriver.strip(main.get()), "Rooms"));
        // The removal reaches storage later than the strip, so it is polled. The rename and the
        // added camera are then read from the same stored catalog, with Workshop last.
        AppDriver.idleUntil("the removal is archived", () -> named(stored().getSavedViewsSync(), "Rooms") == null, 10_000);
        SavedView entrance = named(stored().getSavedViewsSync(), "Entrance");
        assertNotNull(entrance);
        assertEquals(List.of("Lobby", "Car park", "Workshop"), cameraNames(entrance));
    }
}
