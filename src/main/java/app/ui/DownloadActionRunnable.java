/*
 * Removes the download through the shared DownloadManager when run. Every type value makes the
 * same remove call, and flag is passed through unchanged.
 */
package app.ui;

import app.download.DownloadTask2;
import app.util2.DownloadManager;

public final class DownloadActionRunnable implements Runnable {
    public final DownloadTask2 download; public final boolean flag; public DownloadActionRunnable(DownloadTask2 download, boolean flag, int type) { this.type = type;
this.download = download; this.flag = flag; }
    @Override public final void run() { switch (type) { case 0:  { DownloadManager.getInstance().remove(download, flag);
                break; }
            default:  { DownloadManager.getInstance().remove(download, flag); } } }
    public final int type;
}
