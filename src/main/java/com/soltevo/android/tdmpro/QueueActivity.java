/*
 * Shows the download queue as a list and controls each download by its integer status, under a
 * limit on how many may run at once. Every row lives in the static list rows and is read through
 * the static adapter by position, so the static helpers need onCreate to have run first. The user
 * acts through context and option menu ids, which are routed to these helpers. While the activity
 * is visible, a low-priority thread sends message 1009 to handler every 3 seconds. onPause takes
 * wake and wifi locks, and onResume releases them and adds any pending
 * TurboDownloadManager.downloadTask to the list.
 */
package com.soltevo.android.tdmpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.soltevo.android.utils.AppLog;
import com.soltevo.android.utils.DownloadAdapter;
import com.soltevo.android.utils.FileActions;
import com.soltevo.android.utils.LicenseChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Activity class for Download List
 */
public class QueueActivity extends Activity implements AdListener {
					
	/**
	 * Static so that static helpers such as applyKeepScreenOn can reach the list view without an
	 * instance.
	 */
	public static ListView listView;    	
	/**
	 * Built in onCreate over rows, so an adapter position is also an index into rows; the static
	 * queue methods rely on this when they mix adapter.getItem and rows.remove.
	 */
	public static SimpleAdapter adapter = null;
	String appKey = "TURBOD";
	private int layoutId, rowLayoutId, fileNameViewId,listViewId;		
	static Toast toast;
	
		
	/**
	 * When true, resumeQueue and startQueuedDownloads also start rows with status 3 or 1 whose
	 * autoStart is false. Pause, cancel and remove all clear it, as does resumeQueue when it finds
	 * nothing to start.
	 */
	public static boolean queueActive=false;
	/**
	 * Set in onCreate; static methods use it as the context for settings lookups and the failure
	 * toast.
	 */
	public static Activity currentActivity =null;
	private ArrayList queuedDownloads;
	/**
	 * Loop condition of pollStatus. onPause and onDestroy set it and onResume clears it. It is
	 * static, so every instance shares it.
	 */
	public static  boolean paused = false;
		
	private ArrayList scratchList = new ArrayList();
	/**
	 * Recounted at the start of each startQueuedDownloads pass and raised for each start in that
	 * pass, so downloads started earlier in the same pass count against the limit.
	 */
	private static int activeCount=0;
	private Thread pollThread;
		
	/**
	 * Created in onCreate; it receives 1009 from the poll loop, 1010 from the Start/Resume Queue
	 * menu item, and the about and help dialogs.
	 */
	public   Handler handler; //use main thread handler
	public Activity context=this;
	String logTag="QueueActivity";
	private AdView adView;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	
	
	Object lock=new Object();	
	
	/**
	 * Each entry is a DownloadRow holding "filename" and "download", plus "time" for rows added in
	 * onResume. It is created only while null, so a recreated activity keeps the existing list and
	 * does not reload it from the database.
	 */
	public static ArrayList rows=null;// public helper structure for all downloads
	
	public QueueActivity()
	{
		// instances created only for their constructors' side effects
		new StartupHelperK();
		new StartupHelperF();
	}
		
	private static Download findDuplicate(Download d)
	{
		// Linear scan comparing only URLs: returns the first listed Download whose url equals
		// d.url, or null when none matches.
		ListIterator i=rows.listIterator();
		Download scrDownload=null;
		
		while (i.hasNext())
		{
			DownloadRow rtoCheck = (DownloadRow)i.next();
			scrDownload=(Download) rtoCheck.get("download");
			if (scrDownload.url.equals(d.url))
				{
					return scrDownload;
				}
		}
		
		return null;
	}
	
	/**
	 * Start individual download
	 * @param id download id (position in the UI list)
	 */
	private static void startDownload(int id)
	{
		DownloadRow rto = (DownloadRow)adapter.getItem(id);
		Download todownload = (Download) rto.get("download");
		// Rows at status 2 are left as they are; any other status is halted first and then
		// requeued.
		if (todownload.status!=2){
		todownload.halt();
		todownload.requeue();
		}				
	}
	
