/*
 * Finishes HistoryActivity setup after it starts: it reloads the list, schedules the auto-retry
 * alarm only when both the build config and the setting allow it, and posts the keep-screen-on
 * step to the main thread only while a host activity is attached.
 */
package com.soltevo.android.td.main;

import config.AppConfig;
import receivers.AlarmScheduler;
import app.settings.Settings2;
import app.thread.MainThread;
import app.ui.KeepScreenOnRunnable;

public final class DeferredInitTask implements Runnable
{
	public final HistoryActivity mainActivity;
	public DeferredInitTask(HistoryActivity activity)
	{
		mainActivity = activity;
	}

	public final void run()
	{
		HistoryActivity history = mainActivity;
		history.refreshList(true);

		if (AppConfig.autoRetryAllowed && Settings2.isAutoRetryQueueOnInterval())
		{
			AlarmScheduler.getInstance().scheduleAlarm();
		}

		if (Settings2.isScreenOn() && history.hostActivity != null)
		{
			MainThread.post2(new KeepScreenOnRunnable(history));
		}
	}
}
