/*
 * Applies a freshly loaded item list to the history screen. It first picks which of the two views
 * to show, the list or the grid, from the category and view mode. It then refills the activity's
 * item list in place. A new adapter is attached on the main thread when none exists yet or a reset
 * is requested; otherwise the existing adapter is only told that its data changed.
 */
package com.soltevo.android.td.main;

import app.menu.BaseActivity;
import app.thread.MainThread;
import app.ui.AdapterAttachRunnable;

import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;

public final class ListRefreshTask
        implements Runnable {

    public final HistoryActivity activity;
    public final ArrayList items;
    public final boolean forceRefresh;
    public final BaseActivity callback;

    public ListRefreshTask(HistoryActivity hostActivity, ArrayList newItems, boolean forceReset, BaseActivity callback) {
        this.activity = hostActivity;
        this.items = newItems;
        this.forceRefresh = forceReset;
        this.callback = callback;
    }

    @Override
    public void run() {
        HistoryActivity activity = this.activity;
        ArrayList newItems = this.items;
        boolean forceRefresh = this.forceRefresh;
        BaseActivity callback = this.callback;

        AbsListView activeView = activity.listView;
        // None always uses the list, and All always uses the grid whatever the view mode.
        if (activity.category == HistoryActivity.FileCategory.None) {
            activeView = activity.listView;
            activity.listView.setVisibility(View.VISIBLE);
            activity.gridView.setVisibility(View.INVISIBLE);
        } else if (activity.category == HistoryActivity.FileCategory.All || activity.viewMode == 2) {
            // view mode 2 shows the grid
            activeView = activity.gridView;
            activity.listView.setVisibility(View.INVISIBLE);
            activity.gridView.setVisibility(View.VISIBLE);
        } else {
            activeView = activity.listView;
            activity.listView.setVisibility(View.VISIBLE);
            activity.gridView.setVisibility(View.INVISIBLE);
        }
        // The same list object is refilled rather than replaced, so anything holding a reference
        // to activity.items sees the new rows.
        activity.items.clear();
        activity.items.addAll(newItems);
        // The new adapter is attached to the view chosen above, and callback is passed through to
        // it.
        if (activity.adapter == null || forceRefresh) {
            MainThread.post2(new AdapterAttachRunnable(activity, activeView, callback));
        } else {
            activity.adapter.notifyDataSetChanged();
        }
    }
}