	/**
	 * Stop individual download and delete from the list
	 * @param id download id (position in the UI list)
	 */
	private static void removeDownload(int id)
	{		
		DownloadRow rto = (DownloadRow)adapter.getItem(id);
		Download todownload = (Download) rto.get("download");
		// Statuses 1, 2, 3, 5 and 7 are aborted and marked 6 before the row goes; other statuses,
		// such as 4, are only dropped from the list.
		if (todownload.status==3 || todownload.status==2
				|| todownload.status==1 || todownload.status==7
				|| todownload.status==5 ) 
		{
			todownload.abort();
			todownload.setStatus(6);
		}
		
		// Removing by index shifts every later row down by one position.
		rows.remove(id);
		adapter.notifyDataSetChanged();
			
	}
	
	/**
	 * Stop individual download
	 * @param id download id (position in the UI list)
	 */
	private static void cancelDownload(int id)
	{		
		
		DownloadRow rto = (DownloadRow)adapter.getItem(id);
		Download todownload = (Download) rto.get("download");
		// Same set as removeDownload minus 5, so cancelling leaves a status-5 download untouched
		// and keeps every row in the list.
		if (todownload.status==3 || todownload.status==2
				|| todownload.status==1 || todownload.status==7) 
		{
			todownload.abort();
			todownload.setStatus(6);
			adapter.notifyDataSetChanged();
		}				
									
	}
	
	/**
	 * Resume individual download if the queue controls allow it (no more than maxDownloaders downloads at a time).
	 * @param id download id (position in the UI list)
	 * @return true if the download is downloading, was started or can still be started.
	 */
	private static boolean resumeIfAllowed(int id)
	{
		boolean started=false;
		// Example: the limit is 2, one row is at status 2 and this row is at 5. Since 1 < 2, it is
		// started and true is returned. With a limit of 1 it is not started, yet true is still
		// returned because status 5 is in the final check. Only a status outside 1 to 6, such as
		// 7, gives false.
		int downloading = countDownloading();
		
		DownloadRow rto = (DownloadRow)adapter.getItem(id);
		Download todownload = (Download) rto.get("download");
		if (todownload.status==5 || todownload.status==3 || todownload.status==1
				|| todownload.status==6 || todownload.status==4)
		{
			// The limit is read from preferences on every call, so a settings change applies to
			// the next start.
			if (downloading < PSettingsManager.downloadCount(currentActivity))
			{
				startDownload(id);
				started=true;
			}
			
		}
		else if (todownload.status==2) started=true;
		
		if (todownload.status==1 || todownload.status==6 || todownload.status==5
				|| todownload.status ==4 || todownload.status==3) return true;
		else return started;
	}
	
	static boolean isDownloading()
	{
		Download downloadTaskN;
		boolean downloading = false;
		// The null check lets onBackPressed call this before any adapter exists.
		if (adapter == null) return false; 
		for (int i = 0; i < adapter.getCount(); i++)
		{
			DownloadRow rtoCheck = (DownloadRow)adapter.getItem(i);
			downloadTaskN = (Download)rtoCheck.get("download");
			
			if (downloadTaskN.status == 2)
			{
				downloading = true;
				break;
			}
		}	
		return downloading;
	}
	
	/**
	 * pause all downloading downloads
	 */	
	public static void pauseDownloading()
	{
		// Clearing this first means a later resumeQueue only picks downloads with autoStart set.
		queueActive=false;
		Download downloadTaskN;
		for (int i = 0; i < adapter.getCount(); i++)
		{
			DownloadRow rtoCheck = (DownloadRow)adapter.getItem(i);
			downloadTaskN = (Download)rtoCheck.get("download");
			
			if (downloadTaskN.status == 2)
			{
				downloadTaskN.pause();
				adapter.notifyDataSetChanged();
			}
		}	
	}
	
	/**
	 * Start the queue if a download that may be started is found.
	 */	
	public static void resumeQueue()
	{
		int toStart=-1;
		
		Download downloadTaskN;
		for (int i = 0; i < adapter.getCount(); i++)
		{
			DownloadRow rtoCheck = (DownloadRow)adapter.getItem(i);
			downloadTaskN = (Download)rtoCheck.get("download");
			
			// Only checks that one startable row exists: toStart acts as a flag, and
			// startQueuedDownloads rescans every row itself.
			if ((downloadTaskN.status == 3 || downloadTaskN.status==1)
					&& (queueActive || downloadTaskN.autoStart))
			{
				toStart=i;
				break;
			}
		}	
		// start the queue
		if (toStart>=0) startQueuedDownloads();
		else queueActive=false;
		
	}
	
