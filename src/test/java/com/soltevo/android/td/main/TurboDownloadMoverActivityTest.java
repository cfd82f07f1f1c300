/*
 * Tests moving a downloaded file from the history screen into another folder, through the mover
 * activity and its folder picker, under Robolectric. Each test seeds one file with
 * HistoryActivityTest and calls move, which picks Move on the history row and answers the picker
 * with a target folder. Each test then checks both the files on disk and the directory stored for
 * the download in SqliteDownloadStore. The reset after each test reuses HistoryActivityTest's
 * cleanup, so both test classes start from the same store state.
 */
package com.soltevo.android.td.main;

import static com.soltevo.android.td.main.HistoryActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.soltevo.android.tdmpro.main.TDMHistoryActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.download.DownloadTask2;
import download2.SqliteDownloadStore;

@RunWith(RobolectricTestRunner.class)
public class TurboDownloadMoverActivityTest {

    @After
    public void reset() {
        // Reuses HistoryActivityTest's reset so the seeded download and its file do not carry over
        // into the next test.
        new com.soltevo.android.td.main.HistoryActivityTest().reset();
    }

    @Test
    public void movesAFileIntoAnotherFolder() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "moved");
        File file = HistoryActivityTest.seed("clip.txt", "move me");
        move(target);
        File moved = new File(target, "clip.txt");
        // The move counts as done only when all three hold at once: the file is in the target, it
        // is gone from its old place, and the stored download's directory now names the target.
        await(() -> moved.exists() && !file.exists() && target.getPath().equals(directory()));
    }

    @Test
    public void moveOntoAFileOfTheSameNameKeepsBoth() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "moved");
        target.mkdirs();
        File other = new File(target, "clip.txt");
        Files.write(other.toPath(), "another file".getBytes("UTF-8"));
        File file = HistoryActivityTest.seed("clip.txt", "move me");
        TurboDownloadMoverActivity mover = move(target);
        // A file of the same name already in the target makes the mover report this error instead
        // of replacing it. The asserts below check that neither file's content changed and that
        // the stored directory still names the old folder.
        await(() -> String.valueOf(mover.errorMessage).contains("Another file exists"));
        assertEquals("another file", new String(Files.readAllBytes(other.toPath()), "UTF-8"));
        assertEquals("move me", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(file.getParent(), directory());
    }

    /** Picks Move on the history screen's row and the folder in the picker. */
    static TurboDownloadMoverActivity move(File target) throws Exception {
        // Turns enableSDCardAccessApiPref off and commits it before the history screen opens, so
        // the mover runs with that preference off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableSDCardAccessApiPref", false).commit();
        target.mkdirs();
        TDMHistoryActivity history = HistoryActivityTest.open();
        HistoryActivityTest.menu(history, 1, 0);
        // Picking Move starts the mover through the history screen; the test builds that activity
        // itself from the captured Intent, because Robolectric does not launch it.
        await(() -> shadowOf(history).peekNextStartedActivity() != null);
        Intent moverIntent = shadowOf(history).getNextStartedActivity();
        TurboDownloadMoverActivity mover = Robolectric.buildActivity(TurboDownloadMoverActivity.class, moverIntent).setup().get();
        await(() -> shadowOf(mover).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(mover).getNextStartedActivityForResult().intent;
        // The mover must have asked the picker for a directory rather than a file, or the result
        // handed back below would not match its request.
        assertTrue(picker.getBooleanExtra("dirSelection", false));
        // Delivers the picker's result to the mover for the request that started it, as if the
        // user had chosen target, with the folder's path under currDir.
        shadowOf(mover).receiveResult(picker, 10001, new Intent().putExtra("currDir", target.getPath()));
        return mover;
    }

    static String directory() {
        // Reads the directory of the first download the store returns; the tests seed only one
        // download, so that row is the file being moved.
        return ((DownloadTask2) SqliteDownloadStore.getInstance().database.queryDownloads(0, -1, null, null, null).get(0)).request.directory;
    }
}
