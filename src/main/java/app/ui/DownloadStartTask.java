/*
 * Restarts a download from the queue screen. It drops the stored record, re-adds the download
 * through the download manager, then starts it only if the concurrency limits allow; otherwise it
 * shows the limit warning. The two modes differ only in the flag handed to removeDownloadRecord.
 */
package app.ui;

import app.download.DownloadQueueManager;
import app.download.DownloadTask2;
import app.settings.Settings2;
import app.util2.DownloadManager;
import com.soltevo.android.td.main.DownloadQueueActivity;
import download.notification.MaxConcurrentWarning;

public final class DownloadStartTask implements Runnable {

    public final DownloadQueueActivity queueActivity;
    public final DownloadTask2 download;
    public final int op;

    /**
     * Both modes remove the record and add the download again; mode 0 also deletes its file.
     */
    public DownloadStartTask(DownloadQueueActivity activity, DownloadTask2 task, int mode) {
        this.op=mode;
        this.queueActivity=activity;
        this.download=task;
    }



    @Override
    public void run() {

        switch(op) {
            case 0:
                DownloadQueueActivity.removeDownloadRecord(download,true);
                // The removed download is added again as a fresh batch, from byte 0.
                DownloadManager.getInstance().restart(download);
                // Example: with a limit of 3 and 3 active downloads, 3 >= 3 shows the warning, and
                // the download stays added but not started. With 2 active it starts, unless the
                // queue manager reports it is at capacity.
                if ((DownloadQueueManager.getInstance().countActive() >= Settings2.getNumConcurrDownloads()) || DownloadQueueManager.getInstance().isAtCapacity()) {
                    MaxConcurrentWarning.showMaxConcurrentWarning(queueActivity,true);
                } else {
                    DownloadManager.getInstance().startDownload(download);
                }
                break;
            default:
                // Same sequence as mode 0, with the record-removal flag set to false.
                DownloadQueueActivity.removeDownloadRecord(download,false);
                DownloadManager.getInstance().restart(download);

                if (DownloadQueueManager.getInstance().countActive() >= Settings2.getNumConcurrDownloads() || DownloadQueueManager.getInstance().isAtCapacity()) {
                    MaxConcurrentWarning.showMaxConcurrentWarning(this.queueActivity, true);
                } else {
                    DownloadManager.getInstance().startDownload(this.download);
                }


        }
    }


}
