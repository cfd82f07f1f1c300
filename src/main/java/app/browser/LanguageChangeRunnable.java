/*
 * Runs one of two actions against an activity. Action 0 reloads the activity when it is a
 * DomainBlockActivity and does nothing otherwise. Any other action first checks the download queue
 * and either warns the user or hands the activity to ShareHelper.launchTask.
 */
package app.browser;

import app.download.DownloadQueueManager;
import app.menu.BaseActivity;
import app.menu.ShareHelper;
import toast.ToastHelper;

import com.soltevo.android.tdmpro.R;

    public final class LanguageChangeRunnable implements Runnable {
        public final int action;
        public final BaseActivity activity;

        public LanguageChangeRunnable(BaseActivity baseActivity, int i) {
            this.action = i;
            this.activity = baseActivity;
        }

        @Override // java.lang.Runnable
        public final void run() {
            int i = this.action;
            BaseActivity activity = this.activity;
            switch (i) {
                case 0:
                    // The instanceof test lets any BaseActivity be passed without risking a
                    // ClassCastException.
                    if (activity instanceof DomainBlockActivity) {
                        ((DomainBlockActivity) activity).reload();
                        return;
                    }
                    return;
                default:
                    // Example: 2 active downloads give only the stop-downloads toast, and
                    // launchTask is not called. With 0 active, launchTask runs.
                    if (DownloadQueueManager.getInstance().countActive() > 0) {
                        ToastHelper.showCenterShort(activity, activity.getString(R.string.StopDownloadsBeforeChangingLanguage));
                        return;
                    } else {
                        ShareHelper.launchTask(activity);
                        return;
                    }
            }
        }
    }
