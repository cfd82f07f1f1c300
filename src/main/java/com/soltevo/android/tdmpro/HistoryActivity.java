/*
 * Shows a list of downloads read from the download database whose STATUS is 4, and lets the user
 * view, open, restart, delete or rename each entry, or sort and refresh the list. onCreate builds
 * the ListView and calls loadDownloads. loadDownloads queries the database, wraps each Download in
 * a DownloadRow keyed by filename, download and date, and binds the rows through a RowAdapter. The
 * sort methods then reorder that same rows list in place and notify the adapter. The sort flags
 * are static, so they persist across instances within the process, and back navigation finishes or
 * backgrounds the parent activity.
 */
package com.soltevo.android.tdmpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.soltevo.android.utils.AppLog;
import com.soltevo.android.utils.FileHelper;
import com.soltevo.android.utils.RowAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
* The Class HistoryActivity -- Lists the downloads stored in the history database.
* Opened when history tab is clicked  
*
* @see Activity
*/
public class HistoryActivity extends  Activity {

	/** The Constant sortByDate. */
	public static boolean sortByDate = false;
	
	/** The Constant sortByName. */
	public static boolean sortByName = true;
	
	/** The last sort was date. */
	private static boolean lastSortWasDate = true;
	
	/** The turbod tag. */
	String turbodTag = "TURBOD";
	/** The tag. */
	String tag = "HistoryActivity";

	/** The activity. */
	public Activity activity;
	
	/** The selected items. */
	private ArrayList selectedItems = new ArrayList();

	// Resource Id Values
	/** The list layout id. */
	private int listLayoutId;
	
	/** The row layout id. */
	private int rowLayoutId;
	
	/** ID of ListView component. */
	private int listViewId;
	
	/** ID of View component. */
	private int nameViewId, dateViewId;

	/** The rows. */
	private ArrayList rows;
	
	/** The name comparator. */
	private Comparator nameComparator;
	
	/** The date comparator. */
	private Comparator dateComparator;
	
	/** The list view. */
	private ListView listView;
	
	/** The adapter. */
	SimpleAdapter adapter;
	
	/** The downloads. */
	private ArrayList downloads;


	/**
	 * Instantiates a new history activity.
	 */
	public HistoryActivity() {
		// The comparators are built once per instance and reused by every sort call.
		activity = this;
		nameComparator = new NameComparator();
		dateComparator = new DateComparator();
	}

	/** Update screen on. */
	private void updateScreenOn() {
		// Reads the keep-screen-on setting on each call, so a change made on the settings screen
		// takes effect on resume or on return from it.
		boolean on = SettingsManager.isKeepScreenOn(this.activity);
		if (listView != null)
			listView.setKeepScreenOn(on);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.listLayoutId = R.layout.history_list;
		this.rowLayoutId = R.layout.history_file_row;
		
		this.listViewId = R.id.list;
		
		this.nameViewId = R.id.FILE_NAME;
		this.dateViewId = R.id.FILE_DATE;
		
		// The layout must be set before findViewById, or listView would be null and the listener
		// calls below would throw.
		setContentView(listLayoutId);

		listView = (ListView) this.findViewById(listViewId);
		listView.setItemsCanFocus(false);

		updateScreenOn();

		listView.setOnItemClickListener(new ItemClickListener2(this));

		listView.setOnCreateContextMenuListener(new ContextMenuListener2());

		// rows must exist before loadDownloads, which clears and fills it, and before either sort
		// method runs.
		rows = new ArrayList();
		loadDownloads();
		
		// lastSortWasDate is static, so the last chosen ordering is reapplied when the activity is
		// recreated within the same process.
		if (lastSortWasDate)
			sortByDate(sortByDate);
		else
			sortByDate(sortByName);
	}

	/**
	 * Sort by name.
	 *
	 * @param sortMode the sort mode
	 */
	private void sortByName(boolean sortMode) {

		// This only records sortMode in the static flag. The rows list is sorted in place, and the
		// adapter, which is null until loadDownloads has bound at least one row, is then notified.
		sortByName = sortMode;

		Collections.sort(rows, dateComparator);

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (listView != null) {
			// Scrolls back to the top so the reordered list starts at its first entry.
			listView.setSelection(0);
		}
	}

	/**
	 * Sort by date.
	 *
	 * @param sortMode the sort mode
	 */
	private void sortByDate(boolean sortMode) {

		// This mirrors sortByName: it stores the flag, sorts rows in place and refreshes the
		// adapter and selection when they exist.
		sortByDate = sortMode;
		Collections.sort(rows, nameComparator);
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (listView != null) {
			listView.setSelection(0);
		}
	}
	
