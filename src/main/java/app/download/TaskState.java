/*
 * Holds a download's lifecycle state number and status flags, and applies each state change with
 * its side effects. setState locks the task, runs applyState and, for states 4, 5, 6 and 7, resets
 * the notifier's views. applyState releases segments, counts starts, saves progress and updates
 * the pause flag and database status; it then notifies and triggers the resume, retry and media
 * steps. isFinished and isTerminal classify the current state, and updateFlags derives hasActive
 * and hasPending from the segments.
 */
package app.download;

import app.network2.AdapterSelector;
import app.file.FileUtils;
import app.settings.Settings2;
import app.util2.DownloadManager;
import di.ServiceLocator;
import download.notification.DownloadNotifier;
import app.prefs.PreferenceReader;
import app.notification.NotificationCanceller;

public final class TaskState {
    public boolean completedOnce;
    public boolean canResume;
    public boolean quiet;
    public boolean reachedEnd;
    public boolean checked;
    public boolean byteProgress;
    public long bytesDone;
    public Exception error;
    public int errorCode;
    public String errorMessage = null;
    public boolean cancelled;
    public volatile int state = 1;
    public boolean hasActive;
    public boolean hasPending;
    public boolean wasRetried;
    public boolean finishing;
    public boolean notifyPending = false;
    public boolean errorPending = false;
    public boolean cleanedUp = false;
    public int startCount = 0;
    public boolean dirty;
    public boolean hasMedia;
    public boolean resetting, suspended, processed, stopFlag, forceStop, aborted, inFetch, headersReady, wasPaused,
            cancelFlag, resumeFlag, pending, checkPending, ready, allocated, allocating, resolvingHost, transferring,
            preparing, reserving, inFileOperation;
    public int lastState;
    public int retryDelay;
    public long allocatedBytes;
    public long fileOperationBytes;
    public final DownloadTask2 task;

    public TaskState(final DownloadTask2 task) {
        this.task = task;
    }

    /**
     * States 3, 10, 11 and 12 count as finished, and so does any paused task, such as a failed one
     * waiting to reconnect.
     */
    public final boolean isFinished() {
        if (this.state == 3 || this.state == 10 || this.state == 11 || this.state == 12) {
            return true;
        }
        return this.task.options.getPaused();
    }

    public final boolean isTerminal() {
        return this.state == 12
            || this.state == 4
            || this.state == 10
            || this.state == 7
            || this.state == 11
            || this.state == 6;
    }

    /**
     * A null s keeps the current message, but turns a null message into an empty string.
     */
    public final void setErrorMessage(final String s) {
        this.errorPending = false;
        if (this.errorMessage == null) {
            this.errorMessage = "";
        }
        if (s != null) {
            this.errorMessage = s;
        }
    }

    /**
     * hasActive is set by any segment that is scheduled but not ready, queued or completed.
     */
    public final void updateFlags() {
        this.hasActive = false;
        this.hasPending = false;
        if (this.task.segments == null) {
            return;
        }
        for (int i = 0; i < this.task.segments.size(); ++i) {
            if (this.task.segments == null || this.task.segments.get(i) == null) {
                continue;
            }
            DownloadTask seg = this.task.segments.get(i);
            boolean segReady = seg.ready;
            if (!segReady
                    && !seg.queued
                    && seg.scheduled
                    && !seg.completed) {
                this.hasActive = true;
            }
            // While the task is running, only segment 0 can set hasPending. When it is not
            // running, every segment is checked for being deleted but not ready, checked or
            // completed.
            if ((i == 0 && this.task.options.isRunning)
                    || !this.task.options.isRunning) {
                seg = this.task.segments.get(i);
                boolean segDeleted = seg.ready;
                if (!segDeleted && seg.deleted && !seg.checked && !seg.completed) {
                    this.hasPending = true;
                }
            }
        }
    }

    /**
     * Order matters here: side effects run while this.state still holds the old value, the new
     * value is assigned after them, and the notifier then receives oldState.
     */
    public final void setState(final int state, final boolean b) {
        // The task's lock is the only one taken, first, as TaskStarter takes it before it sets a
        // state, so the two cannot wait on each other.
        synchronized (this.task) {
            applyState(state, b);
            // Views are reset only after applyState, once the new state and its notification are
            // in place.
            if (state == 7 || state == 5 || state == 6 || state == 4) {
                ((DownloadNotifier) this.task.scheduler).resetViews();
            }
        }
    }

