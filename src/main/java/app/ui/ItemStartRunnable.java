/*
 * Starts or resumes a queued download row when a download slot is free. If the active count has
 * reached the configured limit or the queue reports it is at capacity, it shows a warning.
 * Otherwise it resumes the row's task and posts a queue update to the main thread.
 */
package app.ui;

import app.download.DownloadQueueManager;
import app.download.DownloadTask2;
import app.settings.Settings2;
import app.util2.DownloadManager;
import app.thread.MainThread;
import com.soltevo.android.td.main.DownloadQueueActivity;

import java.util.HashMap;

public final class ItemStartRunnable implements Runnable {

    public final DownloadQueueActivity activity;
    public final int position;

    public ItemStartRunnable(DownloadQueueActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        // Example: with a limit of 3 and 3 active downloads, 3 >= 3 holds and the warning shows
        // even if isAtCapacity is false.
        if (DownloadQueueManager.getInstance().countActive() >= Settings2.getNumConcurrDownloads()
                || DownloadQueueManager.getInstance().isAtCapacity()) {
            download.notification.MaxConcurrentWarning.showMaxConcurrentWarning(activity, true);
        } else {
            HashMap<?, ?> map = (HashMap<?, ?>) activity.adapter.getItem(position);
            DownloadTask2 task = (DownloadTask2) map.get("download");

            // Only status states 4 and 6 are resumed; any other state leaves the task alone and
            // posts nothing.
            if (task.status.state == 4 || task.status.state == 6) {
                DownloadManager.getInstance()
                        .resume(task, false);

                MainThread.post2(
                        new QueueRunnable(
                                activity,
                                14
                        )
                );
            }
        }
    }
}
