package app.browser4;

import android.util.Log;

import app.browser.BaseBrowserActivity;
import history.AppServices;

/**
 * Task for recording browsing history in background.
 */
public final class HistoryRecordRunnable implements Runnable {
    public final BlockingWebViewClient owner;
    public final String url;
    public final String title;

    public HistoryRecordRunnable(BlockingWebViewClient webViewClient, String url, String title) {
        owner = webViewClient;
        this.url = url;
        this.title = title;
    }

    @Override
    public void run() {
        // Private sessions are never written to history.
        if (!AppServices.instance.getSessionManager().getSelectedSession().getPrivate()) {
            BaseBrowserActivity parentActivity = owner.engineView.getParentActivity();
            parentActivity.saveHistoryEntry(url, title);
            // Logs title and URL under the "History" tag for each saved entry.
            Log.i("History", title + ": " + url);
        }
    }
}
