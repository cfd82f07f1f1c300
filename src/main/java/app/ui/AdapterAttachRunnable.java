/*
 * Binds the history screen's adapter to its list or grid view and sets that view up for its kind,
 * as a Runnable so the work can be posted to run later.
 */
package app.ui;

import app.menu.BaseActivity;
import com.soltevo.android.td.main.HistoryActivity;

public final class AdapterAttachRunnable implements Runnable {

    public final HistoryActivity fragment;
    public final android.widget.AbsListView view;

    public AdapterAttachRunnable(
            HistoryActivity fragment,
            android.widget.AbsListView view,
            BaseActivity hostActivity) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public final void run() {
        HistoryActivity f = fragment;
        android.widget.AbsListView listView = view;

        // A null view skips both the adapter binding and the fast-scroll setting. A ListView gets
        // the adapter with item focus turned off, and a GridView gets the adapter with column
        // width taken from adapter.columnWidth. Any other AbsListView gets no adapter, but fast
        // scroll is still turned off.
        if (listView != null) {

            if (listView instanceof android.widget.ListView) {
                listView.setAdapter(f.adapter);
                f.adapter.getClass();
                ((android.widget.ListView) listView).setItemsCanFocus(false);

            } else if (listView instanceof android.widget.GridView) {
                listView.setAdapter(f.adapter);
                f.adapter.getClass();
                ((android.widget.GridView) listView).setColumnWidth(f.adapter.columnWidth);
            }

            listView.setFastScrollEnabled(false);
        }

        f.getClass();

        try {
            f.getClass();
        } catch (Exception ignored) {
        }
    }
}
