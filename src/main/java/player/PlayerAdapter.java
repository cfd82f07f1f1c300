package player;

import download.DownloadItem;
import playback.Playback;

/**
 * The connections / speed dialog over the download the prompt is about to add: changes go into
 * its item.
 */
public final class PlayerAdapter implements Playback {

    public final DownloadItem item;

    public PlayerAdapter(DownloadItem item) {
        this.item = item;
    }

    @Override
    public int getIndex() {
        // Reports at least one connection, even when the item holds 0 or less.
        return Math.max(1, item.maxDownloaders);
    }

    @Override
    public int getState() {
        // Always 1: this download has not started, so the dialog's choice also becomes the
        // default.
        return 1;
    }

    @Override
    public long getLength() {
        return item.totalBytes;
    }

    @Override
    public void reset() {
    }

    @Override
    public void seek(long bytesPerSec) {
        item.speedLimit = bytesPerSec;
    }

    @Override
    public long getPosition() {
        return item.speedLimit;
    }

    @Override
    public void setConnections(int count) {
        item.maxDownloaders = count;
    }
}
