/*
 * Applies one progress snapshot to a DownloadNotifier's shared RemoteViews, then queues a
 * NotificationRefresher on the notifier's executor so the edited row is posted again.
 * postStartedNotification captures the size text, status pair, optional thumbnail and title
 * prefix, and hands this runnable to MainThread.post2.
 */
package download.notification;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.soltevo.android.tdmpro.R;

import app.download.DownloadTask2;
import app.download.StringPair;

public final class NotificationUpdater implements Runnable {
    public final DownloadNotifier notifier;
    public final String sizeText;
    /**
     * Pair from DownloadUi.buildDownloadStatus, unpacked into the time and speed fields.
     */
    public final StringPair transferInfo;
    /**
     * Optional type-icon replacement; null keeps the current icon.
     */
    public final Bitmap thumbnail;
    public final String titlePrefix;

    public NotificationUpdater(DownloadNotifier notifier, String sizeText, StringPair transferInfo, Bitmap thumbnail, String titlePrefix) {
        this.notifier = notifier;
        this.sizeText = sizeText;
        this.transferInfo = transferInfo;
        this.thumbnail = thumbnail;
        this.titlePrefix = titlePrefix;
    }

    @Override
    public final void run() {
        DownloadNotifier notifier = this.notifier;
        // Assumes remoteViews is non-null, which postStartedNotification checks before posting
        // this runnable.
        RemoteViews views = notifier.remoteViews;
        DownloadTask2 task = notifier.download;
        views.setTextViewText(R.id.FILE_NAME, task.request.fileName);
        // The percent is read from the task when this runs, not when the snapshot was taken, so it
        // may be newer than sizeText.
        notifier.remoteViews.setProgressBar(R.id.FILE_PROGRESS, 100, task.progress.percent, false);
        String size = this.sizeText;
        // A null size keeps the size text already on the row.
        if (size != null) {
            notifier.remoteViews.setTextViewText(R.id.FILE_SIZE, size);
        }
        RemoteViews views1 = notifier.remoteViews;
        StringPair info = this.transferInfo;
        views1.setTextViewText(R.id.FILE_TIME, info.value);  // value is ETA
        notifier.remoteViews.setTextViewText(R.id.FILE_SPEED, info.name);  // name is speed
        Bitmap bitmap = this.thumbnail;
        if (bitmap != null) {
            notifier.remoteViews.setImageViewBitmap(R.id.FILE_TYPE, bitmap);
        }
        // The repost is queued only after all row edits, so the refreshed notification shows the
        // new values.
        NotificationRefresher refresher = new NotificationRefresher(notifier, this.titlePrefix);
        notifier.executor.execute(refresher);
    }
}
