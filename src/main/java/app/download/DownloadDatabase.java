/*
 * Storage contract for download tasks, left wholly to subclasses: id allocation, status and
 * progress updates, saving and loading byte ranges, and bulk load or delete. Tasks are looked up
 * by an int id, and most methods return an int whose meaning the implementation decides.
 */
package app.download;

import java.util.ArrayList;
import java.util.Vector;

public abstract class DownloadDatabase {

    public abstract int resetTask(DownloadTask2 task);

    public abstract int allocateId(DownloadTask2 task);

    public abstract int updateDownload(DownloadTask2 task);

    public abstract int updateUrl(DownloadTask2 task, String filePath);

    public abstract void delete(DownloadTask2 task);

    public abstract int saveTask(DownloadTask2 task);

    public abstract boolean canRetry(boolean allowStart, boolean remotePause);

    public abstract int remove(int priorityIdx);

    public abstract int updateStatus(int status, DownloadTask2 task);

    public abstract int countUnfinished();

    public abstract int saveRanges(int dataLen, ArrayList<ByteRange> byteRanges);

    /**
     * Reads back, by task id, the ranges written through saveRanges.
     */
    public abstract ArrayList<ByteRange> loadRanges(int taskId);

    public abstract int updateProgress(int addDone, DownloadTask2 task);

    public abstract int deleteAll();

    public abstract long loadProgress(int taskId);

    public abstract Vector<DownloadTask2> loadAll();

    public abstract DownloadTask2 findByIndex(int taskId);
}
