/*
 * Alarm receiver whose onAlarm override only runs app startup with the context it is given; TAG is
 * a fixed label.
 */
package com.soltevo.android.tdmpro.service;

import android.content.Context;

import lib.common.core.download.service.base.AlarmReceiverBase;
import lib.common.core.startup.helper.AppStartup;

public class TDMProServiceAlarmReceiver extends AlarmReceiverBase
{
	public static final String TAG = "TDMProServiceAlarmReceiver";

    @Override
    public void onAlarm(Context context)
    {
    	AppStartup.init(context, false);
    }

}
