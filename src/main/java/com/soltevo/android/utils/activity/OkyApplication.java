/*
 * Application class that publishes itself through a static field as soon as it is constructed, so
 * code without a Context, such as services and views, can reach it. On creation it loads AsyncTask
 * ahead of use, ignoring any failure, then registers itself with the process lifecycle owner.
 * Through that registration, onAppForegrounded and onAppBackgrounded run when the whole app starts
 * or stops being visible. Both hooks are currently empty.
 */
package com.soltevo.android.utils.activity;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

public class OkyApplication extends Application implements LifecycleObserver {
    /**
     * Set by the constructor, so it is non-null once the platform has built the application
     * object, and stays null before that.
     */
    public static OkyApplication instance;

    public OkyApplication() { instance = this; }

    public void attachContext(Context context) { }

    @Override
    public void attachBaseContext(Context context) { super.attachBaseContext(context); }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() { }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() { }

    @Override
    public void onCreate() {
        try { // loads the AsyncTask class early
            Class.forName("android.os.AsyncTask");
        } catch (Throwable e) {
        }
        super.onCreate();
        // Registration makes the annotated ON_START and ON_STOP methods fire for the whole process
        // rather than for a single activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }
}
