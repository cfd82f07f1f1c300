/*
 * Periodic timer job that works under the queue manager's lock. It resets each download found
 * recording and drops finished downloads marked for file removal. It then posts a full refresh
 * notification, and it cancels and clears the manager's retry timer when the pass found no
 * recording download.
 */
package app.download;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public final class CleanupTask extends TimerTask
{
    public final DownloadQueueManager manager;
    
    public CleanupTask(final DownloadQueueManager manager) {
        this.manager = manager;
    }
    
    @Override
    public final void run() {
        final DownloadQueueManager manager = this.manager;
        manager.getClass();
        if (manager.downloads == null) {
            return;
        }
        if (manager.downloads == null) {
            return;
        }
        // The manager lock is held for the whole scan, so other holders of that lock cannot change
        // the list between the size check and the get.
        synchronized (manager.lock) {
            int i = 0;
            final ArrayList obj = new ArrayList();
            int n = 0;
            while (i < manager.downloads.size()) {
                try {
                    final DownloadTask2 downloadTask2 = manager.downloads.get(i);
                    if (downloadTask2.progress.isRecording) {
                        // reset runs under the task's own lock, the same one that setState and
                        // TaskStarter take.
                        synchronized (downloadTask2) {
                            downloadTask2.reset(true);
                        }
                        downloadTask2.updateSegmentSizes();
                        ++n;
                    }
                    final TaskOptions options = downloadTask2.options;
                    if (options.removeFiles && options.isFinished) {
                        obj.add(downloadTask2);
                    }
                }
                catch (Exception ex) {}
                ++i;
            }
            // Removal waits until the scan is over, because removing inside the indexed loop would
            // shift later entries and skip one.
            for (int j = 0; j < obj.size(); ++j) {
                final DownloadTask2 downloadTask3 = (DownloadTask2)obj.get(j);
                manager.downloads.remove(downloadTask3);
            }
            manager.postNotification(DownloadQueueManager.NotifyType.Full, null);
            // no download is still recording, so the timer is no longer needed
            if (n == 0) {
                final Timer retryTimer = manager.retryTimer;
                if (retryTimer != null) {
                    retryTimer.cancel();
                }
                manager.retryTimer = null;
            }
        }
    }
}
