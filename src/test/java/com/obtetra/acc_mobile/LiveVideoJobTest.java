/*
 * Opens cameras from the camera list against a gateway server started for each test, and checks
 * what the live view requests and renders: snapshot then frames, a tile stream after pinching,
 * analytics boxes, camera audio, images polled for a camera without video, the fisheye view, and
 * the error overlay for decoder, image and session failures. Each test logs in afresh, and the
 * live view's controller is kept in a field so tearDown can close it before the server stops.
 * Assertions read the server's request log in gw.state.records and the renderer's snapshot, frame
 * and stream maps. The gesture helpers build MotionEvents by hand so taps and two-finger pinches
 * reach the views.
 */
package com.obtetra.acc_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;


import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.host.HostTestRunner;
import com.obtetra.host.MediaHost;
import com.obtetra.host.ShadowAMPFFmpeg;
import com.obtetra.libampplayer.AMPCameraPerspective;
import com.obtetra.libampplayer.AMPContainer.AMPVideoFrame;
import com.obtetra.libampplayer.AMPPlayerView.AMPGLRender;
import com.obtetra.libampplayer.AMPPlayerView.AMPGlSurfaceView;
import com.obtetra.stubs.server.GatewayServer;
import com.obtetra.stubs.server.GatewayState;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Live video of a camera, opened from the camera list. */
@RunWith(HostTestRunner.class)
@Config(shadows = ShadowAMPFFmpeg.class, qualifiers = "w400dp-h1200dp")
public class LiveVideoJobTest {
    private GatewayServer gw;
    private MainActivity main;
    /** The live view opened last; closed after each test so that its streams stop. */
    private org.robolectric.android.controller.ActivityController<CameraStreamActivity> live;

    @Before
    public void setUp() throws Exception {
        MediaHost.registerDecoders();
        gw = GatewayServer.start(0);
        main = AppDriver.startLoggedIn(gw).get();
    }

    @After
    public void tearDown() throws Exception {
        // Skipped when the test opened no camera; the view is paused, stopped and destroyed in
        // lifecycle order before the server stops.
        if (live != null) live.pause().stop().destroy();
        gw.stop();
    }

    /** Cameras tab, opens the site's group and taps the camera's row; returns the live view. */
    private CameraStreamActivity openCamera(String name) {
        // Only the controller opened last is kept, so tearDown closes that one.
        live = LiveView.openController(main, name);
        return live.get();
    }

    private static AMPGLRender renderer(CameraStreamActivity live) {
        // Here the player's view is found on the activity directly, not through a fragment's tag.
        return ((AMPGlSurfaceView) live.findViewById(R.id.glk_view)).mAMPGLRender;
    }

    @Test
    public void snapshotFirstThenFramesOfTheCameraReachTheRenderer() {
        AMPGLRender render = renderer(openCamera("Lobby"));
        AppDriver.idleUntil("the snapshot placeholder", () -> render.getSnapshots().containsKey("snapshot"), 10_000);
        // Checked at once after the placeholder appears: the snapshot must come before any video
        // frame.
        assertTrue("no video before the placeholder", render.getFrames().isEmpty());
        AppDriver.idleUntil("video frames", () -> !render.getFrames().isEmpty(), 15_000);
        AMPVideoFrame frame = render.getFrames().values().iterator().next();
        // The frame's 960x540 matches the stream request asserted below, so the decoded size is
        // the size asked for.
        assertEquals(960, frame.getWidth());
        assertEquals(540, frame.getHeight());
        assertTrue(gw.state.records.contains("stream cam-1 960x540 live"));
    }

    /** In full screen, a tap hides the audio button and a second tap brings it back. */
    @Test
    public void fullScreenTapsHideThenShowTheAudioButton() {
        CameraStreamActivity live = openCamera("Lobby");
        AppDriver.idleUntil("video frames", () -> !renderer(live).getFrames().isEmpty(), 15_000);
        View speaker = live.findViewById(R.id.btn_audio_output);
        // Switched to full screen first, the state in which taps toggle the controls.
        live.findViewById(R.id.btn_expand_toggle).performClick();
        View root = live.getSupportFragmentManager().findFragmentByTag("LIVE_STREAM_FRAGMENT").getView();
        tapVideo(root);
        // isShown is false if the view or any ancestor is not visible, so hiding a parent also
        // passes.
        assertFalse(speaker.isShown());
        tapVideo(root);
        assertTrue(speaker.isShown());
    }

    private static void tapVideo(View root) {
        // Down and up at the same point, centred across and a third of the way down the root view.
        LiveView.touch(root, android.view.MotionEvent.ACTION_DOWN, root.getWidth() / 2f, root.getHeight() / 3f);
        LiveView.touch(root, android.view.MotionEvent.ACTION_UP, root.getWidth() / 2f, root.getHeight() / 3f);
        // Gives a tap handler that fires after a delay time to run before visibility is read.
        AppDriver.idle(500);
    }

