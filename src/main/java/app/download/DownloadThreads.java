package app.download;

/**
 * Changes the number of connections of a running download.
 */
public final class DownloadThreads {

    /**
     * Stops the current connections, keeps what they fetched and starts again with the new count.
     */
    public static void restart(int maxDownloaders, DownloadTask2 task) throws Exception {
        // Stored even when the download is not running, so the next start uses the new count.
        task.options.retryCount = maxDownloaders;
        if (task.status.state != 3 || task.segments == null) {
            return;
        }
        // All connections are told to stop before any is waited on, so they close together.
        for (int i = 0; i < task.segments.size(); i++) {
            if (task.segments.get(i) != null) {
                task.segments.get(i).stop();
            }
        }
        for (int i = 0; i < task.segments.size(); i++) {
            // active drops only when run() leaves, so savedRanges below sees every byte written.
            while (task.segments.get(i) != null && task.segments.get(i).isActive()) {
                Thread.sleep(50L);
            }
        }
        synchronized (task) {
            task.savedRanges = task.buildRanges(false);
        }
        // With fewer saved ranges than the new count, they are dropped and enqueueTask splits the
        // whole length over maxDownloaders.
        if (task.savedRanges != null && task.savedRanges.size() < maxDownloaders) {
            task.savedRanges = null;
        }
        TaskQueue.enqueueTask(task);
    }
}
