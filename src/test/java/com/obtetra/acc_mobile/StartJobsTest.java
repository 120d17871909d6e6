/*
 * Checks app start: the terms dialog on first run and after a version change, the empty home page
 * and its drawer links, home with a gateway, the connection banner and the crash report. Each test
 * drives MainActivity with Robolectric controllers; Settings stores values through the shared
 * Application, so launches within one test see what earlier launches saved. Started activities are
 * read one at a time from the shadow's started list. The app's crash handler is JVM-wide, so it is
 * removed after every test.
 */
package com.obtetra.acc_mobile;

import static com.obtetra.acc_mobile.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.startup.InitializationProvider;
import androidx.viewpager.widget.ViewPager;

import com.obtetra.acc_mobile.activities.AboutActivity;
import com.obtetra.acc_mobile.activities.ErrorActivity;
import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.acc_mobile.activities.SettingActivity;
import com.obtetra.acc_mobile.activities.SignInToBlueUsernameActivity;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.Settings;
import com.obtetra.acc_mobile.connection.ConnectionStatus;
import com.obtetra.acc_mobile.connection.ConnectionStatusManager;
import com.obtetra.acc_mobile.connection.ConnectionType;
import com.obtetra.acc_mobile.data.events.notification.ConnectivityEvent;
import com.obtetra.stubs.server.GatewayServer;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** The app starts: terms, home, connection banner, crash report. */
@RunWith(com.obtetra.host.HostTestRunner.class)
public class StartJobsTest {

