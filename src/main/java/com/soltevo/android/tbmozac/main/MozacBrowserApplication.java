package com.soltevo.android.tbmozac.main;

import com.soltevo.android.utils.activity.OkyApplication;

import app.video.MaintenanceTask;
import history.AppServices;

public class MozacBrowserApplication extends OkyApplication {
    public static final int DEFAULT_MODE = 0;

    public void trimCaches() {}

    @Override
    public void onCreate() {
        super.onCreate();
        // The browser's components are made once at start: settings reach them before a browser opens.
        AppServices.getInstance(this);
    }

    @Override
    public void onTrimMemory(int i) {
        // Cache trimming runs on the calling thread before maintenance is handed to a new thread,
        // so heavy work stays off the caller.
        trimCaches();
        new Thread(new MaintenanceTask(3)).start();

        super.onTrimMemory(i);
    }
}
