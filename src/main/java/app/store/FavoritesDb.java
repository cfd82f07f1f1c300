/*
 * Stores bookmarked URLs in one SQLite table, split into numbered groups held in CATEGORY.
 * getInstance keeps the first instance it builds in a static field, and that instance's single
 * writable connection serves every query and change. Group numbers filter the same way throughout:
 * 1 matches CATEGORY 1 or NULL, values above 1 match exactly, and 0 or less applies no group
 * filter. Delete and insert failures are caught and dropped, so callers never learn whether a row
 * changed.
 */
package app.store;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.model.UrlEntry;

public final class FavoritesDb extends SQLiteOpenHelper {
	public SQLiteDatabase database;
	public static FavoritesDb instance;
	
	public FavoritesDb(Context context) {
		super(context.getApplicationContext(), "FAVTURBODPRO", null,4);
		if (database == null) {
			// Opening the writable database here makes the helper run onCreate or onUpgrade first,
			// so the schema is ready before any other method uses the connection; write-ahead
			// logging lets reads proceed alongside a write.
			database = getWritableDatabase();
			database.enableWriteAheadLogging();
		}		
	}

	public static FavoritesDb getInstance(Activity activity)
	{
		if(instance==null)
		{
			Context context = activity.getApplicationContext();
			instance = new FavoritesDb(context);
		}

		return instance;
	}

	@Override
	public final void onCreate(SQLiteDatabase d) {
		String favTableScript = "CREATE TABLE IF NOT EXISTS favorites (FAVSEQ INTEGER PRIMARY KEY AUTOINCREMENT, FAVNAME TEXT, FAVURL TEXT, ICONPATH TEXT, CATEGORY INTEGER );";
		d.execSQL(favTableScript);
		String favUrlIndex = "CREATE INDEX 'nu_url_index1' ON favorites ( FAVURL ) ; ";
		d.execSQL(favUrlIndex);
		String favUrlCatIndex = "CREATE INDEX 'nu_url_cat_index2' ON favorites ( FAVURL,CATEGORY ) ; ";
		d.execSQL(favUrlCatIndex);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each block runs when the stored version is at or below its start and the target reaches
		// its end, so a jump from 1 to 4 runs the first two blocks in order. Rows saved before the
		// CATEGORY column existed hold NULL there, which is why group 1 also matches NULL.
		if ((oldVersion <= 1)&&(newVersion >=2))
		{
			String toExec = "ALTER TABLE favorites ADD COLUMN CATEGORY INTEGER " ;
			db.execSQL(toExec);			
		}
		if ((oldVersion <= 3)&&(newVersion >=4))
		{
			String favUrlIndex = "CREATE INDEX 'nu_url_index1' ON favorites ( FAVURL ) ; ";
			db.execSQL(favUrlIndex);
		}
		if ((oldVersion <= 4)&&(newVersion >=5))
		{
			String favUrlCatIndex = "CREATE INDEX 'nu_url_cat_index2' ON favorites ( FAVURL,CATEGORY ) ; ";
			db.execSQL(favUrlCatIndex);
		}
	}
	
	public final void deleteFavorite(int fav_seq, int group)
	{
		ArrayList<String> argList = new ArrayList<>();
		
		argList.add("" + fav_seq);
		String where = "FAVSEQ = ? " ;
		// Arguments are appended in placeholder order: seq 7 in group 3 gives FAVSEQ = ? AND
		// CATEGORY = ? bound to ["7","3"].
		if (group ==1) where = where + " AND ( CATEGORY = 1 OR CATEGORY is NULL ) ";
		if (group >1) {where = where + " AND CATEGORY = ? " ; argList.add("" + group);}			
	
		try {
			database.delete("favorites", where, argList.toArray(new String[argList.size()]));
		} catch(Exception e){}
	}
	public final void deleteByCategory(int group)
	{
		// With group 0 or less both stay null, and a null where clause deletes every row in the
		// table.
		String where = null;
		String[] whereArgs = null;
		if (group ==1) where = " ( CATEGORY = 1 OR CATEGORY is NULL ) ";
		if (group >1) {where =  "CATEGORY = ? " ; whereArgs = new String[]{""+group} ;}			
	
		try {
			database.delete("favorites", where,whereArgs);
		} catch(Exception e){}
	}	

