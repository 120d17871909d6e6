/*
 * Tests push-to-talk from the "Lobby" live view to a gateway stub. The fake microphone Tone
 * supplies a sine tone, and the stub's "cam-1" record keeps the codec, byte count and decoded PCM
 * of what arrived. Each test opens the view, granting RECORD_AUDIO first or leaving the app to ask
 * for it. It pauses frames through mic and then holds the button through talk. Codec choice,
 * loudness by rms and pitch by hertz are checked afterwards. Tone is installed in setUp, before
 * any recording can start.
 */
package com.obtetra.acc_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;

import static org.robolectric.Shadows.shadowOf;

/** Hold to talk through the camera's speaker. */
@RunWith(HostTestRunner.class)
@Config(shadows = ShadowAMPFFmpeg.class, qualifiers = "w400dp-h1200dp")
public class TalkDownJobTest {
    private GatewayServer gw;

    @Before
    public void setUp() throws Exception {
        MediaHost.registerDecoders();
        gw = GatewayServer.start(0);
        ShadowAudioRecord.setSource(new Tone());
    }

    @After
    public void tearDown() throws Exception {
        gw.stop();
    }

    /** The microphone hears a 440 Hz tone, delivered at the pace of a real microphone (48 kHz mono). */
    static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * A running sample index across reads keeps the sine continuous between buffers, with no
         * phase jump.
         */
        private long sample;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Two bytes per 16-bit sample; i + 1 < size leaves an odd trailing byte unwritten.
            for (int i = 0; i + 1 < size; i += 2, sample++) {
                // Amplitude 8000 gives an RMS of about 8000 / √2 ≈ 5657, above the 4000 the tests
                // require; one 440 Hz cycle spans about 109 samples at 48 kHz.
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 48000.0));
                // Low byte first, then the high byte: little-endian 16-bit PCM.
                data[offset + i] = (byte) s;
                data[offset + i + 1] = (byte) (s >> 8);
            }
            try {
                // 48000 samples a second at 2 bytes each is 96000 bytes a second, so a 1920-byte
                // read sleeps 20 ms; reads under 96 bytes do not sleep.
                Thread.sleep(size / 96); // 96 bytes a millisecond
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    /**
     * The live view's mic button, once it shows. From here on frames come only when the looper
     * is idled: otherwise each frame the level meter asks for moves the clock on, and the talk
     * limit of two minutes runs out within a real second.
     */
    private static View mic(CameraStreamActivity live) {
        // The choreographer is paused only after the button has shown.
        View mic = LiveView.waitFor(live, R.id.view_mic_button);
        ShadowChoreographer.setPaused(true);
        return mic;
    }

    private CameraStreamActivity openLobbyWithMicrophone() {
        // Granted before opening, so the first press records without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return LiveView.open(AppDriver.startLoggedIn(gw).get(), "Lobby");
    }

    @Test
    public void holdToTalkSendsOpusTheCameraCanPlay() {
        GatewayState.Camera lobby = gw.state.camera("cam-1");
        CameraStreamActivity live = openLobbyWithMicrophone();
        talk(mic(live), lobby);
        assertEquals("audio/opus", lobby.talkdownCodec);
        // The tone's RMS of about 5657 leaves room for coding loss above the 4000 bar.
        assertTrue("the camera plays the tone", rms(lobby.talkdownPcm) > 4000);
    }

    @Test
    public void cameraWithoutOpusGetsPcmu() {
        GatewayState.Camera lobby = gw.state.camera("cam-1");
        // Without Opus among the camera's codecs, the app must fall back to PCMU.
        lobby.audioCodecs.remove("audio/opus");
        talk(mic(openLobbyWithMicrophone()), lobby);
        assertEquals("audio/pcmu", lobby.talkdownCodec);
        assertTrue("the camera plays the tone", rms(lobby.talkdownPcm) > 4000);
        // Pitch is measured at 8 kHz, the rate the test uses for the PCMU audio, with a 3 %
        // tolerance of ±13.2 Hz.
        assertEquals("the camera hears the tone at its pitch", 440, hertz(lobby.talkdownPcm, 8000), 440 * 0.03);
    }

    @Test
    public void firstPressWithoutPermissionAsksForTheMicrophoneThenTalks() {
        GatewayState.Camera lobby = gw.state.camera("cam-1");
        CameraStreamActivity live = LiveView.open(AppDriver.startLoggedIn(gw).get(), "Lobby");
        View mic = mic(live);
        LiveView.tap(mic);
        ShadowActivity.PermissionsRequest asked = shadowOf(live).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // No bytes may be sent while the permission request is still open.
        AppDriver.idle(500);
        assertEquals(0, lobby.talkdownBytes);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Stands in for the user's grant, after which the same button must talk.
        live.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        talk(mic, lobby);
    }

    /** An interrupted permission request, with empty results, counts as a denial. */
    @Test
    public void interruptedPermissionRequestCountsAsADenial() {
        GatewayState.Camera lobby = gw.state.camera("cam-1");
        CameraStreamActivity live = LiveView.open(AppDriver.startLoggedIn(gw).get(), "Lobby");
        LiveView.tap(mic(live));
        ShadowActivity.PermissionsRequest asked = shadowOf(live).getLastRequestedPermission();
        // Empty arrays are what an interrupted request delivers.
        live.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        AppDriver.idle(500);
        // The explanation dialog is looked for among the live stream fragment's child fragments.
        assertNotNull("the denial is explained", live.getSupportFragmentManager().findFragmentByTag("LIVE_STREAM_FRAGMENT")
                .getChildFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_INFORM"));
        assertEquals(0, lobby.talkdownBytes);
    }

    /** Holds the mic button while the camera receives some speech, then lets go. */
    private static void talk(View mic, GatewayState.Camera camera) {
        LiveView.press(mic);
        // Releases only after more than 4000 bytes arrive, so the camera has a stretch of speech
        // to measure.
        AppDriver.idleUntil("speech reaches the camera", () -> camera.talkdownBytes > 4000, 10_000);
        LiveView.release(mic);
        // Non-empty PCM shows that the stub has finished the talk-down.
        AppDriver.idleUntil("the talk-down ends", () -> camera.talkdownPcm.length > 0, 10_000);
    }

    /** The main frequency of the samples at the given rate, from their zero crossings. */
    private static double hertz(short[] pcm, int rate) {
        int crossings = 0;
        // A sine changes sign twice per cycle.
        for (int i = 1; i < pcm.length; i++) if ((pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++;
        // Cycles divided by duration: 880 crossings in 8000 samples at 8000 Hz gives 440 cycles
        // over 1 s, so 440 Hz.
        return crossings / 2.0 * rate / pcm.length;
    }

    private static double rms(short[] pcm) {
        double sum = 0;
        for (short s : pcm) sum += (double) s * s;
        // An empty array gives 0/0, which is NaN, so the > 4000 checks fail.
        return Math.sqrt(sum / pcm.length);
    }
}
