/*
 * Runnable that reloads an OkyVideoView's stored data source and start info with playback flagged
 * as pending, so it can be posted and run later.
 */
package playback;

import android.media.MediaPlayer;

import com.soltevo.android.utils.media.OkyVideoView;

/**
 * Stops the player when it is in state 4 or 5 and prepares the view's source again.
 */
public final class PlaybackResumer implements Runnable {
    public final OkyVideoView target;

    public PlaybackResumer(OkyVideoView view) {
        this.target = view;
    }

    @Override
    public final void run() {
        OkyVideoView view = this.target;
        MediaPlayer mp = view.player;
        if (mp != null) {
            int state = view.state;
            if (state == 4 || state == 5) {
                mp.stop();

            }
        }
        view.getCurrentPosition();
        try {
            // The pending flag is set before prepareSource; any exception from that call is
            // swallowed, so run never throws.
            view.pendingPlay = true;
            view.prepareSource(view.dataSource, view.startInfo);
        } catch (Exception e) {

        }
    }
}
