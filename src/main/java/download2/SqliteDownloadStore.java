/*
 * Stores download tasks in the SQLite table downloads and their byte ranges in download_chunks,
 * both keyed by FILE_SEQ. Access goes through a lazily created process-wide instance that wraps a
 * DownloadDatabase helper. Most methods hold the helper's monitor while they query or write, so
 * threads do not interleave on the shared handle; findByIndex and countUnfinished do not take it
 * here. Writes catch and drop exceptions, reporting -1 or 0 instead. loadAll folds transitional
 * status codes into a smaller set when restoring tasks.
 */
package download2;

import android.content.ContentValues;
import android.database.Cursor;

import com.soltevo.android.utils.activity.OkyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import app.download.ByteRange;
import app.download.DownloadTask2;
import app.settings.Settings2;
import config.AppConfig;

public final class SqliteDownloadStore extends app.download.DownloadDatabase {
    public static SqliteDownloadStore instance;
    /**
     * Owns the SQLite handle, reached as database.database, and is also the monitor that every
     * synchronized block here locks on.
     */
    public final DownloadDatabase database;

    // --- Constructor ----------------------------------------------------------------------
    public SqliteDownloadStore(final OkyApplication context) {
        database = new DownloadDatabase(context);
    }
    // ---------------------------------------------------------------------------------------------

    // --- Extension filter ---------------------------------------------------------------------
    // Builds " ( BASEFILENAME LIKE "%.ext" OR ... ) " for the given extensions
    public static String buildExtensionFilter(final String[] extensions) {
        int version = DownloadDatabase.DATABASE_VERSION;
        final StringBuilder sb = new StringBuilder();
        for (final String ext : extensions) {
            // The first extension opens the group and each later one is joined with OR; for
            // {"mp4","mkv"} the result is ' ( BASEFILENAME LIKE "%.mp4"  OR BASEFILENAME LIKE
            // "%.mkv"  ) '. With an empty array the loop appends nothing and only the closing ' )
            // ' is returned. Extensions are spliced into the SQL text rather than bound.
            if (sb.length() == 0) {
                sb.append(" ( ");
            } else {
                sb.append(" OR ");
            }
            sb.append("BASEFILENAME LIKE \"%.");
            sb.append(ext);
            sb.append("\" ");
        }
        return sb.append(" ) ").toString();
    }
    // ---------------------------------------------------------------------------------------------

    // --- get Instance----------------------------------------------------------------------
    public static synchronized SqliteDownloadStore getInstance() {
        // Synchronized so that threads racing on the first call share one instance, built over the
        // application's static instance.
        if (instance == null) {
            instance = new SqliteDownloadStore(OkyApplication.instance);
        }
        return instance;
    }
    // ---------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
    @Override
    public final boolean canRetry(final boolean includePending, final boolean checkRetry) {
        // Returns true when at least one row matches. Status 5 always qualifies, and
        // includePending adds 3 and 1. checkRetry further keeps only rows whose TRIALS is below
        // the auto-retry setting or NULL; with the setting at 3, a status-5 row with TRIALS 2
        // counts, while one with TRIALS 3 does not.
        int c = 0;
        synchronized (database) {
            ArrayList<String> sList = new ArrayList<>();
            String sSQL = "select 1 from downloads where 1 = 1 " +
                    "AND STATUS in ( " +
                    ((includePending)  ? "5 , 3 , 1" : "5");
            sSQL += " ) ";
            if (checkRetry) {
                sSQL += " and ( TRIALS < ?  OR TRIALS is NULL) ";
                // The limit is passed as a bound ? argument; when checkRetry is false the argument
                // array is empty, matching a query that then has no placeholder.
                sList.add("" + Settings2.getAutoRetryTrials());
            }
            final String[] args = sList.toArray(new String[]{});
            final Cursor cur = database.database.rawQuery(sSQL, args);
            c = cur.getCount();
            cur.close();
        }
        return c > 0;
    }
    // ---------------------------------------------------------------------------------------------

    // --- Delete Ranges ----------------------------------------------------------------------
    @Override
    public final int remove(final int fileSeq) {
        int count = 0;
        synchronized (database) {
            try {
                // Removes every chunk row of the task and returns how many were deleted; a thrown
                // exception leaves the count at 0.
                count = database.database.delete("download_chunks", "FILE_SEQ= ? ", new String[]{"" + fileSeq});
            } catch (Exception ex) {
            }
        }
        return count;
    }
    // ---------------------------------------------------------------------------------------------

