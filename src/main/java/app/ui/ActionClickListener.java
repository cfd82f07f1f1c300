/*
 * Routes a click on one of the download prompt's buttons to the prompt activity, picking the
 * reaction from an action code fixed when the listener is built. Each button gets its own instance
 * with its own code. Work that touches settings or connection counts is posted to the activity's
 * executor instead of running inside the click.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.soltevo.android.tdmpro.R;

import app.download.HttpConnections;
import toast.ToastHelper;

public final class ActionClickListener implements View.OnClickListener{
    /**
     * Codes 0 to 3 select their own case; any other value, negatives included, falls to the
     * default branch, which raises the connection count.
     */
    public final int action;
    public final DownloadPromptActivity.PromptDialog owner;

    public ActionClickListener(DownloadPromptActivity.PromptDialog entry, int action2) {
        this.action=action2;
        this.owner=entry;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            // settings
            case 0:
                owner.activity.onSettings();
                break;
            case 1:
                Dialog dialog = owner.activity.dialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                owner.activity.exitApp();
                break;
            // download
            case 2:
                final DownloadPromptActivity activity = owner.activity;
                activity.executor.post(new SettingsUpdateRunnable(activity, 14));
                // The settings task is posted before this check, so it is queued even when a
                // YouTube address ends the activity.
                if (HttpConnections.isYoutubeUrl(activity.downloadInfo.url)) {
                    ToastHelper.showCenterShort(activity, activity.getString(R.string.DownloadingYouTubeNotAllowed));
                    activity.finish();
                    break;
                }
                break;
            // conns --
            case 3:
                owner.activity.executor.post(new ChunkSettingsRunnable(owner, 1));
                break;
            // conns ++
            default:

                owner.activity.executor.post(new ChunkSettingsRunnable(owner, 2));
                break;






        }
    }
}
