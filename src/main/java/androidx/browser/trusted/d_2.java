package androidx.browser.trusted;

import app.download.DownloadQueueManager;
import download.DownloadRequest;

/**
 * Runnables taking an owner and one argument.
 */
public final class d_2 implements Runnable {

    public final Object owner;
    public final Object arg;
    public final int kind;

    public d_2(Object owner, Object arg, int kind) {
        this.owner = owner;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 9:
                // the player's stream mode: fill the buffer file from the URL
                try {
                    ((app.video.VideoBuffer) owner).download((String) arg);
                } catch (java.io.IOException e) {
                    final app.video.VideoBuffer buffer = (app.video.VideoBuffer) owner;
                    final String text = "Buffer Error: " + e.getMessage();
                    app.thread.MainThread.post2(new Runnable() {
                        @Override
                        public void run() {
                            toast.ToastHelper.showCenterLong(buffer.activity, text);
                        }
                    });
                }
                break;
            case 22: {
                // the document tree picked for the mover: keep its permission, then move into it
                com.soltevo.android.td.main.TurboDownloadMoverActivity mover = (com.soltevo.android.td.main.TurboDownloadMoverActivity) owner;
                android.content.Intent data = (android.content.Intent) arg;
                storageaccess.StorageAccess.grantTreeAccess(mover, data, false);
                com.soltevo.android.td.main.TurboDownloadMoverActivity.targetDirectory = data.getData().toString();
                app.thread.MainThread.post2(new app.ui.MoverTaskRunnable(mover, 1));
                break;
            }
            case 17:
                // rename dialog OK: the typed name goes to the consumer
                ((java.util.function.Consumer<String>) arg).accept(((android.widget.EditText) owner).getText().toString());
                break;
            case 18: {
                // connections dialog: the chosen count (bar position + 1) goes to the download
                app.ui2.ThreadSeekBarListener listener = (app.ui2.ThreadSeekBarListener) owner;
                ((playback.Playback) arg).setConnections(listener.bar.getProgress() + 1);
                break;
            }
            case 19: {
                // speed bar moved: its label shows the limit it stands for (full bar = 5 MiB/s)
                android.widget.SeekBar bar = (android.widget.SeekBar) owner;
                long speed = (long) (bar.getProgress() * 1.0 / bar.getMax() * 5242880L);
                final android.widget.TextView label = (android.widget.TextView) arg;
                final String text = app.download.DownloadUtils.formatSpeed(true, speed);
                label.post(() -> label.setText(text));
                break;
            }
            case 25:
                // the history row of a download removed with its file
                new app.ui.RemoveItemTask((com.soltevo.android.td.main.HistoryActivity) owner, (java.util.HashMap) arg).run();
                break;
            case 21:
                // a command received by the download service goes to the queue
                DownloadQueueManager.getInstance().dispatchRequest((DownloadRequest) arg);
                break;
        }
    }
}
