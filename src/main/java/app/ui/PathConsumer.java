/*
 * Receives a chosen path string and renames the stored download through
 * DownloadManager.updateFileName, passing true as the third argument. Mode 0 and every other mode
 * make the same call.
 */
package app.ui;

import app.download.DownloadTask2;
import app.util2.DownloadManager;
import com.soltevo.android.td.main.DownloadQueueActivity;

import java.util.function.Consumer;

public final class PathConsumer implements Consumer {
    public final int mode;
    public final DownloadTask2 download;

    public PathConsumer(int mode, DownloadTask2 download)
    {
        this.mode = mode;
        this.download = download;
    }

    @Override
    public final void accept(Object s)
    {
        switch (this.mode) {
            default:
                // The argument must be a String; anything else throws ClassCastException before
                // the update.
                String path = (String) s;
                boolean needsRestart = DownloadQueueActivity.needsRestart;
                DownloadManager.getInstance().updateFileName(this.download, path, true);
                break;
            case 0:
                path = (String) s;
                DownloadManager.getInstance().updateFileName(this.download, path, true);
        }

    }
}
