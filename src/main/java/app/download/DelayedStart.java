/*
 * Waits a fixed delay on the running thread, then resumes a download through DownloadManager, or,
 * when no network is available, clears its paused flag and notifies its scheduler instead.
 */
package app.download;

import app.util2.DownloadManager;

public final class DelayedStart implements Runnable {

    public final DownloadTask2 download;
    public final long delayMillis;

    public DelayedStart(DownloadTask2 task, long delayMillis) {
        this.download = task;
        this.delayMillis = delayMillis;
    }

    @Override
    public void run() {
        // An interrupted sleep just ends the wait early.
        try {
            Thread.sleep(delayMillis);
        } catch (Exception ex) {
            // ignored
        }

        if (!DownloadManager.getNetwork().isAvailable()) { 
            download.options.setPaused(false);
            download.notifyScheduler();
        } else {
            DownloadManager.getInstance().resume(this.download, true);
        }
    }
}
