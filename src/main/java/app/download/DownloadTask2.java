/*
 * Drives one download from setup to finished file, keeping its request, options, state, speed
 * figures and per-connection segments in public fields that other classes also read and write.
 * prepare checks network adapters, timeouts, connection counts and the target directory, moves the
 * task to state 3 and hands it to a shared named executor; start then fetches headers, sizes the
 * file and enqueues the task in TaskQueue. evaluateState is the repeated check: it detects idle
 * stalls and finished or failed segments, then moves the task to an end state by merging chunk
 * files or saving progress. When options.notifyEnabled is set, byte ranges, progress and task
 * records are written to and read back from the DownloadManager database so a task can resume.
 * Some methods synchronize on the task itself and others on the separate lock object.
 */
package app.download;

import android.support.v4.media.StringHelper;
import app.file.FileUtils;
import app.file.ManagedFile;
import app.media.MediaResource;
import app.network2.BindPolicy;
import app.network2.NetworkAdapter;
import app.network2.NetworkUtils;
import app.settings.Settings2;
import app.ui.DownloadStateRunnable;
import config.AppConfig;
import di.ServiceLocator;
import download.notification.DownloadNotifier;
import app.mapping.ResultConverter;
import app.util2.DownloadManager;
import mimetype.MimeTypes;
import app.prefs.PreferenceReader;
import app.store.PrefStore;
import app.time.TimeFormat;
import app.util.UtilBase;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

public final class DownloadTask2 {

    /**
     * Shared by every task. prepare creates it the first time it runs, and it then runs
     * DownloadStateRunnable and DelayedStart jobs, so scheduleRetry needs prepare to have run at
     * least once.
     */
    public static UtilBase.NamedExecutor worker;
    public DownloadRequest info;
    public ArrayList<ByteRange> displaySegments;
    /**
     * Volatile so readers see a replaced vector. It stays null until segments are created outside
     * this class, and resetForRestart sets it back to null. Entries may be null, so every loop
     * here checks each element before use.
     */
    public volatile Vector<ResumableSegment> segments;
    public FileInfo request;
    public DownloadNotifier scheduler;
    public HttpConnector connection;
    public SpeedTracker progress;
    /**
     * Ranges read back from the database by loadSavedRanges, with zero-byte ranges added for
     * uncovered stretches. saveState replaces the list with ranges rebuilt from live segments.
     */
    public ArrayList<ByteRange> savedRanges;
    public TaskOptions options;
    public TaskState status;
    /**
     * A monitor separate from the task's own lock: loadSavedRanges and resetForRestart synchronize
     * on it, while start, reset and saveState synchronize on the task itself.
     */
    public final Object lock = new Object();
    /**
     * Counts consecutive checkIdleTimeout calls in state 3 that found no new bytes. It goes back
     * to 0 whenever bytes arrive, a connection succeeds, or prepare or resetForRestart runs.
     */
    public int idleCount;
    /**
     * Incremented on every reset and passed to DownloadManager.countByState by checkIdleTimeout
     * and evaluateState.
     */
    public int stateChangeCount;

    public DownloadTask2(FileInfo request, TaskOptions options, DownloadRequest details, int state, long downloadedBytes) {
        this.request = request;
        this.options = options;
        this.info = details;
        this.progress = new SpeedTracker(this);
        // The notifier comes from converting this task through the ResultConverter registered in
        // ServiceLocator. It is built before the null defaults below, so at that moment request,
        // options and info can still be null.
        this.scheduler = ((ResultConverter) ServiceLocator.getInstance().get(ResultConverter.class)).convert(this);
        this.status = new TaskState(this);
        // Null arguments are replaced with empty objects, so every later method can dereference
        // options, request and info without checks.
        if (this.options == null) {
            this.options = new TaskOptions();
        }
        if (this.request == null) {
            this.request = new FileInfo();
        }
        if (this.info == null) {
            this.info = new DownloadRequest();
        }
        // State and total size must be set before loadSavedRanges, which reads both: state 4 or 6
        // triggers the retryCount cap, and downloadedBytes decides whether a trailing gap range is
        // added.
        this.status.state = state;
        this.info.downloadedBytes = downloadedBytes;
        TaskOptions opts = this.options;
        // A task configured with one connection is marked singleConnection. fetchHeaders and
        // resetForRestart keep the same pairing.
        if (opts.retryCount == 1) {
            opts.singleConnection = true;
        }
        boolean showSpeed = AppConfig.debug;
        opts.cookiesEnabled = Settings2.isCookiesEnabled();
        this.loadSavedRanges();
        // Registers the task with TaskQueue; prepare calls updateQueue again with false.
        TaskQueue.updateQueue(this, true);
    }

