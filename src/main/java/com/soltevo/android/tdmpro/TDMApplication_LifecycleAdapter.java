/*
 * Routes process lifecycle events to the application: ON_STOP calls onAppBackgrounded, ON_START
 * calls onAppForegrounded, and other events and the onAny pass do nothing. When a
 * MethodCallsLogger is given, each call runs only if approveCall agrees. This is how androidx
 * lifecycle keeps one method from being invoked twice for the same event.
 */
package com.soltevo.android.tdmpro;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

import com.soltevo.android.tdmpro.main.TDMApplication;

public class TDMApplication_LifecycleAdapter implements GeneratedAdapter {
    public final TDMApplication app;

    public TDMApplication_LifecycleAdapter(TDMApplication app) {
        this.app = app;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
            boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onAppBackgrounded", 1)) {
                app.onAppBackgrounded();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onAppForegrounded", 1)) {
                app.onAppForegrounded();
            }
            return;
        }
    }
}
