/*
 * Routes process lifecycle events to ApplicationObserver: ON_START calls onForeground and ON_STOP
 * calls onBackground. Other events and catch-all dispatches are ignored.
 */
package com.obtetra.acc_mobile.commons;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ACCApplication_ApplicationObserver_LifecycleAdapter implements GeneratedAdapter {
    final ACCApplication.ApplicationObserver mReceiver;

    ACCApplication_ApplicationObserver_LifecycleAdapter(ACCApplication.ApplicationObserver receiver) {
        this.mReceiver = receiver;
    }

    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (!onAny) {
            if (event == Lifecycle.Event.ON_START) {
                // When a logger is given, the call runs only if approveCall allows it for this
                // method name; with no logger it runs unconditionally.
                if (!hasLogger || logger.approveCall("onForeground", 1)) {
                    this.mReceiver.onForeground();
                }

            } else if (event == Lifecycle.Event.ON_STOP) {
                if (!hasLogger || logger.approveCall("onBackground", 1)) {
                    this.mReceiver.onBackground();
                }

            }
        }
    }
}
