/*
 * Drives the queue screen end to end against a loopback HttpServer that serves the same 40 KiB
 * body for every path and honours Range requests. Paths under /slow/ send their first part and
 * then hold until the release latch opens, so downloads can be caught while running. Robolectric
 * does not run started services by itself, so pumpService hands each intent aimed at the
 * registry's download service to one ServiceController. waitFor and settle interleave that pumping
 * with idling the main looper. The tests read engine state from DownloadQueueManager's tasks and
 * the screen through the list adapter, popup row menus and the toolbar menu. Teardown clears the
 * singletons so the next test starts a new engine.
 */
package com.soltevo.android.tdmpro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.soltevo.android.tdmpro.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.download.DownloadQueueManager;
import app.download.DownloadTask2;
import app.init.AppInitializer;
import download2.DownloadService;
import download2.SqliteDownloadStore;
import registry.ActivityRegistry;

/**
 * The queue screen as a user drives it: downloads added through the prompt from another app's
 * VIEW intent reach the engine (the service, fed the intents the app sends it) and show as rows;
 * the row menu and the options menu act on them.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueScreenTest {
    /**
     * Every path serves these bytes, so a finished file's length is checked against BODY.length.
     */
    static final byte[] BODY = new byte[40 * 1024];
    static { for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) (i * 31 + 7); }

    HttpServer server;
    /** The /slow/ file stops after its first half until this opens. */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Handler threads add entries while the test thread reads and clears the list, hence the
     * synchronized wrapper.
     */
    final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
    /**
     * Created on the first service intent and reused for every later one.
     */
    ServiceController<? extends DownloadService> service;
    Application app;

    @Before
    public void serve() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the device's storage is mounted and the user has chosen a download folder
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // commit() writes synchronously, so the folder under the app's files directory is set
        // before any activity reads "lastDir".
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastDir", new java.io.File(app.getFilesDir(), "dl").getPath()).commit();
        // Port 0 picks a free port; url() reads it back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        // HttpServer otherwise runs handlers on its dispatcher thread, where a /slow/ request
        // waiting on the latch would stall every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stop() {
        // Opening the latch lets a handler still parked on a /slow/ file finish, instead of
        // holding for its 30-second timeout.
        release.countDown();
        server.stop(0);
        // the next test starts a new app: drop this one's engine and store as a process end would
        DownloadQueueManager.instance = null;
        SqliteDownloadStore.instance = null;
        // Cleared so the next test's launch runs initialization again.
        AppInitializer.initialized = false;
    }

    void answer(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        // Without a Range header the whole body is sent: from 0 to the last index.
        int from = 0, to = BODY.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(ex.getRequestMethod() + " " + path + " " + range);
        if (range != null && range.startsWith("bytes=")) {
            // "bytes=1024-" splits to a single element, so `to` stays at the last index: from
            // 1024, to 40959, len 39936. "bytes=0-99" sets `to` to 99, clamped to the last index.
            String[] p = range.substring(6).split("-");
            from = Integer.parseInt(p[0].trim());
            if (p.length > 1 && !p[1].trim().isEmpty()) to = Math.min(to, Integer.parseInt(p[1].trim()));
        }
        int len = to - from + 1;
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        // The file name is the last path segment, so /files/clip.bin is saved as clip.bin, the
        // name find() looks for.
        ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + path.substring(path.lastIndexOf('/') + 1) + "\"");
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        // Content-Range is only added when the request carried a Range header.
        if (range != null) ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + BODY.length);
        // HEAD answers carry Content-Length set by hand and no body; -1 tells HttpServer there is
        // none.
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().add("Content-Length", "" + len);
            ex.sendResponseHeaders(range != null ? 206 : 200, -1);
            ex.close();
            return;
        }
        // 206 whenever a Range header was present, else 200.
        ex.sendResponseHeaders(range != null ? 206 : 200, len);
        try (OutputStream out = ex.getResponseBody()) {
            if (path.startsWith("/slow/")) {
                // A /slow/ file sends at most 1024 bytes and flushes them, so the client sees
                // progress. It then waits up to 30 seconds for the latch before sending the rest;
                // an interrupt returns without the rest.
                int half = Math.min(len, 1024);
                out.write(BODY, from, half);
                out.flush();
                try { release.await(30, TimeUnit.SECONDS); } catch (InterruptedException e) { return; }
                out.write(BODY, from + half, len - half);
            } else {
                out.write(BODY, from, len);
            }
        } catch (java.io.IOException ignored) {
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Idles the main looper (where the app's executors post) until the condition holds. */
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds, each at least about 150 ms, before failing.
        for (int i = 0; i < 600; i++) {
            // Service intents are delivered before the looper is idled, so work the previous round
            // started reaches the service.
            pumpService();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Hands each service intent the app started to the download service, as the system would. */
    void pumpService() {
        Intent next;
        while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
            // getNextStartedService consumes intents, so ones for other components are dropped
            // here.
            if (!next.getComponent().getClassName().equals(ActivityRegistry.downloadService.getName())) continue;
            if (service == null) {
                // The first matching intent builds and creates the service; later ones reuse the
                // same controller through withIntent.
                service = Robolectric.buildService((Class<? extends DownloadService>) ActivityRegistry.downloadService, next).create();
            }
            service.withIntent(next).startCommand(0, 1);
        }
    }

    TDMQueueActivity openQueue() throws InterruptedException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        TDMQueueActivity queue = Robolectric.buildActivity(TDMQueueActivity.class, main).setup().get();
        // Waits rather than asserting at once; the list and adapter are treated as possibly set
        // after setup returns.
        waitFor("the queue list", () -> queue.listView != null && queue.adapter != null);
        return queue;
    }

    /** Another app's VIEW intent opens the prompt; its OK starts the download. */
    DownloadTask2 addThroughPrompt(String path) throws InterruptedException {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url(path)));
        TDMDownloadPromptActivity prompt = Robolectric.buildActivity(TDMDownloadPromptActivity.class, view).setup().get();
        // Each round first accepts a licence or privacy dialog if one is on top. The prompt must
        // then be showing, with its size text filled and fetching finished.
        waitFor("the prompt with its size", () -> { acceptFirstRun(prompt.dialog); return prompt.dialog != null && prompt.dialog.isShowing()
                && prompt.sizeText.getText().length() > 0 && !prompt.isFetching; });
        prompt.okButton.performClick();
        String name = path.substring(path.lastIndexOf('/') + 1);
        // The engine lists the task under the file name the server's Content-Disposition gives.
        waitFor("the download in the engine", () -> find(name) != null);
        return find(name);
    }

    /** Adds the file through the prompt and waits for its row and for the state (3 with bytes). */
    DownloadTask2 addShown(TDMQueueActivity queue, String path, int state) throws InterruptedException {
        DownloadTask2 task = addThroughPrompt(path);
        // For state 3 it also needs bytesDone above 0, so the transfer has really started; for
        // /slow/ files that happens once the first 1024 bytes arrive.
        waitFor("the download in state " + state, () -> task.status.state == state && (state != 3 || task.progress.bytesDone > 0));
        // Each test adds a single download, so its row is the only one.
        waitFor("its row", () -> queue.listView.getAdapter().getCount() == 1);
        return task;
    }

    static DownloadTask2 find(String name) {
        // Iterates a copy, so changes the engine makes to its list during the scan do not disturb
        // the loop.
        for (DownloadTask2 task : new ArrayList<>(DownloadQueueManager.getInstance().getDownloadList())) {
            if (name.equals(task.request.fileName)) return task;
        }
        return null;
    }

    static View row(ListView list, int position) {
        // A ListView has no child views until it is measured and laid out. A fixed 720x1280 size
        // gives it room for rows, and the child index is offset by the first visible position.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps a row and returns the popup menu's items. */
    static List<MenuItem> rowMenu(TDMQueueActivity queue, int position) {
        View row = row(queue.listView, position);
        // Outside selection mode a tap opens the row's popup menu.
        queue.listView.performItemClick(row, position, queue.adapter.getItemId(position));
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("row menu shown", popup);
        // The popup's content is either the list itself or a view holding one with
        // android.R.id.list.
        ListView items = popup.getContentView() instanceof ListView ? (ListView) popup.getContentView()
                : (ListView) popup.getContentView().findViewById(android.R.id.list);
        List<MenuItem> found = new ArrayList<>();
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) found.add((MenuItem) adapter.getItem(i));
        // Dismissing it leaves the next call to read a freshly opened popup.
        popup.dismiss();
        return found;
    }

    static boolean has(List<MenuItem> items, int id) {
        for (MenuItem item : items) if (item.getItemId() == id) return true;
        return false;
    }

    static void choose(TDMQueueActivity queue, int position, int id) {
        View row = row(queue.listView, position);
        queue.listView.performItemClick(row, position, queue.adapter.getItemId(position));
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Unlike rowMenu, this expects the content view to be the ListView itself.
        ListView items = (ListView) popup.getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
                items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
                return;
            }
        }
        fail("no item " + id + " in the row menu");
    }

    static Menu optionsMenu(TDMQueueActivity queue) {
        queue.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        return ((Toolbar) queue.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void launcherOpensWithItsList() throws Exception {
        TDMQueueActivity queue = openQueue();
        assertEquals(R.id.queue_list, queue.listView.getId());
        assertTrue(queue.listView.isShown());
        // A new app starts with an empty queue.
        assertEquals(0, queue.listView.getAdapter().getCount());
    }

    @Test
    public void downloadFromViewIntentReachesEngineAndShowsInQueue() throws Exception {
        TDMQueueActivity queue = openQueue();
        DownloadTask2 task = addThroughPrompt("/files/clip.bin");
        waitFor("the download to finish", () -> task.status.state == 5);
        // A complete file must hold exactly the served body's length.
        assertEquals(BODY.length, new File(task.request.getFilePath()).length());
        waitFor("its row", () -> queue.listView.getAdapter().getCount() == 1);
        View row = row(queue.listView, 0);
        assertEquals("clip.bin", ((TextView) row.findViewById(R.id.FILE_NAME)).getText().toString());
    }

    @Test
    public void pauseFromRowMenuPausesAndResumeGoesOn() throws Exception {
        TDMQueueActivity queue = openQueue();
        DownloadTask2 task = addShown(queue, "/slow/big.bin", 3);
        List<MenuItem> running = rowMenu(queue, 0);
        // While running, the row menu must offer 14 (the pause used below) and 3, but not 21 (the
        // resume) or 11.
        assertTrue(has(running, 14));
        assertTrue(has(running, 3));
        assertFalse(has(running, 21));
        assertFalse(has(running, 11));
        choose(queue, 0, 14);
        waitFor("the download paused", () -> task.status.state == 4);
        List<MenuItem> paused = rowMenu(queue, 0);
        assertTrue(has(paused, 21));
        assertFalse(has(paused, 14));
        // The latch opens before resuming, so the resumed request is not held at the slow point.
        release.countDown();
        choose(queue, 0, 21);
        waitFor("the resumed download to finish", () -> task.status.state == 5);
        // After pausing and resuming, the file must still come out at the full length.
        assertEquals(BODY.length, new File(task.request.getFilePath()).length());
    }

    @Test
    public void clearCompletedRemovesFinishedRows() throws Exception {
        TDMQueueActivity queue = openQueue();
        DownloadTask2 task = addShown(queue, "/files/done.bin", 5);
        // Item 72 asks for confirmation first; the dialog's positive button confirms.
        Shadows.shadowOf(queue).clickMenuItem(72);
        waitFor("the confirm dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the row gone", () -> queue.listView.getAdapter().getCount() == 0 && find("done.bin") == null);
        assertTrue("the file stays on disk", new File(task.request.getFilePath()).exists());
    }

    @Test
    public void finishedRowMenuItemsAct() throws Exception {
        TDMQueueActivity queue = openQueue();
        DownloadTask2 task = addShown(queue, "/files/song.bin", 5);
        List<MenuItem> done = rowMenu(queue, 0);
        // A finished row must offer each of these ids and neither pause nor resume.
        for (int id : new int[]{11, 13, 25, 46, 18, 66, 36, 56, 1}) assertTrue("item " + id, has(done, id));
        assertFalse(has(done, 14));
        assertFalse(has(done, 21));
        // open site: the page the download came from goes to the browser
        if (has(done, 131)) {
            choose(queue, 0, 131);
            waitFor("the browser", () -> peekStarted(TDMWebBrowserActivity.class));
        }
        // share: a SEND chooser with the file
        choose(queue, 0, 36);
        waitFor("the share intent", () -> {
            Intent next = Shadows.shadowOf(app).peekNextStartedActivity();
            return next != null && (Intent.ACTION_CHOOSER.equals(next.getAction()) || Intent.ACTION_SEND.equals(next.getAction()));
        });
        // Cleared so the share intent does not linger among the started activities.
        Shadows.shadowOf(app).clearNextStartedActivities();
        // properties: a dialog naming the file
        choose(queue, 0, 56);
        waitFor("the properties dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
    }

    boolean peekStarted(Class<?> screen) {
        // Consumes started activities until one for the given screen turns up; those before it are
        // dropped.
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        while (next != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) return true;
            next = Shadows.shadowOf(app).getNextStartedActivity();
        }
        return false;
    }

    @Test
    public void optionsMenuOpensScreens() throws Exception {
        TDMQueueActivity queue = openQueue();
        Menu menu = optionsMenu(queue);
        // All of these ids must be present in the idle queue's toolbar menu.
        for (int id : new int[]{125, 26, 15, 9, 4, 72, 65, 22}) assertNotNull("item " + id, menu.findItem(id));
        Shadows.shadowOf(queue).clickMenuItem(4);
        waitFor("the prompt", () -> {
            Intent next = Shadows.shadowOf(queue).peekNextStartedActivity();
            // Item 4 opens the prompt with an empty "url" extra.
            return next != null && next.getComponent().getClassName().equals(TDMDownloadPromptActivity.class.getName())
                    && "".equals(next.getStringExtra("url"));
        });
        Shadows.shadowOf(queue).clearNextStartedActivities();
        Shadows.shadowOf(queue).clickMenuItem(22);
        waitFor("settings", () -> {
            Intent next = Shadows.shadowOf(queue).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(TDMSettingsMainActivity.class.getName());
        });
        Shadows.shadowOf(queue).clearNextStartedActivities();
        Shadows.shadowOf(queue).clickMenuItem(125);
        waitFor("the browser", () -> {
            Intent next = Shadows.shadowOf(queue).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(TDMWebBrowserActivity.class.getName());
        });
    }

    @Test
    public void selectionMode() throws Exception {
        TDMQueueActivity queue = openQueue();
        DownloadTask2 task = addShown(queue, "/files/a.bin", 5);
        Shadows.shadowOf(queue).clickMenuItem(65);
        // Item 65 turns on selection mode, which swaps the menu: selection items appear, while 72
        // and 65 disappear.
        waitFor("selection mode", () -> queue.adapter.selectionMode);
        Menu menu = optionsMenu(queue);
        for (int id : new int[]{67, 68, 120, 121, 122, 152}) assertNotNull("item " + id, menu.findItem(id));
        assertNull(menu.findItem(72));
        assertNull(menu.findItem(65));
        // a tap selects the row instead of opening its menu
        View row = row(queue.listView, 0);
        // In selection mode a tap toggles the row's selection instead of opening its menu.
        queue.listView.performItemClick(row, 0, queue.adapter.getItemId(0));
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, queue.adapter.selectedItems.size());
        Shadows.shadowOf(queue).clickMenuItem(68);
        waitFor("none selected", () -> queue.adapter.selectedItems.isEmpty());
        Shadows.shadowOf(queue).clickMenuItem(67);
        // Item 67 selects all; with one row that is a single selection.
        waitFor("all selected", () -> queue.adapter.selectedItems.size() == 1);
        // Back leaves selection mode, empties the selection and brings item 72 back.
        queue.onBackPressed();
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(queue.adapter.selectionMode);
        assertTrue(queue.adapter.selectedItems.isEmpty());
        assertNotNull(optionsMenu(queue).findItem(72));
    }

    /** Types the text into the latest dialog's field and presses its OK. */
    static void typeAndOk(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Finds the first EditText in the dialog's decor view, depth first.
        field(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        // Views that are not groups skip the loop and yield null, so the search moves on to the
        // next sibling.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    void settle() throws InterruptedException {
        // Thirty fixed rounds, at least about 4.5 seconds, with no condition; used where nothing
        // should change or late work must finish before checking.
        for (int i = 0; i < 30; i++) {
            pumpService();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    @Test
    public void restartDownloadsAFinishedFileAgainFromTheStart() throws Exception {
        TDMQueueActivity queue = openQueue();
        DownloadTask2 task = addShown(queue, "/files/again.bin", 5);
        // Only requests made by the restart are inspected below.
        requests.clear();
        choose(queue, 0, 25);
        // The restarted download must be a new task object under the same name that finishes.
        waitFor("the download added again and finished", () -> find("again.bin") != null && find("again.bin") != task
                && find("again.bin").status.state == 5);
        // At least one GET must carry no range starting past byte 0. "bytes=0-" and a missing
        // header (logged as "null") pass; "bytes=1024-" would not.
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("GET /files/again.bin") && !r.matches(".*bytes=[1-9].*")));
        assertEquals(BODY.length, new File(find("again.bin").request.getFilePath()).length());
        waitFor("its row back", () -> queue.listView.getAdapter().getCount() == 1);
        // The store must hold exactly one row for again.bin, so the restart leaves no duplicate.
        assertEquals(1, SqliteDownloadStore.getInstance().database.queryDownloads(0, -1, null, null, "again.bin").size());
    }

    @Test
    public void clearAndDeleteFromDiskRemovesARunningDownloadItsRowAndFile() throws Exception {
        TDMQueueActivity queue = openQueue();
        DownloadTask2 task = addShown(queue, "/slow/gone.bin", 3);
        // Item 60 is used on a running /slow/ download; the task must reach state 7 and leave the
        // engine's list.
        choose(queue, 0, 60);
        waitFor("the task stopped and gone", () -> find("gone.bin") == null && task.status.state == 7);
        // Lets late work finish before checking that the row and the file are gone.
        settle();
        assertEquals(0, queue.listView.getAdapter().getCount());
        assertFalse(new File(task.request.getFilePath()).exists());
    }

    @Test
    public void editedUrlIsTheOneFetchedOnResume() throws Exception {
        TDMQueueActivity queue = openQueue();
        DownloadTask2 task = addShown(queue, "/slow/run.bin", 3);
        choose(queue, 0, 14);
        waitFor("the download paused", () -> task.status.state == 4);
        // Item 119 opens the URL dialog on the paused task.
        choose(queue, 0, 119);
        waitFor("the URL dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The new address is still under /slow/ and gets the same body; the latch opens right
        // after, so the resume is not held.
        typeAndOk(url("/slow/moved-run.bin"));
        release.countDown();
        // Cleared after the edit, so only requests from the resume count. allMatch is true on an
        // empty list, hence the check that requests is not empty.
        requests.clear();
        choose(queue, 0, 21);
        waitFor("the resumed download to finish", () -> task.status.state == 5);
        assertTrue(requests.toString(), requests.stream().allMatch(r -> r.contains("/slow/moved-run.bin")));
        assertFalse(requests.isEmpty());
    }

    @Test
    public void renameToAnEmptyNameChangesNothing() throws Exception {
        TDMQueueActivity queue = openQueue();
        DownloadTask2 task = addShown(queue, "/files/keep.bin", 5);
        choose(queue, 0, 46);
        waitFor("the rename dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // An empty name is confirmed; after settling, the name and the file on disk must be
        // unchanged.
        typeAndOk("");
        settle();
        assertEquals("keep.bin", task.request.fileName);
        assertTrue(new File(task.request.getFilePath()).exists());
    }

    /** A first start asks for the licence and the privacy notice before the prompt: accept them. */
    static void acceptFirstRun(android.app.Dialog prompt) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Does nothing when no dialog is showing or the latest one is the prompt. Otherwise button
        // -1, the positive button, accepts it, whichever dialog class it is.
        if (d == null || d == prompt || !d.isShowing()) return;
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(-1).performClick();
        else if (d instanceof android.app.AlertDialog) ((android.app.AlertDialog) d).getButton(-1).performClick();
    }
}
