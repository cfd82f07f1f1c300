/*
 * Handles the confirm button of a clear or move dialog for the history list, and does all of its
 * work on the activity's executor. For CLEARALL it clears either the whole history or only the
 * selected rows, and the checkbox decides whether the downloaded files are deleted as well. For
 * MOVE_SELECTED it hands off to CollectSelectedRunnable. List changes are posted back to the main
 * thread once the background work is done.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import app.downloads.FileListAdapter;
import com.soltevo.android.td.main.HistoryActivity;
import app.download.DownloadTask2;
import app.util2.DownloadManager;
import app.menu2.MenuCommand;
import app.thread.MainThread;

public final class ClearAllClickListener implements DialogInterface.OnClickListener {
    public final HistoryActivity activity; public final MenuCommand mode; public final CheckBox checkBox;
    public ClearAllClickListener(HistoryActivity activity, MenuCommand mode, CheckBox checkBox) { this.activity = activity; this.mode = mode; this.checkBox = checkBox; }
    @Override public final void onClick(DialogInterface dialog, int which) { activity.executor.runTask(new Runnable() {
            // Outside selection mode, a checked box first deletes the files of every listed item,
            // reading adapter positions 0 to items.size() - 1, and only then clears the history.
            @Override public final void run() { if(mode == MenuCommand.CLEARALL) { if(!activity.adapter.selectionMode) { if(checkBox.isChecked()) { for(int i = 0; i < activity.items.size(); i++) { HashMap map = (HashMap)activity.adapter.getItem(i); final DownloadTask2 download = (DownloadTask2)map.get("download"); DownloadManager.getInstance().deleteFiles(download); }
                    activity.clearHistory(); if(activity.adapter.selectionMode) { activity.clearSelection(); activity.setSelectionMode(false); }
                    activity.runOnUiThread(new androidx.activity.a_2(activity, 7)); }
                            else { activity.clearHistory(); } }
                        else { if(checkBox.isChecked()) { if(activity.items != null) { final ArrayList<HashMap<String, Object>> itemsTmp = new ArrayList<>(); final List<String> namesTmp = new ArrayList<>(); final Set<HashMap<String, Object>> selectedItems = activity.adapter.selectedItems.keySet(); int i = 0; for(HashMap<String, Object> map : selectedItems) { DownloadTask2 download = (DownloadTask2)map.get("download"); DownloadManager.getInstance().deleteFiles(download); itemsTmp.add(i, map); namesTmp.add(download.request.fileName); i++; }
                            // itemsTmp keeps the selected rows in a list of their own. The removal
                            // posted below therefore does not read the selection map after the
                            // selection has been cleared.
                            for(i = 0; i < itemsTmp.size(); i++) { HashMap map = itemsTmp.get(i); DownloadTask2 download = (DownloadTask2)map.get("download"); DownloadManager.getInstance().deleteFiles(download); }
                            if(activity.adapter.selectionMode) { activity.clearSelection(); activity.setSelectionMode(false); }
                            MainThread.post2(new RemoveEntriesRunnable2(activity, itemsTmp)); } }
                        else { if(activity.items != null) { ArrayList<HashMap<String, Object>> tmp = new ArrayList<>(); Set<HashMap<String, Object>> tmpSelected = activity.adapter.selectedItems.keySet(); int i = 0; for(HashMap<String, Object> map : tmpSelected) { DownloadTask2 download = (DownloadTask2)map.get("download"); DownloadManager.getDatabase().remove(download.request.index); DownloadManager.getDatabase().delete(download); tmp.add(i, map); i++; }
                            // With the box unchecked, only the stored records are dropped, first
                            // by index and then the task itself, and the files stay on disk. The
                            // rows are taken off the list on the main thread.
                            FileListAdapter adapter1 = activity.adapter; if(adapter1 != null) { if(adapter1.selectionMode) { activity.clearSelection(); activity.setSelectionMode(false); }
                                MainThread.post2(new RemoveEntriesRunnable(activity, tmp)); } }
                        } } }
                    else if(mode == MenuCommand.MOVE_SELECTED) activity.executor.runTask(new CollectSelectedRunnable(activity));
            } }
    ); } }
