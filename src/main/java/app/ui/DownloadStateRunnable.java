package app.ui;

import app.download.DownloadTask2;
import manager.DownloadManager;

/**
 * Types 0 and 2 start the download, type 1 stops it, other types sync its state.
 */
public final class DownloadStateRunnable implements Runnable {
    public final DownloadTask2 download;
    public DownloadStateRunnable(int type, DownloadTask2 download) { this.type = type;
this.download = download; }
    @Override public final void run() { switch (type) { case 0:  { DownloadManager.getInstance().startDownload(download);
                break; }
            case 1:  { DownloadManager.getInstance().stopDownload(download, false);
                break; }
            case 2:  { DownloadManager.getInstance().startDownload(download);
                break; }
            // State sync holds the download's lock so it cannot run alongside other holders of
            // that lock.
            default:  { synchronized (download.lock) { download.syncState(); } } } }
    public final int type;
}