    // --- Delete Download ----------------------------------------------------------------------
    @Override
    public final void delete(final DownloadTask2 download) {
        synchronized (database) {
            try {
                // Only the downloads row is removed here; its chunk rows stay until remove is
                // called for the same FILE_SEQ.
                database.database.delete("downloads", "FILE_SEQ= ? ", new String[]{"" + download.request.index});
            } catch (Exception ex) {
            }
        }
    }
    // ---------------------------------------------------------------------------------------------

    // --- Count 2 ----------------------------------------------------------------------
    @Override
    public final int deleteAll() {
        int count = 0;
        synchronized (database) {
            try {
                // Rows whose STATUS equals either value returned by b_2.k for 3 or 4 are kept, and
                // every other row is deleted. The count is returned, or 0 if the delete throws.
                // The values are compared as quoted text inside the SQL.
                count = database.database.delete("downloads",
                        "STATUS!=\"" + android.support.v4.media.b_2.k(3) + "\"" +
                                "and STATUS!=\"" + android.support.v4.media.b_2.k(4) + "\"" ,
                        null);
            } catch (Exception ex) {
            }
        }
        return count;
    }
    // ---------------------------------------------------------------------------------------------

    // -- get Ranges ----------------------------------------------------------------------------------
    @Override
    public final ArrayList<ByteRange> loadRanges(final int fileSeq) {
        int i = 0;
        ArrayList<ByteRange> bList = null;
        synchronized (database) {
            bList = new ArrayList<>();
            // With no ORDER BY, the ranges keep the order SQLite returns them in rather than being
            // sorted by CHUNK.
            final Cursor cur = database.database.rawQuery(
                    "select CHUNK , START , END , READ , ORIGSTART, SEGSTART from download_chunks Where" + " FILE_SEQ = ? ;",
                    new String[]{"" + fileSeq});
            for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                i = cur.getInt(0);
                final long start = cur.getLong(1);
                final long end = cur.getLong(2);
                final long read = cur.getLong(3);
                final long origStart = cur.getLong(4);
                final long segStart = cur.getLong(5);
                // Columns feed the ByteRange constructor in the order start, end, read, origStart,
                // segStart.
                bList.add(new ByteRange(start, end, read, origStart, segStart));
            }
            cur.close();
            // When there are no rows the method returns null rather than an empty list, so callers
            // must check for null.
            if (bList.size() == 0) {
                bList = null;
            }
        }
        return bList;

    }
    // ---------------------------------------------------------------------------------------------

    // --- get Download ----------------------------------------------------------------------
    @Override
    public final DownloadTask2 findByIndex(final int fileSeq) {
        DownloadTask2 download = null;
        final ArrayList downloads = database.queryDownloads(1, fileSeq, null, null, null);
        // Returns the first task the helper's query yields for this FILE_SEQ, or null when it
        // yields none.
        if (downloads.size() >= 1) {
            download = (DownloadTask2) downloads.get(0);
        }
        return download;
    }
    // ---------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
    @Override
    public final Vector<DownloadTask2> loadAll() {
        int i = 0;
        Vector<DownloadTask2> dList = null;
        synchronized (database) {
            ArrayList<String> sList = new ArrayList<>();
            // The getter calls below must follow this column list exactly, since each value is
            // read by the running index i.
            String sSQL = "select URL_PATH , LOCAL_DIR , BASEFILENAME , MAX_DOWNLOADERS, STATUS, FILE_SEQ, SIZE, PROGRESS, FILESEQSTR, PRIORITY, REMOTE_FILENAME , REMOTE_FOLDERID , REMOTE_FOLDERNAME , TRIALS , UPLOADID , REFERER , LAST_MODIFIED , ORIGINURL , MAX_SPEED from downloads where STATUS in ( 3 , 2 , 9 , 11 , 5 , 1 )";
            final String[] args = sList.toArray(new String[]{});
            final Cursor cur = database.database.rawQuery(sSQL, args);
            dList = new Vector<>();
            for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                i = 0;
                final String path = cur.getString(i++);
                final String dir = cur.getString(i++);
                final String name = cur.getString(i++);
                int maxConnections = cur.getInt(i++);
                int status = cur.getInt(i++);
                // Status 2 is restored as 3, and 9 or 11 as 5, so restored tasks carry only 1, 3
                // or 5; for example, a row stored with 11 becomes b_2._values()[5].
                if (status == 2) {
                    status = 3;
                }
                if (status == 9 || status == 11) {
                    status = 5;
                }
                final int fileSeq = cur.getInt(i++);
                final long size = cur.getLong(i++);
                final int progress = cur.getInt(i++);
                final String fileSeqStr = cur.getString(i++);
                final String rfn = cur.getString(i++);
                final String remoteFileName = cur.getString(i++);
                final String remoteFolderId = cur.getString(i++);
                final String remoteFolderName = cur.getString(i++);
                final int autoretrytrials = cur.getInt(i++);
                final String uploadId = cur.getString(i++);
                final String referer = cur.getString(i++);
                final String modified = cur.getString(i++);
                final String originurl = cur.getString(i++);
                final long maxSpeed = cur.getLong(i++);
                // The status is used as an index into b_2._values(), so it must lie within that
                // array. The LAST_MODIFIED text is passed for two arguments.
                final DownloadTask2 d = DownloadTask2.create(fileSeq, dir, name, path, modified, modified, maxConnections,
                        maxSpeed, size, referer, originurl, android.support.v4.media.b_2._values()[status],
                        autoretrytrials, AppConfig.defaultOptions);
                dList.add(d);
            }
            cur.close();
        }
        return dList;
    }
    // ---------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
    @Override
    public final long loadProgress(final int fileSeq) {
        long n = 0;
        int i = 0;
        synchronized (database) {
            final Cursor cur = database.database.rawQuery("select TIME_ELAPSED from downloads Where" + " FILE_SEQ= ? ;", new String[]{"" +fileSeq});
            i = -1;
            // If several rows match, the last one wins, and no rows leaves -1. TIME_ELAPSED is
            // read with getInt and then widened to long.
            for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                i = cur.getInt(0);
            }
            cur.close();
            n = i;
        }
        return n;
    }
    // ---------------------------------------------------------------------------------------------

    // --- Update Ranges -----------------------------------------------------------------------
    @Override
    public final int saveRanges(final int fileSeq, final ArrayList<ByteRange> n) {
        int i = -1;
        synchronized (database) {
            // Inserts one row per range, with CHUNK set to the range's list position; rows already
            // stored for this FILE_SEQ are not removed here.
            for (int j = 0; j < n.size(); ++j) {
                final ContentValues v = new ContentValues();
                final ByteRange b = n.get(j);
                v.put("FILE_SEQ", fileSeq);
                v.put("CHUNK", j);
                v.put("START", b.origByteStart);
                // START and ORIGSTART are both written from origByteStart, END from endBytes, READ
                // from totalBytesRead and SEGSTART from lastReadPosition.
                v.put("END", b.endBytes);
                v.put("READ", b.totalBytesRead);
                v.put("ORIGSTART", b.origByteStart);
                v.put("SEGSTART", b.lastReadPosition);
                try {
                    // i ends as the row id returned by the last insert, cast to int. An empty list
                    // leaves -1, and a thrown exception leaves i at its previous value.
                    i = (int)database.database.insert("download_chunks", null, v);
                } catch (Exception ex) {
                }
            }
        }
        return i;
    }
    // ---------------------------------------------------------------------------------------------

    // --- Index Of-----------------------------------------------------------------------
    @Override
    public final int allocateId(final DownloadTask2 download) {
        int i = -1;
        synchronized (database) {
            final ContentValues v = new ContentValues();
            v.put("URL_PATH", download.request.url);
            v.put("LOCAL_DIR", download.request.directory);
            v.put("BASEFILENAME", download.request.fileName);
            v.put("MAX_DOWNLOADERS", download.options.retryCount);
            // New tasks always start at status 1.
            v.put("STATUS", 1);
            v.put("SIZE", download.info.downloadedBytes);
            v.put("PROGRESS", download.progress.percent);
            v.put("REFERER", download.info.fileName);
            v.put("ORIGINURL", download.info.destinationPath);
            v.put("MAX_SPEED", download.options.speedLimit);
            // A fresh SimpleDateFormat is made on each call because instances are not thread-safe,
            // and Locale.US keeps the digits ASCII; both timestamps take the same moment.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            final Date d = new Date();
            v.put("LAST_UPDATED", sdf.format(d));
            v.put("LAST_MODIFIED", sdf.format(d));
            try {
                // insertOrThrow reports a failed insert by throwing, and the catch turns that into
                // -1; otherwise the new row id, cast to int, is returned.
                i = (int)database.database.insertOrThrow("downloads", null, v);
            } catch (Exception ex) {
            }
        }
        return i;
    }
    // ---------------------------------------------------------------------------------------------

    // --- Get Row Id-----------------------------------------------------------------------
    @Override
    public final int resetTask(final DownloadTask2 download) {
        int i = -1;
        synchronized (database) {
            final ContentValues v = new ContentValues();
            // Restarts the task's progress at 0 while refreshing LOCAL_DIR, MAX_DOWNLOADERS and
            // both timestamps; returns the number of rows updated, or -1 if the update throws.
            v.put("PROGRESS", 0);
            v.put("LOCAL_DIR", download.request.directory);
            v.put("MAX_DOWNLOADERS", download.options.retryCount);
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            final Date d = new Date();
            v.put("LAST_UPDATED", sdf.format(d));
            v.put("LAST_MODIFIED", sdf.format(d));
            try {
                i = database.database.update("downloads", v, "FILE_SEQ= ? ", new String[]{"" + download.request.index});
            } catch (Exception ex) {
            }
        }
        return i;
    }
    // ---------------------------------------------------------------------------------------------

    // --- Update Download-----------------------------------------------------------------------
    @Override
    public final int updateDownload(final DownloadTask2 download) {
        final String newFileName = download.request.fileName;
        final int key = download.request.index;
        final String newLocation = download.request.directory;
        int i = -1;
        synchronized (database) {
            final ContentValues v = new ContentValues();
            // Only the file name and directory change; status and timestamps are left as they are.
            v.put("BASEFILENAME", newFileName);
            v.put("LOCAL_DIR", newLocation);
            try {
                i = database.database.update("downloads", v, "FILE_SEQ= ? ", new String[]{"" + key});
            } catch (Exception ex) {
            }
        }
        return i;
    }
    // ---------------------------------------------------------------------------------------------

    // --- Update Priority ---------------------------------------------------------------------
    @Override
    public final int saveTask(final DownloadTask2 download) {
        int i = -1;
        synchronized (database) {
            final ContentValues v = new ContentValues();
            // Saves a snapshot of elapsed time, percent, byte count, speed limit and
            // MAX_DOWNLOADERS without touching the timestamps.
            v.put("TIME_ELAPSED", Long.valueOf(download.progress.elapsed));
            v.put("PROGRESS", Integer.valueOf(download.progress.percent));
            v.put("SIZE", Long.valueOf(download.info.downloadedBytes));
            v.put("MAX_SPEED", Long.valueOf(download.options.speedLimit));
            v.put("MAX_DOWNLOADERS", Integer.valueOf(download.options.retryCount));
            try {
                i = database.database.update("downloads", v, "FILE_SEQ= ? ", new String[]{"" + download.request.index});
            } catch (Exception ex) {
            }
        }
        return i;
    }
    // ---------------------------------------------------------------------------------------------

    // --- Update Information -------------------------------------------------------------------
    @Override
    public final int updateStatus(final int status, final DownloadTask2 download) {
        int i = -1;
        synchronized (database) {
            final ContentValues v = new ContentValues();
            // Besides the status, refreshes MAX_DOWNLOADERS, SIZE and both timestamps in the same
            // update.
            v.put("STATUS", status);
            v.put("MAX_DOWNLOADERS", download.options.retryCount);
            v.put("SIZE", download.info.downloadedBytes);
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            final Date d = new Date();
            v.put("LAST_UPDATED", sdf.format(d));
            v.put("LAST_MODIFIED", sdf.format(d));
            try {
                i = database.database.update("downloads", v, "FILE_SEQ= ? ", new String[]{"" + download.request.index});
            } catch (Exception ex) {
            }
        }
        return i;
    }
    // ---------------------------------------------------------------------------------------------

    // --- Update Progress -------------------------------------------------------------------
    @Override
    public final int updateProgress(final int p, final DownloadTask2 download) {
        int n = 0;
        synchronized (database) {
            // Writes p into the TRIALS column through the helper's single-column update and
            // returns its result.
            n = database.updateDownload(download, "TRIALS", "" + p);
        }
        return n;
    }
    // ---------------------------------------------------------------------------------------------

    // --- Update File Name ---------------------------------------------------------------------
    @Override
    public final int updateUrl(final DownloadTask2 download, final String path) {
        int n = 0;
        synchronized (database) {
            // Writes path into URL_PATH through the same single-column update.
            n = database.updateDownload(download, "URL_PATH", path);
        }
        return n;
    }
    // ---------------------------------------------------------------------------------------------

    // --- Count Unfinished ---------------------------------------------------------------------
    @Override
    public final int countUnfinished() {
        int n = 0;
        int i = 0;
        // count() returns a single row, so the loop reads once; this query runs without the
        // helper's monitor.
        final Cursor cur = database.database.rawQuery("select count() from downloads where STATUS in ( 4, 2, 1 ) ;", null);
        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            i = cur.getInt(0);
        }
        cur.close();
        n = i;
        return n;
    }
}
// ---------------------------------------------------------------------------------------------
