/*
 * Inflates every layout the app defines itself and collects each failure rather than stopping at
 * the first, so one run lists all broken layouts. An ErrorActivity supplies a context with the
 * app's theme. The test walks R.layout's fields, skips those with no xml file under
 * src/main/res/layout, and finally checks that the number tried equals the number of files in that
 * folder.
 */
package com.obtetra.acc_mobile;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtetra.acc_mobile.activities.ErrorActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Every layout of res/layout inflates under the app's theme. */
@RunWith(com.obtetra.host.HostTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failed = new ArrayList<>();
        int count = 0;
        for (Field field : R.layout.class.getFields()) {
            String name = field.getName();
            // A relative path, so this relies on the working directory being the module's root.
            if (!new File("src/main/res/layout/" + name + ".xml").exists()) {
                continue; // a library's layout
            }
            count++;
            try {
                // a <merge> layout inflates into the ConstraintLayout its view class is
                if (name.equals("view_saved_view_stream_panel")) {
                    inflater.inflate(field.getInt(null), new ConstraintLayout(activity), true);
                } else {
                    // Other layouts inflate without attaching; the FrameLayout only supplies their
                    // layout params.
                    View view = inflater.inflate(field.getInt(null), new FrameLayout(activity), false);
                    assertTrue(view != null);
                }
            } catch (Throwable t) {
                Throwable cause = t;
                // Walks to the deepest cause, because an inflation error often wraps the exception
                // that explains it; both the outer and the root error are recorded.
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failed.add(name + ": " + t + " / " + cause);
            }
        }
        // The folder's file count must equal the layouts tried, so a file with no R.layout field,
        // or any extra entry in the folder, fails this check.
        assertTrue("layouts found: " + count, count == new File("src/main/res/layout").list().length);
        assertTrue("layouts that fail to inflate:\n" + String.join("\n", failed), failed.isEmpty());
    }
}
