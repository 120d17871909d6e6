/*
 * Tests the live view's digital-output sheet against a local gateway server, with ShadowAMPFFmpeg
 * and MediaHost's decoders letting the stream run under Robolectric. The test opens Lobby's live
 * view, taps its output in the sheet and checks that the gateway counted one trigger. It then
 * marks the output denied, taps again and expects the permission-denied message while the count
 * stays at one. errorDialog() reads that message from the live fragment's child dialogs.
 */
package com.obtetra.acc_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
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

/** Trigger the digital outputs linked to a camera from its live view. */
@RunWith(HostTestRunner.class)
@Config(shadows = ShadowAMPFFmpeg.class, qualifiers = "w400dp-h1200dp")
public class DigitalOutputJobTest {
    private GatewayServer gw;

    @Before
    public void setUp() throws Exception {
        // Decoders are registered before anything starts a stream.
        MediaHost.registerDecoders();
        gw = GatewayServer.start(0);
    }

    @After
    public void tearDown() throws Exception {
        gw.stop();
    }

    @Test
    public void triggerTheLobbyDoorThenARefusedTriggerShowsPermissionDenied() {
        // The server's own Output object for cam-1; the test reads its triggers and active fields
        // and later sets denied on it directly.
        GatewayState.Output door = gw.state.camera("cam-1").outputs.get(0);
        CameraStreamActivity live = LiveView.open(AppDriver.startLoggedIn(gw).get(), "Lobby");
        LiveView.waitFor(live, R.id.digial_ouput_btn).performClick();
        AppDriver.idle(300);
        Dialog sheet = ShadowDialog.getLatestDialog();
        View row = LiveView.find((RecyclerView) sheet.findViewById(R.id.recycler_view), "Lobby door");
        assertNotNull("the sheet lists the camera's output by its name", row);
        row.performClick();
        // Triggering is asynchronous, so the test waits for the gateway's count before checking
        // its record and state.
        AppDriver.idleUntil("the gateway triggers the door", () -> door.triggers == 1, 5_000);
        assertTrue(gw.state.records.contains("trigger do-1"));
        assertTrue(door.active);

        // From here the gateway refuses triggers on this output.
        door.denied = true;
        live.findViewById(R.id.digial_ouput_btn).performClick();
        AppDriver.idle(300);
        LiveView.find((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view), "Lobby door").performClick();
        AppDriver.idleUntil("the error dialog", () -> errorDialog(live) != null, 5_000);
        // The output's name is formatted into the app's string; the count staying at 1 shows the
        // refused trigger was not counted.
        assertEquals(String.format(live.getString(R.string.digital_output_trigger_fail_permission_denied), "Lobby door"), errorDialog(live));
        assertEquals(1, door.triggers);
    }

    /** The text of the live view's error dialog, or null while none shows. */
    private static String errorDialog(CameraStreamActivity live) {
        // Searches the child fragments of LIVE_STREAM_FRAGMENT and returns the text of the first
        // showing DialogFragment that has a standard message view.
        for (androidx.fragment.app.Fragment f : live.getSupportFragmentManager().findFragmentByTag("LIVE_STREAM_FRAGMENT")
                .getChildFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                Dialog d = ((DialogFragment) f).getDialog();
                TextView text = d.findViewById(android.R.id.message);
                if (text != null) return text.getText().toString();
            }
        }
        return null;
    }
}
