/*
 * Checks the typed name after each edit and flags a clash. When the name differs from the original
 * and a file of that name already exists in folder, the dialog title becomes an overwrite question
 * and the text turns red. Otherwise the normal rename title and black text come back.
 */
package app.dialog;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.soltevo.android.tdmpro.R;

import app.util2.DownloadManager;
import app.fileops.StorageFile;

/**
 * Warns in the rename dialog when the new name points to an existing file.
 */
public final class RenameTextWatcher implements TextWatcher {

    public final UrlGrabberActivity activity;
    public final String originalName;
    public final EditText editText;
    public final String folder;
    public final AlertDialog dialog;

    public RenameTextWatcher(UrlGrabberActivity activity, String originalName, EditText editText, String folder, AlertDialog dialog) {
        this.activity = activity;
        this.originalName = originalName;
        this.editText = editText;
        this.folder = folder;
        this.dialog = dialog;
    }

    public void validateName() {
        String proposedName = "" + editText.getText();
        // Keeping the original name never counts as a clash, even though that file exists.
        if (originalName.equals(proposedName)|| !(new StorageFile(DownloadManager.getFileSystem()
                .joinPath(folder, "" + editText.getText())).exists())) {
            dialog.setTitle(activity.getResources().getString(R.string.renameFile));
            editText.setTextColor(Color.BLACK);
        } else {
            dialog.setTitle(activity.getResources().getString(R.string.fileExistsOverwrite_q));
            editText.setTextColor(Color.RED);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any exception from the check is swallowed so typing never crashes the dialog; the title
        // and color then keep their previous state.
        try {
            validateName();
        } catch (Exception e) {
            // ignored
        }
    }
}
