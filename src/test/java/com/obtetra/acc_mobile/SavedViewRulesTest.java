/*
 * Checks three rules against the gateway server. Dropping a picked camera renumbers the later
 * picks, and dropping them all resets the title and disables Next. The strip's own action sheet
 * renames and removes views but offers no camera change, and both changes reach stored data. A
 * camera taken offline shows an error in its panel while its neighbour still streams. Each test
 * starts from a logged-in home with seven cameras and stops the gateway afterwards.
 */
package com.obtetra.acc_mobile;

import static com.obtetra.acc_mobile.SavedViewDriver.panel;
import static com.obtetra.acc_mobile.SavedViewDriver.row;
import static com.obtetra.acc_mobile.SavedViewDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.acc_mobile.activities.SavedViewCreateActivity;
import com.obtetra.acc_mobile.activities.SavedViewStreamActivity;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.SystemCatalog;
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView;
import com.obtetra.acc_mobile.ui.SavedViewStreamPanel;
import com.obtetra.host.HostTestRunner;
import com.obtetra.host.MediaHost;
import com.obtetra.host.ShadowAMPFFmpeg;
import com.obtetra.stubs.server.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The rules the saved-view jobs rest on: camera picking, the strip's own actions, an offline camera. */
@RunWith(HostTestRunner.class)
@Config(shadows = ShadowAMPFFmpeg.class, qualifiers = "w400dp-h1400dp")
public class SavedViewRulesTest {
    private GatewayServer gw;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Decoders are registered before the app can start any stream.
        MediaHost.registerDecoders();
        gw = GatewayServer.start(0);
        // The cameras are added before login, so the app's first camera list already holds them.
        SavedViewDriver.addCameras(gw);
        main = AppDriver.startLoggedIn(gw);
    }

    @After
    public void tearDown() throws Exception {
        gw.stop();
    }

    /**
     * Returns the pick number shown on a camera's row, such as "2", or "" when the camera is not
     * picked. The row must be laid out.
     */
    private static String pick(RecyclerView list, String camera) {
        return ((TextView) row(list, camera).findViewById(R.id.selected_button)).getText().toString();
    }

    @Test
    public void droppingAPickedCameraRenumbersTheLaterOnesAndNoneLeftDisablesNext() {
        SavedViewCreateActivity create = SavedViewDriver.pickCameras(main, "Car park", "Lobby", "Workshop").get();
        RecyclerView list = create.findViewById(R.id.fragment_camera_selection_list_recyclerView);
        // The picks were Car park 1, Lobby 2 and Workshop 3. Dropping Lobby moves Workshop down to
        // 2 and changes the title's count to "2/6".
        tap(row(list, "Lobby"));
        assertEquals("", pick(list, "Lobby"));
        assertEquals("2", pick(list, "Workshop"));
        assertTrue(((TextView) create.findViewById(R.id.title)).getText().toString().endsWith("2/6"));

        // Dropping the last two leaves no pick, so the title returns to its default text and Next
        // is disabled.
        tap(row(list, "Car park"));
        tap(row(list, "Workshop"));
        assertEquals(create.getString(R.string.savedview_select_camera_title_default), ((TextView) create.findViewById(R.id.title)).getText());
        View next = create.findViewById(R.id.menu_create_saved_view_next);
        assertFalse(next.isEnabled());
        tap(next);
        // The preview's recycler_view never appears, which shows the tap did not leave the
        // selection.
        assertNull("Next with no camera stays on the selection", create.findViewById(R.id.recycler_view));
    }

    @Test
    public void theStripRenamesAndRemovesWithoutModifyingCameras() {
        SavedViewDriver.create(main, "Desk", "Lobby");
        SavedViewDriver.create(main, "Outside view", "Car park");
        RecyclerView strip = SavedViewDriver.strip(main.get());

        tap(row(strip, "Desk").findViewById(R.id.sv_more_tappable_area));
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The strip's sheet hides the modify-cameras action that the saved-view screen's own sheet
        // offers.
        assertEquals(View.GONE, sheet.findViewById(R.id.sv_action_modify_cameras).getVisibility());
        tap(sheet.findViewById(R.id.sv_action_rename));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.sv_name)).setText("Front desk");
        tap(rename.getButton(DialogInterface.BUTTON_POSITIVE));
        AppDriver.idleUntil("the strip shows the new name", () -> row(SavedViewDriver.strip(main.get()), "Front desk") != null, 10_000);

        tap(row(SavedViewDriver.strip(main.get()), "Outside view").findViewById(R.id.sv_more_tappable_area));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.sv_action_remove));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The card is gone right after the confirm, with no wait.
        assertNull(row(SavedViewDriver.strip(main.get()), "Outside view"));
        AppDriver.idleUntil("the archive without the removed view", () -> {
            // A fresh catalog loaded from storage shows what was written, not the in-memory list.
            // The poll runs until both the removal and the rename have landed there.
            SystemCatalog stored = new SystemCatalog();
            stored.load(MainController.Companion.getInstance().getApplicationContext());
            boolean yard = false, renamed = false;
            for (SavedView view : stored.getSavedViewsSync()) {
                yard |= "Outside view".equals(view.getName());
                renamed |= "Front desk".equals(view.getName());
            }
            return !yard && renamed;
        }, 10_000);
    }

    @Test
    public void aCameraGoneOfflineShowsItsErrorInThePanelAndNoStream() {
        SavedViewDriver.create(main, "Hall", "Lobby", "Car park");
        // cam-1 is the Lobby camera, and it goes offline before the view opens.
        gw.state.setCameraOnline("cam-1", false);
        AppDriver.idle(1000);
        ActivityController<SavedViewStreamActivity> controller = SavedViewDriver.open(main, "Hall");
        SavedViewStreamActivity screen = controller.get();
        AppDriver.idleUntil("the Lobby panel's error", () -> panel(screen, "Lobby").getErrorOverlay().getVisibility() == View.VISIBLE, 15_000);
        SavedViewStreamPanel lobby = panel(screen, "Lobby");
        assertEquals(screen.getString(R.string.error_camera_unavailable), lobby.getErrorTextView().getText().toString());
        // Waiting for video in Car park first gives Lobby the same time to show any, so the null
        // check that follows is meaningful.
        AppDriver.idleUntil("video in the Car park panel", () -> SavedViewDriver.frame(panel(screen, "Car park")) != null, 15_000);
        assertNull("no video in the offline camera's panel", SavedViewDriver.frame(lobby));

        // a tap on the error opens the camera's live view, which tells more
        tap(lobby);
        // The started intent carries the offline camera's id.
        assertEquals("cam-1", shadowOf(screen).getNextStartedActivity().getStringExtra("idCamera"));
        controller.pause().stop().destroy();
    }
}
