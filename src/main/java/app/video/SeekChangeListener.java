/*
 * Turns user moves of the seek slider into seeks on the current VideoBuffer's player. The slider
 * value is a fraction of the duration; restricted buffers refuse targets past the downloaded share
 * of the file and may restart playback after seeking. Programmatic slider changes and a missing
 * buffer or view are ignored.
 */
package app.video;

import android.media.MediaPlayer;
import android.widget.Toast;

import com.google.android.material.slider.Slider;
import com.soltevo.android.utils.media.OkyVideoView;

import toast.ToastHelper;

public final class SeekChangeListener implements Slider.OnChangeListener {
    public final StreamerActivity player;

    public SeekChangeListener(StreamerActivity player) {
        this.player = player;
    }

    @Override
    public final void onValueChange(Slider view, float value, boolean fromUser) {
        StreamerActivity player = this.player;
        VideoBuffer playback = player.playback;
        if (playback != null) {
            OkyVideoView videoView = player.videoView;
            // fromUser is false for setValue calls such as the reset in PlaybackClickListener, so
            // those changes never seek.
            if (videoView != null && fromUser) {
                // Value 0.25 with a duration of 200000 ms gives 50000.
                int position = (int) (value * videoView.duration);
                boolean restricted = playback.restricted;
                // Restricted playback cannot seek past the part already downloaded
                if (restricted && (float) position / playback.videoView.duration > (float) playback.downloadedKb / playback.totalKb) {
                    // With downloadedKb 500 of totalKb 1000 the limit is 0.5, so 0.6 is refused
                    // with a long toast; a totalKb of 0 gives NaN or infinity, the test is false
                    // and the seek proceeds.
                    Toast.makeText(playback.activity, "Forward seek not available in Beta version", 1).show();
                } else {
                    OkyVideoView bufferView = playback.videoView;
                    synchronized (bufferView) {
                        MediaPlayer mediaPlayer = bufferView.player;
                        if (mediaPlayer != null) {
                            int currentState = bufferView.state;
                            // Uses the same state gate as the gesture seek, and seek exceptions
                            // are swallowed.
                            if (currentState == 4 || currentState == 5) {
                                try {
                                    mediaPlayer.seekTo(position);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                    if (restricted) {
                        MediaPlayer mediaPlayer = playback.videoView.player;
                        // A null player counts as not playing; playBuffer then prepares and plays
                        // again, and a failure is shown in a toast.
                        boolean needsPlay = mediaPlayer == null ? true : !mediaPlayer.isPlaying();
                        if (needsPlay) {
                            try {
                                playback.playBuffer();
                                playback.playButton.setEnabled(true);
                            } catch (Exception e) {
                                ToastHelper.showCenterLong(playback.activity, "Error: " + e);
                            }
                        }
                    }
                }

                // Runs on both paths, including a refused seek.
                player.playback.seeking = false;
                player.showControls();
            }
        }
    }
}