	/**
	 * Remove all completed downloads from the list.
	 */	
	public static void removeCompleted()
	{
		
		Download downloadTaskN;
		// Walks backwards so removing row i does not shift rows still to be visited. Walking
		// forward over [A(4), B(4)] would remove A, move B to index 0 and skip it.
		for (int i = adapter.getCount() - 1; i >= 0; i--)
		{
			DownloadRow rtoCheck = (DownloadRow)adapter.getItem(i);
			downloadTaskN = (Download)rtoCheck.get("download");
			
			if (downloadTaskN.status == 4)
			{
				rows.remove(i);
			}
		}
		adapter.notifyDataSetChanged();
		
	}
	
	public static void refreshList()
	{
		boolean validRows=false;
		
		if (adapter == null) return; 
		Download task;
		for (int k = 0; k < adapter.getCount(); k++)
		{
			DownloadRow rtoCheck = (DownloadRow)adapter.getItem(k);
			task = (Download)rtoCheck.get("download");
			if (task!=null) 
				{
					validRows=true;
									
				}
		}
		// The list is notified only when rows is non-empty and at least one row holds a Download.
		if (rows!=null && !rows.isEmpty() && validRows)
			adapter.notifyDataSetChanged();
	}
	
	/**
	 * start all queued downloads
	 */	
	public static void startQueuedDownloads()
	{
		
		// Example: the limit is 2, one row is at status 2, and three rows with autoStart set have
		// statuses 3, 1 and 3. The first is launched, raising the count to 2, and the other two
		// are skipped.
		activeCount=countDownloading();
		
		
		Download todownload;
		for (int i = 0; i < adapter.getCount(); i++)
		{
			DownloadRow rtoCheck = (DownloadRow)adapter.getItem(i);
			todownload = (Download)rtoCheck.get("download");
			// Status 3 rows go straight to launch, while status 1 rows go through startDownload,
			// which halts and requeues them.
			if (todownload.status==3  && (todownload.autoStart || queueActive))
			{				
										
				if (activeCount < PSettingsManager.downloadCount(currentActivity))
				{
					todownload.launch();					
					activeCount++;
				}				
			}			
			else if (todownload.status==1 && (todownload.autoStart || queueActive))		
			{
									
				if (activeCount < PSettingsManager.downloadCount(currentActivity))
				{
					startDownload(i);					
					activeCount++;
				}				
			}
		}
		
	}
	
	/**
	 * How many active downloads
	 * @return number of active downloads
	 */		
	public static int countDownloading()
	{
		int counter=0;
		// Counts only status 2 rows and has no null guard, so adapter must already be set.
		for (int i = 0; i < adapter.getCount(); i++)
		{
			DownloadRow rto = (DownloadRow)adapter.getItem(i);
			Download todownload = (Download) rto.get("download");
			if (todownload.status==2)  counter++;
		}
		
		return counter;
	}
	
	static void showDownloadFailedToast()
	{
		(toast = Toast.makeText(currentActivity.getApplicationContext(),
				"Download failed\nRefresh your page and try downloading in \"Normal Mode\"",
				Toast.LENGTH_LONG)).setGravity(Gravity.TOP, 0, 0);
		toast.show();
	}
	
	private static void resetAll()
	{
			
		
		Download download;
		for (int i = 0; i < adapter.getCount(); i++)
		{
			DownloadRow rtoCheck = (DownloadRow)adapter.getItem(i);
			download = (Download)rtoCheck.get("download");
			// Every row not at status 2, completed ones included, is halted and set to status 1,
			// which startQueuedDownloads later starts via startDownload.
			if (download.status!=2) 
			{
				download.halt();				
				download.setStatus(1);
					
			}
		}
			
		adapter.notifyDataSetChanged();
				
		
	}
	
	private static void cancelAll()
	{               
		queueActive=false;
		// cancelDownload never removes rows, so a forward walk over positions stays valid.
		for (int i = 0; i < adapter.getCount(); i++)
		{								
			cancelDownload(i);
		}					
	}
	
