/*
 * Download service whose onCreate runs app startup with the application context, marks the service
 * as running and stores itself as the base instance.
 */
package com.soltevo.android.tdmpro.service;

import android.os.Handler;

import lib.common.core.download.service.base.DownloadServiceBase;
import lib.common.core.startup.helper.AppStartup;

@SuppressWarnings("all")
public class TDMProService extends DownloadServiceBase {

	@Override
    public void onCreate()
	{
        AppStartup.init(getApplicationContext(), false);

        super.running = true;
        new Handler();
        
        super.instance = this;
    }
}