	/**
	 * Loads list of downloads from existing database.
	 */
	private synchronized void loadDownloads() {

		// Clearing first makes Refresh replace the list rather than append duplicate rows.
		rows.clear();
		DownloadDatabase db = new DownloadDatabase(activity);

		ProgressDialog progressDialog = null;

		// The column order here fixes the cursor indexes 0 to 8 read below, so adding or
		// reordering columns means updating those getX calls. Only rows whose STATUS equals 4 are
		// selected.
		String selectString =
				"select " + "URL_PATH" + " , " + "LOCAL_DIR" +  " , "  + "BASEFILENAME" + " , " 
				+ "MAX_DOWNLOADERS" + ", "  + "STATUS" + ", "  + "LAST_UPDATED" + ", "+ "FILE_SEQ" 
				+ ", "  + "SIZE" + ", "  + "PROGRESS" + " " + " from " + "downloads" + " where "
				+ "STATUS" + " in ( " + 4 + " , " + 4  + " ) " + ";";

		Download down;
		ArrayList downloads = new ArrayList();
		SQLiteDatabase database = db.getWritableDatabase();

		Cursor cursor = database.rawQuery(selectString, null);

		// On an empty result moveToFirst leaves the cursor after the last row, so the loop body
		// never runs.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			String url = cursor.getString(0);
			String dir = cursor.getString(1);
			String fileName = cursor.getString(2);
			int maxDownloaders = cursor.getInt(3);
			int status = cursor.getInt(4);
			String lastUpdated = cursor.getString(5);
			int fileSeq = cursor.getInt(6);
			int size = cursor.getInt(7);
			int progress = cursor.getInt(8);

			// Advancing before building the Download is harmless because every column has already
			// been copied into locals.
			cursor.moveToNext();

			// Each Download is bound to QueueActivity.currentActivity rather than to this
			// activity.
			down = new Download(QueueActivity.currentActivity, dir, fileName, maxDownloaders, url , status, lastUpdated, fileSeq, size, progress, false);

			downloads.add(down);
		}

		// The cursor and database are closed before the rows are built, and nothing below reads
		// from them.
		cursor.close();
		database.close();

		this.downloads = downloads;

		db.close();

