/*
 * Base for one piece of a parent download, holding its byte offsets, bytes written, retry count
 * and a set of status flags that callers read and set directly. enqueue hands the task to a single
 * executor shared by all instances and built on first use, so work from every task runs through
 * the same pool.
 */
package app.download;

import app.config.AppConfig;
import app.file.ManagedFile;
import app.util.UtilBase.NamedExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class DownloadTask {

    public final DownloadTask2 download;
    public String fileName = "";
    public String url = "";
    public boolean paused;
    public long startOffset = 0L;
    public long endOffset = 0L;
    public long bytesWritten;
    public int attempts;
    public long elapsedTime;
    public boolean finished;
    public double speedFactor = 1.0;
    public ManagedFile fileAccess;
    public boolean cancelled;
    /**
     * Static and created lazily in enqueue, so it outlives any one task.
     */
    public static NamedExecutor executor;
    public final long totalSize;

    public static final class InternalException extends Exception {

        public InternalException() {
            super("Internal Error");
        }
    }

    public boolean resumable = false;
    public int connectionCount = 0;
    public long lastUpdateTime = -1L;
    public boolean ready = false;
    public boolean stopRequested = false;
    public boolean completed = false;
    public boolean failed = false;
    public boolean verified = false;
    public boolean notified = false;
    public boolean queued = false;
    public boolean scheduled = false;
    public boolean started;
    public boolean deleted = false;
    public boolean checked = false;
    public int priority2 = -1;

    public Exception lastError;

    /**
     * fileName is copied from the parent's request URL, not from the url argument, which is stored
     * separately.
     */
    public DownloadTask(String url, long startOffset, long endOffset, long bytesWritten, int connections, long contentLen, long elapsedTime, DownloadTask2 parent) {

        final boolean debug = AppConfig.debug;
        this.download = parent;
        this.fileName = parent.request.url;
        this.url = url;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.bytesWritten = bytesWritten;
        this.connectionCount = connections;
        this.totalSize = contentLen;
    }

    public void enqueue() {

        if (executor == null) {
            executor = new NamedExecutor("TaskExec");
            ExecutorService service = executor;
            // The five-minute keep-alive applies only when the executor is a ThreadPoolExecutor;
            // otherwise it keeps its own setting.
            if (service instanceof ThreadPoolExecutor) {
                ((ThreadPoolExecutor) service).setKeepAliveTime(5L, TimeUnit.MINUTES);
            }
        }
        // Each call submits a new runnable wrapping this task, so calling enqueue twice queues it
        // twice.
        executor.execute(new androidx.activity.a_2(this, 12));
    }
}
