package app.download;

/**
 * Changes the number of connections of a running download.
 */
public final class DownloadThreads {

    /**
     * Stops the current connections, keeps what they fetched and starts again with the new count.
     */
    public static void restart(int maxDownloaders, DownloadTask2 task) throws Exception {
        task.options.retryCount = maxDownloaders;
        if (task.status.state != 3 || task.segments == null) {
            return;
        }
        for (int i = 0; i < task.segments.size(); i++) {
            if (task.segments.get(i) != null) {
                task.segments.get(i).stop();
            }
        }
        for (int i = 0; i < task.segments.size(); i++) {
            while (task.segments.get(i) != null && task.segments.get(i).isActive()) {
                Thread.sleep(50L);
            }
        }
        synchronized (task) {
            task.savedRanges = task.buildRanges(false);
        }
        // Fewer ranges than connections: the range with the most bytes left gives its second half
        // to a new range, until each connection has one.
        while (task.savedRanges != null && task.savedRanges.size() < maxDownloaders) {
            int widest = 0;
            long widestLeft = 0L;
            for (int i = 0; i < task.savedRanges.size(); i++) {
                ByteRange range = task.savedRanges.get(i);
                long left = range.endBytes + 1L - range.origByteStart - range.totalBytesRead;
                if (left > widestLeft) {
                    widest = i;
                    widestLeft = left;
                }
            }
            if (widestLeft < 2L) {
                break;
            }
            ByteRange range = task.savedRanges.get(widest);
            long half = range.endBytes + 1L - widestLeft / 2L;
            task.savedRanges.set(widest, new ByteRange(range.startBytes, half - 1L, range.totalBytesRead, range.origByteStart));
            task.savedRanges.add(widest + 1, new ByteRange(half, range.endBytes, 0L, half));
        }
        TaskQueue.enqueueTask(task);
    }
}