	/**
	 * Load downloads from database.
	 *
	 */
	private void loadDownloads() 
	{
						
		// Replaces the list contents with the downloads table rows whose STATUS is 3, 2, 5 or 1.
		// The select order fixes the cursor indexes 0 to 7 read below.
		rows.clear();
				
		DownloadDatabase db = new DownloadDatabase(context);
        
		String query = "select URL_PATH , LOCAL_DIR , "
		+"BASEFILENAME , MAX_DOWNLOADERS, "
		+"STATUS, FILE_SEQ, "
		+"SIZE, PROGRESS "+
		" from downloads where STATUS"+
		" in ( 3 , 2 , 5 , "+
		"1  ) ;";
					
		// open DB in write mode
		queuedDownloads = new ArrayList();
		SQLiteDatabase database = db.getWritableDatabase();			    
		Cursor cursor = database.rawQuery(query, null);
				
		//extract data
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast())
		{
	    	String  url = cursor.getString(0);
	    	String outputdir = cursor.getString(1);
	    	String baseFileName =cursor.getString(2);
	    	int maxDownloaders = cursor.getInt(3);
	    	int status= cursor.getInt(4);
	    	// A stored status 2 is loaded as 3, so right after loading countDownloading finds
	    	// nothing active.
	    	if (status==2) status= 3;
	 		int fileSeq= cursor.getInt(5);
	 		int fileSize= cursor.getInt(6);
	 		int difference= cursor.getInt(7);
	    	// The cursor moves on only after all eight columns of the current row are read.
	    	cursor.moveToNext();
	    	
	    	// create download
	    	Download d = new Download(	currentActivity,
	    								outputdir,
	    								baseFileName,
	    								maxDownloaders,
	    								url,
	    								status,
	    								null,
	    								fileSeq,
	    								fileSize,
	    								difference,
	    								false);
											
			// Downloads are collected first and turned into rows only after the cursor and
			// database are closed.
			queuedDownloads.add(d);
					
		}
			
		
		// close db
		cursor.close();
		database.close();
		db.close();
		
