/*
 * Opens the context menu for a long-pressed queue row, using the task stored under the row map's
 * "download" key and the row position.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import app.download.DownloadTask2;
import com.soltevo.android.td.main.DownloadQueueActivity;

import java.util.HashMap;

public final class DownloadItemLongClickListener implements AdapterView.OnItemLongClickListener {

    public final DownloadQueueActivity owner;

    public DownloadItemLongClickListener(DownloadQueueActivity owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent,View view,int position,long id)
    {
        DownloadQueueActivity owner = this.owner;

        // Unlike the tap handler, no bounds check is made here; the item is read directly by
        // position.
        HashMap map = (HashMap) owner.adapter.getItem(position);

        owner.showContextMenu(view, (DownloadTask2) map.get("download"), position);

        //Return true to tell android the long press was handled
        return true;

    }

}
