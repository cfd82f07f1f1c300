/*
 * Wipes all browsing history in two stages. Action 0 runs off the main thread and deletes every
 * row of the history table under the HistoryDb lock, ignoring any exception. It then posts a copy
 * with action 1 to the main thread. Any other action empties the displayed entries, refreshes the
 * adapter and toasts a confirmation.
 */
package app.browser;

import android.content.Context;

import app.store.HistoryDb;
import app.thread.MainThread;
import toast.ToastHelper;

import com.soltevo.android.tdmpro.R;

    public final class HistoryClearRunnable implements Runnable {
        public final int action;
        public final HistoryActivity owner;

        public HistoryClearRunnable(HistoryActivity historyActivity, int i) {
            this.action = i;
            this.owner = historyActivity;
        }

        @Override // java.lang.Runnable
        public final void run() {
            Context context;
            switch (this.action) {
                case 0:
                    HistoryActivity historyActivity = this.owner;
                    HistoryDb historyDb = HistoryDb.getInstance(historyActivity.hostActivity);
                    synchronized (historyDb) {
                        try {
                            // A null where clause deletes every row in the table.
                            historyDb.database.delete("history", null, null);
                        } catch (Exception e) {
                        }
                    }
                    // Posted whether or not the delete threw, since the exception is caught above.
                    MainThread.post2(new HistoryClearRunnable(historyActivity, 1));
                    return;
                default:
                    HistoryActivity historyActivity2 = this.owner;
                    historyActivity2.entries.clear();
                    historyActivity2.adapter.notifyDataSetChanged();
                    context = historyActivity2.hostActivity;
                    ToastHelper.showCenterShort(context, context.getString(R.string.historyCleared));
                    return;
            }
        }
    }
