package com.obtetra.acc_mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.startup.InitializationProvider;

import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.acc_mobile.activities.SettingActivity;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.stubs.server.GatewayServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app from its start as a user would: the shared steps of the job tests. */
public final class AppDriver {

    /** The site of the gateway stand-in's data that the job tests log in to, and its user. */
    public static final String SITE = "Head Office";
    /**
     * The user and password that startLoggedIn types when logging in to SITE.
     */
    public static final String USER = "operator";
    public static final String PASSWORD = "operator-pass";

    private AppDriver() {
    }

    /** Lets the main looper run the app's posted work and delays for the given time. */
    public static void idle(long millis) {
        // Runs the tasks that fall due within millis of looper time and moves the clock on by that
        // much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idles the main looper in small steps, while the stand-ins' threads answer, until the
     * condition holds; fails after maxMs.
     */
    public static void idleUntil(String what, BooleanSupplier condition, long maxMs) {
        // counted in real time: the sandbox's clock is the looper's, which idle() moves on
        long waited = 0;
        while (!condition.getAsBoolean()) {
            // Checked before each round, so the failure message names what was awaited.
            assertTrue("timed out waiting: " + what, waited < maxMs);
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the wait carries on.
                Thread.currentThread().interrupt();
            }
            waited += 20;
        }
    }

    /** Launches the launcher activity as on a first run and accepts the terms dialog. */
    public static ActivityController<MainActivity> startAndAcceptTerms() {
        // The manifest's androidx-startup provider, which Robolectric does not start: it attaches
        // ProcessLifecycleOwner, whose ON_START/ON_STOP the app follows.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.obtetra.acc_mobile.androidx-startup");
        // setup runs the activity to resumed; the terms dialog appears after the idle.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(500);
        // The latest dialog after start must be the terms one.
        Dialog terms = ShadowDialog.getLatestDialog();
        assertNotNull("the terms dialog shows on first run", terms);
        View accept = terms.findViewById(R.id.dialog_settings_terms_button_accept);
        accept.performClick();
        idle(500);
        return controller;
    }

    /**
     * Opens the drawer of the given screen, taps its Settings item and starts the screen it opens.
     * Robolectric draws no frames, so the drawer's slide is stepped here as frames would.
     */
    public static ActivityController<SettingActivity> openSettings(Activity from) {
        DrawerLayout layout = from.findViewById(R.id.activity_root_drawerlayout);
        layout.openDrawer(from.findViewById(R.id.activity_root_relativelayout_drawer));
        slideDrawer(layout);
        ListView drawer = from.findViewById(R.id.activity_root_listview_drawer_navigation);
        // Position 0 is the Settings item; performItemClick runs the list's click listener without
        // touch events.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        // The drawer closes after the click and is stepped to rest before the started intent is
        // read.
        slideDrawer(layout);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("the drawer's Settings item opens Settings", next);
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, next).setup();
        idle(300);
        return settings;
    }

    private static void slideDrawer(DrawerLayout layout) {
        // 60 steps of 16 ms cover about 960 ms of looper time, with computeScroll moving the
        // drawer each step; the extra 100 ms lets its settling callbacks run.
        for (int frame = 0; frame < 60; frame++) {
            idle(16);
            layout.computeScroll();
        }
        idle(100);
    }

    /**
     * On the Settings home page: "Add gateway", types 127.0.0.1 and the stand-in's port, Add, then
     * trusts the certificate in the challenge dialog and waits until the gateway's sites are known.
     */
    public static void addGateway(Activity settings, GatewayServer gw) {
        settings.findViewById(R.id.fragment_settings_home_relativelayout_add_gateway).performClick();
        idle(300);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.dialog_settings_gateway_add_edittext_ip)).setText("127.0.0.1");
        ((EditText) add.findViewById(R.id.dialog_settings_gateway_add_edittext_port)).setText(String.valueOf(gw.port()));
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The challenge dialog is told apart from the add dialog by its challenge button.
        idleUntil("the certificate challenge", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_settings_cert_challenge_button) != null, 10_000);
        AlertDialog challenge = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button accepts the gateway's certificate.
        challenge.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A site count above zero means the app has read the gateway's sites.
        idleUntil("the gateway's sites", () -> MainController.Companion.getInstance().getAllSiteCount() > 0, 10_000);
        idle(300);
    }

    /**
     * From the Settings home page: "Gateways" → the sites page, taps the named site's row, types
     * the user and password in the login dialog, OK, and waits until the site is authenticated.
     */
    public static void loginSite(Activity settings, String siteName, String user, String password) {
        settings.findViewById(R.id.fragment_settings_home_relativelayout_gateways).performClick();
        idle(300);
        // A site whose status is null or UNKNOWN is not ready for login, so its row is tapped only
        // once the row exists and the status has moved on.
        idleUntil("the sites page lists " + siteName + " ready for login", () -> siteRow(settings, siteName) != null
                && siteStatus(siteName) != null && siteStatus(siteName) != Site.SiteStatus.UNKNOWN, 10_000);
        siteRow(settings, siteName).performClick();
        idle(300);
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.dialog_settings_server_login_edittext_username)).setText(user);
        ((EditText) login.findViewById(R.id.dialog_settings_server_login_edittext_password)).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Either authenticated status ends the wait.
        idleUntil(siteName + " authenticated", () -> siteStatus(siteName) == Site.SiteStatus.AUTHENTICATED
                || siteStatus(siteName) == Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION, 10_000);
        idle(300);
    }

    /** The row of the named site on the sites page, or null while it shows none. */
    public static View siteRow(Activity settings, String siteName) {
        RecyclerView sites = settings.findViewById(R.id.site_recycler_view);
        // Only rows on screen are scanned, so a site scrolled out of view gives null.
        for (int i = 0; i < sites.getChildCount(); i++) {
            TextView name = sites.getChildAt(i).findViewById(R.id.list_item_site_name);
            if (name != null && siteName.contentEquals(name.getText())) return sites.getChildAt(i);
        }
        return null;
    }

    /** The app's status of the named site, or null while it knows no such site. */
    public static Site.SiteStatus siteStatus(String siteName) {
        // getSite filters the sites by name; the first match decides, and no match gives null.
        for (Site site : MainController.Companion.getInstance().getSite(s -> siteName.equals(s.getName()))) {
            return site.getStatus();
        }
        return null;
    }

    /**
     * Starts the app, accepts the terms, adds the gateway stand-in, logs in to its "Head Office"
     * site as the operator, and comes back from Settings to the home screen, which it returns.
     */
    public static ActivityController<MainActivity> startLoggedIn(GatewayServer gw) {
        ActivityController<MainActivity> main = startAndAcceptTerms();
        ActivityController<SettingActivity> settings = openSettings(main.get());
        // Main is paused and stopped as if Settings covered it, so restarting and resuming it
        // later follows the path of coming back from Settings.
        main.pause().stop();
        addGateway(settings.get(), gw);
        loginSite(settings.get(), SITE, USER, PASSWORD);
        // Settings is torn down only after the login has finished; main then restarts and resumes,
        // and the idle lets it load the site's data. Callers take the activity with get().
        settings.pause().stop().destroy();
        main.restart().resume();
        idle(500);
        return main;
    }
}