    /**
     * The Robolectric application; Settings reads and writes through it, and system services and
     * broadcasts go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void dropCrashHandler() {
        // the app installs it for the whole JVM; later tests start their own
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void termsOnFirstRunAndAfterAnUpgrade() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        idle(500);
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        // Ticking data collection before accepting is what makes getDataCollectionEnable true
        // below.
        terms.findViewById(R.id.dialog_settings_terms_checkbox_collectdata).performClick();
        terms.findViewById(R.id.dialog_settings_terms_button_accept).performClick();
        idle(500);
        assertFalse(terms.isShowing());
        assertTrue(Settings.getTermsAccepted(app));
        assertTrue(Settings.getDataCollectionEnable(app));
        // The first screen is destroyed before the next launch, so the latest dialog and fragment
        // checks see only the new screen.
        first.pause().stop().destroy();

        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        idle(500);
        // Once the terms are accepted, a second launch adds no terms fragment.
        assertNull(again.get().getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_TERMS"));
        again.pause().stop().destroy();

        // a check stored by an older version: the terms show again, and back closes the app
        Settings.setAppVersionPrivacyCheck(app, 300);
        ActivityController<MainActivity> upgraded = Robolectric.buildActivity(MainActivity.class).setup();
        idle(500);
        Dialog shownAgain = ShadowDialog.getLatestDialog();
        assertTrue(shownAgain.isShowing());
        // After the version check is stored again, the earlier acceptance no longer counts.
        assertFalse(Settings.getTermsAccepted(app));
        // Back on the terms dialog, with no acceptance, finishes the main screen.
        shownAgain.onBackPressed();
        idle(500);
        assertTrue(upgraded.get().isFinishing());
    }

    @Test
    public void emptyHomeAndDrawer() {
        MainActivity home = AppDriver.startAndAcceptTerms().get();
        // With no gateway the placeholder shows, and the tabs and pager stay hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_gateway_id).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.viewpager).getVisibility());
        // no alarm: the alarm banner waits above the screen's top edge
        assertFalse(home.findViewById(R.id.alert_banner).getGlobalVisibleRect(new Rect()));

        home.findViewById(R.id.activity_home_configure_gateway_button).performClick();
        // Each nextStarted call takes one start, so this start must be read before the next button
        // is clicked.
        assertEquals(SettingActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        home.findViewById(R.id.activity_home_configure_blue_button).performClick();
        // the sign-in screen opens on top of Settings (the latest start comes first)
        assertEquals(SignInToBlueUsernameActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        // The Settings start left by the blue button is read here, so the drawer loop begins with
        // an empty start list.
        assertEquals(SettingActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        // Drawer rows 0 to 3 in order: Settings, About, then two web pages opened by URL.
        String[] expected = {SettingActivity.class.getName(), AboutActivity.class.getName(),
                "http://help.vendor.example/accmobile-android/en-us/ACCMobile/ACCMobile3_HTML-Title.htm",
                "https://support.vendor.example"};
        for (int item = 0; item < expected.length; item++) {
            chooseInDrawer(home, item);
            Intent started = nextStarted(home);
            // Screens in the app are named by component; web links have no component and are named
            // by their data URL.
            String target = started.getComponent() != null
                    ? started.getComponent().getClassName() : started.getDataString();
            assertEquals(expected[item], target);
            if (started.getComponent() == null) {
                // A link must be an ACTION_VIEW intent, which hands it to a browser.
                assertEquals(Intent.ACTION_VIEW, started.getAction());
            }
        }
    }

    @Test
    public void withAGatewayHomeShowsAlertsAndCameras() throws Exception {
        // A server of its own, stopped in finally even when an assertion fails.
        GatewayServer gw = GatewayServer.start(0);
        try {
            ActivityController<MainActivity> main = AppDriver.startAndAcceptTerms();
            ActivityController<SettingActivity> settings = AppDriver.openSettings(main.get());
            // The main screen is paused and stopped while Settings is in front, as on a device.
            main.pause().stop();
            AppDriver.addGateway(settings.get(), gw);
            settings.pause().stop().destroy();
            // Restarting and resuming the main screen makes it read the newly added gateway.
            main.restart().resume();
            idle(500);

            MainActivity home = main.get();
            assertEquals(View.GONE, home.findViewById(R.id.no_gateway_id).getVisibility());
            assertEquals(View.VISIBLE, home.findViewById(R.id.viewpager).getVisibility());
            TabLayout tabs = home.findViewById(R.id.tabs);
            assertEquals(View.VISIBLE, tabs.getVisibility());
            assertEquals("Alerts", tabs.getTabAt(0).getText().toString());
            assertEquals("Cameras", tabs.getTabAt(1).getText().toString());
            // Selecting the Cameras tab must move the pager to page 1.
            tabs.getTabAt(1).select();
            idle(300);
            assertEquals(1, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        } finally {
            gw.stop();
        }
    }

    @Test
    public void bannerFollowsTheNetwork() throws Exception {
        // androidx-startup's provider, which Robolectric does not start: ProcessLifecycleOwner
        // then starts the app's connection health check when the first screen starts
        Robolectric.setupContentProvider(InitializationProvider.class, "com.obtetra.acc_mobile.androidx-startup");
        ActivityController<MainActivity> controller = AppDriver.startAndAcceptTerms();
        MainActivity home = controller.get();
        TextView label = home.findViewById(R.id.status_label);
        View banner = home.findViewById(R.id.status_banner);
        // Connected at start, so the banner stays hidden.
        assertEquals(View.GONE, banner.getVisibility());
        // Registered after start, so the list holds only events caused by the broadcasts below.
        Connectivity listener = new Connectivity();
        List<Boolean> events = listener.events;
        EventBus.getDefault().register(listener);

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored later.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the connectivity broadcast must yield events that all report no
        // network.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
        assertFalse(events.isEmpty());
        assertFalse(events.contains(true));
        // the health check runs every 10 s
        for (int i = 0; i < 130 && banner.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(home.getString(R.string.connection_no_internet), label.getText().toString());

        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
        // The latest event, after the network comes back, must report it available.
        assertTrue(events.get(events.size() - 1));
        // back on the screen, the banner reads the manager's state again
        controller.pause().resume();
        idle(100);
        assertEquals(View.GONE, banner.getVisibility());

        // Unregistering keeps this listener off the shared default bus for later tests.
        EventBus.getDefault().unregister(listener);
        controller.pause().stop().destroy();
        idle(1000);
        // The connection manager lives on the MainController singleton and outlives the destroyed
        // screen, so it is stopped here.
        MainController.Companion.getInstance().mConnectionManager.stop();
    }

    @Test
    public void anErrorRightAfterConnectedStaysOnTheBanner() {
        MainActivity home = AppDriver.startAndAcceptTerms().get();
        View banner = home.findViewById(R.id.status_banner);
        // Sets WEB_RTC to CONNECTED first, then to an ERROR_ACS only 300 ms later.
        ConnectionStatusManager.INSTANCE.updateAndBroadcastStatus(ConnectionType.WEB_RTC, ConnectionStatus.CONNECTED);
        idle(300);
        ConnectionStatusManager.INSTANCE.updateAndBroadcastStatus(ConnectionType.WEB_RTC, ConnectionStatus.ERROR_ACS);
        idle(1000);
        // A second later the error must still show, with the general connection error text.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(home.getString(R.string.connection_error), ((TextView) home.findViewById(R.id.status_label)).getText().toString());
    }

    @Test
    public void uncaughtExceptionShowsTheReport() throws Exception {
        MainActivity home = AppDriver.startAndAcceptTerms().get();
        // An exception that no one catches on this thread goes to the default handler the app set
        // up at start.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("camera list broke");
        });
        worker.start();
        // Joining makes sure the handler has finished before its effects are checked.
        worker.join();

        Intent report = nextStarted(home);
        assertEquals(ErrorActivity.class.getName(), report.getComponent().getClassName());
        // ShadowProcess records the kill without ending the JVM, so the test can go on.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The report screen is built from the intent the handler started, so it shows that crash.
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, report).setup().get();
        String text = ((TextView) error.findViewById(R.id.activity_error_content)).getText().toString();
        assertTrue(text, text.contains("BEGIN CRASH REPORT"));
        // The report must carry the exception's class and message.
        assertTrue(text, text.contains("IllegalStateException: camera list broke"));
    }

    public static class Connectivity {
        final List<Boolean> events = new ArrayList<>();

        @Subscribe
        public void onEvent(ConnectivityEvent event) {
            events.add(event.isNetworkAvailable());
        }
    }

    /**
     * Removes and returns the most recent start from the shadow's list, or null when none is left.
     */
    private static Intent nextStarted(MainActivity home) {
        return shadowOf(home).getNextStartedActivity();
    }

    /** Opens the drawer with the toolbar's button, taps the row, and lets the drawer close. */
    private static void chooseInDrawer(MainActivity home, int row) {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        View navigation = null;
        // The navigation button is the toolbar child whose content description equals the
        // toolbar's navigation description.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i).getContentDescription() != null
                    && toolbar.getChildAt(i).getContentDescription().equals(toolbar.getNavigationContentDescription())) {
                navigation = toolbar.getChildAt(i);
            }
        }
        DrawerLayout drawer = home.findViewById(R.id.activity_root_drawerlayout);
        navigation.performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ListView list = home.findViewById(R.id.activity_root_listview_drawer_navigation);
        // The row index matches the order in the expected array of emptyHomeAndDrawer.
        shadowOf(list).performItemClick(row);
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Robolectric draws no frames: the drawer's slide is stepped as frames would. */
    private static void slide(DrawerLayout drawer) {
        // 60 steps of 16 ms move the clock about 960 ms, and computeScroll moves the drawer after
        // each step, so it has settled when the state is asserted.
        for (int frame = 0; frame < 60; frame++) {
            idle(16);
            drawer.computeScroll();
        }
    }
}
