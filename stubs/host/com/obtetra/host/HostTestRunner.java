/*
 * Robolectric runner for the app's tests and its start driver: it adds, before the app's
 * Application starts, what the host JVM lacks (the AndroidKeyStore provider), and keeps the
 * stand-in servers and their libraries out of Robolectric's sandbox, so that they run on the
 * plain JVM beside the app (real clock, real threads). Each test runs as in a new process.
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
        // A sandbox (class loader) of its own for each test: the app's process singletons, such
        // as MainController and its catalog, start anew as they do in a new process.
        builder.doNotAcquireClass("fresh.process." + method.getDeclaringClass().getName() + "." + method.getName());
        return builder.build();
    }
}
