/*
 * Keeps the in-memory queue of download tasks and carries out the requests sent to it.
 * dispatchRequest hands each request to an executor, and handleAction switches on its action to
 * add, start, resume, pause, cancel, remove, rename or edit tasks, updating stored copies through
 * the database. The shared downloads list and the queueActive, batchInProgress and retryPending
 * flags drive the start and stop logic, and list additions and removals happen under lock. After
 * most actions in service mode, maybeStopService decides whether to stop; stopping cancels the
 * cleanup timer and either schedules a retry alarm or runs a maintenance task. Actions that walk
 * the list, such as ACTION_NEXT or ACTION_PAUSEALL, need it loaded by ACTION_INIT first.
 */
package app.download;

import app.menu.BaseActivity;
import app.network2.AdapterSelector;
import app.settings.Settings2;
import app.tasks.SwitchTask;
import app.thread.MainThread;
import app.ui.DownloadListRefresher;
import app.ui.QueueRunnable;
import app.video.MaintenanceTask;
import app.media.MediaResource;
import app.file.FileUtils;
import download.DownloadRequest;
import download.DownloadRequest.Action;
import download.DownloadItem;
import download.notification.DownloadNotifier;
import com.soltevo.android.td.main.DownloadQueueActivity;
import app.notification.NotificationCanceller;
import app.util2.DownloadManager;
import di.ServiceLocator;
import app.prefs.PreferenceReader;
import app.util.UtilBase;
import app.config.AppConfig;
import app.threading.ThreadGuard;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.Vector;
import java.util.function.BiConsumer;

/**
 * Shared through getInstance, which creates the instance on first use.
 */
public final class DownloadQueueManager {

    public static DownloadQueueManager instance;

    public DownloadQueueManager() {}

    /**
     * Double-checked lazy creation: the class lock is taken only while no instance exists, and the
     * second check inside it stops two racing threads from each building one.
     */
    public static DownloadQueueManager getInstance() {
        if (instance == null) {
            synchronized (DownloadQueueManager.class) {
                if (instance == null) {
                    instance = new DownloadQueueManager();
                }
            }
        }
        return instance;
    }

    /**
     * Passed with each notification to SwitchTask; this class uses Full for list-wide changes,
     * with or without a task, and Item for a change to one task, and never uses Partial.
     */
    public enum NotifyType {Full, Partial, Item}

    /**
     * When null, postNotification and updateUiState do nothing, so no UI work is queued.
     */
    public static androidx.constraintlayout.core.state.a_2 uiState;

    /**
     * Run at the end of stopService, after queueActive has been cleared.
     */
    public static Runnable stopHook;
    /**
     * Run just before a task is started by resumeDownload, scheduleDownload or startDownloads;
     * startDownloads runs it once more before it calls resumeDownload or scheduleDownload, which
     * run it again.
     */
    public static Runnable beforeStartHook;

    /**
     * Receives NoNetwork together with the affected task, or with null when startDownloads finds
     * no network before looking at any task.
     */
    public BiConsumer<ErrorType2, DownloadTask2> errorListener;

    /**
     * Guards walks over the downloads list and changes to it; Java monitors are reentrant, so
     * methods holding it may call others that take it again.
     */
    public final Object lock = new Object();
    /**
     * Created by the first handled request and cancelled and cleared by stopService, so the next
     * request after a stop creates it again.
     */
    public Timer retryTimer = null;
    /**
     * Set by startQueue and cleared by pause all, cancel all and stopService; while set, tasks in
     * state 4 or 6 can be chosen by startDownloads and findNextDownload.
     */
    public boolean queueActive = false;

    /**
     * Null until ACTION_INIT loads it; getDownloadList, countActive, sumActiveConnections and
     * hasRetryableDownload check for null, but most other walks assume it is loaded.
     */
    public volatile Vector<DownloadTask2> downloads = null;
    /**
     * True only while addDownloadBatch runs; maybeStopService will not stop the service then
     * unless it is told the network is gone.
     */
    public boolean batchInProgress = false;
    /**
     * Checked when a request arrives; this class only ever clears it, in stopService.
     */
    public boolean retryPending;

    /**
     * Runs every request except ACTION_URL, plus the TaskStarter jobs from cancelDownload and the
     * MaintenanceTask from stopService.
     */
    public final UtilBase.NamedExecutor longExecutor = new UtilBase.NamedExecutor(1, "ServiceLongExec");
    /**
     * Runs the SwitchTask jobs that postNotification submits.
     */
    public final UtilBase.NamedExecutor eventExecutor = new UtilBase.NamedExecutor(1, "ServiceEventExecutor");

    /**
     * Runs ACTION_URL requests, which keeps adding URLs apart from the other actions on
     * longExecutor.
     */
    public final UtilBase.NamedExecutor shortExecutor = new UtilBase.NamedExecutor(1, "ServiceShortExecutor");

