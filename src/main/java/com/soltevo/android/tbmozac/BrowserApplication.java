/*
 * Handles system memory-trim callbacks for the app, acting only when running in the app's main
 * process and when AppFlags.skipTrimMemory is off. The current process name is found by matching
 * this process id against the running processes and compared with the package name. When they
 * match and the shared BrowserComponents instance exists, a trim request goes to its session
 * manager.
 */
package com.soltevo.android.tbmozac;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import browser.core.app.engine.config.AppFlags;

import java.util.List;

import mozilla.components.browser.engine.system.SystemEngineSession;
import mozilla.components.concept.engine.EngineSession;

import browser.core.app.engine.components.BrowserComponents;

public class BrowserApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (AppFlags.skipTrimMemory)   {
            return;
        }
        // processName stays null when the process list is null or has no entry with this pid, so
        // the equals check below fails and nothing is trimmed.
        final String packageName = this.getPackageName();
        final int pid = Process.myPid();
        final ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        String processName = null;
        if (processes != null) {
            for (final ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    processName = info.processName;
                    break;
                }
            }
        }
        if (packageName.equals(processName)) {
            if (BrowserComponents.instance == null)    return;
            // Any exception in this chain, such as a missing selected session, is caught and
            // printed, so a trim callback cannot crash the app.
            try {
                EngineSession eS = BrowserComponents.instance.getSessionManager().getSelectedSession().getEngineSessionHolder$browser_session_release().getEngineSession();
                if (eS instanceof SystemEngineSession)  {
                    SystemEngineSession sS = ((SystemEngineSession)eS);
                    sS.getWebView();
                }
                // A fixed level of 60 is passed whatever level this callback received.
                BrowserComponents.instance.getSessionManager().onTrimMemory(60);
            } catch (Exception e)   { e.printStackTrace();}
        }
    }

}
