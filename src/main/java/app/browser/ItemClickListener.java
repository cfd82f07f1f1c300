package app.browser;

import android.view.View;
import android.widget.AdapterView;

/**
 * Routes a list tap either to the row's context menu, when the activity is sortable, or back to
 * the caller as the row's title and address through returnResult.
 */
public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final BaseListActivity activity;

    public ItemClickListener(BaseListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> aView, View view, int position, long id) {
        BaseListActivity self = activity;

        // A negative id, checked after narrowing to int, ends the tap with nothing done.
        if ((int) id < 0) {
            return;
        }

        // Any exception here is swallowed, leaving the tap without effect.
        try {
            if (self.sortable && view != null) {
                self.openContextMenu(view);
            } else {
                self.returnResult(
                        self.entries.get(position).get("urlname").toString(),
                        self.entries.get(position).get("url").toString()
                );
            }
        } catch (Exception e) {
        }
    }
} // class
