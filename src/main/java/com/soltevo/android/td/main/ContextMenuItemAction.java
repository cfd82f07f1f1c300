/*
 * Carries out one choice from a download row's popup menu. The constructor stores the chosen
 * MenuItem and the callback, which supplies the queue activity and the row position. run() looks
 * up that row's DownloadTask2 under the "download" key of activity.downloadItems and switches on
 * the item id. Most branches hand the work on: blocking steps go to activity.executor, and dialogs
 * and list updates are posted through MainThread.post2. A few branches call DownloadQueueActivity
 * methods directly, such as restartDownload, removeDownloadFromMap and updateTotalSpeed. Nothing
 * happens when the list is empty or the position is past its end.
 */
package com.soltevo.android.td.main;

import java.io.IOException;
import app.ui.ItemStartRunnable;
import app.ui.ItemUpdateRunnable;
import app.ui.ErrorDialogRunnable;
import app.ui.QueueRunnable;
import app.ui.DownloadStateRunnable;
import app.ui.DownloadRemoveTask;
import app.ui.DownloadStartTask;
import app.ui.PathConsumer;
import app.ui2.EditUrlDialogTask;
import app.ui2.PropertiesDialogTask;
import app.ui2.ConfirmFieldsClickListener;
import app.fileops.FileActions;
import app.dialog.DialogTask;
import app.browser.ViewClickListener;
import app.download.DownloadUtils;
import app.download.DownloadTask2;
import app.download.ui.DownloadUi;
import app.download.ui.DownloadOpener;
import app.thread.MainThread;
import toast.ToastHelper;
import app.menu2.MenuCommand;
import app.menu.BaseActivity;
import app.service.ServiceControls;
import app.prefs.PreferenceReader;
import app.settings.Settings2;
import app.registry.ActivityRegistry;
import app.util2.DownloadManager;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soltevo.android.tdmpro.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class ContextMenuItemAction implements java.lang.Runnable {

    /**
     * Supplies queueActivity and position; showContextMenu builds it with the position of the row
     * the popup was opened for, and run() acts on whatever row sits at that index when it runs.
     */
    public final ContextMenuCallback callback;
    /**
     * Only its item id is read, and that id picks the switch branch.
     */
    public final MenuItem item;

    public ContextMenuItemAction(ContextMenuCallback callback, MenuItem item) {
        this.callback = callback;
        this.item = item;
    }

    @Override
    public final void run() {
        ContextMenuCallback cb = callback;
        DownloadQueueActivity activity = cb.queueActivity;
        MenuItem item = this.item;
        int position = cb.position;

        ArrayList<HashMap<String,Object>> downloadItems = activity.downloadItems;
        // The size check guards the get() below; a position from a list that has since shrunk
        // turns the whole action into a no-op instead of an exception.
        if (downloadItems != null && !downloadItems.isEmpty() && position < activity.downloadItems.size()) {
            // Task of the chosen row. Several branches below re-read the row through
            // activity.adapter.getItem(position) instead; initAdapter builds that adapter over
            // this same downloadItems list.
            DownloadTask2 downloadTask2 = (DownloadTask2) activity.downloadItems.get(position).get("download");
            // values()[id].ordinal() equals id, so the cases are the raw item ids passed to
            // menuBuilder.add in showContextMenu, e.g. 18 for Clear and 60 for Clear and delete
            // from disk. The id must be below the number of MenuCommand constants or the array
            // lookup throws.
            switch (MenuCommand.values()[item.getItemId()].ordinal()) {
                // Move to: only a task in a finished state may be moved; any other task gets a
                // toast and stays where it is.
                case 1:
                    if (DownloadUtils.isFinishedState(downloadTask2)) {
                        ArrayList<DownloadTask2> list = new ArrayList<>();
                        list.add(downloadTask2);
                        DownloadUi.moveDownloads(activity.hostActivity, list);
                        break;
                    }
                    ToastHelper.showCenterLong(activity.hostActivity, "Cannot move, stop download and retry");
                    break;
                // Cancel: the download manager cancels the task first, and only then is
                // QueueRunnable with code 17 posted to the main thread.
                case 3:
                    {
                        DownloadTask2 task = (DownloadTask2) ((HashMap) activity.adapter.getItem(position)).get("download");
                        DownloadManager.getInstance().cancel(task);
                        MainThread.post2(new QueueRunnable(activity, 17));
                    }
                    break;
                // Open (11) and Open with (13) both run DownloadOpener on the executor; they
                // differ only in the last flag, which is false here and true for 13.
                case 11:
                    {
                        DownloadTask2 task = (DownloadTask2) ((HashMap) activity.adapter.getItem(position)).get("download");
                        activity.executor.execute(new DownloadOpener(activity, task, activity.downloadItems, false));
                    }
                    break;
                case 12:
                    {
                        DownloadTask2 task = (DownloadTask2) ((HashMap) activity.adapter.getItem(position)).get("download");
                        // Opens the task's download directory in the file manager, not the file
                        // itself.
                        FileActions.openInFileManager(activity.hostActivity, task.request.directory);
                    }
                    break;
                case 13:
                    {
                        DownloadTask2 task = (DownloadTask2) ((HashMap) activity.adapter.getItem(position)).get("download");
                        activity.executor.execute(new DownloadOpener(activity, task, activity.downloadItems, true));
                    }
                    break;
                // Pause: DownloadStateRunnable with kind 2 is queued only while the task is in
                // state 3; in any other state the click has no effect.
                case 14:
                    {
                        DownloadTask2 task = (DownloadTask2) ((HashMap) activity.adapter.getItem(position)).get("download");
                        if (task.status.state == 3) {
                            activity.executor.execute(new DownloadStateRunnable(2, task));
                        }
                    }
                    break;
                // Clear: removes the row and passes false. Compare 60, which deletes the files
                // first and passes true.
                case 18:
                    MainThread.post2(new DownloadRemoveTask(activity, downloadTask2, false, 1));
                    break;
                case 21:
                    activity.executor.execute(new ItemStartRunnable(activity, position));
                    break;
                // Start or Restart, the item added by addRestartItem: the label depends on the
                // state, but the action is always DownloadStartTask with mode 1. Case 45 uses mode
                // 0 instead.
                case 25:
                    activity.executor.execute(new DownloadStartTask(activity, downloadTask2, 1));
                    break;
                // Share: an IOException from shareFile is swallowed, so a share that fails shows
                // nothing to the user.
                case 36:
                    try {
                        FileActions.shareFile(activity.hostActivity, downloadTask2.request.getFilePath(), downloadTask2.request.fileName);
                    } catch (IOException ignored) {}
                    break;
                case 45:
                    activity.executor.execute(new DownloadStartTask(activity, downloadTask2, 0));
                    break;
                // Rename: uses the same finished-state rule as Move. The dialog is DialogTask kind
                // 6, given a PathConsumer built for this task.
                case 46:
                    if (DownloadUtils.isFinishedState(downloadTask2)) {
                        BaseActivity host = activity.hostActivity;
                        PathConsumer pathConsumer = new PathConsumer(1, downloadTask2);
                        MainThread.post2(new DialogTask(host, downloadTask2, pathConsumer, 6));
                        break;
                    }
                    ToastHelper.showCenterLong(activity.hostActivity, "Cannot rename, stop download and retry");
                    break;
                // Start playing (47) and case 59 both go through restartDownload, which acts only
                // in states 3 and 4 and passes this flag on to DownloadOpener.
                case 47:
                    activity.restartDownload(position, false);
                    break;
                case 48:
                    {
                        // A task with no error message still opens the dialog, with empty text
                        // instead of null.
                        String errorMessage = ((DownloadTask2) ((HashMap) activity.adapter.getItem(position)).get("download")).status.errorMessage;
                        String message = errorMessage == null ? "" : errorMessage;
                        MainThread.post2(new ErrorDialogRunnable(activity, message, 1));
                    }
                    break;
                case 56:
                    {
                        BaseActivity host = activity.hostActivity;
                        DownloadTask2 task = (DownloadTask2) ((HashMap) activity.adapter.getItem(position)).get("download");
                        MainThread.post2(new PropertiesDialogTask(host, task));
                    }
                    break;
                case 59:
                    activity.restartDownload(position, true);
                    break;
                // Delete from disk: the files are deleted before the removal is posted, and the
                // removal gets true where case 18 passes false.
                case 60:
                    DownloadManager.getInstance().deleteFiles(downloadTask2);
                    MainThread.post2(new DownloadRemoveTask(activity, downloadTask2, true, 1));
                    break;
                // Reset: removeDownloadFromMap leaves tasks in states 3, 10, 11 and 12 as they
                // are. The total speed is recomputed right away in every case.
                case 66:
                    DownloadQueueActivity.removeDownloadFromMap((HashMap<String, Object>) activity.adapter.getItem(position));
                    activity.updateTotalSpeed();
                    break;
                case 71:
                    {
                        BaseActivity host = activity.hostActivity;
                        DownloadTask2 task = (DownloadTask2) ((HashMap) activity.adapter.getItem(position)).get("download");
                        MainThread.post2(new androidx.browser.trusted.d_2(host, task, 16));
                    }
                    break;
                // Hash check: the activity's MessageHandler is passed together with the task to
                // DialogTask kind 5.
                case 101:
                    {
                        BaseActivity host = activity.hostActivity;
                        DownloadQueueActivity.MessageHandler handler = activity.handler;
                        MainThread.post2(new DialogTask(host, downloadTask2, handler, 5));
                    }
                    break;
                // Update URL: data: URLs are skipped; showContextMenu also leaves this item off
                // for them.
                case 119:
                    if (!downloadTask2.request.url.startsWith("data:")) {
                        BaseActivity host = activity.hostActivity;
                        if (downloadTask2.request.url.startsWith("data:")) {
                            break;
                        }
                        MainThread.post2(new EditUrlDialogTask(host, downloadTask2));
                    }
                    break;
                // Add to music library: does nothing unless allowMusicLibrary is set. The toast
                // appears before ItemUpdateRunnable is posted.
                case 124:
                    if (ActivityRegistry.allowMusicLibrary) {
                        Context context = activity.hostActivity;
                        ToastHelper.showCenterLong(context, context.getString(R.string.addingFileToMusicLib));
                        MainThread.post2(new ItemUpdateRunnable(activity, downloadTask2));
                    }
                    break;
                // Login: applies only to tasks flagged needsAuth, and only when the
                // enableHTTPAuthPref setting is on (default off); with the setting off, a toast is
                // shown instead and no dialog opens.
                case 126:
                    if (downloadTask2.info.needsAuth) {
                        Context context = activity.hostActivity;
                        if (!((PreferenceReader) Settings2.settings).getBoolean("enableHTTPAuthPref", false)) {
                            ToastHelper.showCenterLong(context, context.getString(R.string.HTTPAuthenticationDisabledCheckSettings));
                            break;
                        }
                        // The Dialog is created and shown on the main thread.
                        final Context dialogContext = context;
                        // Final copies let the anonymous Runnable use the context and task after
                        // this branch has returned.
                        final DownloadTask2 authTask = downloadTask2;
                        MainThread.post2(new java.lang.Runnable() {
                            @Override
                            public void run() {
                        Dialog dialog = new Dialog(dialogContext);
                        dialog.setContentView(R.layout.login_dialog);
                        dialog.setTitle("User Authentication");
                        dialog.setCancelable(true);
                        EditText userField = (EditText) dialog.findViewById(R.id.username);
                        // Text without suggestions keeps typed names and passwords out of
                        // keyboard suggestions.
                        userField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        // Both fields start empty; the body text below names the URL that needs
                        // the credentials.
                        userField.setText(null);
                        EditText passwordField = (EditText) dialog.findViewById(R.id.passwd);
                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        passwordField.setText(null);
                        ((TextView) dialog.findViewById(R.id.body)).setText(authTask.request.url + " Requires Authentication");
                        View okButton = dialog.findViewById(R.id.OK);
                        View cancelButton = dialog.findViewById(R.id.CANCEL);
                        // OK hands the task, both fields and the dialog to
                        // ConfirmFieldsClickListener; Cancel gets ViewClickListener kind 5 with
                        // the dialog.
                        okButton.setOnClickListener(new ConfirmFieldsClickListener(authTask, userField, passwordField, dialog));
                        cancelButton.setOnClickListener(new ViewClickListener(dialog, 5));
                        dialog.show();
                            }
                        });
                    }
                    break;
                case 131:
                    activity.openSite(activity.hostActivity, downloadTask2);
                    break;
                case 164:
                    // Speed: a ServiceControls for this task is passed to
                    // app.ui2.FileActions.postToUiThread with a null third argument.
                    app.ui2.FileActions.postToUiThread(activity, new ServiceControls(downloadTask2), null);
                    break;
                // Any id without a branch does nothing.
                default:
                    break;
            }
        }
    }
}
