/*
 * The start driver: runs the app in its host. It starts the gateway and cloud stand-ins on
 * 127.0.0.1, launches the manifest's launcher activity under Robolectric with the app's own
 * Application, idles the main looper, prints the texts the screen shows and writes a screenshot
 * to target/. Run it with `mvn -q test -Dtest=AppStart`; the default test run leaves it out.
 */
package com.obtetra.host;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.stubs.server.CloudServer;
import com.obtetra.stubs.server.GatewayServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(HostTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        GatewayServer gateway = GatewayServer.start(0);
        CloudServer cloud = CloudServer.start(0);
        System.out.println("Gateway stand-in: https://127.0.0.1:" + gateway.port()
                + "   cloud stand-in: " + cloud.baseUrl());
        // Robolectric starts no manifest providers: androidx-startup's lets ProcessLifecycleOwner
        // tell the app it came to the foreground (its connection health check starts there).
        Robolectric.setupContentProvider(InitializationProvider.class, "com.obtetra.acc_mobile.androidx-startup");
        try (ActivityController<MainActivity> controller =
                     Robolectric.buildActivity(MainActivity.class).setup()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            View decor = controller.get().getWindow().getDecorView();
            System.out.println("== " + controller.get().getClass().getSimpleName());
            printTexts(decor);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                printTexts(dialog.getWindow().getDecorView());
            }
            screenshot(decor, new File("target/app-start.png"));
        } finally {
            gateway.stop();
            cloud.stop();
        }
    }

    private static void printTexts(View view) {
        // What is hidden, or laid out wholly off the window (a banner waiting above the top
        // edge), is not on the screen.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void screenshot(View decor, File out) {
        try {
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("screenshot: " + out);
        } catch (Throwable t) {
            System.out.println("no screenshot here: " + t);
        }
    }
}
