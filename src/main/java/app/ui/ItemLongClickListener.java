/*
 * Long-press handler for the history list that looks up the pressed row and opens a context menu
 * for its download.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import app.download.DownloadTask2;
import com.soltevo.android.td.main.HistoryActivity;

import java.util.HashMap;

public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

    public final HistoryActivity fragment;

    public ItemLongClickListener(HistoryActivity fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Show context menu
        HashMap<String, Object> data = (HashMap<String, Object>) fragment.adapter.getItem(position);
        // Each row item is a HashMap whose "download" key holds the DownloadTask2; if that key is
        // absent, null is passed on.
        DownloadTask2 download = (DownloadTask2) data.get("download");
        fragment.showContextMenu(view, download, position);
        // Returning true consumes the long press, so no regular item click follows it.
        return true;
    }
}
