/*
 * Drives intercom calls end to end: the gateway server starts a call on camera cam-4, the app
 * shows it as a card in the main screen's intercom list, and the tests answer, ignore or wait out
 * the call while reading the camera's intercom state and talk-down byte count on the server. setUp
 * installs a tone as the audio-record source, starts the server and logs in, and tearDown stops
 * the server. card() is the shared poll for whether a call is showing. Answering is checked by
 * taking the intent the main screen started and building the live view from it by hand, since
 * Robolectric does not launch it.
 */
package com.obtetra.acc_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.host.HostTestRunner;
import com.obtetra.host.MediaHost;
import com.obtetra.host.ShadowAMPFFmpeg;
import com.obtetra.stubs.server.GatewayServer;
import com.obtetra.stubs.server.GatewayState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;

/** An intercom call rings in the app's banner; answer it, talk, end it, or ignore it. */
@RunWith(HostTestRunner.class)
@Config(shadows = ShadowAMPFFmpeg.class, qualifiers = "w400dp-h1200dp")
public class IntercomJobTest {
    private GatewayServer gw;
    /**
     * The server's own record for cam-4; the tests read its intercom state and talk-down bytes,
     * and one test writes its state directly.
     */
    private GatewayState.Camera gate;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        MediaHost.registerDecoders();
        gw = GatewayServer.start(0);
        gate = gw.state.camera("cam-4");
        // The source is static, so every AudioRecord the app opens in this test reads the tone; it
        // is set before login so it is in place before any call.
        ShadowAudioRecord.setSource(new TalkDownJobTest.Tone());
        main = AppDriver.startLoggedIn(gw).get();
    }

    @After
    public void tearDown() throws Exception {
        gw.stop();
    }

    /** The banner's card of the ringing camera, or null while none shows (the fragment's view is its list). */
    private View card() {
        // The short idle on each call lets the list update while idleUntil polls card().
        AppDriver.idle(50);
        // Expects the intercom fragment to be attached; with no fragment, getView would be called
        // on null and throw instead of returning null.
        RecyclerView rv = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.intercom_dialog).getView();
        return LiveView.find(rv, "Front gate intercom");
    }

    @Test
    public void answerTheCallTalkThenEndIt() {
        // Granted before the call, so answering can use the microphone; the next test leaves it
        // ungranted to cover the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        gw.state.startIntercomCall("cam-4");
        AppDriver.idleUntil("the call shows in the banner", () -> card() != null, 10_000);
        // card() is called again rather than reused, since each call idles and returns the card as
        // it is now.
        card().findViewById(R.id.answerButton).performClick();
        AppDriver.idle(300);
        // Robolectric records the started activity instead of starting it; null would mean
        // answering opened nothing.
        Intent answer = shadowOf(main).getNextStartedActivity();
        assertNotNull("Answer opens the camera's live view", answer);
        CameraStreamActivity live = Robolectric.buildActivity(CameraStreamActivity.class, answer).setup().get();
        LiveView.waitFor(live, R.id.btn_intercom_end);
        ShadowChoreographer.setPaused(true); // as in TalkDownJobTest: keeps the call's talk timer to the looper's clock
        AppDriver.idleUntil("the call is answered on the gateway", () -> "Active".equals(gate.intercomState), 10_000);
        // Any talk-down bytes at the gate show that the tone's audio went from the app to the
        // gateway.
        AppDriver.idleUntil("the operator's voice reaches the gate", () -> gate.talkdownBytes > 0, 10_000);

        LiveView.waitFor(live, R.id.btn_intercom_end).performClick();
        AppDriver.idleUntil("the call ends on the gateway", () -> "Idle".equals(gate.intercomState), 10_000);
        // Ending the call also finishes the live view.
        assertTrue(live.isFinishing());
        assertTrue(gw.state.records.contains("intercom cam-4 END"));
    }

    /** After the microphone was refused on answering, the call's mic button asks for it again. */
    @Test
    public void micOfAnAnsweredCallAsksForTheMissingPermission() {
        // No permission is granted here, so answering has to ask for the microphone.
        gw.state.startIntercomCall("cam-4");
        AppDriver.idleUntil("the call shows in the banner", () -> card() != null, 10_000);
        card().findViewById(R.id.answerButton).performClick();
        AppDriver.idle(300);
        CameraStreamActivity live = Robolectric.buildActivity(CameraStreamActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View mic = LiveView.waitFor(live, R.id.btn_intercom_mic);
        ShadowChoreographer.setPaused(true);
        AppDriver.idleUntil("answering asks for the microphone", () -> shadowOf(live).getLastRequestedPermission() != null, 10_000);
        ShadowActivity.PermissionsRequest asked = shadowOf(live).getLastRequestedPermission();
        // Answers the recorded request with a denial, passing its own request code and permissions
        // back as the system would.
        live.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        mic.performClick();
        // A different request object proves the mic button made a new request rather than the old
        // one still being reported.
        assertNotSame(asked, shadowOf(live).getLastRequestedPermission());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(live).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void ignoredOrHungUpCallsLeaveTheBanner() {
        gw.state.startIntercomCall("cam-4");
        AppDriver.idleUntil("the call shows in the banner", () -> card() != null, 10_000);
        View ignore = card().findViewById(R.id.ignoreButton);
        ignore.performClick();
        // The second tap reaches the same card view before the list lays out again and must not
        // keep the card or start anything.
        ignore.performClick(); // a second tap before the list is laid out again
        AppDriver.idleUntil("the ignored call leaves the banner", () -> card() == null, 5_000);
        // Ignoring sends nothing to the gateway, so its state is still Pending.
        assertEquals("ignoring is local: the gate still rings", "Pending", gate.intercomState);
        assertNull(shadowOf(main).getNextStartedActivity());

        // A new call after an ignored one must show again.
        gw.state.startIntercomCall("cam-4");
        AppDriver.idleUntil("the call rings again", () -> card() != null, 10_000);
        // Changing the server's state directly is the only signal; the app must notice it without
        // any action in the UI.
        gate.intercomState = "Idle"; // the visitor hangs up
        AppDriver.idleUntil("the ended call leaves the banner", () -> card() == null, 10_000);
    }
}
