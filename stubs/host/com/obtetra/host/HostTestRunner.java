/*
 * Robolectric runner for the app's tests and its start driver: it adds, before the app's
 * Application starts, what the host JVM lacks (the AndroidKeyStore provider), and keeps the
 * stand-in servers and their libraries out of Robolectric's sandbox, so that they run on the
 * plain JVM beside the app (real clock, real threads).
 */
package com.obtetra.host;

import android.content.Context;

import com.obtetra.acc_mobile.commons.MainController;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostTestRunner extends RobolectricTestRunner {
    static {
        AndroidKeyStoreProvider.install();
    }

    public HostTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return FreshData.class;
    }

    /**
     * Each test gets a new Application with empty app data, but MainController is a process
     * singleton that keeps the first test's Application as its context, and the settings it
     * reads and writes through that context would pass from test to test. They are emptied too.
     */
    public static class FreshData extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            Context kept = MainController.Companion.getInstance().getApplicationContext();
            File[] prefs = new File(kept.getDataDir(), "shared_prefs").listFiles();
            if (kept == RuntimeEnvironment.getApplication() || prefs == null) {
                return;
            }
            for (File file : prefs) {
                if (file.getName().endsWith(".xml")) {
                    String name = file.getName().substring(0, file.getName().length() - 4);
                    kept.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
                }
            }
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder builder =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        for (String pkg : new String[] {"com.obtetra.stubs.server.", "org.eclipse.jetty.",
                "io.socket.socketio.server.", "io.socket.engineio.server.", "org.bouncycastle.",
                "javax.servlet."}) {
            builder.doNotAcquirePackage(pkg);
        }
        return builder.build();
    }
}
