/*
 * Connects app configuration to the library's network-change receiver: its setupLibrary override
 * logs a debug line, then initializes AppConfig with the supplied Context.
 */
package com.soltevo.android.tdmpro.service;

import android.content.Context;

import com.soltevo.android.util.AppLog;
import com.soltevo.android.td.lib.receiver.NetworkChangeReceiver;

public class TDMProNetworkChangeReceiver extends NetworkChangeReceiver {
	@Override
	public void setupLibrary(Context c) {
		AppLog.d("TDMProNetworkChangeReceiver", "Setting up Lib");
		com.soltevo.android.tdmpro.config.AppConfig.init(c);
	}
}
