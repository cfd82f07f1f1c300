package androidx.activity;

import android.media.MediaScannerConnection;

import com.soltevo.android.utils.activity.OkyApplication;

import app.download.ResumableSegment;
import app.download.TaskState;
import download.DownloadController;

/**
 * Runnables taking one owner object.
 */
public final class a_2 implements Runnable {

    public final Object owner;
    public final int kind;
    // case 10: the link that the browser's openPendingTab, called right after this is made, opens itself
    private final String pendingAtStart = app.browser3.AppContext.pendingUrl;

    public a_2(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        // A kind with no case here does nothing.
        switch (kind) {
            case 9: {
                // the player's segment bar: the queued download whose file is playing
                com.soltevo.android.tdmpro.main.TDMMediaPlayerActivity player = (com.soltevo.android.tdmpro.main.TDMMediaPlayerActivity) owner;
                // currentIndex must be within the playlist, and the path must not be null because
                // equals is called on it.
                String path = app.video.StreamerActivity.playlist[player.currentIndex];
                for (app.download.DownloadTask2 task : app.download.DownloadQueueManager.getInstance().getDownloadList()) {
                    if (path.equals(task.request.getFilePath())) {
                        app.thread.MainThread.post2(new app.tasks.SwitchTask(player, task, 0));
                        // Only the first queued task with this file is switched to.
                        break;
                    }
                }
                break;
            }
            case 4: {
                // the browser's block (category 2) and allow (3) lists, on when blockManagerPref is
                app.store.FavoritesDb db = app.store.FavoritesDb.getInstance((android.app.Activity) owner);
                java.util.Hashtable<String, String> blocked = new java.util.Hashtable<>();
                java.util.Hashtable<String, String> allowed = new java.util.Hashtable<>();
                // Hashtable rejects null keys, so entries without a URL are skipped.
                for (app.model.UrlEntry entry : db.queryFavorites(0, 0, 2, null)) {
                    if (entry.url != null) blocked.put(entry.url, "");
                }
                for (app.model.UrlEntry entry : db.queryFavorites(0, 0, 3, null)) {
                    if (entry.url != null) allowed.put(entry.url, "");
                }
                // The maps are filled from the database first and swapped in afterwards, so the
                // shared maps are empty only between clear and putAll.
                app.config.AppConfig.hiddenItems.clear();
                app.config.AppConfig.hiddenItems.putAll(blocked);
                app.config.AppConfig.hiddenValues.clear();
                app.config.AppConfig.hiddenValues.putAll(allowed);
                // The default is true, so the lists apply when the preference was never set.
                app.config.AppConfig.hasRecent = ((app.prefs.PreferenceReader) app.settings2.PreferenceStore.prefs).getBoolean("blockManagerPref", true);
                break;
            }
            case 10: {
                // a URL the browser was started with (VIEW data) opens once in a new tab, unless it is
                // the pending link that the browser opens itself
                final app.browser3.AppContext browser = (app.browser3.AppContext) owner;
                android.net.Uri data = browser.getIntent().getData();
                if (data != null) {
                    // The data is cleared before anything else, so a later run with the same
                    // intent finds none and the URL opens only once.
                    browser.getIntent().setData(null);
                    // This compares with the value read when the runnable was made, not with the
                    // current static value.
                    if (data.toString().equals(pendingAtStart)) break;
                    app.browser3.AppContext.pendingUrl = data.toString();
                    // pendingUrl is set before posting, so the tab opener finds this URL when it
                    // runs on the UI thread.
                    browser.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            com.soltevo.android.tdmpro.main.TDMWebBrowserActivity.openPendingTab();
                        }
                    });
                }
                break;
            }
            case 6: {
                // message 12 after the first-run notices: the prompt handles the intent it kept
                app.ui.DownloadPromptActivity prompt = ((app.ui.DownloadPromptActivity.PromptHandler) owner).activityRef.get();
                prompt.handleIncomingIntent(prompt.pendingUri, prompt.pendingExtras, app.settings.Settings2.getLastDir());
                break;
            }
            case 8:
                // resume the downloads that wait for a retry
                ((DownloadController) owner).retryDownloads(true, false, false);
                break;
            case 12:
                // one connection of a download
                ((ResumableSegment) owner).run();
                break;
            case 11:
                // the file of a history entry removed together with its file
                new app.fileops.StorageFile((String) owner).delete();
                break;
            case 5:
                // desktop mode: the page, laid out 1024px wide, is zoomed out to fit the screen
                ((android.webkit.WebView) owner).zoomBy(0.01f);
                break;
            case 7:
                // the history cleared with its files: the emptied list is drawn
                ((com.soltevo.android.td.main.HistoryActivity) owner).adapter.notifyDataSetChanged();
                break;
            case 13: {
                // a finished media file goes into the media library
                String path = ((TaskState) owner).task.request.getFilePath();
                // The null MIME types let the scanner go by the file extension, and there is no
                // completion callback.
                MediaScannerConnection.scanFile(OkyApplication.instance, new String[]{path}, null, null);
                break;
            }
        }
    }
}
