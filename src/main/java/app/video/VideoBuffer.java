/*
 * Holds one progressive playback: download streams the source into buffer.mp4 on external storage,
 * updating downloadedKb and posting StartupTask and VideoAction after every chunk, so playback can
 * begin while the file grows. playBuffer prepares the view from the local file when one exists and
 * otherwise from the source URL, and tryPlay wraps it with error handling. Other classes share its
 * flags: pauseRequested stops the download loop, prepared stops repeated start attempts, and
 * seeking is cleared by SeekChangeListener.
 */
package app.video;

import android.app.Activity;
import android.os.Environment;
import android.widget.ImageButton;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.media.OkyVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import android.support.v4.media.a_2;
import app.thread.MainThread;
import playback.PlaybackInfo;
import toast.ToastHelper;

public final class VideoBuffer {

    public Activity activity;
    public final String sourceUrl;
    /**
     * When true, SeekChangeListener refuses seeks past the downloaded fraction and restarts
     * playback after a seek.
     */
    public final boolean restricted;
    public OkyVideoView videoView;
    public ImageButton playButton;
    public File bufferFile;
    /**
     * Whole kilobytes written so far, updated after every chunk.
     */
    public int downloadedKb;
    public boolean seeking;
    public final PlaybackInfo playbackInfo;
    /**
     * Compared with downloadedKb as a ratio to limit restricted seeks.
     */
    public long totalKb;
    public boolean pauseRequested;
    public boolean prepared;


    public VideoBuffer(Activity activity, String sourceUrl, ImageButton playButton, OkyVideoView videoView, boolean restricted, PlaybackInfo playbackInfo) {
        this.seeking = false;
        this.downloadedKb = 0;
        this.prepared = false;
        this.activity = activity;
        this.playbackInfo = playbackInfo;
        this.playButton = playButton;
        this.restricted = restricted;
        this.videoView = videoView;
        this.sourceUrl = sourceUrl;
    }

    public final void download(String sourceUrl) throws IOException {
        URL url = new URL(a_2.l(sourceUrl, ""));
        // The cast requires an https URL; other schemes throw ClassCastException.
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.connect();
        InputStream input = connection.getInputStream();
        // The file name is fixed, so each download first deletes any earlier buffer.
        this.bufferFile = new File(Environment.getExternalStorageDirectory(), "buffer.mp4");
        if (this.bufferFile.exists()) {
            this.bufferFile.delete();
        }

        FileOutputStream output = new FileOutputStream(this.bufferFile);
        // Reads and writes in 16 KB chunks.
        byte[] buffer = new byte[16384];
        int total = 0;
        boolean finished = true;

        while (true) {
            int read = input.read(buffer);
            // read returns -1 at end of stream, which ends the loop.
            if (read <= 0) {
                break;
            }

            output.write(buffer, 0, read);
            total += read;
            // 40000 bytes gives 39 KB.
            this.downloadedKb = total / 1024;
            MainThread.post2(new StartupTask(this, 0, false));
            MainThread.post2(new VideoAction(this, 1));
            // Checked after each write, so a chunk already read is still saved before the loop
            // stops.
            if (this.pauseRequested) {
                OkyVideoView videoView = this.videoView;
                if (videoView != null) {
                    videoView.pause();
                }
                break;
            }
        }

        input.close();
        output.close();
        // A paused download is not finished, so the completion task is not posted.
        if (this.pauseRequested) {
            OkyVideoView videoView = this.videoView;
            if (videoView != null) {
                videoView.pause();
            }

            finished = false;
        }

        if (finished) {
            MainThread.post2(new MaintenanceTask(0));
        }

    }

    public final void playBuffer() throws IOException {
        // bufferFile is set once download has started.
        if (this.bufferFile != null) {
            this.videoView.prepareSource(this.bufferFile.getPath(), this.playbackInfo);
        } else {
            this.videoView.prepareSource(this.sourceUrl, this.playbackInfo);
        }

        // prepared is set only after prepareSource returns, so a failure there leaves it false and
        // StartupTask can try again.
        this.prepared = true;
        this.videoView.play(this.playbackInfo);
        this.videoView.requestFocus();
    }

    public final void tryPlay(boolean keepOpen) {
        try {
            this.playBuffer();
            MainThread.post2(new VideoAction(this, 0));
        } catch (Exception e) {
            // keepOpen true keeps the activity open; the toast is shown either way.
            if (!keepOpen) {
                this.activity.finish();
            }

            ToastHelper.showCenterLong(this.activity, this.activity.getString(R.string.fileNotSupported) + ". " + this.activity.getString(R.string.singleSelect) + " => " + this.activity.getString(R.string.openWith));
        }
    }
}
