package androidx.activity;

import android.media.MediaScannerConnection;

import com.soltevo.android.utils.activity.OkyApplication;

import app.download.ResumableSegment;
import app.download.TaskState;
import download.DownloadController;

/**
 * Runnables taking one owner object.
 */
public final class a_2 implements Runnable {

    public final Object owner;
    public final int kind;

    public a_2(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 8:
                // resume the downloads that wait for a retry
                ((DownloadController) owner).retryDownloads(true, false, false);
                break;
            case 12:
                // one connection of a download
                ((ResumableSegment) owner).run();
                break;
            case 13: {
                // a finished media file goes into the media library
                String path = ((TaskState) owner).task.request.getFilePath();
                MediaScannerConnection.scanFile(OkyApplication.instance, new String[]{path}, null, null);
                break;
            }
        }
    }
}
