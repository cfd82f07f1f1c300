/*
 * A Runnable that refreshes an adapter's rows when it runs, and does nothing when the adapter is
 * null.
 */
package app.thumbnail;

import android.widget.SimpleAdapter;

public final class NotifyTask implements Runnable {
    public final SimpleAdapter adapter;

    public NotifyTask(SimpleAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
