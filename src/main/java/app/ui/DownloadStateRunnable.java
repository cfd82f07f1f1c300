/*
 * Applies one state change to a download when run. Types 0 and 2 pause it, 1 removes it with the
 * flag false, and any other type starts it.
 */
package app.ui;

import app.download.DownloadTask2;
import app.util2.DownloadManager;

public final class DownloadStateRunnable implements Runnable {
    public final DownloadTask2 download;
    public DownloadStateRunnable(int type, DownloadTask2 download) { this.type = type;
this.download = download; }
    @Override public final void run() { switch (type) { case 0:  { DownloadManager.getInstance().pause(download);
                break; }
            case 1:  { DownloadManager.getInstance().remove(download, false);
                break; }
            case 2:  { DownloadManager.getInstance().pause(download);
                break; }
            // Starting holds download.lock, so it cannot overlap other code that locks the same
            // object.
            default:  { synchronized (download.lock) { download.start(); } } } }
    public final int type;
}
