/*
 * Bundles UI updates for StreamerActivity into one Runnable chosen by type: progress refresh,
 * keeping the screen on, video relayout, a delayed restart, switching between the audio logo and
 * the video surface, play and pause icons, and showing the controls. Type 10 chains into type 2 by
 * posting it 100 ms later, so the layout is adjusted after the controls become visible.
 */
package app.video;

import android.view.View;

import com.soltevo.android.tdmpro.R;

import app.thread.MainThread;

public final class PlayerUiTask implements Runnable {
    public final int type;
    public final StreamerActivity player;

    public PlayerUiTask(StreamerActivity player, int type) {
        this.type = type;
        this.player = player;
    }

    @Override
    public final void run() {
        int type = this.type;
        StreamerActivity player = this.player;
        switch (type) {
            case 0:
                player.updateProgress();
                break;
            case 1:
                // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, which keeps the display
                // awake while the window is shown.
                player.hostActivity.getWindow().addFlags(128);
                break;
            case 2:
                // The relayout is skipped when the video view is absent.
                if (player.videoView != null) {
                    player.videoView.adjustLayout();
                }
                break;
            case 3:
                try {
                    // Blocks the running thread for 100 ms before playback restarts.
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                }
                player.startPlayback(true);
                break;

            case 4:
                // Types 4 and 5 both show mimeType; type 4 hides the video surface and shows the
                // audio logo, and type 5 does the reverse.
                player.fileNameView.setText(player.mimeType);
                player.audioLogo.setVisibility(View.VISIBLE);
                player.videoView.setVisibility(View.INVISIBLE);
                break;
            case 5:
                player.fileNameView.setText(player.mimeType);
                player.audioLogo.setVisibility(View.INVISIBLE);
                player.videoView.setVisibility(View.VISIBLE);
                break;
            case 6:
                player.playButton.setImageResource(R.drawable.play_button_selector);
                break;
            case 7:
                player.playButton.setImageResource(R.drawable.pause_button_selector);
                break;
            case 8:
                // Types 7 and 8 both show the pause icon.
                player.playButton.setImageResource(R.drawable.pause_button_selector);
                break;
            case 9:
                player.updateVisibility();
                break;
            case 10:
                player.controlsHidden = false;
                player.controllerLayout.setVisibility(View.VISIBLE);
                player.playButton.setVisibility(View.VISIBLE);
                player.currentTimeView.setVisibility(View.VISIBLE);
                player.durationView.setVisibility(View.VISIBLE);
                MainThread.postDelayed2(new PlayerUiTask(player, 2), 100);
                break;
            default:
                // Ends the same way as type 9.
                int configValue = StreamerActivity.config.value;
                String[] playlist = StreamerActivity.playlist;
                player.updateVisibility();
        }

    }
}