		// Fill rows with the loaded downloads
		if (downloads != null && downloads.isEmpty() == false) {
			Iterator it = downloads.iterator();
			selectedItems.clear();
			DownloadRow row;
			while (it.hasNext()) {
				Download download = (Download) it.next();

				row = new DownloadRow();
				row.put("filename", download.fileName);
				
				row.put("download", download);
				row.put("date", download.lastUpdated);

				rows.add(row);
			}
			// The keys filename and date map by position to the name and date views. Each row also
			// carries its Download under the key download for the context menu. When no rows
			// match, no new adapter is created, so any earlier adapter stays set.
			adapter = new RowAdapter(this, rows, rowLayoutId, new String[] { "filename",  "date"}, new int[] {
					nameViewId, dateViewId});

			listView.setAdapter(adapter);
			listView.setItemsCanFocus(false);
			listView.setFastScrollEnabled(true);

			try {
				progressDialog.dismiss();
			} catch (Exception ex) {

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateScreenOn();

	}

	@Override
	public void onPause() {
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The exit prompts apply only when the activity was not launched from the turbod source;
		// otherwise the parent is finished directly.
		if( TurboDownloadManager.fromSource == null || (!TurboDownloadManager.fromSource.equals("turbod")) ) {
			// Exit action 1 asks the user. Action 2 pauses all downloads and then falls through to
			// finish the parent. Action 3 moves the task to the back without finishing. With no
			// active downloads, or any other action value, the parent is finished.
			if (QueueActivity.isDownloading() && PSettingsManager.getExitAction(this.activity) == 1) {

				// Open Alert Dialog box and ask to confirm pausing or
				// working in the background.

				AlertDialog quitWithConfirm = new AlertDialog.Builder(this).create();
				quitWithConfirm.setTitle("Exit?");
				quitWithConfirm.setMessage("Pause all downloads and Exit?");
				quitWithConfirm.setButton("Yes, Exit", new ExitConfirmListener2(this));
				quitWithConfirm.setButton2("Work in the background", new BackgroundExitListener(this));
				quitWithConfirm.show();
				return;
			} else if (QueueActivity.isDownloading() && PSettingsManager.getExitAction(this.activity) == 2) {

				// Do not ask. Pause all downloads
				QueueActivity.pauseDownloading();
			} else if (QueueActivity.isDownloading() && PSettingsManager.getExitAction(this.activity) == 3) {

				// Send downloads to background
				((Activity) getParent()).moveTaskToBack(true);
				// Returning here keeps the parent activity alive in the background.
				return;
			}
		}
		((Activity) getParent()).finish();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		updateScreenOn();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// info.position indexes both rows and the adapter, so the two must stay in the same order.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final Download download = (Download) ((DownloadRow) rows.get(info.position))
		.get("download");

		switch (item.getItemId()) {

		case 0: {
			int position = info.position;
			DownloadRow downloadRow = (DownloadRow) adapter.getItem(position);
			Download download2 = (Download) downloadRow.get("download");
			FileHelper.viewFile(this.activity, download2);

			return true;
		}
		case 1: {

			int position = info.position;
			DownloadRow downloadRow = (DownloadRow) adapter.getItem(position);
		Download	download2 = (Download) downloadRow.get("download");
			
			FileHelper.openFile(this.activity, download2);
			return true;
		}
		case 2: {

			int position = info.position;

			if (adapter != null) {

				DownloadRow downloadRow = (DownloadRow) adapter.getItem(position);
				Download download2 = (Download) downloadRow.get("download");
				// Hands the download to the manager through a static field, marks it for restart
				// with status -1, and then switches to the first tab.
				TurboDownloadManager.downloadTask = download2;
				download2.restart = true;
				download2.setStatus(-1);

				if (TurboDownloadManager.tabHost != null) {
					TurboDownloadManager.tabHost.setCurrentTab(0);
				}
			}
			return true;
		}
		case 3: {

			int position = info.position;
			DownloadRow downloadRow = (DownloadRow) adapter.getItem(position);
			Download download2 = (Download) downloadRow.get("download");
			DownloadDatabase db = new DownloadDatabase(this.activity);
			// The database entry is removed first, then the row at the same position, and the
			// adapter is notified so the list drops that entry.
			db.deleteDownload(download2);
			db.close();
			rows.remove(position);
			adapter.notifyDataSetChanged();
			return true;
		}
		case 4: {
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("Rename File");
			final EditText field = new EditText(this);
			field.setText(download.fileName);
			field.setEnabled(true);
			field.setVisibility(View.VISIBLE);
			field.setSingleLine();
			alert.setView(field);
			// The watcher and the OK listener receive the same field and download, so the rename
			// applies to the long-pressed row.
			field.addTextChangedListener(new RenameTextWatcher2(download, field, alert));
			alert.setButton("OK", new RenameOkButtonListener(this, field, download));
			alert.setButton2("Cancel", new RenameCancelButtonListener(this));
			alert.show();
			return true;

		}
		}
		
		return false;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs every time the menu is shown, so clearing first keeps items from being added
		// twice.
		menu.clear();
		
		menu.add(0, 18, 0, "Refresh").setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, 15, 0, "Clear History").setIcon(android.R.drawable.ic_menu_delete);
		menu.add(0, 16, 0, "Sort by Name").setIcon(android.R.drawable.ic_menu_sort_alphabetically);
		menu.add(0, 17, 0, "Sort by Date").setIcon(android.R.drawable.ic_menu_sort_by_size);
		menu.add(0, 11, 0, "Settings").setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 12, 0, "Help").setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, 13, 0, "Quit").setIcon(android.R.drawable.ic_lock_power_off);
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The item ids match those added in onPrepareOptionsMenu: 18 refresh, 15 clear history, 16
		// and 17 sort, 11 settings, 12 help, 13 quit.
		if (item.getItemId() == 12) {
	        
	        PackageInfo pInfo = null;
	        try {
	            pInfo = getPackageManager().getPackageInfo(this.getClass().getPackage().getName(), PackageManager.GET_META_DATA);
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }
			new FileHelper();
			try {
				AppLog.showMessage("Turbo Download Manager v"+pInfo.versionName, FileHelper.readText(this.activity,"HELP"), messageHandler);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (item.getItemId() == 11) {
			// Uses request code 1001; onActivityResult reapplies the keep-screen-on setting when
			// the settings screen closes.
			Intent intent = new Intent(getBaseContext(), PSettingsManager.class);

			// Intent opens option screen and when activity closes it
			startActivityForResult(intent, 1001);

			// Quit Menu option
		} else if (item.getItemId() == 13) {
			this.onBackPressed();
		}else if (item.getItemId() == 15) {
        	DownloadDatabase db = new DownloadDatabase(this.activity);
	        // Deletes every stored download, then empties the in-memory list so the screen matches
	        // the database.
	        db.deleteAll();
	        db.close();
	        if(rows != null) rows.clear();
	        if(adapter != null) adapter.notifyDataSetChanged();
		}else if (item.getItemId() == 16) {
        	// Each press flips the stored flag and records name as the ordering for the next
        	// onCreate.
        	lastSortWasDate = false;
			if (sortByName)
				sortByName(false);
			else sortByName(true);
		}else if (item.getItemId() == 17) {
        	// Each press flips the stored flag and records date as the ordering for the next
        	// onCreate.
        	lastSortWasDate = true;
			if (sortByDate)
				sortByDate(false);
			else sortByDate(true);
		}else if (item.getItemId() == 18) {
			// Reloads from the database, replacing the adapter when at least one row is found.
			loadDownloads();
		}
		return true;
	}

	// Handler for the help message dialog box
	private Handler messageHandler = new MessageHandler2(this);	
}
