/*
 * Download service that runs the app initializer with the shared application instance before the
 * inherited service creation runs.
 */
package com.soltevo.android.tdmpro.service;

import com.soltevo.android.utils.activity.OkyApplication;

import app.init.AppInitializer;

import download2.DownloadService;

public class TDMDownloadService extends DownloadService {

    @Override
    public final void onCreate() {
        // Runs before super.onCreate(), so initialization is complete by the time the base
        // service's own creation code executes.
        AppInitializer.init(OkyApplication.instance);
        super.onCreate();
    }
}
