/*
 * Robolectric runner for the app's tests and its start driver: it adds, before the app's
 * Application starts, what the host JVM lacks (the AndroidKeyStore provider).
 */
package com.obtetra.host;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

public class HostTestRunner extends RobolectricTestRunner {
    static {
        AndroidKeyStoreProvider.install();
    }

    public HostTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