	public final ArrayList<UrlEntry> queryFavorites(int fav_seq, int limit, int group, String searchCriteria)
	{
		String query = null;
		
		ArrayList<String> argList = new ArrayList<String>();
		
		String cols = "FAVSEQ, FAVURL, FAVNAME, ICONPATH, CATEGORY ";
		query = "select "+cols+" from favorites where 1 = 1 " ;
		if (group ==1) query = query + " and ( CATEGORY = 1 OR CATEGORY is NULL ) ";
		if (group >1) {query = query + " and CATEGORY = ? " ; argList.add(""+group);}
		// A positive fav_seq returns only rows after that sequence number, so the last id of one
		// page can fetch the next.
		if (fav_seq>0) 		{query = query + " and FAVSEQ > ? " ; argList.add(""+fav_seq);}
		if (searchCriteria!=null)
		{
			// add search term criteria
			query = query + " and ( FAVURL like '%' || ? || '%' OR FAVNAME like '%' || ? || '%' )";
			
			argList.add(searchCriteria); argList.add(searchCriteria);
		}
		// Group 1 sorts by insertion sequence and group 2 by name; other groups get no ORDER BY,
		// leaving row order to SQLite.
		if (group ==1) {query = query + " order by FAVSEQ" ;}
		else if (group == 2) {query = query + " order by FAVNAME" ;}			
		if (limit>0) {query = query + " LIMIT ? " ; argList.add(""+limit);}
		
		final ArrayList<UrlEntry> queryResults = new ArrayList<UrlEntry>(); 
		
		int seq = 0;
		String url = null;
		String title = null;
		String icon_path = null;
		
		// Example: group 3, fav_seq 10, search "abc", limit 20 binds ["3","10","abc","abc","20"],
		// matching the placeholders in the order they were appended.
		Cursor cursor = database.rawQuery(query, argList.toArray(new String[argList.size()]));
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			seq = cursor.getInt(0);
			url = cursor.getString(1);
			title = cursor.getString(2);
			icon_path = cursor.getString(3);
			int grp = cursor.getInt(4);
			UrlEntry fav = new UrlEntry(seq, grp, url,title,icon_path);
			queryResults.add(fav);
			
			cursor.moveToNext();
		}
		cursor.close();
		return queryResults;
	}
	
	public final int findFavoriteSeq(int group, String url)
	{
		int retVal = -1;

		ArrayList<String> argList = new ArrayList<String>();
		argList.add(url);
		String query = "select "+"FAVSEQ"+" from favorites Where FAVURL = ?  ";
		if (group ==1) {query = query + " and ( CATEGORY = 1 OR CATEGORY is NULL ) ";} 
		else if (group >1) {query = query +" and CATEGORY = ? "; argList.add(""+group);}	
		Cursor cursor = database.rawQuery(query, argList.toArray(new String[argList.size()]));
		cursor.moveToFirst();
		// When several rows share the URL, the loop keeps the last one read; with no match, -1 is
		// returned.
		while (!cursor.isAfterLast()) {
			retVal = cursor.getInt(0);
			cursor.moveToNext();
		}
		cursor.close();
			
		return retVal;
	}	
	
	public final void insertFavorite(String url, String title, String iconPath, int group)
	{
		ContentValues values = new ContentValues();
		values.put("FAVURL", url);
		values.put("FAVNAME", title);
		values.put("ICONPATH", iconPath);
		// Nothing in the schema makes URLs unique, so inserting an existing URL adds a second row.
		values.put("CATEGORY",group) ;

		
		try {
			database.insertOrThrow("favorites", null, values);
		} catch (Exception e) {}
		
	}		
}
