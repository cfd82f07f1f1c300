/*
 * History list screen on top of LinkListActivity that reads browsing history from HistoryDb on a
 * background executor. scheduleLoad queues HistoryLoadRunnable, which refills results from the
 * database and records a paging key and an end-of-data flag. It then converts the rows to maps
 * with buildItems and posts the swap of entries to the main thread. Deleting one item removes its
 * database row and its results element, while clearing everything goes through
 * HistoryClearRunnable. The context menu adds add-bookmark and block-domain entries to the
 * inherited ones.
 */
package app.browser;

import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.view.menu.MenuBuilder;

import app.config.AppConfig;
import app.menu.BaseActivity;
import app.model.UrlEntry;
import app.store.HistoryDb;
import app.thread.MainThread;

import com.soltevo.android.tdmpro.R;

import java.util.ArrayList;
import java.util.HashMap;

// klass: HistoryActivity
public class HistoryActivity extends LinkListActivity {

    public static final int HISTORY_ID = 0;

    /**
     * Set from nextKey of the last loaded entry. It keeps its previous value when a load returns
     * no rows.
     */
    public String nextPageKey = null;

    // --- intern klass: HistoryLoadRunnable ---
    public final class HistoryLoadRunnable implements Runnable {
        public final HistoryActivity owner;

        public HistoryLoadRunnable(HistoryActivity historyActivity) {
            this.owner = historyActivity;
        }

        @Override // java.lang.Runnable
        public final void run() {
            HistoryActivity historyActivity = this.owner;
            // busy stays true while the query runs. loading is reset here and set again below only
            // when the result comes back shorter than the cap.
            historyActivity.busy = true;
            historyActivity.loading = false;

            HistoryDb historyDb = HistoryDb.getInstance(historyActivity.hostActivity);
            synchronized (historyDb) {
                DatabaseUtils.queryNumEntries(historyDb.database, "history");
            }

            // results is cleared first, so every load replaces the list instead of appending to
            // it.
            historyActivity.results.clear();
            ArrayList arrayList = historyActivity.results;
            HistoryDb historyDb2 = HistoryDb.getInstance(historyActivity.hostActivity);
            // AppConfig.maxCount is both the row cap passed to queryHistory and the threshold for
            // the short-page check below.
            int i = AppConfig.maxCount;
            arrayList.addAll(historyDb2.queryHistory(i, null, historyActivity.query));

            if (historyActivity.results.size() > 0) {
                ArrayList<UrlEntry> arrayList2 = historyActivity.results;
                UrlEntry historyEntry = arrayList2.get(arrayList2.size() - 1);
                historyActivity.nextPageKey = historyEntry.nextKey;
            }

            historyActivity.busy = false;

            // a short page means there is nothing more to load
            if (historyActivity.results.size() < i) {
                // Example: with maxCount 100, 37 rows give 37 < 100, so loading becomes true.
                // Exactly 100 rows leave it false.
                historyActivity.loading = true;
            }

            if (historyActivity.results != null) {
                // buildItems() konverterar List<UrlEntry> till ArrayList<HashMap<String,Object>>
                ArrayList<HashMap<String, Object>> arrayList3 = historyActivity.buildItems(historyActivity.results);

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // Runs later on the main thread; if entries is null by then, the swap is
                        // skipped.
                        if (historyActivity.entries == null) {
                            return;
                        }
                        historyActivity.entries.clear();
                        // entries is replaced as a whole, and setupAdapter then rebinds the view
                        // to the new contents.
                        historyActivity.entries.addAll(arrayList3);
                        historyActivity.setupAdapter();
                    }
                };

                // The swap touches views and adapter state, so it is posted from this worker to
                // the main thread.
                MainThread.post2(r);
            }
        }

    } // --- intern klass: HistoryLoadRunnable ---


    @Override
    public void onDataChanged() {
        // Action 0 deletes every history row on the executor and then posts the UI reset.
        executor.execute(new HistoryClearRunnable(this, 0));
    }

    /** Loads the history list again. */
    public void refreshHistory() {
        // Goes through scheduleLoad, so the reload runs on the executor and this returns at once.
        scheduleLoad();
    }

    @Override
    public final void scheduleLoad() {
        executor.execute(new HistoryLoadRunnable(this));
    }

    @Override
    public final ArrayList<HashMap<String,Object>> buildItems(ArrayList<UrlEntry> results) {
        ArrayList<HashMap<String,Object>> out = new ArrayList<>();
        for (int i=0; i<results.size(); i++) {
            UrlEntry e = results.get(i);
            String url = e.url;
            String name = e.title != null ? e.title : "";
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // A URL with no host, such as about:blank or a bare path, is skipped and never shown.
            if (host == null) continue;
            int port = uri.getPort();
            if (port > 0) {
                host += ":"+port;
            }
            // The favicon name is the host string's hashCode plus ".png", so all pages of one host
            // and port share an icon file. hashCode can be negative, so the name may start with a
            // minus sign.
            String faviconPath = host.hashCode() + ".png";
            int id = e.id;
            if (url != null) {
                // Case-insensitive substring match on title or URL, and a null query keeps
                // everything. Example: query "news" matches the title "Daily News".
                if (query == null || (name.toLowerCase().contains(query.toLowerCase())) || url.toLowerCase().contains(query.toLowerCase())) {
                    HashMap<String, Object> mapData = new HashMap<>();
                    mapData.put("id", id);

                    mapData.put("type", "17301618");
                    mapData.put("urlname", name);
                    mapData.put("url", url);
                    // Joins the favicon directory from AppConfig with the hash-based file name.
                    mapData.put("iconpath", faviconPath != null ? (AppConfig.getFaviconPath(this)+"/"+faviconPath) : null);
                    out.add(mapData);
                }
            }
        }
        return out;
    }

    @Override
    public final void addContextMenu(MenuBuilder menu, HashMap data) {
        super.addContextMenu(menu, data);

        menu.add(1, 138, 1, hostActivity.getString(R.string.addBookmark)).setIcon(R.drawable.ic_menu_bookmarks_add2);
        menu.add(1, 146, 1, getString(R.string.BlockDomain)).setIcon(R.drawable.ic_menu_block2);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_menu_clock_toolbar_icon);

    }

    @Override
    public final void deleteItem(int position, int Item_idx) {
        // The row id is read from the display map at position, while results is trimmed at the
        // same index below, so both lists must line up.
        int id = (Integer) entries.get(position).get("id");
        HistoryDb historyDb = HistoryDb.getInstance(hostActivity);
        // Holding the HistoryDb monitor serialises this delete with the other blocks that lock the
        // same instance.
        synchronized (historyDb) {
            try {
                // Removes the row whose FILE_SEQ equals the id. Any exception is swallowed, so the
                // in-memory removal below still happens.
                historyDb.database.delete("history", "FILE_SEQ = ? ", new String[] {"" + id});
            } catch (Exception e) {
            }
        }
        // The bound check keeps a position beyond results from throwing. The view follow-up is
        // handed to runOnUiThread.
        if (position < results.size()) {
            results.remove(position);
            runOnUiThread(new androidx.core.content.res.a_2(this, position, 1));
        }
    }

    @Override
    public final int getEmptyIcon() {
        return R.drawable.www2;
    }

    @Override
    public final synchronized void attachActivity(BaseActivity activity) {
        // Only queues a task carrying the activity on the executor and returns at once; the
        // synchronized modifier covers the queuing, not the task.
        executor.execute(new androidx.browser.trusted.d_2(this, activity, 11));
    }

} // HistoryActivity
