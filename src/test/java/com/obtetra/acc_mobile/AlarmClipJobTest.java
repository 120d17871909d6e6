/*
 * Drives the app, logged in against a gateway server started for each test, from the Alerts tab
 * through an alarm's detail screen to the camera's clip screen, and checks what the clip requests
 * and plays. setUp starts the server, makes the JVM-wide default HTTPS socket factory trust the
 * server's certificate, sets the gateway's capabilities and logs in. tearDown restores the factory
 * and stops the server, so neither the server nor the TLS default leaks into other tests. Each
 * test watches two things: the request log in gw.state.records and the streams and frames the
 * player's renderer has received. openClip, renderer and compact serve all three tests, and child,
 * shows and tap find and press a list row by its text.
 */
package com.obtetra.acc_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.obtetra.acc_mobile.activities.AlertDetailActivity;
import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.host.HostTestRunner;
import com.obtetra.host.MediaHost;
import com.obtetra.host.ShadowAMPFFmpeg;
import com.obtetra.libampplayer.AMPPlayerView.AMPGLRender;
import com.obtetra.libampplayer.AMPPlayerView.AMPGlSurfaceView;
import com.obtetra.stubs.server.GatewayServer;

import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** An alarm's clip on a gateway older than 6.12 (fixed-length playback). */
@RunWith(HostTestRunner.class)
@Config(shadows = ShadowAMPFFmpeg.class, qualifiers = "w400dp-h1200dp")
public class AlarmClipJobTest {
    /**
     * Fresh for each test; its state object is both how the tests set up alarms and cameras and
     * the log of the requests the server answered.
     */
    private GatewayServer gw;
    private MainActivity main;
    /**
     * The default HTTPS socket factory from before setUp; tearDown puts it back because
     * setDefaultSSLSocketFactory changes it for the whole JVM.
     */
    private SSLSocketFactory defaultTls;

    @Before
    public void setUp() throws Exception {
        MediaHost.registerDecoders();
        gw = GatewayServer.start(0);
        // The device trusts the gateway's certificate, as the player's HTTP stack requires.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream and a null password creates an empty key store, which must be
        // done before any entry can be set.
        trusted.load(null, null);
        trusted.setCertificateEntry("gateway", gw.tls.certificate);
        // Built from this store alone, so the trust managers accept only certificates that chain
        // to the gateway's certificate, not the platform's default roots.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null key managers mean the client presents no certificate of its own, and a null
        // SecureRandom takes the default source.
        tls.init(null, tmf.getTrustManagers(), null);
        // Saved before it is replaced so tearDown can restore it.
        defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Only this one capability is advertised, which the trailing note ties to 6.10, below the
        // 6.12 the class comment names for fixed-length playback.
        gw.state.setCapabilities(List.of("ACC_USERS_ADVANCED")); // 6.10
        main = AppDriver.startLoggedIn(gw).get();
    }

    @After
    public void tearDown() throws Exception {
        // Restored before the server stops, so an exception from stop cannot leave the JVM's
        // default factory trusting only this test's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
        gw.stop();
    }

    @Test
    public void alarmThumbnailPlaysTheClipAndExtendsIt() {
        CameraStreamActivity clip = openClip("Door forced");
        AMPGLRender render = renderer(clip);
        // A stream in the renderer means the player has loaded the clip's manifest; the request
        // checks below rely on that load having happened.
        AppDriver.idleUntil("the clip's stream", () -> !render.getStreams().isEmpty(), 15_000);
        // The tiled manifest at activation - 10 s (the alarm's pre-recording), its smallest stream
        // that fills the view.
        long start = gw.state.alarm("alarm-1").activations.get(0) - 10_000;
        // The whole request log is the failure message, so a miss shows every request the server
        // saw.
        assertTrue(gw.state.records.toString(), gw.state.records.contains("mpd cam-1 " + compact(start)));
        assertTrue(gw.state.records.contains("stream cam-1 960x540 recorded"));
        clip.findViewById(R.id.view_recorded_util_btn_play).performClick();
        AppDriver.idleUntil("clip frames", () -> !render.getFrames().isEmpty(), 15_000);

        // +15 s: the gateway has video after the clip, so the end moves from 0:20 to 0:35.
        View next = clip.findViewById(R.id.view_recorded_util_btn_right);
        TextView end = clip.findViewById(R.id.view_recorded_util_textview_end_time);
        // The end time is read only once the button is enabled, so before holds the clip's end as
        // first loaded.
        AppDriver.idleUntil("+15 s available", next::isEnabled, 10_000);
        String before = end.getText().toString();
        next.performClick();
        // A short fixed idle lets the click's update reach the end-time text before it is read.
        AppDriver.idle(300);
        // Compared by suffix, so whatever the text holds before the minutes and seconds does not
        // matter.
        assertTrue(before, before.endsWith("0:20"));
        assertTrue(end.getText().toString(), end.getText().toString().endsWith("0:35"));
    }

