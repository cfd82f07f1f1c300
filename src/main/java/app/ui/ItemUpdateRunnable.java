/*
 * Passes a download's file path, taken from its request, to FileActions.scanMediaFile, with the
 * queue screen's host activity as the context.
 */
package app.ui;

import app.download.DownloadTask2;
import app.fileops.FileActions;
import com.soltevo.android.td.main.DownloadQueueActivity;

public final class ItemUpdateRunnable implements Runnable {
    public final DownloadQueueActivity activity;
    public final DownloadTask2 download;

    public ItemUpdateRunnable(DownloadQueueActivity activity, DownloadTask2 download) {
        this.activity = activity;
        this.download = download;
    }

    @Override
    public final void run() {
        FileActions.scanMediaFile(activity.hostActivity, download.request.getFilePath());
    }
}
