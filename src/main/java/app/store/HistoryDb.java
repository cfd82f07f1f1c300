/*
 * Keeps visited pages in a SQLite history table and reads them back newest first. The constructor
 * opens one writable connection, and the synchronized getInstance hands out a single shared
 * instance. queryHistory is synchronized on that instance, so concurrent calls through it run one
 * at a time.
 */
package app.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.model.UrlEntry;

public final class HistoryDb extends SQLiteOpenHelper {
	public SQLiteDatabase database;
	public static HistoryDb instance;

	public HistoryDb(Context context) {
		super(context.getApplicationContext(), "TURBOBROWSER", null, 1);
		synchronized(this){
			if (database == null) {
				database = getWritableDatabase();
				database.enableWriteAheadLogging();
			}
		}
	}

   public static synchronized HistoryDb getInstance(Context context) {

		if (instance == null) {
			instance = new HistoryDb(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public final void onCreate(SQLiteDatabase d) {
		final String query1 = "CREATE TABLE IF NOT EXISTS history (FILE_SEQ INTEGER PRIMARY KEY AUTOINCREMENT, TITLE TEXT, LAST_UPDATED DATE, URL_PATH TEXT );";
		d.execSQL(query1);
		// IF NOT EXISTS makes these index statements do nothing when the index is already present.
		final String query2 = "CREATE INDEX IF NOT EXISTS 'nu_url_index1' ON history ( URL_PATH ) ; ";
		d.execSQL(query2);
		final String query3 = "CREATE INDEX IF NOT EXISTS 'nu_url_date_index2' ON history ( URL_PATH,LAST_UPDATED ) ; ";
		d.execSQL(query3);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public final synchronized ArrayList queryHistory(int limit, String beforeDate, String searchCriteria)
	{
		if(searchCriteria != null && searchCriteria.length()> 1024){ // safety check if search string is too long, truncate it
			searchCriteria = searchCriteria.substring(0, 1024);
		}
		String query;

		final ArrayList<String> argList = new ArrayList<String>();

		String cols = "URL_PATH , TITLE , FILE_SEQ , LAST_UPDATED";
		// The correlated subquery keeps, for each URL, only the rows dated at that URL's latest
		// LAST_UPDATED. This gives one entry per page unless two visits share the same newest
		// value.
		query = "select " + cols + " from history d where d.LAST_UPDATED= (select max(LAST_UPDATED) from history e where e.URL_PATH = d.URL_PATH ) ";
		if (beforeDate != null) {
			// beforeDate keeps only entries strictly older than it. Since each result's nextKey
			// copies its lastUpdated, passing the last entry's nextKey back fetches the following
			// page.
			query = "select " + cols + " from history d where d.LAST_UPDATED= (select max(LAST_UPDATED) from history e where e.URL_PATH = d.URL_PATH )  and LAST_UPDATED < ? ";
			argList.add(beforeDate);
		}

		// An empty search string is treated like null and adds no filter.
		if (searchCriteria != null && (!searchCriteria.equals(""))) {
			// add search term criteria
			query = query + " and ( URL_PATH like '%'||?||'%' OR TITLE like '%'||?||'%' ) ";
			argList.add(searchCriteria); argList.add(searchCriteria);
		}
		query = query +" order by LAST_UPDATED DESC ";
		if (limit>0) {query = query + " LIMIT ? " ; argList.add(""+limit);}

		Cursor cursor = database.rawQuery(query, argList.toArray(new String[argList.size()]));;

		final ArrayList<UrlEntry> queryResults = new ArrayList<>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			String path = cursor.getString(0);
			String title =  cursor.getString(1);

			int seq = cursor.getInt(2);
			// id and lastUpdated are set after construction because this constructor takes
			// only path and title.
			UrlEntry history = new UrlEntry(path, title);
			history.id = seq;
			history.lastUpdated = cursor.getString(3);
			history.nextKey = history.lastUpdated;
			queryResults.add(history);

			cursor.moveToNext();
		}

		cursor.close();

		return queryResults;
	}
}
