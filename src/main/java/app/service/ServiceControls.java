/*
 * Adapts a DownloadTask2 already in the queue to the Playback view the connections / speed dialog
 * reads. Values come straight from the task's options and info, but every change goes through the
 * DownloadManager singleton instead of into the task. length is a snapshot of the downloaded
 * bytes, taken by reset(), which the constructor calls once.
 */
package app.service;

import app.download.DownloadTask2;
import app.util2.DownloadManager;
import playback.Playback;

/**
 * The connections / speed dialog over a download in the queue: changes go to the service as
 * commands.
 */
public final class ServiceControls implements Playback {

    public final DownloadTask2 task;

    public long length;

    public ServiceControls(DownloadTask2 task) {
        this.task = task;
        reset();
    }

    @Override
    public int getIndex() {
        // The task's options.retryCount is reported as the connection count, raised to 1 when it
        // is 0 or negative.
        return Math.max(1, task.options.retryCount);
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public void reset() {
        // Refreshes the snapshot so the dialog checks against the current downloaded bytes.
        length = task.info.downloadedBytes;
    }

    @Override
    public void seek(long bytesPerSec) {
        DownloadManager.getInstance().setSpeedLimit(task, bytesPerSec);
    }

    @Override
    public long getPosition() {
        return task.options.speedLimit;
    }

    @Override
    public void setConnections(int count) {
        DownloadManager.getInstance().setConnections(count, task);
    }
}
