/*
 * Application class that defers onCreate entirely to OkyApplication.
 */
package com.soltevo.android.td.application;

import com.soltevo.android.utils.activity.OkyApplication;

public class TDApplication extends OkyApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
