/*
 * Refreshes the history list after a view-mode or item-size check. A full refreshList(true) runs
 * when either one changed; otherwise, if an adapter exists, only a data-changed notice is posted
 * to the main thread.
 */
package app.ui;

import app.menu.BaseActivity;
import app.thread.MainThread;
import com.soltevo.android.td.main.HistoryActivity;
import icons.IconHelper;

public final class ListRefreshRunnable implements Runnable {

    public final HistoryActivity fragment;

    public ListRefreshRunnable(HistoryActivity fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        HistoryActivity h = fragment;
        BaseActivity activity = h.hostActivity;
        boolean changed = IconHelper.applyViewMode(IconHelper.blankIcon);
        // updateItemSize sits to the left of ||, so it runs on every call, even when applyViewMode
        // has already reported a change.
        if (h.updateItemSize() || changed) {
            h.refreshList(true);
        } else if (h.adapter != null) {
            MainThread.post2(new Runnable() {
                @Override public void run() {
                    fragment.adapter.notifyDataSetChanged();
                }
            });
        }

    }
}
