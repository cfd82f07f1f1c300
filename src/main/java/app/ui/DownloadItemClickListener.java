/*
 * Handles taps on rows of the download queue list. In selection mode a tap toggles the row in the
 * adapter's selection map, keyed by the task's request index, and then redraws the list. Outside
 * selection mode it opens the row's context menu.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import app.download.DownloadTask2;
import app.downloads.DownloadListAdapter;
import com.soltevo.android.td.main.DownloadQueueActivity;

import java.util.HashMap;

public final class DownloadItemClickListener implements AdapterView.OnItemClickListener {
    public final DownloadQueueActivity owner;

    public DownloadItemClickListener(DownloadQueueActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        DownloadQueueActivity owner;
        // The row id, narrowed to int, must lie in [0, count): with 5 rows an id of 5 or -1
        // ignores the tap, while the item itself is still fetched by position.
        int index = (int) id;
        if (index >= 0 && index < (owner = this.owner).adapter.getCount()) {
            HashMap localHashMap = (HashMap) owner.adapter.getItem(position);
            final DownloadTask2 task = (DownloadTask2) localHashMap.get("download");
            DownloadListAdapter adapter = owner.adapter;
            if (adapter.selectionMode) {
                if (adapter.selectedItems.containsKey(task.request.index)) {
                    owner.adapter.selectedItems.remove(Integer.valueOf(task.request.index));
                } else {
                    owner.adapter.selectedItems.put(task.request.index, localHashMap);
                }

                owner.runOnUiThread(new Runnable(){
                    @Override
                    public void run()
                    {
                        owner.adapter.notifyDataSetChanged();
                    }
                });
            }
            else
            {
                // The menu is shown only when a host activity and a view are present, and any
                // exception thrown while showing it is discarded.
                try {
                    if (owner.hostActivity != null)
                    {
                        if (view != null)
                        {
                            owner.showContextMenu(view, task, position);
                        }
                    }
                }
                catch (Exception e){}
            }
        }

    }

}
