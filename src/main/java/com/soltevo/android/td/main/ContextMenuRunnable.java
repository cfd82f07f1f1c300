/*
 * Carries out the action for one context-menu item chosen on a history row, and runs on the
 * history activity's executor. It reads the row's map from the adapter at the stored position and
 * takes its DownloadTask2 from the "download" key, then branches on the item id. Dialogs are
 * posted to the main thread with MainThread.post2, while opening, restarting and removing are
 * handed back to the executor as further tasks. Nothing runs when the item list is empty or the
 * position is past its end.
 */
package com.soltevo.android.td.main;

import android.view.MenuItem;

import com.soltevo.android.tdmpro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import app.menu.BaseActivity;
import app.menu2.MenuCommand;
import app.ui.DownloadActionTask;
import app.ui.DownloadTaskRunnable;
import app.ui.PathConsumer;
import app.dialog.DialogTask;
import app.download.DownloadTask2;
import app.download.DownloadUtils;
import app.download.ui.DownloadUi;
import app.fileops.FileActions;
import app.registry.ActivityRegistry;
import app.service.ServiceControls;
import app.ui2.EditUrlDialogTask;
import app.ui2.PropertiesDialogTask;
import app.thread.MainThread;
import toast.ToastHelper;

public final class ContextMenuRunnable implements Runnable {
    public final ContextMenuCallback callback;
    public final MenuItem item;

    public ContextMenuRunnable(ContextMenuCallback callback, MenuItem item) {
        this.callback=callback;
        this.item=item;
    }

    @Override
    public final void run() {
        HistoryActivity historyActivity = callback.activity;
        // The position was captured when the menu opened, so it is checked against the current
        // items size before the adapter is read; a list that shrank in the meantime makes the
        // whole action a no-op.
        if (historyActivity.items != null && !historyActivity.items.isEmpty() && callback.position < historyActivity.items.size()) {
            int position = callback.position;
            HashMap map = (HashMap) historyActivity.adapter.getItem(position);
            DownloadTask2 download = (DownloadTask2) map.get("download");
            // values()[id].ordinal() is the id itself, so the case labels are the raw menu item
            // ids set in showContextMenu; the MoveTo item is added with Menu.FIRST, which is 1,
            // and lands in case 1. An id outside the enum's range throws
            // ArrayIndexOutOfBoundsException.
            switch (MenuCommand.values()[item.getItemId()].ordinal()) {
                case 1:
                    // Moving is allowed only once DownloadUtils.isFinishedState accepts the
                    // download; otherwise the user gets a toast and nothing moves.
                    if (!DownloadUtils.isFinishedState(download)) {
                        ToastHelper.showCenterLong(historyActivity.hostActivity, "Cannot move, stop download and retry");
                        break;
                    } else {
                        // moveDownloads takes a list, so the single download is wrapped in a
                        // one-element list.
                        ArrayList arrayList = new ArrayList();
                        arrayList.add(download);
                        DownloadUi.moveDownloads(historyActivity.hostActivity, arrayList);
                        break;
                    }
                case 11:
                    // Ids 11 (open) and 13 (open_with) both go through openItem; the boolean
                    // becomes DownloadOpener's showOpenDialog argument, false here and true for
                    // 13.
                    historyActivity.openItem(position, false);
                    break;
                case 12:
                    FileActions.openInFileManager(historyActivity.hostActivity, download.request.directory);
                    break;
                case 13:
                    historyActivity.openItem(position, true);
                    break;
                case 36:
                    try {
                        // A failed share ends the action without any message, because the
                        // IOException is dropped.
                        FileActions.shareFile(historyActivity.hostActivity, download.request.getFilePath(), download.request.fileName);
                        return;
                    } catch (IOException e) {
                        return;
                    }
                case 46:
                    // Renaming uses the same finished-state rule as moving, with the dialog built
                    // on the main thread.
                    if (DownloadUtils.isFinishedState(download)) {
                        MainThread.post2(new DialogTask(historyActivity.hostActivity, download, new PathConsumer(0, download), 6));
                        return;
                    }
                    ToastHelper.showCenterLong(historyActivity.hostActivity, "Cannot rename, stop download and retry");
                    return;
                case 49:
                    // The item labelled restart_download in showContextMenu; the task is queued on
                    // the executor rather than run on this thread.
                    historyActivity.executor.execute(new DownloadActionTask(historyActivity, download, 1));
                    return;
                case 50:
                    // Ids 50 (clear) and 61 (clear and delete from disk) both build a
                    // DownloadTaskRunnable with the row map; only the last argument differs, 0
                    // here and 1 for 61.
                    historyActivity.executor.execute(new DownloadTaskRunnable(historyActivity, download, map, 0));
                    return;
                case 56:
                    BaseActivity baseActivity = historyActivity.hostActivity;
                    DownloadTask2 downloadInfo2 = (DownloadTask2) ((HashMap) historyActivity.adapter.getItem(position)).get("download");
                    MainThread.post2(new PropertiesDialogTask(baseActivity, downloadInfo2));
                    return;
                case 61:
                    historyActivity.executor.execute(new DownloadTaskRunnable(historyActivity, download, map, 1));
                    return;
                case 71:
                    BaseActivity baseActivity2 = historyActivity.hostActivity;
                    DownloadTask2 downloadInfo22 = (DownloadTask2) ((HashMap) historyActivity.adapter.getItem(position)).get("download");
                    MainThread.post2(new androidx.browser.trusted.d_2(baseActivity2, downloadInfo22, 16));
                    return;
                case 101:
                    MainThread.post2(new DialogTask(historyActivity.hostActivity, download, historyActivity.handler, 5));
                    return;
                case 119:
                    // data: URLs get no URL editor; showContextMenu also leaves item 119 out for
                    // them.
                    if (download.request.url.startsWith("data:")) {
                        return;
                    }
                    MainThread.post2(new EditUrlDialogTask(historyActivity.hostActivity, download));
                    return;
                case 124:
                    // Without ActivityRegistry.musicLibraryEnabled the item does nothing.
                    if (ActivityRegistry.musicLibraryEnabled) {
                        BaseActivity baseActivity3 = historyActivity.hostActivity;
                        ToastHelper.showCenterLong(baseActivity3, baseActivity3.getString(R.string.addingFileToMusicLib));
                        MainThread.post2(new DownloadActionTask(historyActivity, download, 0));
                        return;
                    }
                    return;
                case 131:
                    historyActivity.onExtraMenuAction(historyActivity.hostActivity, download);
                    return;
                case 164:
                    app.ui2.FileActions.postToUiThread(historyActivity, new ServiceControls(download), null);
                    return;
                default:
                    return;
            }
        }
    }
}
