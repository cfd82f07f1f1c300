package app.download;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Storage for downloads; tasks are looked up by an integer task id, and most write methods return
 * an int result.
 */
public abstract class DownloadDatabase {

    public abstract int getRowId(DownloadTask2 task);

    public abstract int insertDownload(DownloadTask2 task);

    public abstract int updateDownload(DownloadTask2 task);

    public abstract int updateFileName(DownloadTask2 task, String filePath);

    public abstract void removeDownload(DownloadTask2 task);

    public abstract int getPriority(DownloadTask2 task);

    public abstract boolean shouldStart(boolean allowStart, boolean remotePause);

    public abstract int getCategory(int priorityIdx);

    public abstract int updateStatus(int status, DownloadTask2 task);

    /**
     * Stores the byte ranges of a split download along with the data length.
     */
    public abstract int updateRanges(int dataLen, ArrayList byteRanges);

    public abstract ArrayList getRanges(int taskId);

    /**
     * addDone is the number of bytes to add to the stored progress.
     */
    public abstract int updateProgress(int addDone, DownloadTask2 task);

    public abstract int count2();

    public abstract long getSize(int taskId);

    public abstract Vector<DownloadTask2> getAllDownloads();

    public abstract DownloadTask2 getDownload(int taskId);
}
