/*
 * Robolectric runner for the app's tests and its start driver: it adds, before the app's
 * Application starts, what the host JVM lacks (the AndroidKeyStore provider), and keeps the
 * stand-in servers and their libraries out of Robolectric's sandbox, so that they run on the
 * plain JVM beside the app (real clock, real threads).
 */
package com.obtetra.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostTestRunner extends RobolectricTestRunner {
    static {
        AndroidKeyStoreProvider.install();
    }

    public HostTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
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
        // One sandbox per test: each test starts the app as a new process, without the app's
        // singletons (MainController) left from the test before.
        builder.doNotAcquireClass("fresh." + method.getDeclaringClass().getName() + "." + method.getName());
        return builder.build();
    }
}
