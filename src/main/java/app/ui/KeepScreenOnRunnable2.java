/*
 * Keeps the display on while the download queue's host window is visible by adding the
 * keep-screen-on flag to that window.
 */
package app.ui;

import com.soltevo.android.td.main.DownloadQueueActivity;

public final class KeepScreenOnRunnable2 implements Runnable {
    public final DownloadQueueActivity activity;

    public KeepScreenOnRunnable2(DownloadQueueActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // 128 = FLAG_KEEP_SCREEN_ON
        this.activity.hostActivity.getWindow().addFlags(128);
    }
}