    private void applyState(final int state, final boolean b) {
        int oldState = this.state;
        // Changing to state 4, 5, 6 or 7 releases the task's segments first.
        if (state == 7 || state == 5 || state == 6 || state == 4) {
            this.task.releaseSegments();
        }
        if (state == 7 || state == 5 || state == 6 || state == 4) {
            SpeedTracker progress = this.task.progress;
            System.currentTimeMillis();
            progress.getClass();
        }
        if (state == 11) {
            this.reachedEnd = true;
        }
        // startCount grows only on entering state 3 from another state while isPending is set;
        // shouldAutoReconnect stops reconnecting once the count reaches 2.
        if (state == 3) {
            if (this.state != 3 && this.task.options.isPending) {
                ++this.startCount;
            }
        }
        // Entering state 6 marks the task stopped when the AdapterSelector reports unavailable,
        // then stores startCount and the task state; a failed save is ignored.
        if (state == 6) {
            if (this.state != 6) {
                AdapterSelector checker = (AdapterSelector)
                    ServiceLocator.getInstance().get(AdapterSelector.class);
                if (!checker.isAvailable()) {
                    this.task.options.isStopped = true;
                } else {
                    this.task.options.isStopped = false;
                }
                DownloadManager.getDatabase().updateProgress(this.startCount, this.task);
                try {
                    this.task.saveState();
                } catch (Exception e) {
                }
            }
        }
        if (state == 2) {
            this.task.options.pendingStart = true;
        } else if (state == 7) {
            this.task.resetForRestart(false);
        } else if (state == 4) {
            try {
                this.task.saveState();
            } catch (Exception ex) {
            }
        } else if (state == 13) {
            if (this.task.options.notifyEnabled) {
                DownloadDatabase db3 = DownloadManager.getDatabase();
                DownloadTask2 dl3 = this.task;
                int s2 = state;
                if (s2 == 0) {
                    throw null;
                }
                // The database gets the state minus one, so state 6 is stored as 5.
                db3.updateStatus(s2 - 1, dl3);
            }
            return;
        }
        // A request still at index -1 gets an id assigned before the status is written, when the
        // task is stored.
        if (this.task.request.index == -1 && this.task.options.notifyEnabled) {
            try {
                this.task.assignId();
            } catch (Exception ex2) {
            }
        }
        // On state 6 the pause flag becomes the auto-reconnect decision, state 8 leaves it as it
        // was, and any other state clears it.
        if (state == 6) {
            boolean shouldReconnect =
                HttpConnections.shouldAutoReconnect(this.task, state);
            this.task.options.setPaused(shouldReconnect);
        } else if (state != 8) {
            this.task.options.setPaused(false);
        }
        // The new state is assigned only here, so every step above still sees the old value in
        // this.state.
        this.state = state;
        if (b && ((PreferenceReader) Settings2.settings).getBoolean("notifPref", true)) {
            ((DownloadNotifier) this.task.scheduler).notifyStatus(this.task, oldState);
        } else if (this.task.status.state == 2) {
            NotificationCanceller canceller = (NotificationCanceller)
                ServiceLocator.getInstance().get(NotificationCanceller.class);
            canceller.cancelNotification(
                ((DownloadNotifier) this.task.scheduler).notificationId);
        }
        if (this.task.options.notifyEnabled) {
            DownloadDatabase db4 = DownloadManager.getDatabase();
            DownloadTask2 dl4 = this.task;
            int s3 = state;
            if (s3 == 0) {
                throw null;
            }
            db4.updateStatus(s3 - 1, dl4);
        }
        this.task.resumeIfNeeded();
        // With interval auto-retry on, entering state 2, 4 or 6 resets the retry scheduler.
        if (Settings2.isAutoRetryQueueOnInterval()) {
            if (state == 4 || state == 2) {
                if (Settings2.isAutoRetryQueueOnInterval()) {
                    DownloadManager.getRetryScheduler().reset();
                }
            } else if (state == 6) {
                DownloadManager.getRetryScheduler().reset();
            }
        }
        // State 5 for an MP3, video or image file, with the media-library preference on, starts a
        // background thread for that job.
        if (state == 5) {
            if (((PreferenceReader) Settings2.settings).getBoolean("addMediaToLibraryPref", false)
                    && (FileUtils.isMp3(this.task.request.getFilePath())
                        || FileUtils.isVideo(this.task.request.getFilePath())
                        || FileUtils.isImage(this.task.request.getFilePath()))) {
                new Thread(new androidx.activity.a_2(this, 13)).start();
            }
        }
        // The change ends by notifying the scheduler and scheduling a retry.
        this.task.notifyScheduler();
        this.task.scheduleRetry();
    }
}
