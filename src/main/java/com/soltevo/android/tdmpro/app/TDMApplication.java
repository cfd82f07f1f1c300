/*
 * Application subclass that hooks into startup. MultiDex is installed right after the base context
 * is attached, and ThemeApplier is initialized before the inherited onCreate runs.
 */
package com.soltevo.android.tdmpro.app;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.soltevo.android.tbmozac.ui.BrowserApplication;

import theme.ThemeApplier;

public class TDMApplication extends BrowserApplication {

    @Override
    public final void attachBaseContext(Context base) {

        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public final void onCreate() {
        ThemeApplier.init(this);
        super.onCreate();
    }

    // Applies the selected theme to the given context.
    @Override
    public final void applyTheme(Context context) {
        ThemeApplier.apply(context);
    }
}
