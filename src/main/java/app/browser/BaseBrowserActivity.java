/*
 * Defines the browser screen as a set of abstract hooks that subclasses implement: result display,
 * favorites, history, downloads, domain blocking and tabs. It also supplies three concrete pieces:
 * recording a visit in the HistoryDb history table, resolving the home page from PreferenceStore,
 * and a one-shot background refresh on resume. The static needsRefresh flag is shared by every
 * instance. The first activity to resume while it is set starts the refresh thread and clears it.
 */
package app.browser;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.menu.BaseActivity;
import app.media.MediaResource;
import app.model.UrlEntry;
import app.settings2.PreferenceStore;
import app.store.HistoryDb;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public abstract class BaseBrowserActivity extends BaseActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public abstract void showResults(String results, String mediaData, final ArrayList<MediaResource> resources, String option, final String postData, final String referURL, final Hashtable<String, String> moreHeaders);

    public abstract void loadFavorites();

    public abstract void setDefaultMode();

    public abstract void insertEntry(String url, String title, String parentId);

    public abstract void updateList();

    public abstract void removeEntry(String id);

    public abstract void saveState();

    public abstract boolean containsEntry(String param, String groupId, String id);

    public abstract void openUrl(String url);

    public abstract void refreshList();

    public abstract boolean showConfirm(FragmentActivity activity, String msg);

    public abstract ArrayList<MediaResource> findHistoryEntries(String url, String rootValue);

    public abstract void clearHistory();

    public abstract void addDomain(String url, String category);

    // Updates the title and timestamp of the newest history row for the URL, or inserts a new row.
    public final void saveHistoryEntry(final String url, final String title) {
        // Each database step holds the HistoryDb singleton's monitor, so it is serialized with
        // other code that locks the same instance.
        HistoryDb historyDb = HistoryDb.getInstance(this);
        UrlEntry entry;
        synchronized (historyDb) {
            ArrayList<String> args = new ArrayList<String>();
            args.add("" + url);
            // The subquery keeps only the row whose FILE_SEQ is the highest for its URL_PATH, so
            // only the newest row for this URL can match. A null url is bound as the text "null"
            // because of the string concatenation.
            Cursor cursor = historyDb.database.rawQuery("select URL_PATH , TITLE , FILE_SEQ from history d where d.FILE_SEQ= (select max(FILE_SEQ) from history e where e.URL_PATH = d.URL_PATH )  and URL_PATH = ?  order by FILE_SEQ DESC ",
                    args.toArray(new String[args.size()]));
            cursor.moveToFirst();
            entry = null;
            // Each row read overwrites entry, so after the loop it holds the last row read. With
            // no match it stays null and the else branch inserts a new row.
            while (!cursor.isAfterLast()) {
                String entryUrl = cursor.getString(0);
                String entryTitle = cursor.getString(1);
                int seq = cursor.getInt(2);
                entry = new UrlEntry(entryUrl, entryTitle);
                entry.seq = seq;
                cursor.moveToNext();
            }
            cursor.close();
        }

        if (entry != null) {
            // A null title keeps the stored title instead of blanking it.
            if (title != null) {
                entry.title = title;
            }
            HistoryDb db = HistoryDb.getInstance(this);
            synchronized (db) {
                ContentValues values = new ContentValues();
                // The fixed pattern with Locale.US yields zero-padded ASCII digits, so
                // LAST_UPDATED strings sort in time order when compared as text.
                values.put("LAST_UPDATED", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                values.put("TITLE", entry.title);
                values.put("URL_PATH", entry.url);
                try {
                    // The row is addressed by its FILE_SEQ. Any exception from the update is
                    // caught, and the method returns normally.
                    db.database.update("history", values, "FILE_SEQ= ? ", new String[]{"" + entry.seq});
                } catch (Exception e) {
                }
            }
        } else {
            HistoryDb db = HistoryDb.getInstance(this);
            synchronized (db) {
                ContentValues values = new ContentValues();
                // On insert the title is stored as given, including null. FILE_SEQ is not supplied
                // here.
                values.put("URL_PATH", url);
                values.put("TITLE", title);
                values.put("LAST_UPDATED", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                try {
                    db.database.insertOrThrow("history", null, values);
                } catch (Exception e) {
                }
            }
        }
    }

    public abstract void openUrlInNewTab(String url);

    public abstract void startDownload(String url, String cookies, String userAgent, final String basicAuth, final boolean isQueue, String extractedPath);

    public String getHomeUrl() {
        String home = PreferenceStore.getHomePage();

        // A null or whitespace-only preference, for example "  ", falls back to about:blank.
        if (home == null || home.trim().equals("")) {
            home = "about:blank";
        }
        return home;
    }

    /**
     * Static, so one flag is shared by all instances; onResume reads it and resets it.
     */
    public static boolean needsRefresh = false;

    public abstract boolean isBlocked(final String url);

    public abstract void removeUrl(String url);

    public void onResume() {
        if (needsRefresh) {
            // The refresh runs off the main thread. The flag is cleared right after the thread
            // starts, so later resumes start no further refresh until something sets it again.
            Thread thread = new Thread(new androidx.activity.a_2(this, 4));
            thread.start();

            needsRefresh = false;
        }

        super.onResume();
    }

    public abstract void addDownload(final String url, final String extractedPath, final boolean silent);
}
