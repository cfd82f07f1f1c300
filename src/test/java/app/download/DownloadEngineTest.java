/*
 * Checks the download engine end to end under Robolectric. A local HttpServer serves the same 4
 * MiB of seeded random bytes under any path, with a few paths misbehaving on purpose. Each test
 * adds a URL through the app's command path, then waits for the task to reach a state. pump
 * delivers the service intents the app sends, and settle and await let real time pass.
 * assertComplete compares the file on disk byte for byte and checks the stored row. The server's
 * hold and cuts fields let a test stall responses at the file's midpoint or cut one short, which
 * is how pause, extra connections, retries and speed limits are exercised. tearDown stops the
 * server and clears the static singletons so the next test builds its own engine.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.app.AlarmManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.soltevo.android.tdmpro.main.TDMQueueActivity;
import com.soltevo.android.tdmpro.receiver.TDMServiceAlarmReceiver;
import com.soltevo.android.tdmpro.service.TDMDownloadService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import app.init.AppInitializer;
import app.prefs.PreferenceReader;
import app.settings.Settings2;
import app.util2.DownloadManager;
import receivers.AlarmScheduler;
import download.DownloadItem;
import download.DownloadRequest;
import download2.SqliteDownloadStore;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The download engine run through the app's own command path (DownloadManager.getInstance() →
 * service intent → TDMDownloadService → DownloadQueueManager) against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
    /** 4 MiB over 2 connections: each segment gets the engine's 2 MiB minimum. */
    static final int SIZE = 4 * 1024 * 1024;
    /**
     * Every served path answers with these bytes, so a downloaded file must equal DATA whatever
     * its name.
     */
    static final byte[] DATA = new byte[SIZE];

    static {
        // A fixed seed gives the same bytes on each run, so a failure can be repeated.
        new Random(7).nextBytes(DATA);
    }

    HttpServer server;
    String base;
    /**
     * Each entry is the path plus the Range header, or "null" when there is none. The list is
     * synchronized because server threads add to it while the test thread reads it.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** While set, every response stops at half of the file until released. */
    volatile boolean hold;
    /** Responses of /flaky.bin still to cut off after 256 KiB. */
    volatile int cuts;
    Application app;
    File dir;
    /**
     * Reused across pump calls until the service stops itself.
     */
    ServiceController<TDMDownloadService> service;
    int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's start: the launcher screen runs AppInitializer, which sends ACTION_INIT.
        Robolectric.buildActivity(TDMQueueActivity.class).setup();
        ((PreferenceReader) Settings2.settings).prefs.edit().putInt("numDownThreadsPref", 2).apply();
        // Every download goes into this folder, since add passes its path with each request.
        dir = new File(app.getFilesDir(), "dl");
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves each connection on its own thread, so a response stalled by hold
        // does not block other segments or downloads.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        // base ends in a slash, and file names are appended to it directly.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Pumps service commands until the engine exists with its list, so a test can add URLs
        // straight away.
        await("the engine's list", () -> DownloadQueueManager.instance != null && DownloadQueueManager.instance.downloads != null);
    }

    @After
    public void tearDown() {
        // Cleared first, so server threads sleeping in the hold loop finish instead of waiting up
        // to 20 s per chunk.
        hold = false;
        server.stop(0);
        // The next test starts a new app: drop this one's engine and store as a process end would.
        DownloadQueueManager.instance = null;
        SqliteDownloadStore.instance = null;
        AlarmScheduler.instance = null;
        AppInitializer.initialized = false;
        AppInitializer.cookieStore = null;
        AppInitializer.database = null;
        AppInitializer.settings = null;
    }

    void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(path + " " + range);
        // missing.bin answers 404 with no body, for the error test.
        if (path.equals("/missing.bin")) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        long start = 0;
        // norange.bin ignores any Range header and answers 200 with the whole file, like a server
        // without range support.
        boolean ranged = range != null && !path.equals("/norange.bin");
        if (ranged) {
            // Only the start of the range is read: skipping the six characters of "bytes=" in
            // "bytes=2097152-" leaves 2097152. Any end given in the header is ignored, so the
            // response always runs to the file's end.
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
            // For example, start 2097152 gives "bytes 2097152-4194303/4194304".
            ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (SIZE - 1) + "/" + SIZE);
        }
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        // Sends 206 for a ranged answer and 200 otherwise, with a body length of SIZE - start.
        ex.sendResponseHeaders(ranged ? 206 : 200, SIZE - start);
        // cuts is only decremented once the first two conditions hold. So cuts = 1 cuts exactly
        // the first ranged response of flaky.bin, and a request without Range is never cut.
        boolean cut = path.equals("/flaky.bin") && range != null && cuts-- > 0;
        try (OutputStream out = ex.getResponseBody()) {
            for (long at = start; at < SIZE; at += 16384) {
                // After 256 KiB of this response the handler returns, ending the body short of the
                // length it declared.
                if (cut && at - start >= 262144) {
                    return;
                }
                // While hold is set, each 16 KiB chunk at or past the midpoint waits up to 400
                // rounds of 50 ms (20 s), checking hold every round. Chunks before the midpoint
                // flow at once, and a response that starts past the midpoint stalls from its first
                // chunk.
                for (int i = 0; i < 400 && hold && at >= SIZE / 2; i++) {
                    sleep(50);
                }
                // min keeps the final write inside DATA when fewer than 16384 bytes remain.
                out.write(DATA, (int) at, (int) Math.min(16384, SIZE - at));
            }
        } catch (java.io.IOException e) {
            // the client went away (paused)
        } finally {
            ex.close();
        }
    }

    void add(String name) {
        add(name, 0);
    }

    /**
     * Adds a URL as the download prompt does: one ACTION_URL request to the command holder, with
     * the speed chosen in the prompt's chooser (0: none chosen).
     */
    void add(String name, long speed) {
        DownloadRequest.Builder builder = new DownloadRequest.Builder();
        builder.request.action = DownloadRequest.Action.ACTION_URL;
        builder.request.directory = dir.getPath();
        DownloadItem item = new DownloadItem();
        item.setUrl(base + name);
        // Read when the URL is added, so it carries the value of 2 that setUp stored.
        item.maxDownloaders = Settings2.getNumDownThreads();
        item.speedLimit = speed;
        LinkedList<DownloadItem> items = new LinkedList<>();
        items.add(item);
        builder.items(items);
        // The request goes to the app's command holder; it reaches the service only when pump
        // delivers the intent that results.
        DownloadManager.getInstance().dispatch(builder.request);
    }

    /** Hands each service intent the app sent to TDMDownloadService, created as Android would. */
    void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(TDMDownloadService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Waits up to 30 s of wall time with one settle round per check. On timeout the message lists
     * the tasks and every request seen, which shows where a download stopped.
     */
    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; tasks " + DownloadQueueManager.instance.downloads + "; requests " + requests);
            settle(1);
        }
    }

    /** Lets the app run for the given rounds of 50 ms, handing the service what it is sent. */
    void settle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            pump();
            // Runs main-looper tasks that are due now; the 50 ms sleep then lets engine and server
            // threads work.
            ShadowLooper.idleMainLooper();
            sleep(50);
        }
    }

    DownloadTask2 task(String name) {
        DownloadQueueManager engine = DownloadQueueManager.instance;
        if (engine == null || engine.downloads == null) return null;
        // Iterates over a copy because engine threads may change downloads meanwhile. Tasks are
        // matched by full URL, and the first match wins.
        for (DownloadTask2 t : new ArrayList<>(engine.downloads)) {
            if (t.request.url.equals(base + name)) return t;
        }
        return null;
    }

    DownloadTask2 awaitState(String name, int state) {
        // The task is looked up on every check, because it may not exist yet or may belong to a
        // new engine.
        await(name + " in state " + state, () -> task(name) != null && task(name).status.state == state);
        return task(name);
    }

    void assertComplete(DownloadTask2 t) throws Exception {
        // Byte-for-byte equality with DATA proves that every range landed at its own offset.
        assertArrayEquals(DATA, Files.readAllBytes(new File(t.request.getFilePath()).toPath()));
        // The row is written after the task's state changes in memory.
        await("the stored row", () -> "4".equals(stored(t, "STATUS")));
        // The stored size must be the full 4194304 bytes.
        assertEquals(String.valueOf(SIZE), stored(t, "SIZE"));
    }

    String stored(DownloadTask2 t, String column) {
        // Queries the engine's database directly by FILE_SEQ, which matches the request's index;
        // it returns null when no row exists.
        try (Cursor c = SqliteDownloadStore.getInstance().database.database.rawQuery(
                "select " + column + " from downloads where FILE_SEQ = " + t.request.index, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    int storedChunks(DownloadTask2 t) {
        try (Cursor c = SqliteDownloadStore.getInstance().database.database.rawQuery(
                "select count(*) from download_chunks where FILE_SEQ = " + t.request.index, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    void wifiUp() {
        // Makes the active network a connected Wi-Fi network before a retry pass is triggered.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Fails flaky.bin once (a cut connection) with retry on an interval of 5 minutes. */
    DownloadTask2 failWithIntervalRetry() {
        ((PreferenceReader) Settings2.settings).prefs.edit().putBoolean("autoRetryQueueOnIntervalPref", true)
                .putString("autoRetryIntervalPref", "5").apply();
        // One cut: the first ranged response of flaky.bin breaks after 256 KiB, and later
        // responses run to the end.
        cuts = 1;
        add("flaky.bin");
        // The broken connection must leave the task in state 6, the same state a 404 leads to in
        // missingFileEndsInErrorState.
        return awaitState("flaky.bin", 6);
    }

    /**
     * Waits for the retry alarm and for the service to stop: the engine schedules the alarm just
     * before it stops the service, and a command still queued would schedule it again.
     */
    void awaitRetryAlarm() {
        // All three must hold at once: an alarm is set, no command is waiting for delivery, and
        // the service has stopped itself.
        await("the retry alarm with the service stopped", () -> alarms().peekNextScheduledAlarm() != null
                && shadowOf(app).peekNextStartedService() == null && shadowOf(service.get()).isStoppedBySelf());
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    long alarmDelay() {
        // This is the delay from now on the shadow clock. Tests compare it exactly, so nothing may
        // advance SystemClock between scheduling the alarm and this read.
        return alarms().peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void addedUrlDownloadsInSegmentsIntoCompleteStoredFile() throws Exception {
        add("data.bin");
        DownloadTask2 t = awaitState("data.bin", 5);
        assertComplete(t);
        // With the two connections set in setUp, the 4 MiB file is split into two segments.
        assertEquals(2, t.segments.size());
        // distinct counts each range only once, even when a connection asks for it again. More
        // than one range shows the file came in ranges, not as one stream.
        long ranges = requests.stream().filter(r -> r.startsWith("/data.bin bytes=")).distinct().count();
        assertTrue("range requests " + requests, ranges > 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The task's scheduler is its notifier, and a notification under that notifier's id must
        // exist.
        assertNotNull(shadowOf(nm).getNotification(((download.notification.DownloadNotifier) t.scheduler).notificationId));
    }

    @Test
    public void pausedDownloadResumesToCompleteFile() throws Exception {
        // hold keeps the transfer below the midpoint, so the pause lands mid-file.
        hold = true;
        add("pause.bin");
        DownloadTask2 t = awaitState("pause.bin", 3);
        // Waiting for some bytes makes sure there is progress for the resume to keep.
        await("bytes", () -> t.progress.bytesDone > 0);
        DownloadManager.getInstance().pause(t);
        awaitState("pause.bin", 4);
        assertTrue(t.progress.bytesDone < SIZE);
        hold = false;
        // Cleared so that only the resume's requests are checked.
        requests.clear();
        DownloadManager.getInstance().resume(t, false);
        awaitState("pause.bin", 5);
        assertComplete(t);
        // A range start whose first digit is 1-9 shows the resume continued past byte 0.
        assertTrue("resumed past 0 " + requests, requests.stream().anyMatch(r -> r.matches("/pause.bin bytes=[1-9].*")));
    }

    @Test
    public void moreConnectionsForARunningDownloadKeepWhatItFetched() throws Exception {
        hold = true;
        add("more.bin");
        DownloadTask2 t = awaitState("more.bin", 3);
        // While hold lasts, no chunk past the midpoint is sent, so progress at half means the
        // whole lower half has arrived.
        await("the first half", () -> t.progress.bytesDone >= SIZE / 2);
        requests.clear();
        // Raises the count from the 2 set in setUp to 3 while the download runs.
        DownloadManager.getInstance().setConnections(3, t);
        // Three segments show the new count took effect before the server is released.
        await("three connections", () -> t.segments != null && t.segments.size() == 3);
        hold = false;
        awaitState("more.bin", 5);
        assertComplete(t);
        // No connection asked from byte 0 again, so the bytes fetched before the change were kept.
        assertTrue("refetched from 0 " + requests, requests.stream().noneMatch(r -> r.endsWith("bytes=0-")));
    }

    @Test
    public void engineRestartResumesFromStoredChunks() throws Exception {
        hold = true;
        add("restart.bin");
        DownloadTask2 before = awaitState("restart.bin", 3);
        await("bytes", () -> before.progress.bytesDone > 0);
        DownloadManager.getInstance().pause(before);
        awaitState("restart.bin", 4);
        // At least one chunk row must be stored, or the new engine would have nothing to resume
        // from.
        assertTrue(storedChunks(before) > 0);
        // A new engine loads the stored row and chunks, as at the app's next start.
        DownloadQueueManager.instance = null;
        hold = false;
        requests.clear();
        DownloadManager.getInstance().initialize();
        DownloadTask2 after = awaitState("restart.bin", 4);
        // A different object proves the task came from the store and not from the old engine's
        // memory.
        assertTrue(after != before);
        DownloadManager.getInstance().resume(after, false);
        awaitState("restart.bin", 5);
        assertComplete(after);
        // Every ranged request after the restart must start past byte 0.
        assertTrue("ranges " + requests, requests.stream().filter(r -> r.contains("bytes=")).allMatch(r -> !r.endsWith("bytes=0-")));
    }

    @Test
    public void serverWithoutRangesStillGivesCompleteFile() throws Exception {
        // The server answers 200 with the whole file even to ranged requests, so this checks that
        // ignored ranges still end in a complete file.
        add("norange.bin");
        DownloadTask2 t = awaitState("norange.bin", 5);
        assertComplete(t);
    }

    @Test
    public void missingFileEndsInErrorState() {
        add("missing.bin");
        DownloadTask2 t = awaitState("missing.bin", 6);
        // The error message must carry the server's status code.
        assertTrue(t.status.errorMessage, t.status.errorMessage.contains("404"));
    }

    @Test
    public void lostConnectionIsRetriedToCompleteFile() throws Exception {
        cuts = 1;
        add("flaky.bin");
        DownloadTask2 t = awaitState("flaky.bin", 6);
        // A lost connection (an IOException) is not reconnected at once; the auto-retry pass that
        // the network receiver starts when Wi-Fi comes back picks the failed download up again.
        requests.clear();
        // Wi-Fi must be up before the broadcast, so the pass the receiver starts finds a network.
        wifiUp();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitState("flaky.bin", 5);
        assertComplete(t);
        assertTrue("resumed past 0 " + requests, requests.stream().anyMatch(r -> r.matches("/flaky.bin bytes=[1-9].*")));
    }

    @Test
    public void failedDownloadGetsAlarmWhoseReceiverRetriesIt() throws Exception {
        DownloadTask2 t = failWithIntervalRetry();
        awaitRetryAlarm();
        // The 5-minute interval stored in the preferences gives a delay of 300000 ms.
        assertEquals(5 * 60000L, alarmDelay());
        wifiUp();
        requests.clear();
        // Firing the alarm runs its receiver, which must resume the failed download.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        awaitState("flaky.bin", 5);
        assertComplete(t);
        assertTrue("resumed past 0 " + requests, requests.stream().anyMatch(r -> r.matches("/flaky.bin bytes=[1-9].*")));
    }

    @Test
    public void retryAlarmWaitsSevenMinutesOnBatteryWithScreenOffAndStopsAfterFiveAlarms() {
        DownloadTask2 t = failWithIntervalRetry();
        awaitRetryAlarm();
        AlarmScheduler scheduler = AlarmScheduler.getInstance();
        // With the screen off here and the battery unplugged on the next line, the rescheduled
        // delay becomes 7 minutes instead of 5.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // Sticky, so the battery state can still be read after the broadcast has been sent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // Called directly, so the delay can be read under the new screen and power conditions.
        scheduler.scheduleAlarm();
        assertEquals(7 * 60000L, alarmDelay());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        scheduler.scheduleAlarm();
        assertEquals(5 * 60000L, alarmDelay());
        // A sixth alarm with no reset between cancels the alarm instead of retrying.
        scheduler.alarmCount = 5;
        wifiUp();
        requests.clear();
        // The receiver is invoked directly, as a fired alarm would invoke it.
        new TDMServiceAlarmReceiver().onReceive(app, new Intent());
        // running is still false for a moment after the count rises, so the pass has ended only
        // once its cancel shows too.
        await("the sixth alarm's pass", () -> scheduler.alarmCount == 6 && !scheduler.running
                && alarms().getScheduledAlarms().isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(6, t.status.state);
        // No request reached the server, so the sixth alarm retried nothing.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void screenTurningOnRetriesFailedDownload() throws Exception {
        cuts = 1;
        add("flaky.bin");
        DownloadTask2 t = awaitState("flaky.bin", 6);
        wifiUp();
        requests.clear();
        // The screen turning on must start a retry pass that resumes the failed task.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        awaitState("flaky.bin", 5);
        assertComplete(t);
    }

    /** With one download at a time, first.bin runs held by the server and second.bin is listed behind it. */
    DownloadTask2 firstRunningSecondListed() {
        ((PreferenceReader) Settings2.settings).prefs.edit().putInt("numConcurrDownloadsPref", 1).apply();
        // hold keeps first.bin running for as long as the test needs.
        hold = true;
        add("first.bin");
        DownloadTask2 first = awaitState("first.bin", 3);
        await("bytes", () -> first.progress.bytesDone > 0);
        add("second.bin");
        await("the second download listed", () -> task("second.bin") != null);
        return first;
    }

    @Test
    public void downloadBeyondTheConcurrentLimitWaitsForTheRunningOne() throws Exception {
        firstRunningSecondListed();
        // About a second of rounds gives second.bin time in which it could start if the
        // one-download limit were not kept.
        settle(20);
        assertTrue("state " + task("second.bin").status.state, task("second.bin").status.state != 3);
        // The server never saw a request for second.bin while first.bin was running.
        assertTrue(requests.toString(), requests.stream().noneMatch(r -> r.startsWith("/second.bin")));
        // Releasing the hold lets first.bin finish, after which second.bin must run to completion
        // too.
        hold = false;
        assertComplete(awaitState("first.bin", 5));
        assertComplete(awaitState("second.bin", 5));
    }

    @Test
    public void waitingDownloadAtTheHeadOfTheListStartsWhenTheRunningOneEnds() throws Exception {
        DownloadTask2 first = firstRunningSecondListed();
        // Pausing first.bin frees the only slot, so second.bin starts.
        DownloadManager.getInstance().pause(first);
        awaitState("first.bin", 4);
        awaitState("second.bin", 3);
        // reset sends the paused download back to wait, at the head of the list
        DownloadManager.getInstance().reset(first, false);
        awaitState("first.bin", 2);
        sleep(5000); // a pass skips a task updated in the last five seconds
        hold = false;
        // second.bin already holds the slot, so first.bin can run only after it ends.
        assertComplete(awaitState("second.bin", 5));
        assertComplete(awaitState("first.bin", 5));
    }

    @Test
    public void idleServiceStopsWithoutSendingItselfCommands() throws Exception {
        add("data.bin");
        assertComplete(awaitState("data.bin", 5));
        // Once the download is complete, the service must stop itself.
        await("the service stopped", () -> shadowOf(service.get()).isStoppedBySelf());
        int commands = startId;
        settle(40);
        // At most one command may arrive after the stop, so the service does not keep sending
        // itself work.
        assertTrue("commands after the stop: " + (startId - commands), startId - commands <= 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** The progress bar of the download's "started" notification, as the shade would show it. */
    int notifiedProgress(DownloadTask2 t) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getNotification(((download.notification.DownloadNotifier) t.scheduler).notificationId);
        // -1 stands for no notification yet, no custom view, or an indeterminate bar.
        if (n == null || n.contentView == null) return -1;
        // Inflates the notification's RemoteViews into a throwaway parent, so the bar can be read
        // as it would be displayed.
        ProgressBar bar = n.contentView.apply(app, new FrameLayout(app)).findViewById(com.soltevo.android.tdmpro.R.id.FILE_PROGRESS);
        return bar.isIndeterminate() ? -1 : bar.getProgress();
    }

    /** Sets Settings > Speed to 256 KiB/s (the 4 MiB take 16 s), adds the file and waits for it to run. */
    DownloadTask2 addLimited(String name) {
        ((PreferenceReader) Settings2.settings).prefs.edit().putInt("maxSpeedDownloadPref", 50).apply();
        add(name);
        return awaitState(name, 3);
    }

    @Test
    public void startedNotificationShowsTheProgressAsItGrows() throws Exception {
        DownloadTask2 t = addLimited("note.bin");
        // Two rising readings show the notification is updated during the download, not only once.
        await("a progress in the notification", () -> notifiedProgress(t) > 0);
        int first = notifiedProgress(t);
        // The state check makes sure the second reading was taken while the download was still
        // running.
        await("a later progress in the notification", () -> notifiedProgress(t) > first && t.status.state == 3);
        // 5242880 lifts the limit, so the rest of the file arrives at full speed and the test ends
        // quickly.
        DownloadManager.getInstance().setSpeedLimit(t, 5242880L);
        assertComplete(awaitState("note.bin", 5));
    }

    long written(DownloadTask2 t) {
        long done = 0;
        // Sums over a copy of the segment list; a task without segments yet counts as 0.
        for (ResumableSegment segment : new ArrayList<>(t.segments == null ? new ArrayList<>() : t.segments)) done += segment.bytesWritten;
        return done;
    }

    @Test
    public void speedLimitsHoldFromTheFirstByte() throws Exception {
        // the other download's chooser lifts the limit (5 MiB/s is none)
        DownloadTask2 limited = addLimited("limited.bin");
        // The limit must already hold for the first bytes written, not only later.
        await("the limited download's first bytes", () -> written(limited) > 0);
        // The speed passed from the prompt's chooser lifts the limit for this one download.
        add("free.bin", 5242880L);
        DownloadTask2 free = awaitState("free.bin", 5);
        long done = written(limited);
        // At 256 KiB/s the limited file cannot pass half while the other downloads in full.
        assertTrue("limited " + done + " of " + SIZE + " when the other was complete", done < SIZE / 2);
        assertComplete(free);
        // Lifting the limit lets the limited file finish within the wait.
        DownloadManager.getInstance().setSpeedLimit(limited, 5242880L);
        assertComplete(awaitState("limited.bin", 5));
    }
}