    @Test
    public void manifestServerErrorPlaysFromTheLocalManifest() {
        // Sets the camera's manifest failure code to 503, so the app has to play the clip without
        // the server's manifest.
        gw.state.camera("cam-1").mpdFailure = 503;
        CameraStreamActivity clip = openClip("Door forced");
        AMPGLRender render = renderer(clip);
        AppDriver.idleUntil("the clip's stream", () -> !render.getStreams().isEmpty(), 15_000);
        clip.findViewById(R.id.view_recorded_util_btn_play).performClick();
        AppDriver.idleUntil("clip frames", () -> !render.getFrames().isEmpty(), 15_000);
        // Every stream id the renderer holds must be 2 or 3; the message lists the ids it actually
        // got.
        assertTrue("streams the app built without the manifest: " + render.getStreams().keySet(),
                render.getStreams().keySet().stream().allMatch(id -> id.equals("2") || id.equals("3")));
        View error = clip.findViewById(R.id.fragment_recorded_stream_error_state);
        // Playback from the local manifest must not also show the error state.
        assertTrue(error.getVisibility() != View.VISIBLE);
    }

    /** A seek back to the clip's start, where its recording begins, reuses the manifest already loaded. */
    @Test
    public void seekBackToTheStartOfTheRecordingReusesItsManifest() {
        // The clip starts 10 s before the activation: exactly at the start of the lobby's recording.
        long recordingStart = gw.state.loadedAt - 60 * 60_000;
        // Worked example: with loadedAt L, recordingStart is L − 3 600 000 ms and the activation
        // becomes L − 3 590 000 ms, so the clip starts at L − 3 600 000.
        gw.state.alarm("alarm-1").activations.set(0, recordingStart + 10_000);
        CameraStreamActivity clip = openClip("Door forced");
        AMPGLRender render = renderer(clip);
        AppDriver.idleUntil("the clip's stream", () -> !render.getStreams().isEmpty(), 15_000);
        String request = "mpd cam-1 " + compact(recordingStart);
        // Counts exact matches only; the baseline before the seek must be a single load.
        long loads = gw.state.records.stream().filter(request::equals).count();
        assertEquals(1, loads);
        View bar = clip.findViewById(R.id.view_recorded_util_seekbar);
        long t = SystemClock.uptimeMillis();
        // Half the bar's height keeps every touch inside the bar vertically.
        float y = bar.getHeight() / 2f;
        // The four events share the down time t, so they form one drag from the middle to the left
        // edge; the two MOVE steps give the bar a path to follow before UP at x 0.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() / 4f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 0, y, 0));
        // The stream condition may already hold from before the seek, so the fixed idle after it
        // gives a new manifest request time to arrive before the count.
        AppDriver.idleUntil("the clip's stream again", () -> !render.getStreams().isEmpty(), 15_000);
        AppDriver.idle(1000);
        // An unchanged count means the seek back used the manifest loaded at opening.
        assertEquals(loads, gw.state.records.stream().filter(request::equals).count());
    }

    /**
     * Reaches the player through the recorded-stream fragment, found by its tag; if that fragment
     * is not added yet, getView is called on null and throws.
     */
    private static AMPGLRender renderer(CameraStreamActivity clip) {
        View root = clip.getSupportFragmentManager().findFragmentByTag("RECORDED_STREAM_FRAGMENT").getView();
        return ((AMPGlSurfaceView) root.findViewById(R.id.glk_view)).mAMPGLRender;
    }

    /**
     * Formats epoch milliseconds as UTC in basic ISO 8601 form with milliseconds, the form the
     * server's manifest records use; Locale.US keeps the digits ASCII whatever the default locale,
     * and a new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
     */
    private static String compact(long t) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(t));
    }

    /** Alerts tab, taps the alarm's card, then its camera's thumbnail; returns the clip's screen. */
    private CameraStreamActivity openClip(String alarm) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        RecyclerView alarms = main.findViewById(R.id.fragment_alertlist_recyclerview);
        AppDriver.idleUntil("the alarm list shows " + alarm, () -> child(alarms, alarm) != null, 10_000);
        tap(alarms, child(alarms, alarm));
        // Robolectric records started activities instead of launching them, so the detail screen
        // is built by hand from the recorded intent and taken through its lifecycle by setup.
        Intent detailIntent = shadowOf(main).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(AlertDetailActivity.class, detailIntent).setup().get();
        // The thumbnail appears only after the detail screen has loaded, so it is polled for
        // rather than read at once.
        AppDriver.idleUntil("the camera thumbnail", () -> detail.findViewById(R.id.listitem_alert_info_camera_thumbnail_imageview) != null, 10_000);
        detail.findViewById(R.id.listitem_alert_info_camera_thumbnail_imageview).performClick();
        Intent clipIntent = shadowOf(detail).getNextStartedActivity();
        // Built the same way from the intent the thumbnail tap recorded.
        CameraStreamActivity clip = Robolectric.buildActivity(CameraStreamActivity.class, clipIntent).setup().get();
        AppDriver.idle(300);
        return clip;
    }

    /**
     * Idles 100 ms before each scan so that, used as an idleUntil condition, the list gets time to
     * bind; only attached children are searched, so a row scrolled off screen is not found and
     * null is returned.
     */
    private static View child(RecyclerView list, String text) {
        AppDriver.idle(100);
        for (int i = 0; i < list.getChildCount(); i++) if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }

    /**
     * Depth-first over the view tree; text must match exactly, so a row whose text only contains
     * the alarm's name does not count.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView) return text.contentEquals(((TextView) v).getText());
        if (!(v instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static void tap(RecyclerView list, View item) {
        // getLeft and getTop are relative to the item's parent, the list itself, so the centre
        // computed here is in the list's own coordinates, as dispatchTouchEvent on the list needs.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click handler run and start the next activity before the caller reads it from
        // the shadow.
        AppDriver.idle(500);
    }
}
