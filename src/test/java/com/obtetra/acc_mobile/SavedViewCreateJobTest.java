/*
 * Checks creating a saved view end to end against a gateway stub seeded with cameras: choosing
 * cameras, arranging panels, naming and saving, then finding the view again after the home screen
 * and the stored catalog are rebuilt. A second test watches the selection's observable camera list
 * and records any change that arrives off the main looper while a search filters it. The UI steps
 * go through helpers from SavedViewDriver and AppDriver. State is read from MainController's
 * singleton, from Settings and from a freshly loaded SystemCatalog.
 */
package com.obtetra.acc_mobile;

import static com.obtetra.acc_mobile.SavedViewDriver.drag;
import static com.obtetra.acc_mobile.SavedViewDriver.row;
import static com.obtetra.acc_mobile.SavedViewDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.ObservableList;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.acc_mobile.activities.SavedViewCreateActivity;
import com.obtetra.acc_mobile.bindings.CameraParentDisplayable;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.Settings;
import com.obtetra.acc_mobile.data.SystemCatalog;
import com.obtetra.acc_mobile.data.objects.SavedView.SVPanel;
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView;
import com.obtetra.acc_mobile.viewModels.CameraSelectionViewModel;
import com.obtetra.host.HostTestRunner;
import com.obtetra.stubs.server.GatewayServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Create a saved view from the camera list's saved-view strip. */
@RunWith(HostTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class SavedViewCreateJobTest {
    private GatewayServer gw;

    @Before
    public void setUp() throws Exception {
        gw = GatewayServer.start(0);
        // Cameras are added to the stub before the app logs in, so the selection list is built
        // from them.
        SavedViewDriver.addCameras(gw);
    }

    @After
    public void tearDown() throws Exception {
        gw.stop();
    }

    /**
     * Keeps panel order, so comparing lists checks the arrangement as well as the members.
     */
    private static List<String> cameraNames(SavedView view) {
        List<String> names = new ArrayList<>();
        for (SVPanel panel : view.getPanels()) names.add(panel.getCamera().getName());
        return names;
    }

    @Test
    public void sixCamerasArrangedAndNamedAreSavedAndLoadedAgainAfterARestart() {
        ActivityController<MainActivity> main = AppDriver.startLoggedIn(gw);
        // Seven names are asked for against a limit of six, so the last pick is expected to fail.
        ActivityController<SavedViewCreateActivity> create = SavedViewDriver.pickCameras(main,
                "Car park", "Front gate intercom", "Lobby", "Workshop", "Yard", "Zone B", "Warehouse dome");
        // the seventh camera is refused
        RecyclerView list = create.get().findViewById(R.id.fragment_camera_selection_list_recyclerView);
        // An empty mark on the row shows that the seventh camera was not selected.
        assertEquals("", ((TextView) row(list, "Warehouse dome").findViewById(R.id.selected_button)).getText().toString());
        // The title's count reads "6/6" once the limit is reached.
        assertTrue(((TextView) create.get().findViewById(R.id.title)).getText().toString().endsWith("6/6"));
        tap(create.get().findViewById(R.id.menu_create_saved_view_next));

        // drag the first panel onto the second, then save: an empty name is refused
        drag(create.get().findViewById(R.id.recycler_view), 0, 1);
        tap(create.get().findViewById(R.id.menu_create_saved_view_save));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Counted before the empty-name press, so one added view after both presses shows the
        // refused save added nothing.
        int before = MainController.Companion.getInstance().getAllSavedViewCount();
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // A dialog still showing after the positive button means the empty name was refused.
        assertTrue("an empty name keeps the dialog open", dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.sv_name)).setText("Ground round");
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(before + 1, MainController.Companion.getInstance().getAllSavedViewCount());
        // Saving finishes the screen; the controller is then driven through pause, stop and
        // destroy, because finishing alone does not end the lifecycle under Robolectric.
        assertTrue(create.get().isFinishing());
        create.pause().stop().destroy();

        // Restart and resume bring the home screen back to the foreground, as when the create
        // screen closes.
        main.restart().resume();
        AppDriver.idleUntil("the strip shows the view", () -> row(SavedViewDriver.strip(main.get()), "Ground round") != null, 10_000);
        // String.valueOf turns a missing state into "null", so the check stays false instead of
        // throwing until the catalog has been written.
        AppDriver.idleUntil("the catalog is archived", () -> String.valueOf(Settings.getSystemCatalogStateJson(
                MainController.Companion.getInstance().getApplicationContext())).contains("Ground round"), 10_000);

        // restart: the stored catalog holds the view as arranged, and a new home screen shows it
        main.pause().stop().destroy();
        // A fresh catalog loaded from the context checks the stored copy, not the one held by the
        // running app.
        SystemCatalog stored = new SystemCatalog();
        stored.load(MainController.Companion.getInstance().getApplicationContext());
        SavedView view = null;
        // If the name occurs more than once, the last match is kept.
        for (SavedView v : stored.getSavedViewsSync()) if ("Ground round".equals(v.getName())) view = v;
        assertNotNull("the stored catalog holds the view", view);
        // Dragging panel 0 onto panel 1 swapped the first two cameras, and the refused seventh
        // camera is absent.
        assertEquals(List.of("Front gate intercom", "Car park", "Lobby", "Workshop", "Yard", "Zone B"), cameraNames(view));
        // setup takes a new home screen through create, start and resume, like a cold start.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.idleUntil("the new home screen's strip shows the view",
                () -> row(SavedViewDriver.strip(again.get()), "Ground round") != null, 10_000);
        // The new home screen must not be showing the terms dialog again.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_settings_terms_button_accept) != null);
    }

    /** A search changes the list that the camera selection shows on the main thread only. */
    @Test
    public void searchChangesTheShownCameraListOnTheMainThread() {
        // Opens the selection screen without picking any camera.
        ActivityController<SavedViewCreateActivity> create = SavedViewDriver.pickCameras(AppDriver.startLoggedIn(gw));
        ObservableList<CameraParentDisplayable> shown =
                ViewModelProviders.of(create.get()).get(CameraSelectionViewModel.class).getCameraParentList();
        // Copy-on-write lets callbacks on other threads add names while the test thread reads the
        // list.
        List<String> offMain = new CopyOnWriteArrayList<>();
        shown.addOnListChangedCallback(new ObservableList.OnListChangedCallback<ObservableList<CameraParentDisplayable>>() {
            // Only changes delivered off the main looper are noted, by thread name.
            void note() { if (Looper.myLooper() != Looper.getMainLooper()) offMain.add(Thread.currentThread().getName()); }
            @Override public void onChanged(ObservableList<CameraParentDisplayable> l) { note(); }
            @Override public void onItemRangeChanged(ObservableList<CameraParentDisplayable> l, int at, int n) { note(); }
            @Override public void onItemRangeInserted(ObservableList<CameraParentDisplayable> l, int at, int n) { note(); }
            @Override public void onItemRangeMoved(ObservableList<CameraParentDisplayable> l, int from, int to, int n) { note(); }
            @Override public void onItemRangeRemoved(ObservableList<CameraParentDisplayable> l, int at, int n) { note(); }
        });

        ((EditText) create.get().findViewById(R.id.card_search_edit_text)).setText("Lobby");
        RecyclerView list = create.get().findViewById(R.id.fragment_camera_selection_list_recyclerView);
        // Waits until the filter holds: Lobby shown and Car park gone.
        AppDriver.idleUntil("the search's result", () -> row(list, "Lobby") != null && row(list, "Car park") == null, 10_000);
        // An empty list means every change to the shown list arrived on the main thread.
        assertEquals(List.of(), offMain);
    }
}
