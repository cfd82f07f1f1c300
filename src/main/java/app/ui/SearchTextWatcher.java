/*
 * Keeps the download's file name in step with the local path field. After each edit it reads the
 * whole path, takes its name part and stores it on the download info.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import app.file.ManagedFile;

public final class SearchTextWatcher implements TextWatcher {
    public final DownloadPromptActivity.PromptDialog owner;




    public SearchTextWatcher(DownloadPromptActivity.PromptDialog dialog) {
        this.owner = dialog;
    }

    @Override // android.text.TextWatcher
    public void afterTextChanged(Editable editable) {
        String path = "" + this.owner.activity.localPathInput.getText();
        // The name is stored only once the activity has a configBuilder; edits made before that
        // are ignored.
        if (this.owner.activity.configBuilder != null) {
            this.owner.activity.downloadInfo.setFileName(ManagedFile.nameOf(path), true);
        }
    }

    @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
