/*
 * Application class that runs the app initializer when a context is attached, installs multidex
 * support, preloads classes before the superclass creates the application, and deletes the shared
 * image loader's cache files when caches are trimmed.
 */
package com.soltevo.android.tdmpro.main;

import android.content.Context;

import androidx.multidex.MultiDex;

import app.init.AppInitializer;

import com.soltevo.android.tbmozac.main.MozacBrowserApplication;

import icons.IconHelper;

public class TDMApplication extends MozacBrowserApplication {
    @Override
    public void attachContext(Context base) {
        AppInitializer.init(base);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Multidex is installed after the superclass has attached the base context.
        MultiDex.install(this);
    }

    @Override
    public void trimCaches() {
        // The shared loader may not exist yet, and any failure while deleting is ignored.
        if (IconHelper.blankIcon != null) {
            try {
                IconHelper.blankIcon.deleteCacheFiles();
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onCreate() {
        AppInitializer.preloadClasses();
        super.onCreate();
    }
}
