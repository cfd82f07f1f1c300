/*
 * Main tabbed screen that hosts the Queue and History activities and turns launch intents into a
 * shared download task. onCreate builds the tabs and then hands the launching intent's extras to
 * handleExtras, and onNewIntent does the same for later intents. handleExtras keeps one static
 * Download in downloadTask, keeps it when the URL matches, and clears it for notification launches
 * or URL-less intents. showNotification posts a status notification whose intent carries the
 * download's notification id back as the "notif" extra. The static tabHost and activity are
 * assigned in onCreate, so handleExtras depends on onCreate having run first.
 */
package com.soltevo.android.tdmpro;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.TabHost;

public class TurboDownloadManager extends TabActivity {

    /**
     * Static so code outside this activity can switch tabs; it stays null until the first
     * onCreate.
     */
    public static TabHost tabHost;
    
	private  String fileBaseName;
    private  String localDir;
	
	private static String lastUrl;
	private boolean normalMode = false;

	public static Activity activity;
    
	public static Download downloadTask = null;
	private String logTag = "TurboDownloaderPro";
	
	private boolean hasUrl = true;
	
	public static String fromSource;
	
    /**
     * Checks run in a fixed order: a positive notification id wins over a URL. For example, extras
     * with notif=5 and a url clear downloadTask without creating a download.
     */
    private void handleExtras(Bundle extras) {
    	
		String url = null;
		String action = null;
		int notifID = -1;
		
		if (extras != null) {
			// Bundle.getInt returns 0 for a missing key, so intents without "notif" fail the later
			// > 0 test and are not treated as notification launches.
			notifID = extras.getInt("notif");
			action = extras.getString("action");
			url = extras.getString("url");
			fromSource = extras.getString("from");
			normalMode = extras.getBoolean("mode");
			fileBaseName= extras.getString("filebasename");
			localDir = extras.getString("localDir");
		}
		
		if (url != null ) {
			hasUrl = true;
		} else {
			hasUrl = false;
		}
		
		if (notifID > 0) {
			// Launched from a notification
			downloadTask = null;
			TurboDownloadManager.tabHost.setCurrentTab(0);
			
		}else if (hasUrl&&(url != null)) {
			url = url.toString();
			lastUrl = url;
			int accels;
			// Starts from the configured number of parallel blocks; normal mode then forces a
			// single block.
			accels = SettingsManager.getNumParallelBlocks(activity);
			if (normalMode) {
				com.soltevo.android.utils.LogUtils.log(logTag, "Download in Normal Mode");
				accels =1;
			}else {
				com.soltevo.android.utils.LogUtils.log(logTag, "Download in Accelerated Mode");				
			}
			
			// Reuse the pending download if it is for the same URL
			if ( downloadTask == null ||  ( ! downloadTask.url.equals(lastUrl ) ) ) {
				// Opening the same URL twice keeps the existing Download object and the settings
				// it was built with; a different URL replaces the static reference with a new
				// task.
				downloadTask = new Download( activity, localDir, fileBaseName, accels, lastUrl, -1, null, -1, 0, 0, normalMode);
	        }
						
			if (PSettingsManager.getLayoutMode(this) == 1) {
				TurboDownloadManager.tabHost.setCurrentTab(0);
			} else if (PSettingsManager.getLayoutMode(this) == 2) {
				TurboDownloadManager.tabHost.setCurrentTab(0);
			} else {
				TurboDownloadManager.tabHost.setCurrentTab(0);
			}
		} else {
			downloadTask = null;
			TurboDownloadManager.tabHost.setCurrentTab(0);
		}
		
    }
	/**
	 * With separate notifications each download gets its own id; otherwise every download shares
	 * id 2, so only one notification is visible at a time.
	 */
	public static void showNotification(Download downloadTask, int action, String filepath, Activity activity,Intent intent){
		
		NotificationManager notificationManager2 = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);	    

	    // Make sure we cancel the previous notification
	    if ( PSettingsManager.isSeparateNotifications(activity) ){
	    	notificationManager2.cancel( downloadTask.notificationId );
			
	    	
	    } else {
	    	notificationManager2.cancel( 2 );
			
	    }
		String notificationMsg = filepath + " " + downloadTask.fileName;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(R.drawable.download1, notificationMsg, when);
		if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("soundNotifPref", false)) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		final Context context = activity.getApplicationContext();
		// When this intent reopens the activity, handleExtras sees this id as notif, and a
		// positive id clears downloadTask.
		intent.putExtra("notif", downloadTask.notificationId);
		// Action 4 adds the openFile action and dismisses on tap; action 2 leaves the notification
		// in place after a tap; any other action dismisses on tap.
		if (action == 4){
			intent.putExtra("action", "openFile");
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
		} else if (action == 2) {
		} else {
			notification.flags |= Notification.FLAG_AUTO_CANCEL;			
		}
		PendingIntent contentIntent = PendingIntent.getActivity(activity, 0,intent, 0);
		notification.setLatestEventInfo(context,"Turbo Download Manager",notificationMsg, contentIntent);

		if ( PSettingsManager.isSeparateNotifications(activity) ){
			notificationManager2.notify( downloadTask.notificationId, notification);
					
		} else {
			notificationManager2.notify( 2, notification);
					
		}
	
	}
	
    
    @Override
    protected void onDestroy() {
	super.onDestroy();
    }

    @Override
    public void onPause() {
	super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// moveTaskToBack keeps this activity alive in the background rather than finishing it.
	if (resultCode == 1004) {
    	// Exit request: send the app to the background
		moveTaskToBack(true);
    }
    }
    

	@Override
    public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);
	
	// Must be requested before any content is added, so it comes before the tabs are built.
	requestWindowFeature(Window.FEATURE_NO_TITLE);

	// Assigned before handleExtras, which passes this reference to SettingsManager and to the
	// Download constructor.
	activity = this;
	
	Intent intent = new Intent(this,TurboDownloadManager.class);

	Resources res = getResources(); // Resource object to get Drawables
	tabHost = getTabHost();  // The activity TabHost

	// New
	{
	Intent _intent = new Intent().setClass(this, NewActivity.class);
	}
	
	{
	//Queue
	Intent _intent = new Intent().setClass(this, QueueActivity.class);
	TabHost.TabSpec spec;
	spec = tabHost.newTabSpec("Queue").setIndicator("Queue", res.getDrawable(android.R.drawable.ic_menu_recent_history)).setContent(_intent);
	tabHost.addTab(spec);
	}
	
	{
	//History
	Intent _intent = new Intent().setClass(this, HistoryActivity.class);
	TabHost.TabSpec spec;
	spec = tabHost.newTabSpec("History").setIndicator("History", res.getDrawable(android.R.drawable.ic_menu_agenda)).setContent(_intent);
	tabHost.addTab(spec);
	}

   	 // Extras can be null; handleExtras then treats the launch as URL-less and clears
   	 // downloadTask.
   	 Bundle extras = getIntent().getExtras();
    handleExtras(extras);
	
}

    @Override
    public void onNewIntent(Intent intent) {
    	// setIntent is not called here, so getIntent still returns the original launch intent.
    	this.handleExtras(intent.getExtras());

    }

	@Override
	public void onResume() {
		super.onResume();
	}
    
}
