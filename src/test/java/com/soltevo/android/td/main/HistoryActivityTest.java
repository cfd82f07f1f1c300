/*
 * Tests the history screen against downloads seeded straight into the app's store. seed starts the
 * app once, writes a file and stores a finished row for it; open then launches the history
 * activity and waits until the rows appear. await polls a condition while forwarding service
 * commands through pump and advancing the main looper, so the store's and activity's work runs
 * between checks. menu and choose drive context-menu commands and list dialogs as a user would.
 * reset clears the static engine, store and service after each test so the next test starts a
 * fresh app.
 */
package com.soltevo.android.td.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.tdmpro.main.TDMHistoryActivity;
import com.soltevo.android.tdmpro.main.TDMQueueActivity;
import com.soltevo.android.tdmpro.main.TDMMediaPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.android.controller.ServiceController;
import com.soltevo.android.tdmpro.service.TDMDownloadService;
import org.junit.Test;
import app.download.DownloadQueueManager;
import app.init.AppInitializer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import app.download.DownloadTask2;
import app.video.StreamerActivity;
import download2.SqliteDownloadStore;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /** The next test starts a new app: drop this one's engine and store as a process end would. */
    @After
    public void reset() {
        // The singletons would otherwise outlive this test's application.
        DownloadQueueManager.instance = null;
        SqliteDownloadStore.instance = null;
        AppInitializer.initialized = false;
        // A stale controller from the previous app must not receive the next test's commands.
        service = null;
    }

    /**
     * Static because the helpers are static; reset clears it after each test.
     */
    static ServiceController<TDMDownloadService> service;
    static int startId;

    /** Hands each command the app sent to the download service, created as Android would. */
    static void pump() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf())
                service = Robolectric.buildService(TDMDownloadService.class, intent).create();
            // startId rises by one for every command, across all tests.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** A finished download as the app stores it: the file on disk and its row with status 4. */
    public static File seed(String name, String content) throws Exception {
        // the app has started once (its launcher runs AppInitializer) before it stores a download
        if (!AppInitializer.initialized) Robolectric.buildActivity(TDMQueueActivity.class).setup();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl");
        dir.mkdirs();
        File file = new File(dir, name);
        // Writes the content as UTF-8, so "abc" is exactly three bytes on disk.
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(content.getBytes("UTF-8")); }
        DownloadTask2 task = DownloadTask2.create(0, dir.getPath(), name, "http://127.0.0.1/" + name, null, null,
                1, 0, file.length(), name, null, 5, 0, false);
        SqliteDownloadStore store = SqliteDownloadStore.getInstance();
        // allocateId stores the row and gives its key, which must be set before updateStatus can
        // find the row.
        task.request.index = store.allocateId(task);
        // Status 4 is the stored finished status, which the history screen lists.
        store.updateStatus(4, task);
        return file;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            pump();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static TDMHistoryActivity open() throws InterruptedException {
        TDMHistoryActivity activity = Robolectric.buildActivity(TDMHistoryActivity.class).setup().get();
        // Rows may show in either the list or the grid, so either one being filled is enough.
        await(() -> !activity.items.isEmpty() && (activity.listView.getCount() > 0 || activity.gridView.getCount() > 0));
        return activity;
    }

    public static void menu(HistoryActivity activity, int id, int position) {
        MenuBuilder menu = new MenuBuilder(activity);
        // Builds a one-item menu carrying the command id and selects it as the row at position
        // would.
        new ContextMenuCallback(activity, position).onMenuItemSelected(menu, menu.add(0, id, 0, "x"));
    }

    @Test
    public void finishedDownloadShowsAndOpensInThePlayer() throws Exception {
        File file = seed("song.mp3", "not really audio");
        TDMHistoryActivity activity = open();
        assertEquals("song.mp3", activity.items.get(0).get("filename"));
        assertEquals(1, activity.listView.getCount());
        // Opening a finished audio file must start the player with that file first in its
        // playlist.
        activity.openItem(0, false);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TDMMediaPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(file.getPath(), StreamerActivity.playlist[0]);
    }

    @Test
    public void deleteFromDiskRemovesFileAndRow() throws Exception {
        File file = seed("gone.txt", "bye");
        TDMHistoryActivity activity = open();
        // Runs command 61 on the first row. The wait requires the file, the screen row and the
        // stored row to be gone together.
        menu(activity, 61, 0);
        await(() -> !file.exists() && activity.items.isEmpty()
                && SqliteDownloadStore.getInstance().database.queryDownloads(0, -1, null, null, null).isEmpty());
    }

    @Test
    public void clearWithoutDeleteFromDiskKeepsTheFiles() throws Exception {
        File cleared = seed("cleared.txt", "stay");
        File selected = seed("selected.txt", "stay too");
        TDMHistoryActivity activity = open();
        await(() -> activity.items.size() == 2);
        // the row's Clear
        menu(activity, 50, activity.items.get(0).get("filename").equals("cleared.txt") ? 0 : 1);
        await(() -> activity.items.size() == 1);
        // Clear on every selected row, the delete-from-disk box left unticked
        MenuBuilder menu = new MenuBuilder(activity);
        activity.handleMenuItem(menu.add(0, 65, 0, "select"));
        activity.handleMenuItem(menu.add(0, 67, 0, "select all"));
        activity.handleMenuItem(menu.add(0, 6, 0, "clear"));
        // Waits for the confirmation dialog whose positive button reads yes, and not some earlier
        // dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && activity.getString(R.string.yes)
                .equals(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.items.isEmpty()
                && SqliteDownloadStore.getInstance().database.queryDownloads(0, -1, null, null, null).isEmpty());
        // Clearing removes only rows; both files must still be on disk.
        assertTrue(cleared.exists());
        assertTrue(selected.exists());
    }

    @Test
    public void checksumOfAKnownFile() throws Exception {
        seed("abc.txt", "abc");
        TDMHistoryActivity activity = open();
        menu(activity, 101, 0);
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.report_nr_retrys_item) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The expected digests of the three bytes abc, in upper-case hex. The dialog reuses layout
        // ids from other screens for its three lines.
        assertEquals("MD5: 900150983CD24FB0D6963F7D28E17F72", text(dialog, R.id.report_nr_retrys_item));
        assertEquals("SHA1: A9993E364706816ABA3E25717850C26C9CD0D89D", text(dialog, R.id.wrom));
        assertEquals("SHA256: BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", text(dialog, R.id.display_date_item));
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    public static String names(HistoryActivity activity) {
        StringBuilder names = new StringBuilder();
        // Joins file names in screen order with single spaces, so order comparisons are one string
        // check.
        for (java.util.HashMap<String, Object> item : activity.items) names.append(item.get("filename")).append(' ');
        return names.toString().trim();
    }

    public static void choose(int index) throws InterruptedException {
        // Waits for a showing AppCompat dialog that has a list, which is a chooser rather than a
        // message.
        await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the list entry with no view; position and id are both index.
        dialog.getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void searchShowsOnlyMatchingNames() throws Exception {
        seed("apple.txt", "a");
        seed("banana.txt", "b");
        TDMHistoryActivity activity = open();
        assertEquals(2, activity.items.size());
        // Submitting "nan" must leave only banana.txt, the one name that contains it.
        activity.searchView.setQuery("nan", true);
        await(() -> names(activity).equals("banana.txt"));
    }

    @Test
    public void sortsByNameAndBySize() throws Exception {
        seed("a.txt", "aaa");
        seed("b.txt", "b");
        seed("c.txt", "cc");
        TDMHistoryActivity activity = open();
        await(() -> activity.items.size() == 3);
        shadowOf(activity).clickMenuItem(23);
        // Name descending gives c, b, a. Size ascending then orders by content length 1, 2, 3,
        // giving b, c, a.
        choose(0);      // file name
        choose(1);      // descending
        await(() -> names(activity).equals("c.txt b.txt a.txt"));
        shadowOf(activity).clickMenuItem(23);
        choose(3);      // size
        choose(0);      // ascending
        await(() -> names(activity).equals("b.txt c.txt a.txt"));
    }

    @Test
    public void renameOntoAnExistingNameKeepsBothFiles() throws Exception {
        File a = seed("a.txt", "A");
        File b = seed("b.txt", "B");
        TDMHistoryActivity activity = open();
        // Finds a.txt's row, since the order is not fixed.
        int row = names(activity).startsWith("a.txt") ? 0 : 1;
        menu(activity, 46, row);
        await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && downloads.ui.FileBrowserActivityTest.findEdit(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.EditText name = downloads.ui.FileBrowserActivityTest.findEdit(dialog.getWindow().getDecorView());
        // Renames a.txt onto the name b.txt already uses.
        name.setText("b.txt");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The old file must disappear while b.txt keeps its own content B.
        await(() -> !a.exists());
        assertEquals("B", new String(java.nio.file.Files.readAllBytes(b.toPath())));
        String renamed = null;
        // The row not named b.txt is the renamed one, and its name must differ from both a.txt and
        // b.txt.
        for (Object o : SqliteDownloadStore.getInstance().database.queryDownloads(0, -1, null, null, null)) {
            DownloadTask2 task = (DownloadTask2) o;
            if (!task.request.fileName.equals("b.txt")) renamed = task.request.fileName;
        }
        assertFalse("a.txt".equals(renamed));
        // The file under the new name must hold a.txt's content A, so both files survive.
        assertEquals("A", new String(java.nio.file.Files.readAllBytes(new File(a.getParentFile(), renamed).toPath())));
    }
}
