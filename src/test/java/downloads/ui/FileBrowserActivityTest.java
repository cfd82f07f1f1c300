/*
 * Tests the directory picker as the download-folder setting opens it, using real folders under the
 * app's files directory. open starts the picker on a folder with the write, folder-selection and
 * file-display extras. row maps a name to its index in the picker's items, and await polls while
 * idling the main looper. One test creates a folder through the menu dialog and then selects it.
 * The other taps a plain file and expects the picker to stay open without a result.
 */
package downloads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.soltevo.android.tdmpro.main.TDMDirectoryFileManagerActivity;

import java.io.File;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so a condition that is already true returns
        // at once. Otherwise each round advances the looper by 100 ms and sleeps 50 ms, for at
        // most 300 rounds. The final assertTrue fails the test if the condition still does not
        // hold.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The picker as the download-folder choice opens it. */
    static TDMDirectoryFileManagerActivity open(File dir) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TDMDirectoryFileManagerActivity.class)
                .putExtra("lastDir", dir.getPath()).putExtra("write", true)
                .putExtra("dirSelection", true).putExtra("fileShowing", true);
        return Robolectric.buildActivity(TDMDirectoryFileManagerActivity.class, intent).setup().get();
    }

    /**
     * Returns the first row whose "filename" value equals the name exactly, or -1 when none
     * matches.
     */
    static int row(FileBrowserActivity picker, String name) {
        for (int i = 0; i < picker.items.size(); i++)
            if (name.equals(picker.items.get(i).get("filename"))) return i;
        return -1;
    }

    @Test
    public void returnsAFolderItCreated() throws Exception {
        File base = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick");
        base.mkdirs();
        TDMDirectoryFileManagerActivity picker = open(base);
        // Menu item 1 opens a dialog with a text field. The field is found by walking the dialog's
        // views rather than by an id.
        shadowOf(picker).clickMenuItem(1);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = findEdit(dialog.getWindow().getDecorView());
        name.setText("Films");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new row appears only after the list refreshes, so the test waits for it before
        // reading its index.
        await(() -> row(picker, "Films") >= 0);
        assertTrue(new File(base, "Films").isDirectory());
        int films = row(picker, "Films");
        picker.dirList.performItemClick(null, films, films);
        picker.selectButton.performClick();
        // Choosing the folder must finish with result code 10001, and the "currDir" extra must
        // hold the folder's full path.
        assertEquals(10001, shadowOf(picker).getResultCode());
        assertEquals(new File(base, "Films").getPath(), shadowOf(picker).getResultIntent().getStringExtra("currDir"));
    }

    /**
     * Searches depth-first in child order and returns the first EditText found, or null if the
     * tree has none.
     */
    public static EditText findEdit(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void refusesAFileWhereAFolderIsAsked() throws Exception {
        File base = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick2");
        base.mkdirs();
        new File(base, "note.txt").createNewFile();
        TDMDirectoryFileManagerActivity picker = open(base);
        int note = row(picker, "note.txt");
        assertTrue(note >= 0);
        // In folder-selection mode, tapping a file must neither finish the picker nor set a result
        // intent.
        picker.dirList.performItemClick(null, note, note);
        assertFalse(picker.isFinishing());
        assertNull(shadowOf(picker).getResultIntent());
    }
}
