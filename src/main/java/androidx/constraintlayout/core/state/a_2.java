package androidx.constraintlayout.core.state;

import com.google.android.material.slider.LabelFormatter;
import com.soltevo.android.td.main.DownloadQueueActivity;

import app.time.TimeFormat;
import app.video.StreamerActivity;

/**
 * Two roles, by constructor. With the queue screen: the screen as the download queue manager
 * sees it, set while the screen lives, so the manager can refresh its list. With the player: the
 * label of its seek slider, the time the slider position (0..1) stands for.
 */
public final class a_2 implements LabelFormatter {

    /**
     * a and activity hold the same screen. Both are null when the instance is made for the player.
     */
    public final DownloadQueueActivity a;
    public final DownloadQueueActivity activity;
    public final StreamerActivity player;

    public a_2(DownloadQueueActivity activity) {
        this.a = activity;
        this.activity = activity;
        this.player = null;
    }

    public a_2(StreamerActivity player) {
        this.a = null;
        this.activity = null;
        this.player = player;
    }

    @Override
    public String getFormattedValue(float value) {
        // Only the player-made instance can format; the queue-screen one has player null and
        // throws here. For example, 0.25 of a 200000 duration gives 50000, truncated to int.
        return TimeFormat.formatClock((int) (value * player.videoView.duration));
    }
}
