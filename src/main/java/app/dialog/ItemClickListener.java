/*
 * Handles taps on search results. In selection mode it toggles the tapped result in the adapter's
 * selection, capped at 40 URLs, and refreshes the list. Otherwise it opens the context menu for
 * the row.
 */
package app.dialog;

import android.view.View;
import android.widget.AdapterView;

import com.soltevo.android.tdmpro.R;

import toast.ToastHelper;

import java.util.HashMap;

public final class ItemClickListener implements AdapterView.OnItemClickListener
{
    public final UrlGrabberActivity activity;
    public ItemClickListener(UrlGrabberActivity activity)
    {
        this.activity=activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row id, not the position, indexes results, and a negative id is ignored.
        int index=(int)id;
        if (index < 0)
            return;

        UrlGrabberActivity _this=activity;
        HashMap<String, Object> values =_this.results.get(index);
        String filepath =(String)values.get("filepath");
        String alt_filepath =(String)values.get("altpath");
        // A result whose filepath does not start with "http" uses its altpath entry as the URL to
        // store.
        if (!filepath.startsWith("http"))
            filepath =alt_filepath;
        _this.invalidateOptionsMenu();
        if (_this.resultAdapter.selectable)
        {
            // The result map itself is the selection key. A new selection is refused with a toast
            // once 40 URLs are already selected.
            if (_this.resultAdapter.selected.containsKey(values))
                _this.resultAdapter.selected.remove(values);
            else if (_this.resultAdapter.getSelectedUrls().length < 40)
                _this.resultAdapter.selected.put(values, filepath);
            else {
                ToastHelper.showCenterShort(_this.hostActivity, _this.hostActivity.getString(R.string.tooManyFilesSelected));
            }
            // The list refresh is posted to the UI thread so that the adapter is only notified
            // there.
            _this.runOnUiThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    _this.resultAdapter.notifyDataSetChanged();
                }
                });
        }
        else
        {
            if (view != null)
            _this.openContextMenu(view);
        }
    }
}
