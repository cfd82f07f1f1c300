package app.tasks;

import android.content.Intent;
import android.os.Bundle;

import app.browser3.AppContext;
import app.download.DownloadTask2;
import app.menu.BaseActivity;
import app.registry.ActivityRegistry;
import com.soltevo.android.td.main.HistoryActivity;

/**
 * "Open site": stores the page the chosen download came from in {@code AppContext.pendingUrl}
 * and opens {@code ActivityRegistry.webBrowserActivity} as a non-external launch.
 */
public class OpenPlayerAction extends HistoryActivity
{
	@Override
	public final void onExtraMenuAction(final BaseActivity activity, final DownloadTask2 downloadTask2)
	{
		// The page goes through a static field, which the browser opens in a tab after it
		// starts.
		AppContext.pendingUrl = downloadTask2.info.fileName;

		Intent intent = new Intent(activity, ActivityRegistry.webBrowserActivity);
		final Bundle bundle = new Bundle();
		// fromExternal false marks the launch as coming from inside the app.
		bundle.putBoolean("fromExternal", false);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
}
