package app.download;

import app.network2.NetworkAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Splits a download into its connections (segments) and tells when all of its bytes are in.
 */
public final class TaskQueue {

    /**
     * Resets the segment bookkeeping: on construction (created) and before each start. A task
     * with saved ranges already has its file on disk.
     */
    public static void updateQueue(DownloadTask2 task, boolean created) {
        synchronized (task) {
            if (!created) {
                task.segments = null;
            }
            // Saved ranges mean the file was allocated before, so it is not set up again.
            task.status.allocated = task.savedRanges != null && !task.savedRanges.isEmpty();
        }
    }

    /**
     * Builds the segments, from the saved ranges when resuming or by splitting the length over
     * the task's connections, and starts them.
     */
    public static void enqueueTask(DownloadTask2 task) {
        Vector<ResumableSegment> segments = new Vector<>();
        LinkedList<NetworkAdapter> adapters = task.info.copyRanges();
        long total = task.info.downloadedBytes;
        // Long.MAX_VALUE marks an unknown length, as does 0 or less; such a download gets one
        // connection.
        boolean knownLength = total > 0L && total != Long.MAX_VALUE;
        ArrayList<ByteRange> saved = task.savedRanges;
        synchronized (task) {
            if (knownLength && saved != null && !saved.isEmpty()) {
                for (ByteRange range : saved) {
                    // Clamped, so a saved range never reaches past the file's last byte.
                    long end = Math.min(range.endBytes, total - 1L);
                    segments.add(new ResumableSegment(range.origByteStart, end, range.totalBytesRead, adapterAt(adapters, segments.size()), task));
                }
            } else if (!knownLength) {
                segments.add(new ResumableSegment(0L, Long.MAX_VALUE - 1L, 0L, adapterAt(adapters, 0), task));
            } else {
                // At least one connection. 1000 bytes over 3 give parts of 333: 0-332, 333-665,
                // 666-999; the last takes the remainder.
                int count = task.options.singleConnection ? 1 : Math.max(1, task.options.retryCount);
                long part = total / count;
                for (int i = 0; i < count; i++) {
                    long start = i * part;
                    long end = i == count - 1 ? total - 1L : start + part - 1L;
                    segments.add(new ResumableSegment(start, end, 0L, adapterAt(adapters, i), task));
                }
            }
            task.segments = segments;
        }
        for (ResumableSegment segment : segments) {
            if (!segment.isDone()) {
                segment.enqueue();
            } else {
                // Finished segments are not started but marked ready, so isQueued can count them.
                segment.ready = true;
                segment.verified = true;
            }
        }
    }

    private static NetworkAdapter adapterAt(LinkedList<NetworkAdapter> adapters, int index) {
        if (adapters.isEmpty()) {
            return null;
        }
        // Adapters are handed out round robin; with none the segment gets null.
        return adapters.get(index % adapters.size());
    }

    /**
     * True once every segment has all of its bytes.
     */
    public static boolean isQueued(DownloadTask2 task) {
        Vector<ResumableSegment> segments = task.segments;
        if (segments == null || segments.isEmpty()) {
            return false;
        }
        for (int i = 0; i < segments.size(); i++) {
            ResumableSegment segment = segments.get(i);
            // A ready segment still running is not counted, so the task completes only when all
            // connections have stopped.
            if (segment == null || !segment.ready || segment.isActive()) {
                return false;
            }
        }
        return true;
    }
}
