package app.browser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs list refresh work for a BaseListActivity: mode 0 redraws the adapter's current rows, while
 * any other mode reloads entries and posts the rebuilt rows to the UI thread.
 */
public final class UiRunnable implements Runnable {
    public final int mode;
    public final BaseListActivity activity;

    public UiRunnable(BaseListActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        BaseListActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.adapter.notifyDataSetChanged();
                break;
            default:
                activity.loadEntries();
                // When loading leaves results null, no update is posted and the list keeps its
                // rows.
                if (activity.results != null) {
                    ArrayList<HashMap<String, Object>> data = activity.buildItems(activity.results);
                    activity.runOnUiThread(new ListUpdateTask(activity, data, 0));
                }
                break;
        }
    }
} // class
