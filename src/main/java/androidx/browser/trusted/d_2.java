package androidx.browser.trusted;

import app.download.DownloadQueueManager;
import download.DownloadRequest;

/**
 * Runnables taking an owner and one argument.
 */
public final class d_2 implements Runnable {

    public final Object owner;
    public final Object arg;
    public final int kind;

    public d_2(Object owner, Object arg, int kind) {
        this.owner = owner;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void run() {
        // A kind with no case here does nothing.
        switch (kind) {
            case 9:
                // the player's stream mode: fill the buffer file from the URL
                try {
                    ((app.video.VideoBuffer) owner).download((String) arg);
                } catch (java.io.IOException e) {
                    // The catch runs on this worker thread. The toast is posted to the main thread
                    // because UI calls must run there.
                    final app.video.VideoBuffer buffer = (app.video.VideoBuffer) owner;
                    // A null message gives "Buffer Error: null".
                    final String text = "Buffer Error: " + e.getMessage();
                    app.thread.MainThread.post2(new Runnable() {
                        @Override
                        public void run() {
                            toast.ToastHelper.showCenterLong(buffer.activity, text);
                        }
                    });
                }
                break;
            case 22: {
                // the document tree picked for the mover: keep its permission, then move into it
                com.soltevo.android.td.main.TurboDownloadMoverActivity mover = (com.soltevo.android.td.main.TurboDownloadMoverActivity) owner;
                android.content.Intent data = (android.content.Intent) arg;
                // The permission is kept before the target is set and the move is posted, so the
                // move starts with access to the tree. data.getData() must not be null.
                storageaccess.StorageAccess.grantTreeAccess(mover, data, false);
                com.soltevo.android.td.main.TurboDownloadMoverActivity.targetDirectory = data.getData().toString();
                app.thread.MainThread.post2(new app.ui.MoverTaskRunnable(mover, 1));
                break;
            }
            case 17:
                // rename dialog OK: the typed name goes to the consumer
                ((java.util.function.Consumer<String>) arg).accept(((android.widget.EditText) owner).getText().toString());
                break;
            // Bar position 0 means one connection, so a bar with max n allows up to n + 1.
            case 18: {
                // connections dialog: the chosen count (bar position + 1) goes to the download
                app.ui2.ThreadSeekBarListener listener = (app.ui2.ThreadSeekBarListener) owner;
                ((playback.Playback) arg).setConnections(listener.bar.getProgress() + 1);
                break;
            }
            case 19: {
                // speed bar moved: its label shows the limit it stands for (full bar = 5 MiB/s)
                android.widget.SeekBar bar = (android.widget.SeekBar) owner;
                // Multiplying by 1.0 first keeps the division in double; integer division would
                // give 0 until the bar is full. For example, 50 of 100 gives 0.5 × 5242880 =
                // 2621440 bytes/s.
                long speed = (long) (bar.getProgress() * 1.0 / bar.getMax() * 5242880L);
                final android.widget.TextView label = (android.widget.TextView) arg;
                final String text = app.download.DownloadUtils.formatSpeed(true, speed);
                // The text is set through post so the label changes on its UI thread.
                label.post(() -> label.setText(text));
                break;
            }
            case 25:
                // the history row of a download removed with its file
                new app.ui.RemoveItemTask((com.soltevo.android.td.main.HistoryActivity) owner, (java.util.HashMap) arg).run();
                break;
            case 21:
                // a command received by the download service goes to the queue
                DownloadQueueManager.getInstance().dispatchRequest((DownloadRequest) arg);
                break;
            case 24: {
                // a URL typed into the prompt is fetched as an intent's is (name, size, type),
                // unless a later edit has replaced it meanwhile; the intent's own URL is fetched
                // by handleIncomingIntent
                app.ui.DownloadPromptActivity prompt = ((app.ui.UrlInputWatcher) owner).owner.activity;
                // arg is the URL captured with the edit. If it no longer matches, a newer edit
                // replaced it, so this fetch is skipped. arg must not be null.
                if (prompt.intentConsumed && arg.equals(prompt.downloadInfo.url)) {
                    new app.ui.SettingsUpdateRunnable(prompt, 5).run();
                }
                break;
            }
            case 23:
            case 28:
                // the storage tree picked for the download folder: keep its permission and use it
                storageaccess.StorageAccess.grantTreeAccess((androidx.appcompat.app.AppCompatActivity) owner, (android.content.Intent) arg, true);
                // Both kinds keep the permission; only 28 also reloads the settings screen.
                if (kind == 28) {
                    app.ui.SettingsActivity.preferenceFragment.requestReload();
                }
                break;
            case 29:
                // the download folder row shows the folder
                ((androidx.preference.Preference) owner).setSummary((String) arg);
                break;
            case 7: {
                // the grabber's deleted files leave the list
                app.dialog.UrlGrabberActivity grabber = (app.dialog.UrlGrabberActivity) owner;
                // The rows are removed and the selection emptied before the single redraw.
                grabber.results.removeAll((java.util.Collection<?>) arg);
                grabber.resultAdapter.selected.clear();
                grabber.resultAdapter.notifyDataSetChanged();
                break;
            }
            case 8:
                // the grabber's search type: Text, Any or Regex (searchType 1 to 3)
                new com.google.android.material.dialog.MaterialAlertDialogBuilder((android.app.Activity) owner)
                        .setTitle(com.soltevo.android.tdmpro.R.string.type)
                        .setSingleChoiceItems((CharSequence[]) arg, app.dialog.UrlGrabberActivity.searchType - 1, (dialog, which) -> {
                            // searchType counts from 1 and the dialog's items from 0: searchType 2
                            // checks the second item, and picking index 2 stores 3.
                            app.dialog.UrlGrabberActivity.searchType = which + 1;
                            dialog.dismiss();
                        }).show();
                break;
            case 10: {
                // load more: the rows after the last one loaded are added to the list
                app.browser.BaseListActivity list = (app.browser.BaseListActivity) owner;
                java.util.ArrayList<app.model.UrlEntry> page = app.store.FavoritesDb.getInstance((android.app.Activity) arg).queryFavorites(list.lastId, app.config.AppConfig.maxCount, list.mode, list.query);
                if (page.size() > 0) {
                    // lastId advances only when rows came back. An empty page leaves it in place,
                    // so the next call asks from the same row.
                    list.lastId = page.get(page.size() - 1).seq;
                }
                // loading is true exactly when the page came back short, empty included. A full
                // page sets it to false.
                list.loading = page.size() < app.config.AppConfig.maxCount;
                list.runOnUiThread(new app.browser.ListUpdateTask(list, list.buildItems(page), 1));
                break;
            }
            case 11: {
                // load more: the web history older than the last row loaded is added to the list
                app.browser.HistoryActivity history = (app.browser.HistoryActivity) owner;
                java.util.ArrayList page = app.store.HistoryDb.getInstance((android.app.Activity) arg).queryHistory(app.config.AppConfig.maxCount, history.nextPageKey, history.query);
                history.loading = page.size() < app.config.AppConfig.maxCount;
                // The items are built here on the worker thread, and only the list update is
                // posted to the main thread.
                app.thread.MainThread.post2(new app.dialog.DialogTask(history, page, history.buildItems(page)));
                break;
            }
            case 14: {
                // a clicked element's HTML: the links in it count as clicked on this page
                app.browser4.JsBridge bridge = (app.browser4.JsBridge) owner;
                new app.dialog.DialogTask(bridge, arg, bridge.engineView.getCurrentUrl(), 3).run();
                break;
            }
            case 15:
                // fewer than two networks: the notice is shown
                toast.ToastHelper.showCenterLong((android.content.Context) owner, (String) arg);
                break;
            case 16: {
                // a download's debug properties: its number, name, state and connections
                androidx.fragment.app.FragmentActivity host = (androidx.fragment.app.FragmentActivity) owner;
                // arg must not be null because its toString is the message.
                app.dialog2.DialogHelper.showMessageDialog(host.getString(com.soltevo.android.tdmpro.R.string.properties), arg.toString(), host);
                break;
            }
            case 26: {
                // the next page of finished downloads is added to the history list
                com.soltevo.android.td.main.HistoryActivity history = ((com.soltevo.android.td.main.DownloadListLoader) owner).activity;
                history.items.addAll((java.util.ArrayList) arg);
                history.adapter.notifyDataSetChanged();
                // loading is cleared only after the rows are added and the redraw is requested.
                history.loading = false;
                break;
            }
        }
    }
}