    @Test
    public void pinchZoomRequestsTiles() {
        CameraStreamActivity live = openCamera("Lobby");
        AppDriver.idleUntil("video frames", () -> !renderer(live).getFrames().isEmpty(), 15_000);
        View root = live.getSupportFragmentManager().findFragmentByTag("LIVE_STREAM_FRAGMENT").getView();
        // Each pinch starts the second finger at (80, 80), 20 px off the first at (60, 60), and
        // spreads it to (320, 320); four of them zoom further in.
        for (int i = 0; i < 4; i++) pinch(root, 60, 60, 20, 20, 260, 260);
        AppDriver.idleUntil("a full-resolution tile stream", () -> gw.state.records.contains("stream cam-1 480x270 live"), 15_000);
    }

    /** Two fingers at (x, y) and (x + d0, y + d0y) spread to (x + d1, y + d1y), a step at a time. */
    private static void pinch(View v, float x, float y, float d0, float d0y, float d1, float d1y) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(touch(t, t, android.view.MotionEvent.ACTION_DOWN, 1, x, y, 0, 0));
        // The second finger goes down: index 1 is shifted into the pointer-index bits, so the
        // action masks to ACTION_POINTER_DOWN with action index 1.
        v.dispatchTouchEvent(touch(t, t + 10, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, x + d0, y + d0y));
        for (int i = 1; i <= 10; i++) {
            // Linear steps from d0 to d1: with d0 20 and d1 260, step 5 gives 20 + 240 × 5 / 10 =
            // 140 px.
            float d = d0 + (d1 - d0) * i / 10, dy = d0y + (d1y - d0y) * i / 10;
            v.dispatchTouchEvent(touch(t, t + 10 + 20 * i, android.view.MotionEvent.ACTION_MOVE, 2, x, y, x + d, y + dy));
        }
        // The second finger lifts at its last spot; the event still carries both pointers, as
        // POINTER_UP events do.
        v.dispatchTouchEvent(touch(t, t + 250, android.view.MotionEvent.ACTION_POINTER_UP | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, x + d1, y + d1y));
        // The first finger lifts last, in a one-pointer event that ends the gesture.
        v.dispatchTouchEvent(touch(t, t + 260, android.view.MotionEvent.ACTION_UP, 1, x, y, 0, 0));
    }

    /**
     * Builds an event with n pointers of ids 0 to n − 1; pointer 0 is at (x0, y0) and any other at
     * (x1, y1), so x1 and y1 are ignored when n is 1.
     */
    private static android.view.MotionEvent touch(long down, long at, int action, int n, float x0, float y0, float x1, float y1) {
        android.view.MotionEvent.PointerProperties[] props = new android.view.MotionEvent.PointerProperties[n];
        android.view.MotionEvent.PointerCoords[] coords = new android.view.MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new android.view.MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new android.view.MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = i == 0 ? y0 : y1;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // No meta or button state, precision 1 on both axes, device 0, no edge flags and a
        // touchscreen source, so the event is classed as a finger on a screen.
        return android.view.MotionEvent.obtain(down, at, action, n, props, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void analyticsBoxesOfTheCameraAreDrawnOverTheVideo() {
        CameraStreamActivity live = openCamera("Lobby");
        View boxes = live.findViewById(R.id.stream_meta_view);
        AppDriver.idleUntil("the metadata request", () -> gw.state.records.contains("meta cam-1"), 15_000);
        AppDriver.idleUntil("a person's box", () -> !personBoxes(boxes).isEmpty(), 15_000);
        android.graphics.RectF box = personBoxes(boxes).get(0);
        // The box must match the normalised rectangle 0.2 to 0.3 across and 0.3 to 0.6 down,
        // scaled by the view's size within 1 px; a 400 px wide view, for example, gives left 80
        // and right 120.
        assertEquals(0.2f * boxes.getWidth(), box.left, 1);
        assertEquals(0.3f * boxes.getHeight(), box.top, 1);
        assertEquals(0.3f * boxes.getWidth(), box.right, 1);
        assertEquals(0.6f * boxes.getHeight(), box.bottom, 1);
    }

    /** The red (person) rectangles the view draws, leaving out the empty one it draws when it has none. */
    private static java.util.List<android.graphics.RectF> personBoxes(View v) {
        // Draws the view onto a canvas that records red rectangles from drawRect(RectF, Paint);
        // other calls draw normally onto a 400 by 400 bitmap, and positions come from the view's
        // own size.
        java.util.List<android.graphics.RectF> rects = new java.util.ArrayList<>();
        v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(android.graphics.RectF r, android.graphics.Paint paint) {
                // Copied because the view may reuse its RectF between draws; rectangles with no
                // width are left out.
                if (paint.getColor() == android.graphics.Color.RED && r.right > r.left) rects.add(new android.graphics.RectF(r));
            }
        });
        return rects;
    }

    @Test
    public void audioButtonPlaysTheCameraMicrophone() {
        java.io.ByteArrayOutputStream pcm = new java.io.ByteArrayOutputStream();
        java.util.List<android.media.AudioFormat> formats = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The listener hears every AudioTrack write in the test; writes and the final copy hold
        // the lock on pcm.
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (pcm) {
                pcm.write(data, 0, data.length);
            }
            // A copy-on-write list, so formats can be added from the audio thread while the test
            // reads the list.
            formats.add(format);
        });
        CameraStreamActivity live = openCamera("Lobby");
        AppDriver.idleUntil("video frames", () -> !renderer(live).getFrames().isEmpty(), 15_000);
        View speaker = live.findViewById(R.id.btn_audio_output);
        assertTrue(speaker.isShown() && speaker.isEnabled());
        speaker.performClick();
        // 96 000 bytes is one second at 48 000 samples a second, 2 bytes a sample, one channel.
        AppDriver.idleUntil("a second of sound", () -> pcm.size() > 96_000, 15_000);
        assertTrue(gw.state.records.contains("stream cam-1 audio0 live"));
        assertEquals(48_000, formats.get(0).getSampleRate());
        assertEquals(android.media.AudioFormat.ENCODING_PCM_16BIT, formats.get(0).getEncoding());
        assertEquals(android.media.AudioFormat.CHANNEL_OUT_MONO, formats.get(0).getChannelMask());
        byte[] b;
        synchronized (pcm) {
            b = pcm.toByteArray();
        }
        int loudest = 0;
        // Reads little-endian 16-bit samples: the low byte is masked to unsigned and the high byte
        // keeps its sign; bytes 0x10, 0xF0 give −4080, so 4080. A trailing odd byte is skipped.
        for (int i = 0; i + 1 < b.length; i += 2) loudest = Math.max(loudest, Math.abs((short) ((b[i] & 0xff) | (b[i + 1] << 8))));
        // 4000 out of a full scale of 32 767 tells a tone from silence or near-silence.
        assertTrue("the camera's tone, not silence", loudest > 4000);
    }

    @Test
    public void cameraWithoutVideoPollsImagesIntoTheView() {
        GatewayState.Camera park = gw.state.camera("cam-2");
        park.jpegOnly = true;
        AMPGLRender render = renderer(openCamera("Car park"));
        // More than three images served shows the app keeps polling, not just loading one.
        AppDriver.idleUntil("several polled images", () -> park.jpegsServed > 3, 15_000);
        // Lets the last served image reach the renderer before the maps are checked.
        AppDriver.idle(500);
        assertTrue(render.getSnapshots().containsKey("snapshot"));
        assertTrue("no video frames", render.getFrames().isEmpty());
        // No stream request of any kind for cam-2, only images.
        assertTrue("no video stream", gw.state.records.stream().noneMatch(r -> r.startsWith("stream cam-2")));
    }

    /** Images that keep failing after the first ones show the error overlay. */
    @Test
    public void imagesThatKeepFailingShowTheErrorOverlay() {
        GatewayState.Camera park = gw.state.camera("cam-2");
        park.jpegOnly = true;
        CameraStreamActivity live = openCamera("Car park");
        AppDriver.idleUntil("several polled images", () -> park.jpegsServed > 3, 15_000);
        // Taken offline after images have succeeded, so the overlay must come from later failures.
        park.online = false;
        View overlay = live.findViewById(R.id.fragment_live_stream_error_state);
        AppDriver.idleUntil("the error overlay", () -> overlay.getVisibility() == View.VISIBLE, 15_000);
    }

    @Test
    public void fisheyeCameraTakesTheDomeView() {
        AMPGLRender render = renderer(openCamera("Warehouse dome"));
        AppDriver.idleUntil("video frames", () -> !render.getFrames().isEmpty(), 15_000);
        assertEquals(AMPCameraPerspective.FISHEYE_CEILING, render.getPerspective());
        assertTrue(render.isFisheye());
    }

    /** A decoder that supports the picture size but cannot be set up for it shows the error overlay. */
    @Test
    public void decoderThatCannotBeSetUpShowsTheErrorOverlay() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        // An AVC decoder that claims 1920x1080, baseline profile at level 4.1 and flexible YUV, so
        // it looks able to decode the Lobby stream.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // 1 << 20 gives 1 MiB input and output buffers; process just copies input to output.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Failing at configure time means decoding never starts, whatever the
                        // capabilities claim.
                        throw new IllegalStateException("the decoder refuses the format");
                    }
                }));
        CameraStreamActivity live = openCamera("Lobby");
        View overlay = live.findViewById(R.id.fragment_live_stream_error_state);
        AppDriver.idleUntil("the error overlay", () -> overlay.getVisibility() == View.VISIBLE, 15_000);
        assertTrue(renderer(live).getFrames().isEmpty());
    }

    @Test
    public void sessionTheGatewayNoLongerKnowsShowsTheErrorOverlay() {
        // With no sessions the server no longer knows the login's session, so the live requests
        // are refused.
        gw.state.sessions.clear();
        CameraStreamActivity live = openCamera("Lobby");
        View overlay = live.findViewById(R.id.fragment_live_stream_error_state);
        AppDriver.idleUntil("the error overlay", () -> overlay.getVisibility() == View.VISIBLE, 15_000);
        // The title must be the site error text, not just any error.
        assertEquals(live.getString(R.string.fragment_camera_live_error_text_site),
                ((TextView) live.findViewById(R.id.fragment_live_stream_error_state_title)).getText().toString());
        assertTrue(renderer(live).getFrames().isEmpty());
    }
}
