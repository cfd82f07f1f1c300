/*
 * Loads one page of up to 20 download records for the history screen, optionally limited to the
 * file extensions of the activity's current category and to its search text. Each record becomes a
 * map holding the file name, the task itself, its date value and whether the file still exists on
 * storage. The loader reads and then advances the activity's lastDate cursor and sets allLoaded,
 * so pages have to be loaded one after another. The finished list is handed to the main thread for
 * display.
 */
package com.soltevo.android.td.main;

import android.app.Activity;

import app.menu.BaseActivity;
import download2.SqliteDownloadStore;
import app.fileops.StorageFile;
import app.download.DownloadTask2;
import app.thread.MainThread;

import com.soltevo.android.tdmpro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import mimetype.MimeTypes;

public final class DownloadListLoader
        implements Runnable {

    /**
     * Host screen whose category, search text and paging cursor drive the query; lastDate and
     * allLoaded are written back to it.
     */
    public final HistoryActivity activity;
    /**
     * Used only to resolve the category filter strings.
     */
    public final Activity context;

    public DownloadListLoader(HistoryActivity activity, BaseActivity context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void run() {
        HistoryActivity activity = this.activity;
        Activity context = this.context;
        HistoryActivity.FileCategory category = activity.category;
        String searchExtensions = null;
        String[] extArr;
        String category_description = null;
        // Maps the category to the name of a MIME type group. All, None or any other category
        // leaves the description null, so no extension filter is applied.
        if (category == HistoryActivity.FileCategory.Videos)
            category_description = context.getString(R.string.video_filter);
        else  if (category == HistoryActivity.FileCategory.Music)
            category_description = context.getString(R.string.audio_filter);
        else  if (category == HistoryActivity.FileCategory.Images)
            category_description = context.getString(R.string.pictures_filter);
        else  if (category == HistoryActivity.FileCategory.Archives)
            category_description = context.getString(R.string.archive_filter);
        else  if (category == HistoryActivity.FileCategory.Documents)
            category_description = context.getString(R.string.documents_filter);

        if (category_description != null) {
            // The keys of the group's conversionMethods are taken as the extension list, and the
            // store builds the filter string from them.
            extArr = MimeTypes.getInstance().getGroup(category_description).conversionMethods.keySet().toArray(new String[0]);
            searchExtensions = SqliteDownloadStore.buildExtensionFilter(extArr);
        }
        ArrayList<HashMap> firstItems = new ArrayList<>();
        SqliteDownloadStore store = SqliteDownloadStore.getInstance();
        // lastDate is the paging cursor (the LAST_UPDATED time the rows carry in request.mimeType,
        // as on the first page); each page continues after the last row of the previous one.
        final String lastDate = activity.lastDate;
        // "*" in the search query becomes the SQL LIKE wildcard "%"
        final ArrayList<DownloadTask2> downloads = store.database.queryDownloads(20, -1, lastDate, searchExtensions, activity.searchQuery.replaceAll("\\*", "%"));
        if (downloads.size() > 0) {
            Iterator<DownloadTask2> iterator = downloads.iterator();
            while (iterator.hasNext()) {
                DownloadTask2 download = iterator.next();
                HashMap<String, Object> itemMap = new HashMap<>();
                itemMap.put("filename", download.request.fileName);
                itemMap.put("download", download);
                itemMap.put("date", download.request.mimeType);
                itemMap.put("exists", new StorageFile(download.request.getFilePath()).exists());
                firstItems.add(itemMap);
                // Only the last row of the page moves the cursor, so the next call starts after
                // it. On an empty page lastDate is left unchanged.
                if (!iterator.hasNext()) {
                    activity.lastDate = download.request.mimeType;
                }
            }
        }
        // A page shorter than the limit of 20 means no rows remain. For example, 20 rows leave
        // allLoaded false, so another page is requested even if it turns out to be empty.
        activity.allLoaded = downloads.size() < 20;
        // The built list is posted to the main thread together with this loader.
        MainThread.post2(new androidx.browser.trusted.d_2(this, firstItems, 26));
    }
}