    /**
     * Builds a task from flat stored values by splitting them into FileInfo, TaskOptions and
     * DownloadRequest, then rebuilds progress from saved byte ranges. persistent becomes
     * options.notifyEnabled, so database records are loaded and saved only for persistent tasks.
     */
    public static DownloadTask2 create(int index, String directory, String fileName, String url, String mimeType, String referrer,
                                       int retryCount, long speedLimit, long downloadedBytes, String requestFileName, String destinationPath,
                                       int state, int retryDelay, boolean persistent) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.index = index;
        fileInfo.directory = directory;
        fileInfo.setFileName(fileName, false);
        fileInfo.url = url;
        fileInfo.mimeType = mimeType;
        fileInfo.referrer = referrer;
        TaskOptions opts = new TaskOptions();
        opts.retryCount = retryCount;
        opts.singleConnection = false;
        opts.notifyEnabled = persistent;
        long speedLimitVal = speedLimit;
        // A speed limit of 0 is replaced by the maxSpeedDownloadPref value scaled against 5242880.
        // The default 1000 gives 1.0 × 5242880 = 5242880, and 500 gives 0.5 × 5242880 = 2621440.
        if (speedLimitVal == 0L) {
            double ratio = ((PreferenceReader) Settings2.settings).preferences.getInt("maxSpeedDownloadPref", 1000) / 1000.0;
            boolean showSpeed = AppConfig.debug;
            speedLimitVal = (long) (ratio * 5242880L);
        }
        opts.speedLimit = speedLimitVal;
        DownloadRequest details = new DownloadRequest();
        details.downloadedBytes = downloadedBytes;
        details.fileName = requestFileName;
        details.destinationPath = destinationPath;
        DownloadTask2 task = new DownloadTask2(fileInfo, opts, details, state, downloadedBytes);
        // retryDelay is not a constructor argument, so it is set on the state after construction.
        task.status.retryDelay = retryDelay;
        // Reloads the ranges after construction, replacing savedRanges with a fresh copy from the
        // database plus gap ranges.
        task.loadSavedRanges();
        // Adds each saved range's totalBytesRead to bytesDone. Gap ranges carry 0 read bytes and
        // leave the sum unchanged, so ranges that read 100 and 50 bytes plus one gap add 150.
        if (task.savedRanges != null) {
            for (int i = 0; i < task.savedRanges.size(); i++) {
                ByteRange range = task.savedRanges.get(i);
                if (range != null) {
                    SpeedTracker tracker = task.progress;
                    long updated = tracker.bytesDone + range.totalBytesRead;
                    // The sum is written while holding tracker.task's monitor, and only when it
                    // differs from the current value.
                    synchronized (tracker.task) {
                        if (tracker.bytesDone != updated) {
                            tracker.bytesDone = updated;
                        }
                    }
                }
            }
            // The same list serves as the segment display until reset rebuilds it from live
            // segments.
            task.displaySegments = task.savedRanges;
        }
        return task;
    }

    /**
     * Sets up and launches a prepared task: it resets run flags, fetches headers, optionally
     * preallocates, and enqueues. Every failure path ends in state 6 or a stop flag and returns
     * instead of throwing.
     */
    public final synchronized void start() {
        this.progress.startTime = System.currentTimeMillis();
        PrefStore prefs = Settings2.settings;
        boolean connModeDefault = AppConfig.connModeDefault;
        // isRunning comes from connModeDefPref. Further down it decides whether a task with no
        // positive length and more than one connection may continue.
        if (((PreferenceReader) prefs).getBoolean("connModeDefPref", connModeDefault)) {
            this.options.isRunning = true;
        } else {
            this.options.isRunning = false;
        }
        TaskState state = this.status;
        state.stopFlag = false;
        // forceStop is set true here while stopFlag and aborted are cleared. evaluateState treats
        // either stopFlag or forceStop as permission to finalize a task in state 12 or 10.
        state.forceStop = true;
        state.aborted = false;
        this.progress.isRecording = true;
        // data: URLs carry their content inline, so DownloadUtils.writeDataUrl writes them and no
        // header fetch or queueing happens.
        if (this.request.url.startsWith("data:")) {
            DownloadUtils.writeDataUrl(this);
            return;
        }
        try {
            fetchHeaders();
        } catch (StoppedException e) {
            return;
        } catch (Exception error) {
            this.status.error = error;
            String msg = error.toString();
            boolean showSpeed = AppConfig.debug;
            this.status.setErrorMessage(this.request.fileName + "\n" + msg);
            if (!this.status.isTerminal()) {
                this.status.setState(6, true);
            }
            return;
        } finally {
            this.status.inFetch = false;
        }
        try {
            // Preallocation needs both the build flag and preallocateFileSizePref, and runs only
            // for a positive length other than Long.MAX_VALUE. A false result from
            // startDownload(this, true) sets stopFlag and skips queueing; every other case calls
            // startDownload(this, false).
            if (AppConfig.preallocate && ((PreferenceReader) Settings2.settings).getBoolean("preallocateFileSizePref", false)) {
                long downloadedBytes = this.info.downloadedBytes;
                if (downloadedBytes != Long.MAX_VALUE && downloadedBytes > 0L) {
                    if (!DownloadUtils.startDownload(this, true)) {
                        this.status.stopFlag = true;
                        return;
                    }
                } else {
                    DownloadUtils.startDownload(this, false);
                }
            } else {
                DownloadUtils.startDownload(this, false);
            }
        } catch (Exception ex) {
            this.status.setState(6, true);
            TaskState failed = this.status;
            boolean showSpeed = AppConfig.debug;
            failed.retryDelay = 1000;
            return;
        }
        // Without a positive length, only a task with retryCount 1 or one started with isRunning
        // set may continue; any other is failed with state 6.
        if (this.info.downloadedBytes <= 0L) {
            TaskOptions opts = this.options;
            if (opts.retryCount != 1 && !opts.isRunning) {
                this.status.setState(6, true);
                return;
            }
        }
        // lastTime marks the moment the task is queued, after the header fetch and startDownload
        // have finished.
        this.progress.lastTime = System.currentTimeMillis();
        TaskQueue.enqueueTask(this);
    }

    /**
     * Checks and configures a task before a run, then hands it to the shared worker. It does
     * nothing in state 3. It stops early when evaluateState leaves the task in state 5, when no
     * network adapter fits the binding policy, or when the download directory is missing; the last
     * two set state 6.
     */
    public final void prepare() {
        // The shared executor is created under this task's monitor the first time any task is
        // prepared.
        synchronized (this) {
            if (worker == null) {
                worker = new UtilBase.NamedExecutor("Download");
            }
        }
        boolean proceed = false;
        if (this.status.state != 3) {
            // evaluateState may finish the task; state 5 afterwards means there is nothing left to
            // run.
            evaluateState();
            if (this.status.state != 5) {
                HashSet<String> hosts = HttpConnections.hosts;
                boolean networkReady;
                // Adapter binding applies only when AppConfig.forceNetwork is set; otherwise the
                // task proceeds without touching the adapter list.
                if (AppConfig.forceNetwork) {
                    BindPolicy networkAdapterType = Settings2.getNetworkAdapterType();
                    boolean enableAdapters = ((PreferenceReader) Settings2.settings).getBoolean("enableForceNetworkAdaptersPref", false);
                    BindPolicy policy = BindPolicy.UserDefined;
                    BindPolicy policy2 = BindPolicy.AllMultiple;
                    // Without enableForceNetworkAdaptersPref, and with a policy other than
                    // AllMultiple or UserDefined, the adapter list is cleared and the task
                    // proceeds unbound.
                    if (!enableAdapters && networkAdapterType != policy2 && networkAdapterType != policy) {
                        this.info.ranges.clear();
                        networkReady = true;
                    } else {
                        this.info.ranges.clear();
                        boolean isPending = this.options.isPending;
                        // Each adapter is tested against the current policy. WifiOnly takes Wifi
                        // adapters, AnyNetwork takes Wifi and Cellular, AllMultiple takes every
                        // adapter, and UserDefined takes adapters whose name is in the
                        // comma-separated list. Every matching branch adds the adapter and stops
                        // testing, so each adapter is added at most once.
                        LinkedList<NetworkAdapter> selected = new LinkedList<>();
                        BindPolicy currentPolicy = Settings2.getNetworkAdapterType();
                        String selectedAdapters = Settings2.getNetworkAdaptersList();
                        boolean autoRetryOnlyWifi = Settings2.isAutoRetryOnlyWifi();
                        ArrayList<NetworkAdapter> networks = DownloadManager.getNetwork().getAdapters();
                        // A name must match a list entry exactly, and split does not trim. A list
                        // written as "a, b" therefore holds the entry " b", which does not match
                        // an adapter named "b".
                        String[] selectedAdapterNames = selectedAdapters.split(",");
                        for (NetworkAdapter adapter : networks) {
                            NetworkAdapter.AdapterType wifi = NetworkAdapter.AdapterType.Wifi;
                            if (currentPolicy == BindPolicy.WifiOnly && adapter.getType() == wifi) {
                                selected.add(adapter);
                            } else if (currentPolicy == BindPolicy.AnyNetwork && isPending && autoRetryOnlyWifi && adapter.getType() == wifi) {
                                selected.add(adapter);
                            } else if (currentPolicy == BindPolicy.AnyNetwork && (adapter.getType() == wifi || adapter.getType() == NetworkAdapter.AdapterType.Cellular)) {
                                selected.add(adapter);
                            } else if (currentPolicy == policy2 && isPending && autoRetryOnlyWifi && adapter.getType() == wifi) {
                                selected.add(adapter);
                            } else if (currentPolicy == policy2) {
                                selected.add(adapter);
                            } else if (currentPolicy == policy) {
                                for (String selectedAdapter : selectedAdapterNames) {
                                    if (selectedAdapter.equals(adapter.getName())) {
                                        if (isPending && autoRetryOnlyWifi && adapter.getType() == wifi) {
                                            selected.add(adapter);
                                            break;
                                        }
                                        selected.add(adapter);
                                        break;
                                    }
                                }
                            }
                        }
                        for (NetworkAdapter next : selected) {
                            this.info.ranges.add(next);
                        }
                        // An empty selection fails the task with retryDelay 1000 and clears
                        // paused, so no adapter is used.
                        if (this.info.copyRanges().isEmpty()) {
                            TaskState status = this.status;
                            boolean showSpeed = AppConfig.debug;
                            status.retryDelay = 1000;
                            status.setState(6, true);
                            this.options.setPaused(false);
                            networkReady = false;
                        } else {
                            networkReady = true;
                        }
                    }
                } else {
                    networkReady = true;
                }
                if (networkReady) {
                    PrefStore prefs2 = Settings2.settings;
                    boolean showSpeed = AppConfig.debug;
                    ((PreferenceReader) prefs2).getBoolean("enableSslTrustAllPref", false);
                    this.options.cookiesEnabled = Settings2.isCookiesEnabled();
                    // The connection timeout is re-read from settings on every prepare.
                    this.info.timeout = Settings2.getConnTimeoutInterval();
                    // Non-HTTP URLs use the configured timeout unchanged. For HTTP and HTTPS the
                    // host is resolved so the idle limit can cover every address.
                    if (!this.request.url.startsWith("http:") && !this.request.url.startsWith("https:")) {
                        this.options.timeoutMillis = this.info.timeout;
                    } else {
                        TaskOptions opts = this.options;
                        String url = this.request.url;
                        int timeout = this.info.timeout;
                        // Spread the timeout over every address the host resolves to
                        try {
                            InetAddress[] addresses = InetAddress.getAllByName(new URL(url).getHost());
                            if (addresses.length > 0) {
                                // With timeout 30000 and 3 addresses, perHost is 10000, at least
                                // 5000, so timeout stays 30000 and timeoutMillis becomes 35000.
                                // With 12000 and 3 addresses, perHost is 4000, so withDns (12000 +
                                // 15000) / 3 = 9000 gives 27000 and timeoutMillis 32000. Integer
                                // division can drop a few milliseconds: with 10000, 25000 / 3 =
                                // 8333 gives 24999.
                                int perHost = timeout / addresses.length;
                                int withDns = (timeout + 15000) / addresses.length;
                                if (perHost < 5000) {
                                    timeout = withDns * addresses.length;
                                } else {
                                    timeout = perHost * addresses.length;
                                }
                            }
                        } catch (UnknownHostException | MalformedURLException e) {
                        }
                        // timeoutMillis feeds checkIdleTimeout, which divides it by 1000 to get
                        // the allowed number of idle checks.
                        opts.timeoutMillis = timeout + 5000;
                        DownloadRequest details = this.info;
                        // info.timeout, kept apart from timeoutMillis, is passed through
                        // NetworkUtils.scaleTimeoutForHosts with the URL.
                        details.timeout = NetworkUtils.scaleTimeoutForHosts(details.timeout, this.request.url);
                    }
                    // A pending task keeps its retryDelay.
                    if (!this.options.isPending) {
                        this.status.retryDelay = 0;
                    }
                    PrefStore prefs3 = Settings2.settings;
                    boolean debug = AppConfig.debug;
                    // httpClientPref "3", the default, gives connections 2 and any other number
                    // gives 1; allowRedirect forces 1.
                    this.info.connections = Integer.parseInt(((PreferenceReader) prefs3).getString("httpClientPref", "3")) != 3 ? 1 : 2;
                    if (this.info.allowRedirect) {
                        this.info.connections = 1;
                    }
                    DownloadQueueManager queue = DownloadQueueManager.getInstance();
                    // Caps retryCount by what is left under 16 after the connections counted by
                    // sumActiveConnections. With 10 in use, retryCount 8 becomes 6; with 16 or
                    // more in use, the cap is 1.
                    int maxLimit = Math.max(0, 16 - queue.sumActiveConnections(this));
                    int limit = maxLimit <= 0 ? 1 : maxLimit;
                    this.options.retryCount = Math.min(this.options.retryCount, limit);
                    this.idleCount = 0;
                    // Clears error, header and stop flags from a previous run. wasPaused records
                    // whether the task was paused before paused is cleared.
                    TaskState status = this.status;
                    status.errorMessage = null;
                    status.error = null;
                    TaskOptions options = this.options;
                    options.isStopped = false;
                    status.headersReady = false;
                    status.wasPaused = options.getPaused();
                    this.options.setPaused(false);
                    this.status.cancelFlag = false;
                    ((DownloadNotifier) this.scheduler).resetViews();
                    this.status.suspended = false;
                    TaskQueue.updateQueue(this, false);
                    Pattern dupPattern = DownloadUtils.DUPLICATE_NAME_PATTERN;
                    String directory = this.request.directory;
                    boolean dirReady;
                    // The directory must be non-empty and must exist as a directory through the
                    // managed file system; otherwise the task fails before any worker job is
                    // posted.
                    if (directory != null && !directory.equals("")) {
                        ManagedFile dir = DownloadManager.getFileSystem().newReadWriteFile(this.request.directory);
                        if (dir.exists() && dir.isDirectory()) {
                            dirReady = true;
                        } else {
                            setErrorMessage("Error: Could not find download directory");
                            TaskState failed = this.status;
                            failed.retryDelay = 1000;
                            failed.setState(6, true);
                            dirReady = false;
                        }
                    } else {
                        this.status.setErrorMessage("Download Directory is not set!");
                        this.status.setState(6, true);
                        dirReady = false;
                    }
                    if (!dirReady) {
                        this.status.retryDelay = 1000;
                        this.options.setPaused(false);
                    } else {
                        // A task coming from state 8 is marked to resume. lastState records the
                        // state before the switch to 3.
                        if (this.status.state == 8) {
                            this.status.resumeFlag = true;
                        } else {
                            this.status.resumeFlag = false;
                        }
                        proceed = true;
                        TaskState status3 = this.status;
                        status3.lastState = status3.state;
                        // State 3 must be set before the worker runs, because fetchHeaders throws
                        // StoppedException whenever it finds any other state.
                        this.status.setState(3, true);
                    }
                }
            }
        }
        if (!proceed) {
            return;
        }
        // Posts DownloadStateRunnable with 3 to the shared worker, which happens only when every
        // check above passed.
        worker.execute(new DownloadStateRunnable(3, this));
    }

    /**
     * Splits options.speedLimit evenly across the active segments by writing the share into each
     * non-null segment's lastProgressTime, active or not. For example, speedLimit 1048576 with 4
     * active segments gives 262144 each. A limit of exactly 5242880 writes -1 instead. It returns
     * unchanged when the limit is 0 or no segment is active, and ignores exceptions while walking
     * the vector.
     */
    public final void updateSegmentSizes() {
        if (this.options.speedLimit == 0L) {
            return;
        }
        int active = countActiveSegments();
        if (active == 0) {
            return;
        }
        try {
            for (int i = 0; i < this.segments.size(); i++) {
                if (this.segments.get(i) != null) {
                    long limit = this.options.speedLimit;
                    boolean debug = AppConfig.debug;
                    if (limit == 5242880L) {
                        if (this.segments.get(i).lastProgressTime != -1L) {
                            this.segments.get(i).lastProgressTime = -1L;
                        }
                    } else {
                        this.segments.get(i).lastProgressTime = this.options.speedLimit / active;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Refreshes state flags and progress figures, optionally re-runs evaluateState, and posts the
     * started notification. It rebuilds displaySegments from checked segments when
     * showDownloaderSegmentsDetailPref is on, and adds one to stateChangeCount on every call.
     */
    public final synchronized void reset(boolean evaluateState) {
        this.status.updateFlags();
        this.progress.refresh();
        if (evaluateState) {
            evaluateState();
        }
        DownloadNotifier listener = this.scheduler;
        if (listener != null) {
            ((DownloadNotifier) listener).postStartedNotification();
        }
        PrefStore prefs = Settings2.settings;
        boolean enabled = AppConfig.showSegmentsDefault;
        if (((PreferenceReader) prefs).getBoolean("showDownloaderSegmentsDetailPref", enabled)) {
            this.displaySegments = buildRanges(true);
        }
        this.stateChangeCount++;
    }

    /**
     * False in states 10, 11, 3 and 12; true in every other state.
     */
    public final boolean canResume() {
        return this.status.state != 10 && this.status.state != 11 && this.status.state != 3 && this.status.state != 12;
    }

    /**
     * True for states 4, 5, 2, 6 and 7.
     */
    public final boolean isTerminated() {
        return this.status.state == 4 || this.status.state == 5 || this.status.state == 2 || this.status.state == 6 || this.status.state == 7;
    }

    /**
     * Only a paused task in state 6 gets a retry. A DelayedStart is posted to the shared worker
     * with autoRetryFailedDownloadIntervalPref seconds turned into milliseconds, so the default
     * "7" gives 7000.
     */
    public final void scheduleRetry() {
        boolean paused = this.options.getPaused();
        int state = this.status.state;
        if (paused && state == 6) {
            PrefStore prefs = Settings2.settings;
            boolean showSpeed = AppConfig.debug;
            long delay = Integer.parseInt(((PreferenceReader) prefs).getString("autoRetryFailedDownloadIntervalPref", "7")) * 1000L;
            worker.execute(new DelayedStart(this, delay));
        }
    }

    /**
     * Returns false unless the state is 10 and segments exist. It also returns false as soon as a
     * segment is unverified, or is failed without having started. Null entries count as done, and
     * an empty vector gives false.
     */
    public final boolean allSegmentsDone() {
        if (this.status.state != 10 || this.segments == null) {
            return false;
        }
        boolean allDone = false;
        for (int i = 0; i < this.segments.size(); i++) {
            if (this.segments == null || this.segments.get(i) == null) {
                if (this.segments != null && this.segments.get(i) == null) {
                    allDone = true;
                }
            } else {
                if (!this.segments.get(i).started && this.segments.get(i).failed || !this.segments.get(i).verified) {
                    return false;
                }
                allDone = true;
            }
        }
        return allDone;
    }

    /**
     * The repeated state check, with steps in a fixed order: idle detection, pause and retry-delay
     * clearing from new bytes, segment failure detection, then completion handling. Completion
     * ends in state 4, 6, 7 or 5, or in a saveState.
     */
    public final void evaluateState() {
        synchronized (this) {
            this.status.pending = false;
            // Idle detection runs first, so a stalled task is failed with a timeout before the
            // completion checks below.
            checkIdleTimeout();
            SpeedTracker tracker = this.progress;
            // New bytes since lastBytes clear the paused flag. More than 1024 new bytes also clear
            // retryDelay, so a 2048-byte gain resets a 1000 ms delay to 0.
            if (tracker.bytesDone != tracker.lastBytes && this.options.getPaused()) {
                this.options.setPaused(false);
            }
            SpeedTracker tracker2 = this.progress;
            if (tracker2.bytesDone - tracker2.lastBytes > 1024L) {
                TaskState status = this.status;
                if (status.retryDelay > 0) {
                    status.retryDelay = 0;
                }
            }
            // checkSegmentFailure may set pending and switch to state 11 or 12, which the checks
            // below then act on.
            checkSegmentFailure();
            boolean finalizing = isFinalizing();
            // Completion handling is skipped while, in state 12, some segment is failed and not
            // started.
            if (!hasUnfinishedSegments()) {
                // In state 12 the task becomes state 4 once isFinalizing holds or stopFlag or
                // forceStop is set, saving ranges first for persistent tasks. A pending flag then
                // turns it into state 6.
                if (this.status.state == 12) {
                    if (finalizing || this.status.stopFlag || this.status.forceStop) {
                        this.progress.isRecording = false;
                        if (this.options.notifyEnabled) {
                            try {
                                saveState();
                            } catch (Exception e) {
                            }
                        }
                        this.status.setState(4, true);
                    }
                    TaskState status = this.status;
                    if (status.pending) {
                        this.progress.isRecording = false;
                        status.setState(6, true);
                    }
                }
                // State 10, with every segment done or stopFlag or forceStop set, ends in state 7,
                // and the file on disk is deleted.
                boolean allDone = allSegmentsDone();
                if (this.status.state == 10 && (allDone || this.status.stopFlag || this.status.forceStop)) {
                    System.currentTimeMillis();
                    this.progress.isRecording = false;
                    this.status.setState(7, true);
                    deleteFile();
                } else {
                    boolean isQueued = TaskQueue.isQueued(this);
                    // A queued task outside states 4, 12, 7, 10, 11 and 14 is merged and finished.
                    // A task in state 3 that is not queued instead saves its ranges when
                    // enableSaveStateRegularlyPref is on and countByState returns 0.
                    if (isQueued && this.status.state != 4 && this.status.state != 12 && this.status.state != 7 && this.status.state != 10 && this.status.state != 11 && this.status.state != 14) {
                        mergeSegments();
                    } else if (!isQueued && this.status.state == 3
                            && ((PreferenceReader) Settings2.settings).getBoolean("enableSaveStateRegularlyPref", true)
                            && DownloadManager.countByState(this.stateChangeCount, 10, AppConfig.maxRetries) == 0) {
                        try {
                            saveState();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        // After the monitor is released, any of states 7, 6, 4 or 5 stops progress recording.
        if (this.status.state == 7 || this.status.state == 6 || this.status.state == 4 || this.status.state == 5) {
            this.progress.isRecording = false;
        }
    }

    /**
     * In states 6, 7, 5 or 4 with removeFiles set, deletes the file at request.getFilePath() and
     * sets options.isFinished.
     */
    public final void resumeIfNeeded() {
        if ((this.status.state == 6 || this.status.state == 7 || this.status.state == 5 || this.status.state == 4) && this.options.removeFiles) {
            deleteFile();
            this.options.isFinished = true;
        }
    }

    /**
     * In state 12, true when at least one entry exists and no segment is failed without having
     * started; null entries count. Any other state gives false.
     */
    public final boolean isFinalizing() {
        if (this.status.state != 12) {
            return false;
        }
        boolean found = false;
        for (int i = 0; i < this.segments.size(); i++) {
            if (this.segments == null || this.segments.get(i) == null) {
                if (this.segments != null && this.segments.get(i) == null) {
                    found = true;
                }
            } else {
                if (!this.segments.get(i).started && this.segments.get(i).failed) {
                    return false;
                }
                found = true;
            }
        }
        return found;
    }

    /**
     * Acts on the first segment found with completed set, unless the task is already in state 11.
     * It sets pending, and if the state is not 12 and headersReady is false, the task moves to
     * state 11 with its error message cleared. Then markStopped stops all segments, or, for a
     * suspended task, state 12 is written directly.
     */
    public final void checkSegmentFailure() {
        if (this.segments != null) {
            for (int i = 0; i < this.segments.size(); i++) {
                if (this.segments != null && this.segments.get(i) != null && this.segments.get(i).completed && this.status.state != 11) {
                    TaskState status = this.status;
                    status.pending = true;
                    if (status.state != 12 && !this.status.headersReady) {
                        this.status.setState(11, true);
                        this.status.setErrorMessage(null);
                        if (!this.status.suspended) {
                            markStopped();
                            return;
                        }
                        this.status.state = 12;
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Hands the task to DownloadManager.schedule with its isPending flag when it is in state 6, 7,
     * 5, 4, 11, 10 or 3 and is not paused.
     */
    public final void notifyScheduler() {
        if ((this.status.state == 6 || this.status.state == 7 || this.status.state == 5 || this.status.state == 4 || this.status.state == 11 || this.status.state == 10 || this.status.state == 3) && !this.options.getPaused()) {
            DownloadManager.getInstance().schedule(this, this.options.isPending);
        }
    }

    /**
     * True only in state 12 when some segment is failed and has not started; evaluateState skips
     * completion handling while this holds.
     */
    public final boolean hasUnfinishedSegments() {
        if (this.status.state == 12) {
            for (int i = 0; i < this.segments.size(); i++) {
                if (this.segments != null && this.segments.get(i) != null && !this.segments.get(i).started && this.segments.get(i).failed) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts checks in state 3 that find no new bytes, and applies only while countByState returns
     * 0 and enableStopIdleDownloadsPref is on. When idleCount reaches timeoutMillis / 1000, the
     * task is suspended and every segment is marked completed, ready and started, then stopped. A
     * SocketTimeoutException is recorded and the state becomes 6. For example, timeoutMillis 35000
     * allows 35 idle checks.
     */
    public final void checkIdleTimeout() {
        if (DownloadManager.countByState(this.stateChangeCount, 1, AppConfig.maxRetries) == 0
                && ((PreferenceReader) Settings2.settings).getBoolean("enableStopIdleDownloadsPref", true)
                && this.status.state == 3) {
            SpeedTracker tracker = this.progress;
            if (tracker.bytesDone == tracker.lastBytes) {
                this.idleCount++;
                countActiveSegments();
                if (this.idleCount >= this.options.timeoutMillis / 1000) {
                    TaskState status = this.status;
                    // suspended keeps one stall from being handled twice; checkSegmentFailure
                    // reads it to write state 12 directly instead of calling markStopped.
                    if (!status.suspended) {
                        status.suspended = true;
                        status.checkPending = false;
                        boolean stoppedAny = false;
                        if (this.segments != null) {
                            for (int i = 0; i < this.segments.size(); i++) {
                                if (this.segments != null && this.segments.get(i) != null) {
                                    this.segments.get(i).completed = true;
                                    this.segments.get(i).ready = true;
                                    this.segments.get(i).started = true;
                                    this.segments.get(i).stop();
                                    stoppedAny = true;
                                }
                            }
                        }
                        this.status.error = new SocketTimeoutException();
                        if (stoppedAny) {
                            boolean showSpeed = AppConfig.debug;
                        }
                        this.status.setState(6, true);
                    }
                }
            } else {
                // Any change in bytesDone restarts the count.
                this.idleCount = 0;
            }
        }
    }

    /**
     * Drops each segment's stream, file and channel references under the task monitor. Errors on
     * single segments are ignored, so the rest are still cleared.
     */
    public final void releaseSegments() {
        synchronized (this) {
            try {
                if (this.segments != null) {
                    for (int i = 0; i < this.segments.size(); i++) {
                        try {
                            if (this.segments.get(i) != null) {
                                ResumableSegment segment = this.segments.get(i);
                                segment.inStream = null;
                                segment.outStream = null;
                                segment.fileAccess = null;
                                segment.channel = null;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Deletes the file at request.getFilePath() through the managed file system and closes the
     * handle.
     */
    public final void deleteFile() {
        ManagedFile mf = DownloadManager.getFileSystem().newReadWriteFile(this.request.getFilePath());
        mf.delete();
        mf.close();
    }

    /**
     * Finishes a completed download. With enableChunkSplitingPref on, it moves to state 14,
     * deletes the destination, and appends each segment's chunk file, whose path is in seg.url, in
     * DownloadComparator(4) order, deleting each chunk after it is appended. An IOException fails
     * the task with state 6 and leaves the remaining chunks in place. It then fixes the recorded
     * length, trims an over-long file, sets state 5 and removes the database record.
     */
    public final void mergeSegments() {
        this.status.updateFlags();
        PrefStore prefs = Settings2.settings;
        boolean debug = AppConfig.debug;
        if (((PreferenceReader) prefs).getBoolean("enableChunkSplitingPref", false) && this.status.state != 14) {
            // State 14 is set first, and evaluateState excludes it, so no second merge starts
            // while chunks are being copied.
            this.status.setState(14, false);
            if (this.segments != null) {
                ArrayList<ResumableSegment> segmentsList = new ArrayList<>();
                for (int i = 0; i < this.segments.size(); i++) {
                    if (this.segments.get(i) != null) {
                        segmentsList.add(this.segments.get(i));
                    }
                }
                Collections.sort(segmentsList, new DownloadComparator(4));
                Iterator<ResumableSegment> iterator = segmentsList.iterator();
                // The destination is deleted before appending, so the chunks form a new file in
                // sorted order.
                deleteFile();
                long startTime = System.currentTimeMillis();
                while (iterator.hasNext()) {
                    DownloadTask seg = iterator.next();
                    try {
                        String chunkPath = seg.url;
                        // Copies bytesWritten + 1 bytes from the start of the chunk; bytesWritten
                        // 99 copies 100 bytes.
                        long size = seg.bytesWritten + 1L;
                        String destPath = this.request.getFilePath();
                        try (FileChannel srcChannel = new FileInputStream(chunkPath).getChannel();
                             FileChannel destChannel = new FileOutputStream(destPath, true).getChannel()) {
                            // Positions at the current end so each chunk follows the one before
                            // it.
                            destChannel.position(destChannel.size());
                            if (size >= 0L) {
                                srcChannel.transferTo(0L, size, destChannel);
                            } else {
                                srcChannel.transferTo(0L, srcChannel.size(), destChannel);
                            }
                        }
                        String path = seg.url;
                        ManagedFile mf = DownloadManager.getFileSystem().newReadWriteFile(path);
                        mf.delete();
                        mf.close();
                    } catch (IOException e) {
                        this.status.error = e;
                        this.status.setState(6, true);
                        return;
                    }
                }
                TimeFormat.describeDuration(System.currentTimeMillis() - startTime);
            }
        }
        DownloadRequest details = this.info;
        // If the length is still Long.MAX_VALUE, the bytes actually counted become the recorded
        // length.
        if (details.downloadedBytes == Long.MAX_VALUE) {
            details.downloadedBytes = this.progress.bytesDone;
        }
        System.currentTimeMillis();
        this.progress.isRecording = false;
        ManagedFile finalFile = DownloadManager.getFileSystem().newReadWriteFile(this.request.getFilePath());
        if (finalFile.exists()) {
            long actualSize = finalFile.length();
            long expectedMax = this.info.downloadedBytes;
            // A file longer than the recorded length is cut to it, so 1050 bytes on disk with 1000
            // expected becomes 1000; failures are ignored.
            if (actualSize > expectedMax && expectedMax != Long.MAX_VALUE) {
                try {
                    finalFile.setLength2(expectedMax);
                } catch (Exception e2) {
                }
            }
        }
        finalFile.close();
        this.progress.refresh();
        // State 5 is set after the file handle is closed, and the database record is removed.
        this.status.setState(5, true);
        DownloadManager.getDatabase().remove(this.request.index);
    }

    /**
     * For persistent tasks, reads the saved ranges and progress for request.index, fills uncovered
     * stretches with zero-read ranges, and caps retryCount for tasks in state 4 or 6.
     * Non-persistent tasks keep their fields as they are.
     */
    public final void loadSavedRanges() {
        synchronized (this.lock) {
            if (this.options.notifyEnabled) {
                this.savedRanges = DownloadManager.getDatabase().loadRanges(this.request.index);
                if (this.savedRanges != null) {
                    // Add empty ranges for the gaps between saved ranges and up to the end of the file
                    ArrayList<ByteRange> updatedRanges = new ArrayList<>();
                    // currentEnd is the highest end seen so far, and a range's end is the larger
                    // of endBytes and origByteStart + totalBytesRead - 1. Take ranges 0–99 (100
                    // read) and 200–299 (50 read) in a 400-byte file: the second range adds the
                    // gap 100–199, and being last it also adds 300–399, each with 0 bytes read.
                    long currentEnd = -1L;
                    int index = 0;
                    for (ByteRange range : this.savedRanges) {
                        long gapStart = range.origByteStart;
                        long nextStart = currentEnd + 1L;
                        if (gapStart > nextStart) {
                            updatedRanges.add(new ByteRange(nextStart, gapStart - 1L, 0L, currentEnd));
                        }
                        long rangeEnd = Math.max(range.endBytes, range.origByteStart + range.totalBytesRead - 1L);
                        if (rangeEnd > currentEnd) {
                            currentEnd = rangeEnd;
                        }
                        if (index == this.savedRanges.size() - 1) {
                            long totalSize = this.info.downloadedBytes;
                            if (totalSize > 0L) {
                                long fileLength = totalSize - 1L;
                                if (rangeEnd < fileLength) {
                                    updatedRanges.add(new ByteRange(rangeEnd + 1L, fileLength, 0L, currentEnd));
                                }
                            }
                        }
                        index++;
                    }
                    // Gap ranges go after all saved ranges, so the combined list is not in byte
                    // order.
                    this.savedRanges.addAll(updatedRanges);
                }
                if (this.status.state == 4 || this.status.state == 6) {
                    ArrayList<ByteRange> ranges = this.savedRanges;
                    if (ranges != null) {
                        TaskOptions options = this.options;
                        int rangeCount = ranges.size();
                        boolean debug = AppConfig.debug;
                        // With 12 ranges, retryCount 8 and 10 connections in use elsewhere,
                        // min(12, 8, 9) = 8 and then min(8, 16 - 10) = 6. The result is never
                        // below 1.
                        int min = Math.min(Math.min(rangeCount, this.options.retryCount), 9);
                        DownloadQueueManager queue = DownloadQueueManager.getInstance();
                        options.retryCount = Math.max(1, Math.min(min, Math.max(0, 16 - queue.sumActiveConnections(this))));
                    }
                }
                // elapsedBase also comes from the database for the same index.
                this.progress.elapsedBase = DownloadManager.getDatabase().loadProgress(this.request.index);
            }
        }
    }

    /**
     * Turns live segments into ByteRange records and returns null when there are no segments.
     * Segments with endOffset 0 are left out, and when checked is true so are unchecked ones; the
     * rest are sorted with DownloadComparator(4). Consecutive segments are grouped, summing
     * bytesWritten, until one that is not ready, is the last, or has totalSize + bytesWritten
     * below endOffset + 1. That segment's start and end offsets, the group sum and the first
     * segment's totalSize then form one range.
     */
    public final ArrayList<ByteRange> buildRanges(boolean checked) {
        if (this.segments == null) {
            return null;
        }
        ArrayList<ResumableSegment> checkedSegs = new ArrayList<>();
        for (int i = 0; i < this.segments.size(); i++) {
            if (this.segments.get(i) != null && (this.segments.get(i).checked || !checked) && this.segments.get(i).endOffset != 0L) {
                checkedSegs.add(this.segments.get(i));
            }
        }
        Collections.sort(checkedSegs, new DownloadComparator(4));
        ArrayList<ByteRange> result = new ArrayList<>();
        Iterator<ResumableSegment> iterator = checkedSegs.iterator();
        long accumulatedTotal = 0L;
        long lastGenProgress = -1L;
        while (iterator.hasNext()) {
            DownloadTask seg = iterator.next();
            long endOffset = seg.endOffset;
            long startOffset = seg.startOffset;
            // Zero-length segments are skipped and add nothing to the running total.
            if (endOffset == startOffset) {
                continue;
            }
            long written = seg.bytesWritten;
            accumulatedTotal += written;
            if (lastGenProgress == -1L) {
                lastGenProgress = seg.totalSize;
            }
            // A ready segment with totalSize 0, 100 bytes written and endOffset 99 does not close
            // the group, since 100 is not below 100. A following segment that is not ready with 50
            // written closes it: the range uses that second segment's offsets, a total of 150, and
            // the first segment's totalSize 0.
            if (!seg.ready || seg.totalSize + written < 1L + endOffset || !iterator.hasNext()) {
                result.add(new ByteRange(startOffset, endOffset, accumulatedTotal, lastGenProgress));
                lastGenProgress = -1L;
                accumulatedTotal = 0L;
            }
        }
        return result;
    }

    /**
     * Counts non-null segments whose isActive returns true. A null vector gives 0, and an
     * exception partway through returns the count so far.
     */
    public final int countActiveSegments() {
        Vector<ResumableSegment> segments = this.segments;
        int count = 0;
        if (segments != null) {
            try {
                for (int i = 0; i < this.segments.size(); i++) {
                    if (this.segments != null && this.segments.get(i) != null && this.segments.get(i).isActive()) {
                        count++;
                    }
                }
            } catch (Exception error) {
            }
        }
        return count;
    }

    /**
     * Builds "done/total" from DownloadManager.formatSize(2, …), with "Inf" for a Long.MAX_VALUE
     * total. State 5 shows only the total, and both parts are empty when both figures are 0.
     */
    public final String getProgressText() {
        String text;
        String compactSize;
        if (this.progress.bytesDone == 0L && this.info.downloadedBytes == 0L) {
            text = "";
            compactSize = "";
        } else {
            compactSize = DownloadManager.formatSize(2, this.info.downloadedBytes);
            if (this.info.downloadedBytes == Long.MAX_VALUE) {
                compactSize = "Inf";
            }
            text = DownloadManager.formatSize(2, this.progress.bytesDone) + "/" + compactSize;
        }
        return this.status.state == 5 ? compactSize : text;
    }

    /**
     * Asks the database for a new id for this task and stores it as request.index. A
     * non-persistent task gets an Exception, which rethrow passes on unchecked.
     */
    public final void assignId() {
        try {
            if (!this.options.notifyEnabled) {
                throw new Exception("Storage is not enabled");
            }
            int assigned = DownloadManager.getDatabase().allocateId(this);
            this.request.index = assigned;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Produces index, file name, state name and active/total segment counts separated by commas;
     * the counts fall back to 0 on error.
     */
    @Override
    public final String toString() {
        int activeCount = 0;
        int totalSize = 0;
        try {
            totalSize = this.segments != null ? this.segments.size() : 0;
            if (this.segments != null) {
                activeCount = countActiveSegments();
            }
        } catch (Exception e) {
        }
        return this.request.index + "," + this.request.fileName + "," + StringHelper.stateName(this.status.state) + "," + activeCount + "/" + totalSize;
    }

    /**
     * Stores message as status.errorMessage, replacing any earlier text.
     */
    public final void setErrorMessage(String message) {
        TaskState status = this.status;
        if (status.errorMessage == null) {
            status.errorMessage = "";
        }
        boolean showSpeed = AppConfig.debug;
        status.errorMessage = message;
    }

    /**
     * Writes state 12 straight to the field rather than through setState, then stops every segment
     * and clears options.active.
     */
    public final void markStopped() {
        TaskState status = this.status;
        status.checkPending = false;
        status.state = 12;
        if (this.segments != null) {
            for (int i = 0; i < this.segments.size(); i++) {
                if (this.segments.get(i) != null) {
                    this.segments.get(i).stop();
                }
            }
        }
        this.options.active = false;
    }

    /**
     * Opens the first connection to read the response metadata and applies it to the task: final
     * URL, connection count, total size, content type, file name and extension. It retries once
     * after a certificate path failure, after a 400, 401 or 403 response, or after an SSL
     * handshake failure when enableSslTrustAllPref is on; anything else is rethrown.
     * StoppedException is thrown whenever the state is found to be something other than 3.
     */
    public final void fetchHeaders() throws Exception {
        this.status.inFetch = true;
        HashSet<String> hosts = HttpConnections.hosts;
        // The timeout is scaled for the URL's host through NetworkUtils, the same call prepare
        // applies to info.timeout.
        int computedTimeout = NetworkUtils.scaleTimeoutForHosts(Settings2.getConnTimeoutInterval(), this.request.url);
        HttpConnector httpConnector = null;
        // Successful certificate retries break out of this labeled block, skipping the error
        // handling that follows it.
        connected:
        {
            try {
                String url = this.request.url;
                DownloadRequest details = this.info;
                String destPath = details.destinationPath;
                String cookie = this.options.cookies;
                boolean showSpeed = AppConfig.debug;
                httpConnector = HttpConnections.openRequest(url, computedTimeout, destPath, cookie, true, details.userAgent);
                httpConnector.connect();
                this.idleCount = 0;
                // The state is checked after each connect, so a task stopped in the meantime exits
                // with StoppedException instead of continuing.
                if (this.status.state != 3) {
                    throw new StoppedException();
                }
            } catch (Exception error) {
                // A certificate path failure is retried once per info.fileName value. A connection
                // is first made to info.fileName with a null user agent and the value is recorded
                // in the shared HttpConnections.hosts set; after a second 1-second pause the
                // original URL is opened again. A value already in the set falls through to the
                // checks below.
                if (error.toString().contains("CertPathValidatorException")) {
                    boolean showSpeed = AppConfig.debug;
                    String fileName = this.info.fileName;
                    if (fileName != null) {
                        HashSet<String> retriedHosts = HttpConnections.hosts;
                        if (!retriedHosts.contains(fileName)) {
                            if (this.status.state != 3) {
                                throw new StoppedException();
                            }
                            Thread.sleep(1000L);
                            DownloadRequest details = this.info;
                            // This connection is kept in the connection field, apart from the
                            // local connector used for the rest of the method.
                            this.connection = HttpConnections.openRequest(details.fileName, computedTimeout, details.destinationPath, this.options.cookies, true, null);
                            retriedHosts.add(this.info.fileName);
                            this.connection.connect();
                            this.idleCount = 0;
                            if (this.status.state != 3) {
                                throw new StoppedException();
                            }
                            retriedHosts.add(this.info.fileName);
                            Thread.sleep(1000L);
                            httpConnector = HttpConnections.openRequest(this.request.url, computedTimeout, this.info.destinationPath, this.options.cookies, true, null);
                            httpConnector.connect();
                            this.idleCount = 0;
                            break connected;
                        }
                    }
                }
                int responseCode = httpConnector.responseCode;
                DownloadRequest details;
                // A 400, 401 or 403 response with no destinationPath gets one from
                // DownloadManager.lookupAuth(info.fileName), and the request is repeated after 1
                // second. If destinationPath is already set, the error goes on to the checks
                // below.
                if ((responseCode == 400 || responseCode == 401 || responseCode == 403) && (details = this.info).destinationPath == null) {
                    details.destinationPath = DownloadManager.lookupAuth(details.fileName);
                    Thread.sleep(1000L);
                    String fileUrl = this.request.url;
                    DownloadRequest details2 = this.info;
                    httpConnector = HttpConnections.openRequest(fileUrl, computedTimeout, details2.destinationPath, this.options.cookies, true, details2.userAgent);
                    httpConnector.connect();
                    this.idleCount = 0;
                } else {
                    // Unless the error is an SSLHandshakeException with enableSslTrustAllPref on,
                    // it is rethrown, or replaced by StoppedException if the state has changed.
                    // Otherwise the URL is reopened with false as the fifth argument.
                    if (!(error instanceof SSLHandshakeException)
                            || !((PreferenceReader) Settings2.settings).getBoolean("enableSslTrustAllPref", false)) {
                        if (this.status.state != 3) {
                            throw new StoppedException();
                        }
                        throw error;
                    }
                    httpConnector = HttpConnections.openRequest(this.request.url, computedTimeout, this.info.destinationPath, this.options.cookies, false, null);
                    httpConnector.connect();
                    this.idleCount = 0;
                    if (this.status.state != 3) {
                        throw new StoppedException();
                    }
                }
            }
        }
        if (this.status.state != 3) {
            throw new StoppedException();
        }
        DownloadRequest info = this.info;
        int connectionCount = info.connections;
        // With connections 2, a redirect status drops the count to 1, the URL is replaced by the
        // connector's finalUrl, and the connector's cookie becomes info.userAgent when cookies are
        // enabled.
        if (connectionCount == 2) {
            int responseCode = httpConnector.responseCode;
            boolean redirected = responseCode == 301 || responseCode == 302 || responseCode == 303 || responseCode == 307 || responseCode == 308;
            if (redirected && connectionCount == 2) {
                info.connections = 1;
            }
            this.request.url = httpConnector.finalUrl;
            if (this.options.cookiesEnabled) {
                info.userAgent = httpConnector.cookie;
            }
        }
        long contentLength = httpConnector.contentLen;
        // A Long.MAX_VALUE length forces one connection. Otherwise, fewer than 2097152 bytes per
        // connection also forces one, trims the segment vector to one slot and drops connections 2
        // to 1. For example, 10485760 bytes over retryCount 8 is 1310720 per connection, so one is
        // used; over 4 it is 2621440 and the count stays.
        if (contentLength == Long.MAX_VALUE) {
            TaskOptions opts = this.options;
            opts.singleConnection = true;
            opts.retryCount = 1;
        } else {
            boolean debug = AppConfig.debug;
            TaskOptions opts = this.options;
            if (contentLength / opts.retryCount < 2097152L) {
                opts.retryCount = 1;
                opts.singleConnection = true;
                if (info.connections == 2) {
                    info.connections = 1;
                }
                if (this.segments != null) {
                    this.segments.setSize(1);
                }
            }
        }
        // setTotalSize records the length in info.downloadedBytes and saves the task for
        // persistent tasks.
        setTotalSize(contentLength);
        String contentType = httpConnector.contentType;
        if (contentType != null) {
            // The response content type is kept in info.referer and is used below to pick an
            // extension.
            this.info.referer = contentType;
        }
        Pattern dupPattern = DownloadUtils.DUPLICATE_NAME_PATTERN;
        String currentName = this.request.fileName;
        // A blank file name is replaced by the one from the response headers when that one is not
        // blank.
        if (currentName == null || currentName.trim().length() == 0) {
            String headerName = httpConnector.fileNameFromHeader;
            if (headerName != null && headerName.trim().length() > 0) {
                this.request.setFileName(httpConnector.fileNameFromHeader, true);
            }
        }
        String name = this.request.fileName;
        // For a video file with an etag and addPageTitleToFileWhenMissingName on, the etag is
        // decoded and passed through FileUtils.sanitizeFileName, then added as a "title - name"
        // prefix unless the name already starts with it. The title is cut so the result stays
        // within 200 characters: a 20-character name allows 177 title characters, since 177 + 3 +
        // 20 = 200. The etag is then cleared so this is done once.
        if (name != null && name.trim().length() > 0 && FileUtils.isVideo(this.request.fileName) && this.request.etag != null
                && ((PreferenceReader) Settings2.settings).getBoolean("addPageTitleToFileWhenMissingName", false)) {
            String title = FileUtils.sanitizeFileName(MediaResource.decode(this.request.etag));
            if (title != null && !this.request.fileName.startsWith(title)) {
                String renamed = StringHelper.builderOf(title.substring(0,
                        Math.min(title.length(), 200 - this.request.fileName.length() - 3)), " - ").append(this.request.fileName).toString();
                this.request.setFileName(renamed, false);
            }
            this.request.etag = null;
        }
        String nameWithoutExt = this.request.fileName;
        // A name without a dot gets the extension MimeTypes lists for the stored content type,
        // when there is one.
        if (nameWithoutExt != null && !nameWithoutExt.contains(".")) {
            String type = this.info.referer;
            if (type != null && !type.equals("")) {
                MimeTypes.MimeInfo mimeInfo = MimeTypes.getInstance().getByType(this.info.referer);
                if (mimeInfo != null) {
                    String extension = mimeInfo.extension;
                    if (extension != null && !extension.equals("")) {
                        String withExtension = this.request.fileName + "." + extension;
                        this.request.setFileName(withExtension, true);
                    }
                }
            }
        }
        DownloadRequest details = this.info;
        String transferEncoding = httpConnector.transferEncoding2;
        // Chunked transfer encoding drops connections 2 to 1.
        if (transferEncoding != null && transferEncoding.toLowerCase().equals("chunked") && details.connections == 2) {
            details.connections = 1;
        }
    }

    /**
     * Returns the task to a fresh state for a full restart, and does nothing in states 3 and 8.
     * Flags, errors, saved ranges, segments and progress counters are cleared, and the stored
     * ranges are removed and the task record reset in the database. reset(flag) then refreshes
     * status and notifications.
     */
    public final void resetForRestart(boolean flag) {
        synchronized (this.lock) {
            if (this.status.state != 3 && this.status.state != 8) {
                TaskState status = this.status;
                status.aborted = false;
                status.headersReady = false;
                this.request.referrer = null;
                this.options.setPaused(false);
                status.errorMessage = null;
                this.idleCount = 0;
                status.error = null;
                this.options.isStopped = false;
                status.ready = false;
                status.cancelFlag = false;
                status.retryDelay = 0;
                this.savedRanges = null;
                DownloadManager.getDatabase().remove(this.request.index);
                TaskOptions options = this.options;
                // A single-connection task keeps retryCount 1.
                if (options.singleConnection) {
                    options.retryCount = 1;
                }
                this.segments = null;
                SpeedTracker tracker = this.progress;
                tracker.lastSampleTime = 0L;
                tracker.speed = 0L;
                tracker.avgStartTime = 0L;
                tracker.avgStartBytes = 0L;
                tracker.elapsedBase = 0L;
                tracker.bytesDone = 0L;
                tracker.lastBytes = 0L;
                tracker.lastSampleBytes = 0L;
                tracker.progressBuilder.setLength(0);
                tracker.percent = 0;
                FileInfo fileInfo = this.request;
                // A missing directory falls back to Settings2.getLastDir().
                if (fileInfo.directory == null) {
                    fileInfo.directory = Settings2.getLastDir();
                }
                DownloadManager.getDatabase().resetTask(this);
                this.displaySegments = null;
                reset(flag);
            }
        }
    }

    /**
     * Saves live progress by rebuilding ranges from every segment with a nonzero end, keeping them
     * as savedRanges and writing them after removing the old ones, then saving the task record.
     * Nothing is written when there are no ranges, and with stopFlag set only the task record is
     * saved. Non-persistent tasks get UnsupportedOperationException, which the calls in
     * evaluateState catch.
     */
    public final synchronized void saveState() {
        if (!this.options.notifyEnabled) {
            throw new UnsupportedOperationException("Persistent Mode not enabled");
        }
        System.currentTimeMillis();
        ArrayList<ByteRange> ranges = buildRanges(false);
        this.savedRanges = ranges;
        if (ranges != null && ranges.size() > 0) {
            if (!this.status.stopFlag) {
                DownloadManager.getDatabase().remove(this.request.index);
                DownloadManager.getDatabase().saveRanges(this.request.index, this.savedRanges);
            }
            DownloadManager.getDatabase().saveTask(this);
        }
    }

    /**
     * Stores the length in info.downloadedBytes, the field the rest of the class reads as the
     * expected size, and saves the task for persistent tasks.
     */
    public final void setTotalSize(long totalSize) {
        this.info.downloadedBytes = totalSize;
        if (this.options.notifyEnabled) {
            DownloadManager.getDatabase().saveTask(this);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable is thrown unchanged whether it is checked or not. The
        // RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
