/*
 * OK button handler for the move-completed dialog. It flags the history screen for refresh and the
 * queue screen for restart through their static fields, then closes the move activity.
 */
package app.ui;

import android.content.DialogInterface;

import com.soltevo.android.td.main.TurboDownloadMoverActivity;

public final class MoverFinishListener implements DialogInterface.OnClickListener {

    public final TurboDownloadMoverActivity activity;

    public MoverFinishListener(TurboDownloadMoverActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        com.soltevo.android.td.main.HistoryActivity.needsRefresh = true;
        com.soltevo.android.td.main.DownloadQueueActivity.needsRestart = true;
        activity.finish();
    }
}