		Download d=null;

			
		// add to UI list
		if (queuedDownloads!=null && !queuedDownloads.isEmpty()) 
		{
			ListIterator i=queuedDownloads.listIterator();

						
			scratchList.clear();

			while (i.hasNext())
			{
				d = (Download)i.next();
								
				//add to list
				DownloadRow rto = new DownloadRow();
				// Loaded rows get only the "filename" and "download" keys.
				rto.put("filename", d.fileName);
				rto.put("download",d);
				rows.add(rto);
		
				
			}
		}
				
			}
	
	private static void applyKeepScreenOn()
	{
		// Reads screenOnPref through SettingsManager; the call does nothing when listView is not
		// yet set.
		boolean keepScreenOn=SettingsManager.isScreenOn(currentActivity);
		
		if (listView != null)
			listView.setKeepScreenOn(keepScreenOn);
	}
	
	
	private void removeAll()
	{
		queueActive=false;
		// Walks backwards because removeDownload removes row i; the final clear and notify cover
		// whatever is left.
		for (int i=adapter.getCount()-1;i>=0;i--)
		{
			adapter.getItem(i);
			removeDownload(i);
		}
		rows.clear();
		adapter.notifyDataSetChanged();
					
	}
	
	private void releaseLocks()
	{
		// Each lock is released only if it was created and is held. Both locks are not reference
		// counted, so one release frees them.
		if (wakeLock != null && wakeLock.isHeld())
		{
			AppLog.log(logTag, "Release wake lock...");
			wakeLock.release();
		}
		if (wifiLock != null && wifiLock.isHeld())
		{
			AppLog.log(logTag, "Release wifi lock...");
			wifiLock.release();
		}
	}
	//ads
	@Override
	public final void a() {	AppLog.log("Adlistener","receive");}
	/**
	 * Each AdListener callback here only writes a log line.
	 */
	@Override
	public final void b() {	AppLog.log("Adlistener","fail receive");}
	@Override
	public final void c() {	AppLog.log("Adlistener","present screen");}
	@Override
	public final void d() {	AppLog.log("Adlistener","dismiss screen");}
	@Override
	public final void e() {	AppLog.log("Adlistener","leave app");}
	
	public final void pollStatus() {
		// Posts 1009 every 3 seconds until paused is set, and stops at the first check after that.
		// An interrupt is logged and the loop goes on.
		while (!paused) 
		{				
		   AppLog.sendMessage(handler, 1009);		   	       
	       try {
			Thread.sleep(3000);
		} catch (InterruptedException ex) {
			Logger.getLogger(TurboDownloadManager.class.getName()).log(Level.SEVERE, null, ex);
		}	
		}
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);				
		// Runs on any result, including the settings screen started with request 1001.
		applyKeepScreenOn();
	}
	
	@Override
	public void onBackPressed()
	{
		 				
		// When fromSource is "turbod", every prompt is skipped and the parent is finished.
		// Otherwise, while something downloads, exitAction 1 asks, 2 pauses and then finishes, and
		// 3 moves the parent task to the back. Any other case finishes the parent.
		if (TurboDownloadManager.fromSource==null || !TurboDownloadManager.fromSource.equals("turbod"))
		{	
			if (isDownloading() && PSettingsManager.exitAction(context)==1){
				 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            builder.setTitle("Exit?");
		            builder.setMessage("Pause downloads and Exit?");
		            AlertDialog dialog = builder.create();
		            dialog.setButton("Yes, Exit", new ExitConfirmListener(this));
		            dialog.setButton2("No, work in the background", new BackgroundConfirmListener(this));
		            dialog.show();
		            return;
					}
		
			if (isDownloading() && PSettingsManager.exitAction(context)==2)
								pauseDownloading();
			else if (isDownloading() && PSettingsManager.exitAction(context)==3)
			{
				
				// The hosting parent activity, not this one, is finished or sent to the back.
				Activity myApp = this.getParent();
				myApp.moveTaskToBack(true);
				return;				
			}
		}
		Activity myApp = this.getParent();
		myApp.finish();				
			
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{		
		
		AdapterView.AdapterContextMenuInfo menuInfo =(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();		
		// The long-pressed position is used both as an index into rows and as an adapter position.
		String filename = ((DownloadRow)rows.get(menuInfo.position)).get("filename").toString();
		
		Download download = (Download)((DownloadRow)rows.get(menuInfo.position)).get("download");
		
		switch (item.getItemId())
		{
		
			case 6:
				removeDownload(menuInfo.position);
				return true;
				
			case 5:
				cancelDownload(menuInfo.position);
				return true;
				
			case 4:
				{	
				DownloadRow rto = (DownloadRow)adapter.getItem(menuInfo.position);
				
				int d = countDownloading();
				Download todownload = (Download)rto.get("download");
				// Launches only rows at status 3 or 5, and only while fewer rows than the limit
				// are at status 2.
				if ((todownload.status==3 || todownload.status==5) && d<PSettingsManager.downloadCount(currentActivity))
														todownload.launch();
				}		
				
				return true;
				
			case 2:	
				 		
					// The result of resumeIfAllowed is ignored here.
					resumeIfAllowed(menuInfo.position);
																
						return true;						
				
			case 3:
				DownloadRow rto = (DownloadRow)adapter.getItem(menuInfo.position);
				Download todownload = (Download)rto.get("download");
				if (todownload.status==2){
					todownload.pause();
					adapter.notifyDataSetChanged();
				}
				return true;
				
			case 1:
			{
				
				int id=menuInfo.position;
				DownloadRow row1 = (DownloadRow)rows.get(id);
				Download todownload1 = (Download)row1.get("download");
				// Sharing and opening act only on rows at status 4; other rows are ignored.
				if (todownload1.status==4) {
					FileActions.shareFile(context,todownload1);
					
				}
			}
    		
			return true;
			
			case 0:
			{
					DownloadRow row =(DownloadRow)adapter.getItem(menuInfo.position);
					Download todownload1 = (Download)row.get("download");
					if (todownload1.status==4) {
						FileActions.openFile(context, todownload1);
					}
			}
			return true;
    		
				
			case 18:
			{
				AlertDialog renameDialog = new AlertDialog.Builder(this).create();
				renameDialog.setTitle("Rename File");
				EditText renameEditText = new EditText(this);
				renameEditText.setText(download.fileName);
				renameEditText.setEnabled(true);
				renameEditText.setVisibility(View.VISIBLE);
				renameEditText.setSingleLine();
				
				renameDialog.setView(renameEditText);

				// The text watcher and the OK listener share the same EditText and Download.
				renameEditText.addTextChangedListener(new RenameTextWatcher(download,renameEditText,renameDialog));

				renameDialog.setButton("OK", new RenameOkListener(this,renameEditText,download));
				renameDialog.setButton2("Cancel", new RenameCancelListener(this));
				renameDialog.show();
			}
			return true;
    		
			case 17:
				    					
				// The priority is set before resumeIfAllowed, so it is in place if the download
				// starts now.
				download.priority=1;
				resumeIfAllowed(menuInfo.position);
				
				return true;
				
			default:
				return false;
		}
	}
	
	@Override
	   public void onCreate(Bundle savedInstanceState)
	   {
		super.onCreate(savedInstanceState);
		// Set before anything else so the static helpers called below have a context.
		currentActivity=this;
		
		if (handler == null) handler = new MessageHandler(this);		
		// The same ads preference later decides whether an ad view is added to the layout.
		if (PSettingsManager.isAdsDisabled(context)) layoutId=R.layout.download_list;
		else layoutId=R.layout.download_list_ads;			
		rowLayoutId=R.layout.file_row;	
					
		listViewId=R.id.list;
		fileNameViewId=R.id.FILE_NAME;			
		
		
		setContentView(layoutId);
		
		listView = (ListView)findViewById(listViewId);
		listView.setItemsCanFocus(false);
		listView.setOnItemClickListener(new ItemClickListener(this));
		listView.setOnCreateContextMenuListener(new ContextMenuListener());
		
		applyKeepScreenOn();
		// Loading happens only the first time; later instances reuse the static rows, so running
		// downloads keep their rows.
		if (rows==null) {
			rows =new ArrayList();
			loadDownloads();
		}
		
		// A new adapter over the same rows binds each row's "filename" to the FILE_NAME view.
		adapter = new DownloadAdapter(	this,
				rows,
				rowLayoutId,
				new String[]        { "filename"},				
				new int[]           { fileNameViewId});
			
		listView.setAdapter(adapter);
		
		listView.setItemsCanFocus(false);
		
		listView.setFastScrollEnabled(true);
				
		try{
			
			ProgressDialog PD =null;
			PD.dismiss();			
			}
		catch (Exception k){}
		
		
		refreshList();
		PackageInfo pi=null;
		//check license
		try {
						
			pi = getPackageManager().getPackageInfo(this.getClass().getPackage().getName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		LicenseChecker license =new LicenseChecker();				
		// The about dialog is shown only when verify returns true, with the HELP and COPYING
		// assets as its text.
		if (license.verify(this, appKey,this.getClass().getPackage().getName()))
		{
			String title= "Turbo Download Manager v"+pi.versionName;
			Handler h=this.handler;			
			String pname=this.getClass().getPackage().getName();			
			try {				
				getPackageManager().getPackageInfo(pname, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}			
				
				FileActions files = new FileActions();
				try {
							AppLog.showAbout(title,files.readAsset(this, "HELP"),files.readAsset(this, "COPYING"), h);
				} catch (IOException ex) {
					Logger.getLogger(LicenseChecker.class.getName()).log(Level.SEVERE, null, ex);
				}

			
		}
		
		//ads		
		if (!PSettingsManager.isAdsDisabled(context))
		{
			
			// Create the adView
			adView = new AdView(this, AdSize.a, "YOUR_AD_UNIT_ID");
			adView.setAdListener(this);

			// Initiate a generic request to load it with an ad
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);

			// Add the adView to it
			RelativeLayout mylayout = (RelativeLayout) findViewById(R.id.main_layout);
			// A 75-pixel SurfaceView is added at the bottom before the ad view, so the later-added
			// ad view is drawn over it, centred.
			RelativeLayout.LayoutParams params21 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 75);
			params21.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, mylayout.getId());

			SurfaceView myview = new SurfaceView (this);

			mylayout.addView(myview, params21);

			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.CENTER_HORIZONTAL, mylayout.getId());
			params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, mylayout.getId());

			mylayout.addView(adView, params2);

			
		}
		
		
		
   }		
	
		
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Setting paused ends the poll loop at its next check; any held locks are released.
		paused=true;
		releaseLocks();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// These ids match onPrepareOptionsMenu: 12 Help, 11 Settings, 13 Quit, 16 Add Download, 8
		// Cancel All, 10 Reset/Enqueue All, 7 Start/Resume Queue, 15 Remove All and 9 Pause All.
		if (item.getItemId() == 12)
		{
						
			PackageInfo pi=null;
			try {
				pi = getPackageManager().getPackageInfo(this.getClass().getPackage().getName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			FileActions files = new FileActions();
			String help;
			try {
				help = files.readAsset(context, "HELP");
				AppLog.showHelp("Turbo Download Manager v"+pi.versionName, help, handler);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
					        
		}
		
		else if (item.getItemId() == 11)
		{
			Intent intent = new Intent(getBaseContext(), PSettingsManager.class);			
			startActivityForResult(intent, 1001);
		}
		
		else if (item.getItemId()== 13)
		{
			onBackPressed();						
		}
		
		else if (item.getItemId()== 16)
		{
			
			Intent intent = new Intent(getBaseContext(), NewActivity.class);
			Activity activity=context;
			String state = Environment.getExternalStorageState();
	    	
	    	
	    	
			// Adding a download needs mounted external storage; otherwise a toast is shown and
			// nothing is started.
			if (Environment.MEDIA_MOUNTED.equals(state) == false) 
	    	{
				Toast.makeText(activity.getApplicationContext(),
							"Error: SD card is not mounted",
						Toast.LENGTH_LONG).show();
				return true;
	    	}
			
	    	try {
	    		//add extra so it will display on the add new download view
		    	Bundle bundle=new Bundle();
				// An empty url extra is passed to the new-download screen.
				bundle.putString("url","");	
				
				intent.putExtras(bundle);			
				activity.startActivityForResult(intent,1003);
				
	    	}
			catch(Exception e)
			{}
			
		}
		
		
		
		else if (item.getItemId() == 8)cancelAll();
		else if (item.getItemId() == 10)        		resetAll();
		else if (item.getItemId() == 7)        		AppLog.sendMessage(handler,1010);
		else if (item.getItemId() == 15)        		removeAll();
		else if (item.getItemId() == 9)					pauseDownloading();
		
		// Returns true for every id, even ones not handled above.
		return true;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();		
		AppLog.log(logTag, "Acquiring wifi lock...");

		//make sure we won't lose connections due to deep sleep etc...
  		if (wakeLock == null)
  		{
  			// Both locks are created once and set not reference counted. They stay held until
  			// releaseLocks runs in onResume or onDestroy.
  			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
  			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TURBODM");
  			wakeLock.setReferenceCounted(false);
  		}
  		//even acquire wifi lock...
  		if (wifiLock == null)
  		{
				WifiManager wifiManager =  (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				wifiLock = wifiManager.createWifiLock("lock");
				wifiLock.setReferenceCounted(false);
  		}

  		if (!wakeLock.isHeld())
  		{
  			AppLog.log(logTag, "Acquire wake lock...");
  			wakeLock.acquire();
  		}
  		if (!wifiLock.isHeld())
  		{
  			AppLog.log(logTag, "Acquire wifi lock...");
  			wifiLock.acquire();
  		}

		//stop polling status.
		paused=true;
	}
	
	
	@Override
	   public boolean onPrepareOptionsMenu(Menu menu)
	   {
	      // The menu is rebuilt from scratch each time it is prepared.
	      menu.clear();
	      
	      MenuItem item = menu.add(0, 16, 0, "Add Download");
	      item.setIcon(android.R.drawable.ic_menu_add);
	      
	      item = menu.add(0, 7, 0, "Start/Resume Queue");
	      item.setIcon(android.R.drawable.ic_menu_recent_history);
	      
	      item = menu.add(0, 9, 0, "Pause All");
	      item.setIcon(android.R.drawable.ic_media_pause);
	      
	      item = menu.add(0, 8, 0, "Cancel All");
	      item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	      
	      item = menu.add(0, 15, 0, "Remove All");
	      item.setIcon(android.R.drawable.ic_menu_delete);
	      
	      item = menu.add(0, 10, 0, "Reset/Enqueue All");
	      item.setIcon(android.R.drawable.ic_menu_rotate);
	      
	      item = menu.add(0, 11, 0, "Settings");
	      item.setIcon(android.R.drawable.ic_menu_preferences);
	      
	      item = menu.add(0, 12, 0, "Help");
	      item.setIcon(android.R.drawable.ic_menu_help);
	      
	      item = menu.add(0, 13, 0, "Quit");
	      item.setIcon(android.R.drawable.ic_lock_power_off);

	      return true;
	   }
	
	
	
	@Override
	   public void onResume()
	   {		
		super.onResume();
		
				
		
		// A poll thread is started only when none exists or paused was set; paused is cleared
		// first so the new loop runs.
		if (pollThread==null || paused) 
		{	
			paused=false;
			pollThread = new Thread(new StatusPollTask(this));
			pollThread.setPriority(Thread.MIN_PRIORITY);//play nice...
			pollThread.start();

			
					
		}
		
				// refresh view
    
	    Download download = null;
		
	    // A pending task is taken only while processed is false; marking it processed below keeps
	    // it from being taken again on the next resume.
	    if (TurboDownloadManager.downloadTask != null && !TurboDownloadManager.downloadTask.processed)
	    	download = TurboDownloadManager.downloadTask;
	    
	    // Status -1 marks a new request. A URL already listed gets a toast and status -2, while a
	    // new one is set to 1 and appended.
	    if(download != null && download.status == -1) 
	    {
	    														
	    	Download dup = findDuplicate(download);
	    	if (dup == null)
			{
				download.setStatus(1);
			
				//add to list
				DownloadRow rto = new DownloadRow();
				rto.put("filename", download.fileName);
				rto.put("time", "" + download.addedTime);
				rto.put("download",download);			
				rows.add(rto);
				adapter.notifyDataSetChanged();
								
				// needed to update the view on quick downloads
				ListRefreshTask refreshTask = new ListRefreshTask();
				// Posting the refresh puts one more list update on the view's queue after the row
				// is added.
				listView.post(refreshTask);
										
				
				// newly added download auto start
				if (PSettingsManager.downloadMode(context)==1)
                {
                    // With downloadMode 1 the new row gets autoStart and may start at once if
                    // under the limit.
                    download.autoStart=true;
                    resumeIfAllowed(rows.indexOf(rto));
                   
                }
				
				//go background?
	    		if (PSettingsManager.isBackgroundEnabled(context)&& !download.backgroundHandled)
	    		{
	    			// With the background preference on, the parent is finished when the request
	    			// came from "turbod", and otherwise moved to the back.
	    			if (TurboDownloadManager.fromSource!=null && TurboDownloadManager.fromSource.equals("turbod"))
	    				{
	    					Activity myApp = this.getParent();					
		    				myApp.finish();
	    				}
	    			else
	    				{
	    					Activity myApp = this.getParent();					
		    				myApp.moveTaskToBack(true);
	    				}
	    			download.backgroundHandled=false;
	    		}
			}
	    	else
	    	{
	    		AppLog.showToast(context, "Download already in the queue ");	    		
	    		download.setStatus(-2);
	    		
	    		if (PSettingsManager.isBackgroundEnabled(context)&& !download.backgroundHandled)
	    			if (TurboDownloadManager.fromSource!=null && TurboDownloadManager.fromSource.equals("turbod"))
	    				{
	    					Activity myApp = this.getParent();					
		    				myApp.finish();
	    				}
	    			else
	    				{
	    					Activity myApp = this.getParent();					
		    				myApp.moveTaskToBack(true);
	    				}
	    		download.backgroundHandled=false;
	    		
	    	}
	    }
	    if(download != null) 
	    	{
	    		download.processed = true;
	    	}
	    	if (adapter != null)
	    		adapter.notifyDataSetChanged();
	   
	    	
	    	// Coming back to the foreground drops the locks taken in onPause, and keep-screen-on
	    	// is applied again for the new view.
	    	releaseLocks();
			// if this is a re-created activity like when going from portrait to landscape we need to force the screen on again. 
		    applyKeepScreenOn();
	   }
	
}
