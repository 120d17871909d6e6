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

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.acc_mobile.activities.SettingActivity;
import com.obtetra.acc_mobile.commons.MainController;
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
    public static final String USER = "operator";
    public static final String PASSWORD = "operator-pass";

    private AppDriver() {
    }

    /** Lets the main looper run the app's posted work and delays for the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idles the main looper in small steps, while the stand-ins' threads answer, until the
     * condition holds; fails after maxMs.
     */
    public static void idleUntil(String what, BooleanSupplier condition, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Launches the launcher activity as on a first run and accepts the terms dialog. */
    public static ActivityController<MainActivity> startAndAcceptTerms() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(500);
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
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        slideDrawer(layout);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("the drawer's Settings item opens Settings", next);
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, next).setup();
        idle(300);
        return settings;
    }

    private static void slideDrawer(DrawerLayout layout) {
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
        idleUntil("the certificate challenge", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_settings_cert_challenge_button) != null, 10_000);
        AlertDialog challenge = (AlertDialog) ShadowDialog.getLatestDialog();
        challenge.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the gateway's sites", () -> MainController.Companion.getInstance().getAllSiteCount() > 0, 10_000);
        idle(300);
    }
}
