/*
 * Asks the download manager to retry downloads, passing false first and then the two flags stored
 * at construction.
 */
package app.ui;

import app.util2.DownloadManager;

public final class PreferenceUpdateTask implements Runnable {
    public final boolean flag2;
    public final boolean flag1;

    public PreferenceUpdateTask(boolean flag, boolean flag1, boolean flag2) {
        this.flag1 = flag1;
        this.flag2 = flag2;
    }

    @Override // java.lang.Runnable
    public void run() {
        DownloadManager.getInstance().retryDownloads(false, flag1, flag2);
    }
}
