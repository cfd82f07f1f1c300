/*
 * Main settings menu variant that always opens WebConfig.settingsActivityClass, whatever class
 * name is asked for, and reports the static host as its host activity.
 */
package com.soltevo.android.tdmpro.config;

import android.app.Activity;

import lib.common.core.ui.BrowserActivity;
import lib.common.core.web.prefs.WebConfig;

public class TDMProTBSettingsMain extends TDMProSettingsMain
{
    /**
     * Static and shared by all instances; getHostActivity returns null until it is assigned.
     */
    public static BrowserActivity host;

    public TDMProTBSettingsMain()
    {
        super();
    }

    @Override
    public Class<?> getSettingsClass(String className)
    {
        return WebConfig.settingsActivityClass;
    }

    @Override
    public Activity getHostActivity()
    {
        return host;
    }
}
