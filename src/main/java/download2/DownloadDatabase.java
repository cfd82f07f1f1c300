/*
 * Keeps download records in a SQLite database with two tables: one row per download, and one row
 * per chunk keyed by file sequence and chunk number. The constructor opens a single writable
 * connection with write-ahead logging and stores it in the public field database. queryDownloads
 * and updateDownload both read that field, so they must run before close, which sets it to null.
 * onUpgrade adds columns one version step at a time, so an older database ends with the columns
 * onCreate builds.
 */
package download2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soltevo.android.utils.activity.OkyApplication;

import config.AppConfig;
import app.download.DownloadTask2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class DownloadDatabase extends SQLiteOpenHelper {
    /**
     * Raising this number makes the helper call onUpgrade with the stored old version and this new
     * one.
     */
    public static final int DATABASE_VERSION = 14;
    private static final String DATABASE_NAME = "TURBODOWNLOADER";
    public static final int RESERVED = 0;

    public SQLiteDatabase database;

    // Constructor
    public DownloadDatabase(OkyApplication app) {
        super(app.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
            // Uses the same monitor as the synchronized methods below, so the connection field is
            // set under that lock.
            synchronized(this) {        
               if ( database == null) {
                    database = this.getWritableDatabase();
                    // Write-ahead logging lets reads on this connection go on while a write is in
                    // progress.
                    database.enableWriteAheadLogging();
               }
            }
    }
    
    @Override
    public final synchronized void close() { 
        // The null check means a second call to close skips the connection and only reaches
        // super.close.
        if ( database != null ) {
            // close database
            database.close();
            database = null;
        }
	super.close();				
    }

    // Creating Tables
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // FILE_SEQ autoincrements, so each inserted download gets a new id; updateDownload later
        // matches rows by this id.
        String query= "CREATE TABLE IF NOT EXISTS downloads (FILE_SEQ INTEGER PRIMARY KEY AUTOINCREMENT, URL_PATH TEXT, LOCAL_DIR TEXT, BASEFILENAME TEXT, MAX_DOWNLOADERS INTEGER, " +
                      "PRIORITY INTEGER, SIZE INTEGER, STATUS TEXT, LAST_UPDATED DATE, TIME_ELAPSED INTEGER, PROGRESS INTEGER, ACCOUNT TEXT ," + 
                      "FILESEQSTR TEXT ,REMOTE_FILENAME TEXT ,REMOTE_FOLDERID TEXT ,REMOTE_FOLDERNAME TEXT ,TRIALS INTEGER ,UPLOADID TEXT ,REFERER TEXT ,LAST_MODIFIED TEXT, ORIGINURL TEXT, MAX_SPEED INTEGER );";        
        db.execSQL(query);
        
        // The composite key allows one row per (download, chunk) pair, so inserting the same pair
        // twice conflicts.
        query= "CREATE TABLE IF NOT EXISTS download_chunks (FILE_SEQ INTEGER, CHUNK INTEGER, START INTEGER, END INTEGER, READ INTEGER, ORIGSTART INTEGER, SEGSTART INTEGER, " +
               " PRIMARY KEY ( FILE_SEQ , CHUNK ) );";        
        db.execSQL(query);
        
    }
    
    //Updating database
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs when its version lies between the old and new versions. Example: a stored
        // version of 5 upgraded to 14 skips the first three blocks and adds UPLOADID, REFERER,
        // LAST_MODIFIED, SEGSTART, ORIGINURL and MAX_SPEED in that order.
        if (oldVersion <= 2 && newVersion >= 3) {
            db.execSQL( "ALTER TABLE downloads ADD COLUMN ACCOUNT TEXT");
            db.execSQL( "ALTER TABLE downloads ADD COLUMN FILESEQSTR TEXT");            
        }
        if (oldVersion <= 3 && newVersion >= 4) {
            db.execSQL( "ALTER TABLE downloads ADD COLUMN REMOTE_FILENAME TEXT");
            db.execSQL( "ALTER TABLE downloads ADD COLUMN REMOTE_FOLDERID TEXT");
            db.execSQL( "ALTER TABLE downloads ADD COLUMN REMOTE_FOLDERNAME TEXT");
        }
        if (oldVersion <= 4 && newVersion >= 5) {
            db.execSQL( "ALTER TABLE downloads ADD COLUMN TRIALS INTEGER");
        }
        if (oldVersion <= 5 && newVersion >= 6) {
            db.execSQL( "ALTER TABLE downloads ADD COLUMN UPLOADID TEXT");
        }
        if (oldVersion <= 6 && newVersion >= 7) {
            // The error is swallowed, so if this ALTER fails (for example because the column
            // already exists) the later steps still run.
            try {
                db.execSQL( "ALTER TABLE downloads ADD COLUMN REFERER TEXT");
            }
            catch (Exception x) {}            
        }
        if (oldVersion <= 8 && newVersion >= 9) {
            db.execSQL( "ALTER TABLE downloads ADD COLUMN LAST_MODIFIED TEXT");
        }
        // The only step that alters download_chunks rather than downloads.
        if (oldVersion <= 11 && newVersion >= 12) {
            db.execSQL( "ALTER TABLE download_chunks ADD COLUMN SEGSTART INTEGER");
        }
        if (oldVersion <= 12 && newVersion >= 13) {
            db.execSQL( "ALTER TABLE downloads ADD COLUMN ORIGINURL TEXT ");
        }
        if (oldVersion <= 13 && newVersion >= 14) {
            db.execSQL( "ALTER TABLE downloads ADD COLUMN MAX_SPEED INTEGER ");
        }
    }
    
    /**
     * Builds one SELECT of 17 columns limited to STATUS 4. The status argument is appended as raw
     * SQL; filter, lastupdated, fileseq and limit are bound parameters added in the same order as
     * their placeholders. Example: filter "mp4", fileseq 7, limit 10 gives arguments
     * ["mp4","7","10"]. A null or whitespace-only filter, a null status or lastupdated, and a
     * fileseq or limit of zero or less each add no condition.
     */
    public final synchronized ArrayList queryDownloads(int limit, int fileseq,  String lastupdated, String status, String filter) {
        
        String query="select URL_PATH , LOCAL_DIR , BASEFILENAME , MAX_DOWNLOADERS, STATUS, LAST_UPDATED, FILE_SEQ, SIZE, PROGRESS , FILESEQSTR, PRIORITY , REMOTE_FILENAME , REMOTE_FOLDERID , REMOTE_FOLDERNAME , REFERER , ORIGINURL , MAX_SPEED  from downloads where STATUS in ( 4 ) ";
        if ( status!=null ) {
            query="select URL_PATH , LOCAL_DIR , BASEFILENAME , MAX_DOWNLOADERS, STATUS, LAST_UPDATED, FILE_SEQ, SIZE, PROGRESS , FILESEQSTR, PRIORITY , REMOTE_FILENAME , REMOTE_FOLDERID , REMOTE_FOLDERNAME , REFERER , ORIGINURL , MAX_SPEED  from downloads where STATUS in ( 4 )  and "+status;
        }
        ArrayList strs= new  ArrayList();
        if ( filter!=null   && !filter.trim().equals(""))  {
            // Concatenating '%' on both sides matches the filter anywhere inside BASEFILENAME.
            query=query+ " and BASEFILENAME like '%'|| ? ||'%' ";
            strs.add(filter);
        }
        if ( lastupdated!=null )  {
            // This compares text, which orders correctly because updateDownload writes times as
            // yyyy-MM-dd HH:mm:ss.
            query=query+ " and LAST_UPDATED < ? ";
            strs.add(lastupdated);
        }
        if ( fileseq>0 )  {
            query=query+ " and FILE_SEQ = ? ";
            strs.add( ""+fileseq );
        }
        query=query+ " order by LAST_UPDATED DESC ";
        // LIMIT's placeholder comes last in the SQL, so its argument is added last to keep the
        // positions aligned.
        if ( limit>0 ) query=query+ " LIMIT ? ";
        if ( limit>0 ) strs.add( ""+limit );
        
        Cursor c=database.rawQuery(query , (String[]) strs.toArray(new String[0]) );
        ArrayList<DownloadTask2> downloads = new ArrayList<DownloadTask2>();
                
        // move to first row
        c.moveToFirst();
        // On an empty result, isAfterLast is already true after moveToFirst, so an empty list is
        // returned.
        while (!c.isAfterLast()) {
           String urlpath=c.getString(0);
           String localdir=c.getString(1);
           String basefilename=c.getString(2);
           
           int maxdL=c.getInt(3);
           
           int statusid=c.getInt(4);
           String lastupd=c.getString(5);
           int fileseqid=c.getInt(6);
           long dwsz=c.getLong(7);
           String ref=c.getString(14);
           String originurl=c.getString(15);

           // The stored LAST_UPDATED text is passed for both time arguments, and column 16
           // (MAX_SPEED) is read as a long. The integer STATUS indexes the array returned there,
           // so it must be within that array's range.
           DownloadTask2 task = DownloadTask2.create(fileseqid, localdir, basefilename, urlpath, lastupd, lastupd, maxdL, c.getLong(16), dwsz, ref, originurl, android.support.v4.media.b_2._values()[statusid], 0, AppConfig.defaultMode);
           downloads.add(task);
           c.moveToNext();
        }
        c.close();
        return downloads;
    }
    
    
    
   /**
    * Sets one column to the given text and stamps LAST_UPDATED and LAST_MODIFIED with the current
    * time, on the row whose FILE_SEQ equals download.request.index. Returns the number of rows
    * changed (0 if none match), or -1 if the update throws. Because the timestamps are put after
    * the field, a field of LAST_UPDATED or LAST_MODIFIED is overwritten by the time.
    */
   public final synchronized int updateDownload (DownloadTask2 download, String field, String name) {
       
        // ContentValues
        ContentValues values = new ContentValues();
        values.put(field, name );    
        Date now = new Date();
        // Locale.US keeps the formatted digits ASCII, so the text comparisons in queryDownloads
        // stay valid.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String strDate = sdfDate.format(now);
        values.put("LAST_UPDATED", strDate );    
        values.put("LAST_MODIFIED", strDate );    
        try {
            return database.update("downloads", values, "FILE_SEQ= ? " , new String[]{""+download.request.index});
        } catch ( Exception e ) {
        }
        return -1;
           
   }

   
}
