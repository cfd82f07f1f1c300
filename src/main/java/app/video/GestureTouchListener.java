/*
 * Turns drags on the player surface into seek, volume and brightness gestures that share state in
 * StreamerActivity fields. Each ACTION_DOWN records the start point, the current volume and the
 * window brightness, and sets player.state to 4, meaning no mode has been chosen. The first move
 * past 30 pixels claims a mode (1 seek, 2 volume, 3 brightness), which holds until the next down,
 * and moves show a preview in infoText. ACTION_UP performs the actual seek for mode 1 and hides
 * the overlay. Every event is also passed to the GestureDetector.
 */
package app.video;

import android.media.MediaPlayer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.soltevo.android.utils.media.OkyVideoView;

import app.time.TimeFormat;
import app.util2.DownloadManager;

public final class GestureTouchListener implements View.OnTouchListener {
    public final StreamerActivity player;
    public final GestureDetector gestureDetector;

    public GestureTouchListener(StreamerActivity player, GestureDetector gestureDetector) {
        this.player = player;
        this.gestureDetector = gestureDetector;
    }

    // Horizontal drag seeks, vertical drag changes the volume on the right half and the brightness on the left half
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        StreamerActivity player = this.player;
        GestureDetector gestureDetector = this.gestureDetector;
        // The display width splits the screen into the volume half and the brightness half.
        int width = player.hostActivity.getWindowManager().getDefaultDisplay().getWidth();
        // Deltas are measured from the point recorded at the last down; on the down event itself
        // they are stale, but that branch does not read them.
        int deltaX = (int) event.getX() - player.touchStartX;
        int deltaY = (int) event.getY() - player.touchStartY;
        int action = event.getAction();
        if (action == 0) {
            player.touchStartX = (int) event.getX();
            player.touchStartY = (int) event.getY();
            player.startVolume = player.videoView.getVolume();
            // An unset window brightness is -1, which gives -255 here and is clamped to 0 on the
            // next line.
            int screenBrightness = (int) (player.getWindow().getAttributes().screenBrightness * 255.0F);
            player.startBrightness = screenBrightness >= 0 ? screenBrightness : 0;
            player.state = 4;
        } else if (event.getAction() == 1) {
            // Seeking happens only on release, and only for a gesture that claimed mode 1 and
            // still ends more than 30 px from its start.
            if (Math.abs(deltaX) > 30 && player.state == 1) {
                // Takes player.lock first and then the view's monitor.
                synchronized (player.lock) {
                    VideoBuffer playback = player.playback;
                    if (playback != null) {
                        OkyVideoView videoView = playback.videoView;
                        synchronized (videoView) {
                            MediaPlayer mediaPlayer = videoView.player;
                            if (mediaPlayer != null) {
                                // Each pixel moves 100 ms: deltaX 50 seeks 5000 ms forward, and
                                // this value is not clamped, unlike the preview.
                                int position = mediaPlayer.getCurrentPosition() + deltaX * 100;
                                int currentState = videoView.state;
                                // seekTo is tried only in view states 4 or 5, and any exception it
                                // throws is swallowed.
                                if (currentState == 4 || currentState == 5) {
                                    try {
                                        mediaPlayer.seekTo(position);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The overlay is hidden on every release, whatever mode was active.
            player.infoText.setVisibility(View.GONE);
            player.infoLayout.setVisibility(View.GONE);
        } else if (event.getAction() == 2) {
            if (Math.abs(deltaX) > 30) {
                int state = player.state;
                // State 4 lets any mode claim the gesture; once it is 1, the volume and brightness
                // branches fail their state checks.
                if (state == 1 || state == 4) {
                    player.state = 1;
                    // Without a media player the mode is still claimed, but no preview is shown.
                    if (player.videoView.player == null) {
                        gestureDetector.onTouchEvent(event);
                        return true;
                    }
                    player.infoText.setVisibility(View.VISIBLE);
                    player.infoLayout.setVisibility(View.VISIBLE);
                    OkyVideoView videoView = player.videoView;
                    // The preview is clamped to [0, duration]: at 10000 ms with deltaX -150 the
                    // target is -5000, so 0:00 is shown.
                    int position = videoView.duration;
                    int target = deltaX * 100 + videoView.player.getCurrentPosition();
                    if (target <= position) {
                        position = target;
                    }
                    String time = TimeFormat.formatClock(position >= 0 ? position : 0);
                    player.infoText.setText(time);
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            }
            // Only the current x decides the half; screen y grows downward, so an upward drag
            // gives a negative deltaY.
            if (Math.abs(deltaY) > 30 && event.getX() > width / 2.0F) {
                int state = player.state;
                if (state == 2 || state == 4) {
                    player.state = 2;
                    int maxVolume = player.videoView.getMaxVolume();
                    player.infoText.setVisibility(View.VISIBLE);
                    player.infoLayout.setVisibility(View.VISIBLE);
                    int startVolume = player.startVolume;
                    // Each 50 px upward adds one volume step: deltaY -120 gives 120/50 = 2 steps
                    // above startVolume, with truncation.
                    int volume = deltaY * -1 / 50 + startVolume;
                    // An out-of-range volume skips the update but still keeps the gesture in
                    // volume mode.
                    if (volume <= maxVolume && volume >= 0) {
                        player.videoView.setVolume(volume);
                        // Volume 5 of 15 gives 0.333, shown as "33%" with (int) 3.33 = 3 stars,
                        // widened to 10 by DownloadManager.pad.
                        float fraction = (float) volume / maxVolume;
                        String text = (int) (fraction * 100.0F) + "%\n\ud83d\udd0a"
                                + DownloadManager.pad(DownloadManager.pad("", (int) (fraction * 10.0F), '*'), 10, ' ');
                        player.infoText.setText(text);
                    }
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            }
            if (Math.abs(deltaY) > 30 && event.getX() < width / 2.0F) {
                int state = player.state;
                if (state == 3 || state == 4) {
                    player.state = 3;
                    player.infoText.setVisibility(View.VISIBLE);
                    player.infoLayout.setVisibility(View.VISIBLE);
                    int startBrightness = player.startBrightness;
                    // Five pixels per unit; only 0 to 100 is applied, written as value/255, so 50
                    // sets 0.196 while the label shows 50%.
                    int screenBrightness = deltaY * -1 / 5 + startBrightness;
                    if (screenBrightness <= 100 && screenBrightness >= 0) {
                        float brightness = screenBrightness;
                        WindowManager.LayoutParams lp = player.getWindow().getAttributes();
                        lp.screenBrightness = brightness / 255.0F;
                        player.getWindow().setAttributes(lp);
                        float fraction = brightness / 100;
                        String text = (int) (fraction * 100.0F) + "%\n\ud83d\udd06"
                                + DownloadManager.pad(DownloadManager.pad("", (int) (fraction * 10.0F), '*'), 10, ' ');
                        player.infoText.setText(text);
                    }
                }
            }
        }

        // Events that claim no mode, and every brightness move, reach this shared tail.
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
