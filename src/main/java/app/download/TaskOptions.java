/*
 * Per-download flags and limits; of these, only paused is read and written under the lock object,
 * through getPaused and setPaused.
 */
package app.download;

import config.AppConfig;

public final class TaskOptions {

    public boolean isPending;
    public boolean isStopped;
    public boolean isFinished;
    public boolean isRunning;

    public boolean paused = false;

    public final Object lock = new Object();

    /**
     * The task is stored in the database.
     */
    public boolean notifyEnabled = AppConfig.defaultOptions;

    public String extra = null;

    public final boolean verbose = AppConfig.verbose;

    public boolean resumed = false;
    public boolean verifying = false;
    /**
     * 5242880 bytes is 5 MiB.
     */
    public long largeSize = 5242880L;
    public boolean pendingStart = false;

    public boolean reconnecting = false;
    public boolean stopRequested = false;
    public int timeoutMillis = 0x4e20; // 20000
    public int retryCount;
    public boolean startNow;
    public boolean restart;
    public boolean resetFlag;
    public boolean removeFiles;
    public boolean singleConnection;
    public boolean cookiesEnabled;
    public boolean active;
    public boolean screenOff;
    public boolean debug;
    public long speedLimit;
    public String cookies;

    /**
     * TaskState.isFinished reads this, so a paused task counts as finished; applyState sets it
     * when a failed task will auto-reconnect.
     */
    public final boolean getPaused() {
        Object lockRef = this.lock;
        synchronized (lockRef) {
            return this.paused;
        }
    }

    public final void setPaused(boolean paused) {
        Object lockRef = this.lock;
        synchronized (lockRef) {
            this.paused = paused;
        }
    }
}
