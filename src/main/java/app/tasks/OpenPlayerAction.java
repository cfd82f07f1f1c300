package app.tasks;

import android.content.Intent;
import android.os.Bundle;

import app.browser3.AppContext;
import app.download.DownloadTask2;
import app.menu.BaseActivity;
import app.registry.ActivityRegistry;
import com.soltevo.android.td.main.HistoryActivity;

/**
 * Stores the chosen download's source in {@code AppContext} and opens
 * {@code ActivityRegistry.mediaPlayerActivity} as a non-external launch.
 */
public class OpenPlayerAction extends HistoryActivity
{
	@Override
	public final void onExtraMenuAction(final BaseActivity activity, final DownloadTask2 downloadTask2)
	{
		// The source goes through a static field, which the player activity must read after it
		// starts.
		AppContext.mediaSource = downloadTask2.info.source;

		Intent intent = new Intent(activity, ActivityRegistry.mediaPlayerActivity);
		final Bundle bundle = new Bundle();
		// fromExternal false marks the launch as coming from inside the app.
		bundle.putBoolean("fromExternal", false);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
}
