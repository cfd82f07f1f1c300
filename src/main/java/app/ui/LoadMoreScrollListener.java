/*
 * Loads the next page of history entries when the list is scrolled to its end. It submits a
 * DownloadListLoader to the fragment's executor unless a load is already running, the category is
 * All, or every entry has been loaded.
 */
package app.ui;

import android.widget.AbsListView;

import app.menu.BaseActivity;
import com.soltevo.android.td.main.DownloadListLoader;
import com.soltevo.android.td.main.HistoryActivity;

public final class LoadMoreScrollListener implements AbsListView.OnScrollListener {

    public final HistoryActivity fragment;

    public LoadMoreScrollListener(HistoryActivity fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The last row is visible when first + visible equals total, for example 40 + 10 == 50. An
        // empty list (total 0) never triggers a load.
        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
            HistoryActivity f = fragment;
            if (!f.loading &&
                    f.category != HistoryActivity.FileCategory.All &&
                    !f.allLoaded) {

                final BaseActivity activity = f.hostActivity;
                // loading is set under the fragment's lock, together with the submit, so later
                // scroll events see the flag and skip until the loader clears it.
                synchronized (f) {
                    f.loading = true;
                    f.executor.submitTask(new DownloadListLoader(f, activity));
                }
            }
        }
    }
}
