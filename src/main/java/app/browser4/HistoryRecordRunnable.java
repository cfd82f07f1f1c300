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
    // Taken when the page starts, before the task is queued, so a session selected later does not
    // decide it.
    public final boolean isPrivate;

    public HistoryRecordRunnable(BlockingWebViewClient webViewClient, String url, String title) {
        owner = webViewClient;
        this.url = url;
        this.title = title;
        this.isPrivate = AppServices.instance.getSessionManager().getSelectedSession().getPrivate();
    }

    @Override
    public void run() {
        // Private sessions are never written to history.
        if (!isPrivate) {
            BaseBrowserActivity parentActivity = owner.engineView.getParentActivity();
            parentActivity.saveHistoryEntry(url, title);
            // Logs title and URL under the "History" tag for each saved entry.
            Log.i("History", title + ": " + url);
        }
    }
}
