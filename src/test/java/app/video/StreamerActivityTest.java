/*
 * Opens the media player activity on local files the way a finished download is opened, and checks
 * playback, seeking and a missing playlist entry. play sets the shared playlist, launches the
 * activity with local-file extras and fires the surface callbacks that a shown window would.
 * Robolectric's fake media player reports a 60-second clip for any source, so the file contents
 * never matter. await idles the main looper while polling, so the player's posted callbacks run
 * between checks.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.soltevo.android.tdmpro.main.TDMMediaPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSurfaceView;
import android.view.SurfaceHolder;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StreamerActivityTest {

    /**
     * Up to 300 rounds, each advancing the main looper by 100 ms of simulated time and sleeping 50
     * ms. The final assert fails the test if the condition never held.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static File file(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // 64 zero bytes are enough; the file only has to exist, since its media info comes from
        // the provider.
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[64]); }
        return file;
    }

    /** The player as DownloadOpener starts it for a finished file. */
    static TDMMediaPlayerActivity play(String[] playlist, int start) {
        // Every data source reports a 60000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The player reads its playlist from this static field, so it must be set before the
        // activity starts.
        StreamerActivity.playlist = playlist;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TDMMediaPlayerActivity.class)
                .putExtra("stream", false).putExtra("streamDownload", false).putExtra("local", true).putExtra("start", start);
        TDMMediaPlayerActivity player = Robolectric.buildActivity(TDMMediaPlayerActivity.class, intent).setup().get();
        // the window gives the video view its surface, as a device does once it is shown
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(player.videoView).getFakeSurfaceHolder();
        // Without surfaceCreated the video view would never get a surface to play into.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return player;
    }

    @Test
    public void playsALocalFileAndSeeks() throws Exception {
        File clip = file("clip.mp4");
        TDMMediaPlayerActivity player = play(new String[] {clip.getPath()}, 0);
        await(() -> player.videoView.player != null && player.videoView.player.isPlaying());
        await(() -> player.videoView.duration == 60000);
        // played from the start, so the view reports the player's position as it moves
        await(() -> player.videoView.getCurrentPosition() > 0);
        // A seek value of 0.5 on a 60000 ms clip targets 30000 ms, the position checked next.
        new SeekChangeListener(player).onValueChange(player.seekBar, 0.5f, true);
        await(() -> player.videoView.player.getCurrentPosition() >= 30000);
    }

    @Test
    public void missingFileInThePlaylistPlaysNothing() throws Exception {
        File clip = file("there.mp4");
        // Start index 0 points at gone.mp4, which does not exist, while the second entry does.
        TDMMediaPlayerActivity player = play(new String[] {clip.getParent() + "/gone.mp4", clip.getPath()}, 0);
        String notSupported = player.getString(com.soltevo.android.tdmpro.R.string.fileNotSupported);
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(notSupported));
        // The player neither plays nor closes; it shows the not-supported toast and stays open.
        assertFalse(player.videoView.player.isPlaying());
        assertFalse(player.isFinishing());
    }
}
