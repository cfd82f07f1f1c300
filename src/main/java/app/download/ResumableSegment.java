/*
 * One connection of a download. TaskQueue.enqueueTask builds it with the range start, the
 * inclusive end and the bytes already written, and run() streams the rest of that range from an
 * HTTP range request into the shared file at its own offset. Another thread calls stop(), which
 * closes the input stream so a blocked read ends, and DownloadThreads.restart then polls
 * isActive() until run() has closed everything. TaskQueue.isQueued counts the download as complete
 * only when every segment is ready and no longer active.
 */
package app.download;

import app.network2.NetworkAdapter;
import app.util2.DownloadManager;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;

/**
 * One connection of a download: fetches the bytes from totalSize + bytesWritten to endOffset
 * (inclusive) with a range request and writes them into the file at their offset.
 */
public final class ResumableSegment extends DownloadTask {

    /**
     * Speed cap of this connection in bytes per second; -1 for none.
     */
    public long lastProgressTime = -1L;
    public InputStream inStream;
    public OutputStream outStream;
    public FileChannel channel;
    /**
     * Volatile because restart polls it from another thread; it is true only while run() executes.
     */
    public volatile boolean active;
    public NetworkAdapter adapter;

    public ResumableSegment(long originStart, long endOffset, long bytesWritten, NetworkAdapter adapter, DownloadTask2 parent) {
        super(parent.request.url, originStart + bytesWritten, endOffset, bytesWritten, 1, originStart, 0L, parent);
        this.adapter = adapter;
    }

    public boolean isActive() {
        return this.active;
    }

    public void stop() {
        this.stopRequested = true;
        InputStream in = this.inStream;
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Done once the next byte to fetch lies past the inclusive end: for a range ending at 999
     * whose next position is 1000, 1000 > 999.
     */
    public boolean isDone() {
        return this.totalSize + this.bytesWritten > this.endOffset;
    }

    /**
     * The connection loop; started by enqueue() on the shared executor.
     */
    public void run() {
        this.active = true;
        // each connection that starts shares the speed limit anew, so it holds from the first byte
        this.download.updateSegmentSizes();
        this.failed = true;
        this.started = false;
        this.ready = false;
        this.completed = false;
        HttpURLConnection conn = null;
        try {
            if (!isDone() && !this.stopRequested) {
                long position = this.totalSize + this.bytesWritten;
                this.startOffset = position;
                this.scheduled = true;
                DownloadTask2 task = this.download;
                conn = HttpConnections.openConnection(task.request.url, true, task.options.cookiesEnabled, task.info.userAgent,
                        this.adapter, task.info.connections);
                HttpConnections.setRequestHeaders(conn, task.info.destinationPath, false, task.options.cookies);
                HttpConnections.setRangeHeader(conn, this);
                conn.connect();
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new HttpErrorException("Download Error: " + code, code);
                }
                this.checked = true;
                this.inStream = conn.getInputStream();
                if (code == HttpURLConnection.HTTP_OK && position > 0L) {
                    // The server ignored the range: skip to this connection's offset.
                    long toSkip = position;
                    while (toSkip > 0L) {
                        long skipped = this.inStream.skip(toSkip);
                        // skip() may move zero bytes without being at the end, so one read()
                        // either consumes a byte or shows that the stream ended early.
                        if (skipped <= 0L) {
                            if (this.inStream.read() < 0) {
                                throw new EOFException();
                            }
                            skipped = 1L;
                        }
                        toSkip -= skipped;
                    }
                }
                this.fileAccess = DownloadManager.getFileSystem().newReadWriteFile(task.request.getFilePath());
                // Each segment opens its own handle on the same file and seeks to its position, so
                // parallel connections write separate regions.
                this.fileAccess.seek2(position);
                byte[] buffer = new byte[65536];
                long sessionStart = System.currentTimeMillis();
                long sessionBytes = 0L;
                while (!this.stopRequested && !isDone()) {
                    // Reads never pass the range end: with end 999 and next position 900,
                    // remaining is 100 and want is 100, not the 65536 buffer size.
                    long remaining = this.endOffset - (this.totalSize + this.bytesWritten) + 1L;
                    int want = (int) Math.min(buffer.length, remaining);
                    int n = this.inStream.read(buffer, 0, want);
                    if (n < 0) {
                        // With an unknown length the segment reads to the stream's end, so the end
                        // is pulled back to the last byte written: after 5000 bytes from 0 it
                        // becomes 4999 and isDone() turns true.
                        if (task.info.downloadedBytes == Long.MAX_VALUE) {
                            this.endOffset = this.totalSize + this.bytesWritten - 1L;
                            break;
                        }
                        throw new EOFException("Connection closed at " + (this.totalSize + this.bytesWritten));
                    }
                    this.fileAccess.write2(buffer, n);
                    this.bytesWritten += n;
                    sessionBytes += n;
                    long cap = this.lastProgressTime;
                    if (cap > 0L) {
                        // Sleeps until the elapsed time matches what the cap allows: 65536 bytes
                        // at a cap of 100000 per second need 655 ms, so after 200 ms it waits 455
                        // ms.
                        long due = sessionBytes * 1000L / cap - (System.currentTimeMillis() - sessionStart);
                        if (due > 0L) {
                            Thread.sleep(due);
                        }
                    }
                }
            }
            if (isDone()) {
                this.ready = true;
            }
        } catch (Exception e) {
            // Closing the stream in stop() makes the read throw, and that exception is dropped so
            // a stopped segment reports no error.
            if (!this.stopRequested) {
                this.lastError = e;
                this.download.status.error = e;
                this.completed = true;
            }
        } finally {
            if (this.inStream != null) {
                try {
                    this.inStream.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            if (this.fileAccess != null) {
                this.fileAccess.close();
            }
            this.inStream = null;
            // Cleared only after the stream, connection and file are closed, so a restart waiting
            // on isActive() does not start new segments while the file is still open.
            this.active = false;
            this.started = true;
            this.verified = true;
        }
    }
}
