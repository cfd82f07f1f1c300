/*
 * Handles the previous, next and replay buttons of StreamerActivity: type 0 steps back in the
 * static playlist, type 1 steps forward, and any other type restarts playback. A step pauses the
 * view, resets the seek bar, saves the position while currentIndex still names the old item, moves
 * the index, points sourceUrl at the new entry and starts playback. Both steps run under the
 * player's monitor, so the index and positions change together.
 */
package app.video;

import android.view.View;

import playback.PlaybackInfo;

public final class PlaybackClickListener implements View.OnClickListener {

    /**
     * 0 for previous, 1 for next, anything else replays.
     */
    public final int type;


    public final StreamerActivity player;


    public PlaybackClickListener(StreamerActivity player, int type) {
        this.type = type;
        this.player = player;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0:
                player.showControls();
                synchronized (player) {
                    String[] playlist = StreamerActivity.playlist;
                    // A missing or empty playlist leaves only the controls shown.
                    if (playlist == null || playlist.length == 0) {
                        return;
                    }
                    // At index 0 there is no previous item; the upper bound keeps the index valid
                    // for positions.
                    if (player.currentIndex > 0 && player.currentIndex < player.positions.length) {
                        player.videoView.pause();
                        // The reset is programmatic, so SeekChangeListener ignores it because
                        // fromUser is false.
                        player.seekBar.setValue(0.0F);
                        player.savePosition();
                        int index = player.currentIndex - 1;
                        player.currentIndex = index;
                        player.sourceUrl = StreamerActivity.playlist[index];
                        PlaybackInfo[] positions = player.positions;
                        // A new item gets an entry at position 0, while an item visited before
                        // keeps its stored entry.
                        if (positions[index] == null) {
                            (positions[index] = new PlaybackInfo()).position = 0;
                        }
                        player.startPlayback(true);
                    }
                    return;
                }
            case 1:
                player.showControls();
                synchronized (player) {
                    String[] playlist = StreamerActivity.playlist;
                    if (playlist == null || playlist.length == 0) {
                        return;
                    }
                    // With 3 items at index 2 nothing happens; positions is indexed the same way,
                    // so it must be at least as long as the playlist.
                    if (player.currentIndex < playlist.length - 1) {
                        player.videoView.pause();
                        player.seekBar.setValue(0.0F);
                        player.savePosition();
                        int index = player.currentIndex + 1;
                        player.currentIndex = index;
                        player.sourceUrl = StreamerActivity.playlist[index];
                        PlaybackInfo[] positions = player.positions;
                        if (positions[index] == null) {
                            (positions[index] = new PlaybackInfo()).position = 0;
                        }
                        player.startPlayback(true);
                    }
                    return;
                }
            default:
                player.showControls();
                player.startPlayback(false);
        }
    }
}