    /**
     * When the activity already has a list view, a QueueRunnable is posted to the main thread;
     * otherwise a DownloadListRefresher runs on the activity's own executor with the host
     * activity.
     */
    public static void updateUiState() {
        androidx.constraintlayout.core.state.a_2 state = uiState;
        if (state != null) {
            DownloadQueueActivity activity = (DownloadQueueActivity) state.a;
            if (activity.listView != null) {
                MainThread.post(new QueueRunnable(activity, 16));
            } else {
                BaseActivity menuActivity = activity.hostActivity;
                activity.executor.execute(new DownloadListRefresher(activity, false, menuActivity));
            }
        }
    }

    /**
     * ACTION_URL goes to shortExecutor and every other action to longExecutor, so URL additions
     * and other actions can run at the same time on different threads.
     */
    public final void dispatchRequest(DownloadRequest request) {
        if (request.action == Action.ACTION_URL) {
            shortExecutor.execute(new ActionRunnable(this, request, 0));
        } else {
            longExecutor.execute(new ActionRunnable(this, request, 1));

        }
    }

    /**
     * Most actions that target one task look it up by the first item's queuePosition through
     * findDownload, which also sets that task's isPending from forceFlag. When the task is not
     * found, most actions do nothing, while SET_DIR, SET_FILENAME, DELETE, SET_URL and RESTART
     * fall back to the stored row found by the same index. RESET and RESET_DOWNLOADERS can return
     * early and skip the final maybeStopService call.
     */
    public final void handleAction(DownloadRequest request) {
        // With networkAware on and interval retries off, a pending retry alarm is cancelled as
        // soon as any request arrives.
        if (retryPending && AppConfig.networkAware && !Settings2.isAutoRetryQueueOnInterval())
            DownloadManager.getRetryScheduler().cancelAlarm();
        // The timer runs CleanupTask every timerPeriod, with the first run one period after
        // creation.
        if (retryTimer == null) {
            retryTimer = new Timer();
            retryTimer.schedule(new CleanupTask(this), AppConfig.timerPeriod, AppConfig.timerPeriod);
        }

        // New URLs are added as one batch, and the retry scheduler is reset afterwards.
        if (request.action == Action.ACTION_URL) {
            addDownloadBatch(request);
            DownloadManager.getRetryScheduler().reset();

        } else if (request.action == Action.ACTION_INIT) {
            // Double-checked creation: the list is built under the lock, so two ACTION_INIT
            // requests cannot both create it. Stored tasks are loaded here.
            if (downloads == null) {
                ThreadGuard.getInstance().assertWorkerThread();
                synchronized (lock) {
                    if (downloads == null) {
                        downloads = new Vector<DownloadTask2>();
                        // Stored tasks are appended in the order loadAll returns them, so list
                        // slots follow that order.
                        downloads.addAll(DownloadManager.getDatabase().loadAll());
                    }
                    if (downloads == null) {
                        throw new RuntimeException("No downloads found!");
                    }
                }
            }
        } else if (request.action == Action.ACTION_NEXT) {
            // The slot of the task whose index matches the first item's queuePosition is found;
            // the last match wins, and slot 0 is used when none matches.
            int numConcurrDownloads = Settings2.getNumConcurrDownloads();

            int index = 0;
            int pos = request.items.get(0).queuePosition;
            boolean paused = request.forceFlag;
            ThreadGuard.getInstance().assertWorkerThread();
            synchronized (lock) {
                for (int i = 0; i < downloads.size(); i++) {
                    DownloadTask2 info = downloads.get(i);
                    if (info == null) continue;
                    if (info.request.url != null && info.request.index == pos) {
                        index = i;
                    }
                }
                // For example, in a five-task list where the match is at slot 2 and no task is in
                // state 2, findNextDownload looks from slot 3 onward.
                int nextIndex = findNextDownload(index, paused);
                AdapterSelector netMgr = ServiceLocator.getInstance().get(AdapterSelector.class);
                // A negative index means no next download was found, so nothing is started
                // through this path.
                if (nextIndex >= 0 && netMgr.isAvailable()) {
                    startDownloads(numConcurrDownloads, nextIndex, paused);
                } else {
                    // With no next task or no network, the retry check starts just after the
                    // current slot.
                    if (AppConfig.serviceMode) maybeStopService(index + 1, paused, false);
                }
            }

        } else if (request.action == Action.ACTION_START) {

            // The old file is deleted first, so the task starts from scratch; queueDownload starts
            // it only from states 2, 7, 6 or 4 and only while under the limits.
            DownloadTask2 di = findDownload(request, request.items.get(0).queuePosition);
            if (di != null) {
                di.deleteFile();
                queueDownload(Settings2.getNumConcurrDownloads(), di);
            }
            // The retry scheduler is reset even when no task matched.
            DownloadManager.getRetryScheduler().reset();
        } else if (request.action == Action.ACTION_RESUME) {
            DownloadTask2 di = findDownload(request, request.items.get(0).queuePosition);
            if (di != null) {
                // resumeDownload applies its own state and capacity checks, so this request may
                // leave the task unchanged.
                resumeDownload(Settings2.getNumConcurrDownloads(), di);
            }
            DownloadManager.getRetryScheduler().reset();
        } else if (request.action == Action.ACTION_CANCEL) {
            // The task stays in the list; how it changes depends on its state in cancelDownload.
            DownloadTask2 info = findDownload(request, request.items.get(0).queuePosition);
            if (info != null) {
                cancelDownload(info);
            }

        } else if (request.action == Action.ACTION_REMOVE) {
            DownloadTask2 info = findDownload(request, request.items.get(0).queuePosition);
            if (info != null) {
                // A file that cannot be resumed is deleted by the cancel path through
                // removeFiles rather than directly here; the cleanup timer then drops the task.
                if (request.removeFile && !info.canResume()) {
                    info.options.removeFiles = true;
                    cancelDownload(info);
                } else if (request.removeFile) {
                    // A resumable task has its file deleted here and is taken off the list at
                    // once.
                    info.deleteFile();
                    removeDownload(info);
                } else {
                    removeDownload(info);
                }
            }
        } else if (request.action == Action.ACTION_PAUSE) {

            DownloadTask2 di = findDownload(request, request.items.get(0).queuePosition);
            if (di != null) {
                // Only a task in state 3 is marked stopped; a task in any other state is left as
                // it is.
                if (di.status.state == 3) {
                    di.markStopped();
                }
            }

        } else if (request.action == Action.ACTION_PAUSEALL) {
            // startNow is cleared on every task and queueActive is cleared before any task is
            // stopped, so neither flag makes a stopped task eligible again in startDownloads or
            // findNextDownload.
            ThreadGuard.getInstance().assertWorkerThread();
            synchronized (lock) {
                queueActive = false;
                for (int i = 0; i < downloads.size(); i++) {
                    DownloadTask2 di = downloads.get(i);
                    di.options.startNow = false;
                }

                for (int i = 0; i < downloads.size(); i++) {
                    DownloadTask2 di = downloads.get(i);
                    if (di.status.state == 3) {
                        di.markStopped();
                    }
                }
            }
            // With queueActive now false, the service stops when countActive is 0 and no batch is
            // being added.
            if (AppConfig.serviceMode) maybeStopService(0, false, false);
        } else if (request.action == Action.ACTION_CANCELALL) {
            // Flags are cleared before any cancel, as in pause all; each task then goes through
            // cancelDownload according to its state.
            ThreadGuard.getInstance().assertWorkerThread();
            synchronized (lock) {
                queueActive = false;
                for (int i = 0; i < downloads.size(); i++) {
                    DownloadTask2 di = downloads.get(i);
                    di.options.startNow = false;
                }

                for (int i = 0; i < downloads.size(); i++) {
                    DownloadTask2 di = downloads.get(i);
                    cancelDownload(di);
                }
            }
        } else if (request.action == Action.ACTION_START_QUEUE) {
            // startQueue gets a null URL, and String.equals(null) is false, so the search leaves
            // the start slot at 0 and the whole list is scanned.
            boolean paused = request.forceFlag;
            boolean paramFlag = request.queueFlag;
            startQueue(null, paused, paramFlag);

        } else if (request.action == Action.ACTION_STOP_SERVICE) {
            // Stops only when countActive finds no task, without the retry check in
            // maybeStopService.
            if (AppConfig.serviceMode && countActive() <= 0) stopService();
        } else if (request.action == Action.ACTION_MAX_SPEED) {
            DownloadTask2 di = findDownload(request, request.items.get(0).queuePosition);
            if (di != null) {
                // The new limit is only stored on the task's options here.
                di.options.speedLimit = request.speedLimit;
            }
        } else if (request.action == Action.ACTION_RESET) {
            DownloadTask2 info = findDownload(request, request.items.get(0).queuePosition);
            if (info == null) return;
            // Only a terminated task can be reset; any other task is left untouched.
            if (!info.isTerminated())
                return;
            // Turning resetFlag off brings retryCount back to the download thread setting: with
            // the setting at 4, a task added with resetFlag had retryCount 1 and goes back to 4.
            if (info.options.resetFlag && !request.resetFlag) {
                info.options.retryCount = Settings2.getNumDownThreads();
            }
            info.options.resetFlag = request.resetFlag;
            info.resetForRestart(true);
            // After the reset the task is in state 2, so startDownloads or findNextDownload can
            // pick it.
            info.status.setState(2, true);

        } else if (request.action == Action.ACTION_MODE) {
            DownloadTask2 info = findDownload(request, request.items.get(0).queuePosition);
            if (info != null)
                info.options.resetFlag = request.resetFlag;
        } else if (request.action == Action.ACTION_MAX_DOWNLOADERS) {
            DownloadTask2 info = findDownload(request, request.items.get(0).queuePosition);
            if (info != null)
                info.options.retryCount = request.items.get(0).maxDownloaders;
        } else if (request.action == Action.ACTION_RESET_DOWNLOADERS) {
            DownloadTask2 info = findDownload(request, request.items.get(0).queuePosition);
            if (info == null) return;
            int maxDownloaders = request.items.get(0).maxDownloaders;
            TaskState status = info.status;
            // The resetting flag keeps a second reset from overlapping one in progress; a request
            // that arrives meanwhile only saves the task.
            if (!status.resetting) {
                status.resetting = true;
                try {
                    DownloadThreads.restart(maxDownloaders, info);
                } catch (Exception ex) {
                    // a failed restart still clears the resetting flag below
                }

                // Unless the task ends in state 1, this thread sleeps for 2 seconds before the
                // flag is cleared, which delays other work on longExecutor.
                if (info.status.state != 1) {

                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException ex) {

                    }
                }

                info.status.resetting = false;
            }
            // The task is saved whether the restart ran or was skipped.
            DownloadManager.getDatabase().saveTask(info);
        } else if (request.action == Action.ACTION_SET_DIR) {
            DownloadTask2 info = findDownload(request, request.items.get(0).queuePosition);
            // a finished download is no longer queued: its stored row is moved
            if (info == null)
                info = DownloadManager.getDatabase().findByIndex(request.items.get(0).queuePosition);
            info.request.directory = request.directory;
            // The new directory is written to the stored row as well as to the task.
            DownloadManager.getDatabase().updateDownload(info);
        } else if (request.action == Action.ACTION_RESTART) {
            DownloadTask2 di = findDownload(request, request.items.get(0).queuePosition);
            // A task that is not in the queue but is in the store has its file and its stored row
            // deleted. It is then added again as a fresh batch.
            if (di == null) {
                DownloadTask2 download = DownloadManager.getDatabase().findByIndex(request.items.get(0).queuePosition);
                if (download != null) {
                    download.deleteFile();
                    DownloadManager.getDatabase().delete(download);
                }
                addDownloadBatch(request);
                DownloadManager.getRetryScheduler().reset();
            } else if (di.isTerminated()) {
                di.deleteFile();
                di.options.restart = request.restart;
                di.resetForRestart(true);
                di.status.setState(2, false);
                di.request.directory = Settings2.getLastDir();
                di.options.startNow = true;
                queueDownload(Settings2.getNumConcurrDownloads(), di);
            }
        } else if (request.action == Action.ACTION_SET_FILENAME) {
            String fileName = request.items.get(0).fileName;
            int index = request.items.get(0).queuePosition;
            DownloadTask2 di = findDownload(request, index);
            // a queued download is only renamed while it can be resumed
            if (di == null || di.canResume()) {
                if (di == null) {
                    di = DownloadManager.getDatabase().findByIndex(index);
                }
                // Nothing happens when the name is unchanged; a rename returning non-null
                // refreshes that task in the UI.
                if (di != null && !di.request.fileName.equals(fileName)) {
                    try {
                        if (DownloadUtils.renameFile(di, fileName, true) != null) {
                            postNotification(NotifyType.Item, di);
                        }
                    } catch (Exception ex) {
                        // A failed rename is rethrown as a RuntimeException, so it escapes
                        // handleAction and skips the final service check.
                        throw new RuntimeException(ex);
                    }
                }
            }
        } else if (request.action == Action.ACTION_SET_START_NOW) {
            DownloadTask2 info = findDownload(request, request.items.get(0).queuePosition);
            if (info != null) {
                // Changes only the flag; the task is started later only if startDownloads or
                // findNextDownload picks it.
                info.options.startNow = request.startNow;
            }
        } else if (request.action == Action.ACTION_DELETE) {
            int index = request.items.get(0).queuePosition;
            DownloadTask2 download = findDownload(request, index);
            // a queued download is only deleted while it can be resumed
            if (download == null || download.canResume()) {
                if (download == null) {
                    download = DownloadManager.getDatabase().findByIndex(index);
                }
                if (download != null) {
                    // The file and the stored row are removed; nothing in this step takes a queued
                    // task off the list.
                    download.deleteFile();
                    DownloadManager.getDatabase().delete(download);
                }
            }
        } else if (request.action == Action.ACTION_DELETE_ALL) {
            {
                // Clears the stored rows only; the in-memory list is not changed.
                DownloadManager.getDatabase().deleteAll();
            }
        } else if (request.action == Action.ACTION_SET_URL) {
            DownloadTask2 download = findDownload(request, request.items.get(0).queuePosition);
            // a finished download is no longer queued: its stored row takes the new address
            if (download == null)
                download = DownloadManager.getDatabase().findByIndex(request.items.get(0).queuePosition);
            // The new address is set on the task and written to the stored row.
            download.request.url = request.items.get(0).url;
            DownloadManager.getDatabase().updateUrl(download, request.items.get(0).url);
        }
        // Reached after every action that does not return early or throw.
        if (AppConfig.serviceMode)
            maybeStopService(0, false, false);
    }

    /**
     * The start slot is that of the first task whose URL equals url, or 0 when none does;
     * startDownloads then runs from there. A non-paused start also resets the retry scheduler, and
     * forceFlag requests a full UI refresh before starting.
     */
    public final void startQueue(String url, boolean paused, boolean forceFlag) {
        if (!paused)
            DownloadManager.getRetryScheduler().reset();

        ThreadGuard.getInstance().assertWorkerThread();
        int index = 0;
        synchronized (this.lock) {
            for (int i = 0; i < downloads.size(); i++) {
                DownloadTask2 info = downloads.get(i);
                if (info == null) continue;
                if (info.request.url.equals(url)) {
                    index = i;
                    break;
                }
            }
        }

        if (forceFlag) {
            postNotification(NotifyType.Full, null);
        }
        // queueActive is set outside the lock, before startDownloads takes it.
        queueActive = true;
        int numConcurrDownloads = Settings2.getNumConcurrDownloads();
        startDownloads(numConcurrDownloads, index, paused);
    }

    /**
     * Walks the list from slot any and starts tasks until the count reaches numConcurrDownloads,
     * counting from countActive. State 6 tasks, and state 4 tasks unless paused, are resumed;
     * state 2 tasks are scheduled. For example, with a limit of 3, a countActive of 1 and three
     * tasks in state 2, the first two are scheduled and the third is left waiting.
     */
    public final void startDownloads(int numConcurrDownloads, int any, boolean paused) {
        ThreadGuard.getInstance().assertWorkerThread();
        synchronized (lock) {
            // With no network, nothing is started and the service check is told the network is
            // gone, which can force a stop.
            if (!DownloadManager.getNetwork().isAvailable()) {
                ErrorType2 error = ErrorType2.NoNetwork;

                if (errorListener != null) {
                    errorListener.accept(error, null);
                }
                updateUiState();
                if (AppConfig.serviceMode)
                    maybeStopService(any, paused, true);
                return;
            }
            long currTime = System.currentTimeMillis();

            boolean someRunning = false;
            int numStarted = countActive();
            for (int i = any; i < downloads.size(); i++) {

                DownloadTask2 di = downloads.get(i);
                // Every task from the start slot has isPending overwritten, including tasks that
                // are not started.
                di.options.isPending = paused;
                // A task whose progress was updated less than 5000 ms ago is skipped this pass.
                if ((currTime - di.progress.lastTime) >= 5000) {
                    if (paused && di.status.startCount > Settings2.getAutoRetryTrials()) {
                        di.setErrorMessage("Download reached Max Auto Retries, please resume manually");
                        // On an automatic retry, a task past the retry limit gets the message and
                        // a higher startCount each pass instead of being started.
                        di.status.startCount++;
                    } else if (!(di.status.suspended) && (queueActive || paused || di.options.startNow)) {
                        if (di.status.state == 6 || (!paused && di.status.state == 4)) {
                            if ((numStarted < numConcurrDownloads)) {
                                if (beforeStartHook != null) beforeStartHook.run();
                                resumeDownload(Settings2.getNumConcurrDownloads(), di);
                                someRunning = true;
                                numStarted++;
                            }
                        } else if (di.status.state == 2 && ((numStarted) < numConcurrDownloads)) {
                            if (beforeStartHook != null) beforeStartHook.run();
                            scheduleDownload(downloads.get(i));
                            someRunning = true;
                            numStarted++;
                        }
                    }
                }
            }

            // When nothing was started, the service may stop, checking for retryable tasks from
            // slot any.
            if (!someRunning) {
                if (AppConfig.serviceMode) maybeStopService(any, paused, false);
            }
        }
    }


    /**
     * Resumes a task in state 4 or 6 when the count is under maxActiveDownloads and total
     * connections are under the cap, or when its options report paused. A task with saved ranges
     * is moved to state 8 before prepare, and the UI then refreshes that task.
     */
    public final void resumeDownload(int maxActiveDownloads, DownloadTask2 di) {
        int numStarted = countActive();
        // only stopped or pending downloads are resumed
        if ((di.status.state == 4 || di.status.state == 6)
                && ((numStarted < maxActiveDownloads && !isAtCapacity()) || di.options.getPaused())) {
            // With no network, the listener is told and the service check is given the task's own
            // slot and pending flag.
            if (!DownloadManager.getNetwork().isAvailable()) {
                ErrorType2 error = ErrorType2.NoNetwork;

                if (errorListener != null) {
                    errorListener.accept(error, di);
                }

                updateUiState();
                if (AppConfig.serviceMode)
                    maybeStopService(downloads.indexOf(di), di.options.isPending, true);
                return;
            }

            if (beforeStartHook != null) beforeStartHook.run();
            di.loadSavedRanges();
            if (di.savedRanges != null)
                di.status.setState(8, true);
            di.prepare();
            postNotification(NotifyType.Item, di);
        }
    }

    /**
     * Only tasks in states 2, 7, 6 or 4 go on; when countActive reaches the limit or connections
     * hit the cap, the task is left as it is with no error.
     */
    public final void queueDownload(int maxActiveDownloads, DownloadTask2 di) {
        int numStarted = countActive();
        if (!(di.status.state == 2 || di.status.state == 7 || di.status.state == 6 || di.status.state == 4)) {
            return;
        }

        if ((numStarted < maxActiveDownloads) && (!isAtCapacity())) {
            scheduleDownload(di);
        }
    }

    /**
     * For example, three counted tasks with retryCount 6 each give 18 connections, which is at or
     * over 16, so no further task is started.
     */
    public final boolean isAtCapacity() {
        return 16 <= sumActiveConnections(null);
    }

    /**
     * Prepares and announces a task that is not in state 3; it does not check the count or the
     * cap, so callers must check those first.
     */
    public final void scheduleDownload(DownloadTask2 info) {
        if (info.status.state != 3) {

            if (!DownloadManager.getNetwork().isAvailable()) {
                ErrorType2 error = ErrorType2.NoNetwork;

                if (errorListener != null) {
                    errorListener.accept(error, info);
                }
                updateUiState();
                if (AppConfig.serviceMode)
                    maybeStopService(downloads.indexOf(info), info.options.isPending, true);
                return;
            }
            // If assertWorkerThread throws, the task is left unstarted and no error is reported.
            try {
                ThreadGuard.getInstance().assertWorkerThread();
                // waits until no other thread holds the queue lock
                synchronized (this.lock) {
                }
            } catch (Exception ex) {
                return;
            }
            if (beforeStartHook != null) beforeStartHook.run();
            info.prepare();
            postNotification(NotifyType.Item, info);
        }
    }

    /**
     * Returns the first task whose request index matches, or null. As a side effect it sets that
     * task's isPending to request.forceFlag, which later decides the pending flag passed to the
     * service check.
     */
    public final DownloadTask2 findDownload(DownloadRequest request, int index) {
        synchronized (lock) {
            for (int i = 0; i < downloads.size(); i++) {
                DownloadTask2 info = downloads.get(i);
                if (info == null) continue;
                if (info.request.index == index) {
                    if (request.forceFlag)
                        info.options.isPending = true;
                    else info.options.isPending = false;
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * The notification is built and delivered on eventExecutor, not on the calling thread.
     */
    public final void postNotification(NotifyType type, DownloadTask2 info) {
        if (uiState != null) {
            eventExecutor.execute(new SwitchTask(type, info, 4));
        }

    }

    /**
     * Adds every item of the request while holding the lock, then requests one full UI refresh.
     * When skipFlag is set, the queue starts from the first item's URL. addDownload and startQueue
     * take the same lock again, which works because Java monitors are reentrant.
     */
    public final void addDownloadBatch(DownloadRequest request) {
        synchronized (lock) {
            // batchInProgress keeps maybeStopService from stopping the service while items are
            // still being added. It is reset even if an exception escapes.
            this.batchInProgress = true;
            try {
            for (DownloadItem downloadItem : request.items) {
                addDownload(request, downloadItem);
            }

            postNotification(NotifyType.Full, null);

            if (request.skipFlag) {
                String url = request.items.get(0).url;
                startQueue(url, false, true);
            }
            } finally {
                batchInProgress = false;
            }
        }
    }

    /**
     * Builds a new task for the item, or reuses a task already in the list that has the same URL
     * and file path. A missing request directory is filled from the last used directory and
     * written back to the request, so later items in the batch share it. A new task is enqueued;
     * an existing one is restarted, resumed, requeued or scheduled according to its state.
     */
    public final void addDownload(DownloadRequest request, DownloadItem downloadItem) {
        if (request.directory == null)
            request.directory = Settings2.getLastDir();
        if (request.referrer != null) {
            String sanitized = FileUtils.sanitizeFileName(MediaResource.sanitizeUrl(request.referrer));
            if (sanitized != null) {
                request.referrer = sanitized;
            }
        }
        if (downloadItem.fileName != null) {
            downloadItem.setFileName(FileUtils.sanitizeFileName(downloadItem.fileName), false);
        }
        DownloadTask2 existing = null;
        DownloadTask2 newInfo = null;
        if (downloadItem.url != null) {

            boolean restart = request.restart;

            // retryCount starts at the download thread setting, or at 1 when resetFlag is set; for
            // example, a setting of 8 with resetFlag gives 1.
            int numDowneloaders = Settings2.getNumDownThreads();

            if (request.resetFlag) {
                numDowneloaders = 1;
            }
            TaskOptions options = new TaskOptions();
            options.retryCount = numDowneloaders;
            options.resetFlag = request.resetFlag;
            options.debug = AppConfig.debug;

            FileInfo fileInfo = new FileInfo();
            fileInfo.directory = request.directory;
            fileInfo.setFileName(downloadItem.fileName, true);
            fileInfo.url = downloadItem.url;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date now = new Date();
            fileInfo.mimeType = sdf.format(now);
            fileInfo.referrer = sdf.format(now);
            fileInfo.index = -1;

            newInfo = new DownloadTask2(fileInfo, options, null, 1, downloadItem.totalBytes);
            if (restart)
                newInfo.options.restart = restart;
            newInfo.info.fileName = downloadItem.referrer;
            newInfo.info.destinationPath = downloadItem.cookie;
            newInfo.options.cookies = request.cookie;

            if (downloadItem.speedLimit > 0)
                newInfo.options.speedLimit = downloadItem.speedLimit;
            newInfo.request.etag = request.referrer;
        }

        // A task already marked processed is dropped, so it is never matched or enqueued twice.
        if (newInfo != null && newInfo.status.processed)
            newInfo = null;
        if (newInfo != null && newInfo.status.state == 1) {
            ThreadGuard.getInstance().assertWorkerThread();
            synchronized (this.lock) {
                if (downloads != null) {
                    // A duplicate needs both the same URL and the same full file path; the same
                    // URL saved under another name counts as a new task.
                    for (DownloadTask2 info : downloads) {
                        if (info == null) continue;
                        if (info.request.url != null && info.request.url.equals(newInfo.request.url) &&
                                info.request.getFilePath().equals(newInfo.request.getFilePath())) {
                            existing = info;
                            break;
                        }
                    }
                }
            }

            // The chained assignment copies useProxy to the new task's isCached, and the same
            // value is then copied to any existing match.
            boolean useProxy = newInfo.request.isCached = request.useProxy;
            if (existing != null) {
                existing.info.fileName = downloadItem.referrer;
                if (downloadItem.cookie != null)
                    existing.info.destinationPath = downloadItem.cookie;
                existing.info.downloadedBytes = downloadItem.totalBytes;
                existing.request.isCached = useProxy;
            }

            if (existing == null) {
                // A brand-new task is never treated as a restart, so enqueueDownload adds it to
                // the list.
                newInfo.options.restart = false;
                enqueueDownload(request, newInfo);
            } else {
                // An existing task in state 3 is left running; a task in a state not listed here
                // is left unchanged.
                if (newInfo.options.restart) {
                    existing.options.restart = true;
                    enqueueDownload(request, existing);
                } else if (existing.status.state == 3) {

                } else if (existing.status.state == 4) {
                    resumeDownload(
                            Settings2.getNumConcurrDownloads(), existing);
                } else if (existing.status.state == 6
                        || existing.status.state == 7
                        || existing.status.state == 5) {
                    enqueueDownload(request, existing);
                } else if (existing.status.state == 2) {
                    scheduleDownload(existing);
                }
            }
        }
        // Set even when the task was not enqueued, so this task object is not handled again.
        if (newInfo != null)
            newInfo.status.processed = true;
    }

    /**
     * Returns a copy, so callers can iterate it without the lock; before loading, it returns an
     * empty list.
     */
    public final ArrayList<DownloadTask2> getDownloadList() {
        ThreadGuard.getInstance().assertWorkerThread();
        if (downloads == null) {
            return new ArrayList<DownloadTask2>();
        }
        return new ArrayList<DownloadTask2>(downloads);
    }

    /**
     * Returns the first task in state 2 anywhere in the list, whatever currIndex is. Otherwise it
     * looks after currIndex for a task in state 4 or 6 that is not paused, not past the retry
     * limit, and allowed by queueActive plus paramFlag or startNow. For example, with currIndex 1
     * and four tasks, slot 2 in state 4 without startNow and paramFlag false is skipped, and slot
     * 3 in state 6 with startNow is returned.
     */
    public final int findNextDownload(int currIndex, boolean paramFlag) {
        int nextIndex = -1;
        for (int i = 0; i < downloads.size(); i++) {

            DownloadTask2 download = downloads.get(i);
            if (download.status.state == 2) {
                nextIndex = i;
                break;
            }
        }
        if (nextIndex >= 0)
            return nextIndex;
        nextIndex = currIndex + 1;
        // When currIndex is the last slot there is nothing after it, so -1 is returned.
        if (nextIndex >= downloads.size())
            return -1;
        for (int i = nextIndex; i < downloads.size(); i++) {
            DownloadTask2 download = downloads.get(i);
            if (download.status.state == 4 || download.status.state == 2
                    || download.status.state == 6) {
                boolean selected = false;
                if (download.status.startCount > Settings2.getAutoRetryTrials()) {
                    // A task past the retry limit gets a higher startCount each time it is passed
                    // over.
                    download.status.startCount++;
                    continue;
                }
                if (download.options.getPaused()) {
                    // paused downloads are not picked
                } else if (download.status.state == 6 && queueActive
                        && (paramFlag || download.options.startNow)) {
                    selected = true;
                } else if (download.status.state == 4 && queueActive
                        && (paramFlag || download.options.startNow)) {
                    selected = true;
                } else if (download.status.state == 2) {
                    selected = true;
                }
                if (selected) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Adds the task to the list unless it is a restart or already there, then sets startNow. Tasks
     * in states 5, 7, 2 or 1 are reset to 2 and queued, and tasks in states 4 or 6 are resumed. A
     * full UI refresh follows unless queueFlag is set.
     */
    public final void enqueueDownload(DownloadRequest request, DownloadTask2 info) {
        ThreadGuard.getInstance().assertWorkerThread();
        synchronized (lock) {
            // A restart task is expected to be in the list already, so it is not added a second
            // time.
            if (!info.options.restart && !downloads.contains(info)) {
                downloads.add(info);
            }
            info.options.startNow = true;
            if (info.status.state == 5 ||
                    info.status.state == 7 || info.status.state == 2 || info.status.state == 1) {
                info.resetForRestart(true);
                info.status.setState(2, true);
                queueDownload(Settings2.getNumConcurrDownloads(), info);
            } else if (info.status.state == 4 || info.status.state == 6) {
                resumeDownload(Settings2.getNumConcurrDownloads(), info);
            }

            if (!request.queueFlag) {
                postNotification(NotifyType.Full, info);
            }
        }
    }

    /**
     * A task in state 3 or 10 gets a TaskStarter on longExecutor and a UI refresh; a task in state
     * 4, 2 or 6 moves straight to state 7; other states are left unchanged. In every case its
     * notification is cancelled through the id held by its DownloadNotifier.
     */
    public final void cancelDownload(DownloadTask2 download) {
        {
            if (download.status.state == 3
                    || download.status.state == 10) {
                TaskStarter task = new TaskStarter(download);
                longExecutor.execute(task);
                postNotification(NotifyType.Item, download);
            } else if (download.status.state == 4
                    || download.status.state == 2
                    || download.status.state == 6) {
                download.status.setState(7, true);
            }
            NotificationCanceller notificationCanceller = ServiceLocator.getInstance().get(NotificationCanceller.class);
            notificationCanceller.cancelNotification(((DownloadNotifier) download.scheduler).notificationId);
        }
    }


    /**
     * A task in state 2 or 6 is moved to state 7 directly; any other task goes through
     * cancelDownload. Either way it is taken off the list and a full refresh is requested.
     */
    public final void removeDownload(DownloadTask2 download) {
        ThreadGuard.getInstance().assertWorkerThread();
        synchronized (lock) {
            if (download.status.state == 2 || download.status.state == 6) {
                download.status.setState(7, true);
            } else {
                cancelDownload(download);
            }

            if (downloads != null) {
                downloads.remove(download);
                postNotification(NotifyType.Full, download);
            }
        }
    }

    /**
     * Cancels and clears the cleanup timer so the next request recreates it. With interval retries
     * on and a retryable task anywhere in the list, a retry alarm is scheduled; otherwise a
     * MaintenanceTask runs on longExecutor. queueActive is then cleared and stopHook runs.
     */
    public final void stopService() {
        if (retryTimer != null)
            retryTimer.cancel();
        retryTimer = null;
        retryPending = false;
        if (Settings2.isAutoRetryQueueOnInterval()
                && hasRetryableDownload(0, true)) {
            DownloadManager.getRetryScheduler().scheduleAlarm();
        } else
            longExecutor.execute(new MaintenanceTask(9));
        queueActive = false;
        Runnable hook = stopHook;
        if (hook != null) hook.run();
    }

    /**
     * Counts the tasks whose status reports isFinished, and returns 0 before the list is loaded;
     * the start limits and the stop checks all compare against this number.
     */
    public final int countActive() {
        int numStarted = 0;
        if (downloads != null) {
            for (int i = 0; i < downloads.size(); i++)
                if (downloads.get(i).status.isFinished())
                    numStarted++;
        }
        return numStarted;
    }

    /**
     * Does nothing unless countActive is 0. Then networkFlag forces a stop; otherwise there must
     * be no batch in progress, and either the queue is inactive or nothing from lastActive on is
     * retryable. For example, with the queue active and a task at slot 3 in state 6 that is not
     * suspended, lastActive 2 and paramFlag false, the service keeps running.
     */
    public final void maybeStopService(int lastActive, boolean paramFlag, boolean networkFlag) {
        int cnt = countActive();
        if (cnt == 0) {
            if (networkFlag || (!batchInProgress && ((queueActive && !hasRetryableDownload(lastActive, paramFlag)) ||
                    (!queueActive)))) {
                stopService();
            }
        }
    }

    /**
     * Only tasks in state 6 or 2 from slot lastActive onward count. With paramFlag set, a task
     * counts only while its startCount is within the retry limit; without it, any such task
     * counts.
     */
    public final boolean hasRetryableDownload(int lastActive, boolean paramFlag) {

        boolean presentInNetMgr = false;
        // The store is asked only when the list is not loaded yet.
        if (downloads == null) {
            // The preference is treated as true when interval retries are on; otherwise it is read
            // with a default of true.
            boolean presentInPreferencesList = Settings2.isAutoRetryQueueOnInterval() || ((PreferenceReader) Settings2.settings).getBoolean("autoRetryWhenInternetAvailPref", true);
            presentInNetMgr = DownloadManager.getDatabase().canRetry(presentInPreferencesList, paramFlag);
        }
        if (!presentInNetMgr && downloads != null) {
            for (int i = lastActive; i < downloads.size(); i++) {
                DownloadTask2 download = downloads.get(i);
                if (download.status.state == 6 || download.status.state == 2) {
                    // A suspended task in state 6 is never counted as retryable.
                    if (download.status.suspended && (download.status.state == 6 || download.status.state == 4)) {
                        // suspended downloads are not retried
                    } else if (paramFlag && download.status.startCount <= Settings2.getAutoRetryTrials()) {
                        if (download.status.state != 4) {
                            presentInNetMgr = true;
                            break;
                        }
                    } else if (!paramFlag) {
                        presentInNetMgr = true;
                        break;
                    }
                }
            }
        }

        return presentInNetMgr;
    }

    /**
     * Adds up retryCount over the tasks whose status reports isFinished, leaving out info when one
     * is given. The walk is not locked, and a failure on one slot, such as Vector.get throwing
     * after the list shrinks, skips that slot instead of ending the call.
     */
    public final int sumActiveConnections(DownloadTask2 info) {
        int numWorkers = 0;
        if (downloads != null) {
            for (int i = 0; i < downloads.size(); i++) {
                try {
                    DownloadTask2 download = downloads.get(i);
                    if ((info == null) || (download != info)) {
                        if (download.status.isFinished())
                            numWorkers += download.options.retryCount;
                    }
                } catch (Exception ex) {
                }
            }
        }
        return numWorkers;
    }

}
