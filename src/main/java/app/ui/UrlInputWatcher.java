/*
 * Mirrors the URL field into the download info after each edit and queues a follow-up task on the
 * activity's executor.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

public final class UrlInputWatcher implements TextWatcher {
    public final DownloadPromptActivity.PromptDialog owner;

    public UrlInputWatcher(DownloadPromptActivity.PromptDialog dialog) {
        this.owner = dialog;
    }

    @Override // android.text.TextWatcher
    public void afterTextChanged(Editable editable) {
        String url = "" + this.owner.activity.urlInput.getText();
        // The comparison must come before setUrl, which overwrites the stored value. A differing
        // URL sets intentConsumed, and this watcher never resets it.
        if (!url.equals(owner.activity.downloadInfo.url)) {
            owner.activity.intentConsumed = true;
        }
        this.owner.activity.downloadInfo.setUrl(url);
        this.owner.activity.executor.post(new androidx.browser.trusted.d_2(this, url, 24));
    }

    @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
