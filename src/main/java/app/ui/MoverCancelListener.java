/*
 * Cancel button handler for the move screen. It sets the cancelled flag that the polling loop in
 * MoverTaskRunnable checks, interrupts the worker thread if one exists, and finishes the activity.
 */
package app.ui;

import android.content.DialogInterface;

import com.soltevo.android.td.main.TurboDownloadMoverActivity;

public final class MoverCancelListener implements DialogInterface.OnClickListener {

    public final TurboDownloadMoverActivity activity;

    public MoverCancelListener(TurboDownloadMoverActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.cancelled = true;
        if (activity.thread != null) {
            activity.thread.interrupt();
        }
        activity.finish();
    }
}
