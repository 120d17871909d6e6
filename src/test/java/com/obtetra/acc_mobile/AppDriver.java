package com.obtetra.acc_mobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.startup.InitializationProvider;

import com.obtetra.acc_mobile.activities.MainActivity;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app from its start as a user would: the shared steps of the job tests. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Lets the main looper run the app's posted work and delays for the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Launches the launcher activity as on a first run and accepts the terms dialog. */
    public static ActivityController<MainActivity> startAndAcceptTerms() {
        // The manifest's androidx-startup provider, which Robolectric does not start: it attaches
        // ProcessLifecycleOwner, whose ON_START/ON_STOP the app follows.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.obtetra.acc_mobile.androidx-startup");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(500);
        Dialog terms = ShadowDialog.getLatestDialog();
        assertNotNull("the terms dialog shows on first run", terms);
        View accept = terms.findViewById(R.id.dialog_settings_terms_button_accept);
        accept.performClick();
        idle(500);
        return controller;
    }
}
