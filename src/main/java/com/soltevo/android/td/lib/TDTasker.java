/*
 * Holds the state of one download worker thread, such as URL, target file, byte range, progress
 * counters and status flags. It declares native methods that start a download from those values
 * and that stop a download session, read its byte count or move its end byte, by session id.
 */
package com.soltevo.android.td.lib;

import android.content.Context;

public class TDTasker extends Thread
{
    //======= Class variables ==========
    public static int instanceCount = 0;
    public int threadIndex;
    //========== Thread specific variables =========
    public String url = "";
    public String filePath = "";
    protected long byteStart;
    public long bytesDownloaded;
    protected long byteEnd;
    public Context appContext = null;
    public long downloadStartTime = 0;
    public long elapsedTime = 0;
    public long totalBytes;
    public boolean paused;
    public boolean cancelled = false;
    public boolean finished = false;
    public boolean failed = false;
    public ProgressListener listener;
    /**
     * 32*1024 = 32768 bytes, passed to startDownloadJNI as its bufferSize argument.
     */
    int bufferSize = 32*1024;
    public boolean resumable = false;
    public boolean connected = false;
    protected int retryCount = 0;
    private boolean started = false;
    protected boolean rangeSupported = false;
    /**
     * Stays -1 until some code assigns a status.
     */
    public int statusCode = -1;

    /**
     * Receives the thread's index, range bounds, bytes already downloaded, total size, buffer size
     * and retry count as plain arguments, not the object's fields.
     */
    public native void startDownloadJNI(int threadIndex, String url, String filePath,
                                 long byteStart, long byteEnd, long bytesDownloaded, long totalDownloadSize, int bufferSize, int validationState, int retryCount);

    /**
     * These calls take a session id, not the threadIndex used to start the download.
     */
    public native void stopDownloadJNI(long downloadSessionId);
    public native long getTotalBytesReadJNI(long downloadSessionId);
    public native void setByteEndJNI(long downloadSessionId, long value);
}
