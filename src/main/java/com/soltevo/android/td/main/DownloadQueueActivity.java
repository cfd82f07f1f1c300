/*
 * Screen for the download queue: a list of rows, each a HashMap holding its DownloadTask2 under
 * "download", plus a toolbar, a navigation drawer, an options menu and a per-row popup menu.
 * onCreate installs the MessageHandler and posts init, which builds the views and hands list setup
 * to QueueRunnable 4 on the executor; initAdapter builds the DownloadListAdapter over
 * downloadItems. Options items go through handleMenuItem, mostly to showConfirmDialog and
 * CommandRunnable, whose Yes button hands the MenuCommand to DialogClickHandler. Popup items are
 * built in showContextMenu and carried out by ContextMenuItemAction. Bulk actions read
 * adapter.selectedItems before they clear the selection, and a low-priority worker thread keeps
 * the total speed current.
 */
package com.soltevo.android.td.main;

import app.ui.ErrorDialogRunnable;
import app.ui.QueueRunnable;
import app.ui.DownloadActionRunnable;
import app.ui.DownloadStateRunnable;
import app.ui.PreferenceUpdateTask;
import app.ui.FirstRunTask;
import app.ui.StartDownloadsRunnable;

import app.download.ui.DownloadOpener;
import app.download.ui.DownloadUi;
import app.util2.DownloadManager;
import app.dialog.ActionTask;
import app.downloads.DownloadListAdapter;
import app.downloads.DownloadViewHelper;
import app.thread.MainThread;
import app.file.FileUtils;
import app.util.DensityUtils;
import app.thumbnail.ImageLoader;
import icons.IconHelper;
import app.settings.Settings2;
import app.config.AppConfig;
import app.registry.ActivityRegistry;
import app.preferences.Preferences;
import app.prefs.PreferenceReader;
import progress.Segment;
import app.about.AboutDialogs;
import app.dialog2.DialogHelper;
import app.menu2.MenuCommand;
import app.menu.BaseActivity;
import app.browser.DialogDismissClickListener;
import app.browser.DialogCancelListener;
import app.browser.LanguageChangeRunnable;
import app.ui2.HelpDialogRunnable;
import app.ui2.DialogClickHandler;
import app.download.DownloadTask2;
import app.download.DownloadQueueManager;
import app.download.StringPair;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.view.SegmentedDownloadProgressBar;

import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlinx.coroutines.e0_2;

public class DownloadQueueActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
	/**
	 * Created in init under layoutLock and registered as the drawer listener; it is null until
	 * init has run.
	 */
	public ActionBarDrawerToggle drawerToggle = null;
	public Toolbar toolbar;
	/**
	 * Read and cleared by onResume, but only once listView exists; until then it stays set and a
	 * later onResume tries again.
	 */
	public static boolean needsRestart = false;
	public final Object lock = new Object();
	/**
	 * Guards the check-and-create of worker in startProgressThread, so two callers cannot both
	 * start a thread.
	 */
	public final Object threadLock = new Object();
	/**
	 * Held while init wires up the drawer toggle and the navigation menu.
	 */
	public final Object layoutLock = new Object();

	public DownloadListAdapter adapter;
	public ListView listView;
	/**
	 * rowViewId is the view id that the "filename" key binds to in initAdapter; initAdapter sets
	 * rowLayout to R.layout.queue_file_row.
	 */
	public int rowViewId, rowLayout;
	/**
	 * Speed thread created by startProgressThread; onPause and onDestroy interrupt it to wake it
	 * from its sleep.
	 */
	public Thread worker;
	/**
	 * Backs the adapter. Each element is a row map whose "download" key holds the task;
	 * removeDownloads takes rows out of it on the main thread.
	 */
	public final ArrayList<HashMap<String, Object>> downloadItems = new ArrayList<>();
	public final ArrayList<String> downloadNames = new ArrayList<>();
	/**
	 * While true, the worker sleeps 1,800,000 ms (30 minutes) between updates instead of
	 * AppConfig.refreshInterval.
	 */
	public boolean paused;
	/**
	 * Starts true, so no worker loop runs until startProgressThread clears it; onDestroy sets it
	 * again to end the loop.
	 */
	public boolean stopped = true;
	/**
	 * Found in the navigation header by init; stays null when there is no header view.
	 */
	public TextView totalSpeedView;
	/** Id of the name view in a row; set with the list in QueueRunnable 4. */
	public int fileNameId;

	/**
	 * Acts on the Integer "message_type" in each message's data Bundle: 10 shows the About dialog,
	 * and 12 runs FirstRunTask on the executor and then refreshUi. A value of 1009, any other
	 * value or a missing type does nothing. The activity is held through a WeakReference, so a
	 * message still in the queue does not keep a closed screen reachable. handleMessage is
	 * synchronized on the handler instance.
	 */
	public static final class MessageHandler extends Handler {
		public final WeakReference<DownloadQueueActivity> activityRef;

		public MessageHandler(DownloadQueueActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public final synchronized void handleMessage(Message message) {
			Integer msgTypeInt = (Integer) message.getData().get("message_type");
			if (msgTypeInt != null) {
				int msgType = msgTypeInt;
				if (msgType == 1009) {
				} else if (msgType == 10) {
					AboutDialogs.showAboutDialog(activityRef.get(), this);
				} else if (msgType == 12) {
					DownloadQueueActivity downloadQueueActivity = activityRef
							.get();
					DownloadQueueActivity downloadQueueActivity2 = activityRef
							.get();
					// FirstRunTask is only queued, and refreshUi runs right after without waiting
					// for it.
					downloadQueueActivity.executor.execute(new FirstRunTask(downloadQueueActivity, downloadQueueActivity2));
					downloadQueueActivity.refreshUi();
				}
			}
			activityRef.get().getClass();
		}
	}

	/**
	 * Created in onCreate before super.onCreate, so getMainHandler returns it from then on;
	 * ContextMenuItemAction passes it to the hash-check DialogTask.
	 */
	public MessageHandler handler;

	@Override
	public final Handler getMainHandler() {
		return handler;
	}

	public void openSite(BaseActivity activity, DownloadTask2 downloadTask)
	{
	}

	/**
	 * Brings the list up to date with the queue after a first-run step; before the list exists
	 * there is nothing to refresh.
	 */
	public void refreshUi() {
		if (this.listView != null) {
			MainThread.post2(new QueueRunnable(this, 16));
		}
	}

	/**
	 * Runs once, posted from onCreate: sets the content view, makes the toolbar the action bar,
	 * wires the drawer and navigation menu, sets the title, and then queues list setup on the
	 * executor. Because setup is queued, the list may not exist yet when init returns.
	 */
	public void init() {
		setContentView(R.layout.queue_main);

		toolbar = findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		// A null tint list keeps the menu icons in their own colors instead of one shared tint.
		navigationView.setItemIconTintList(null);

		// The NavigationView's first child is its menu list; its scroll bar is hidden when that
		// child is present.
		NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
		if (navigationMenuView != null) {
			navigationMenuView.setVerticalScrollBarEnabled(false);
		}
		View headerView = navigationView.getHeaderView(0);
		if (headerView != null) {
			totalSpeedView = headerView.findViewById(R.id.totalSpeedNav);
		}
		// Under layoutLock the navigation view is looked up again and given the same tint and
		// scroll-bar setup as above, along with the drawer toggle and the item listener.
		synchronized (this.layoutLock) {
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			this.drawerToggle = new ActionBarDrawerToggle(this, drawer, this.toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
			drawer.addDrawerListener(this.drawerToggle);
			// syncState sets the toggle icon to match whether the drawer is currently open.
			this.drawerToggle.syncState();

			NavigationView navigationView2 = (NavigationView) findViewById(R.id.nav_view);
			navigationView2.setItemIconTintList(null);

			NavigationMenuView navigationMenuView2 = (NavigationMenuView) navigationView2.getChildAt(0);
			if (navigationMenuView2 != null) {
				navigationMenuView2.setVerticalScrollBarEnabled(false);
			}
			navigationView2.setNavigationItemSelectedListener(this);

			Menu rootMenu = navigationView2.getMenu();
			// The "Other" submenu is added only when id 22 is absent, so running init again does
			// not add it twice.
			if (rootMenu.findItem(22) == null) {
				SubMenu otherOptionsSubmenu = rootMenu.addSubMenu(0, 22, 0, "Other");
				populateMenu(this.hostActivity, otherOptionsSubmenu, false);
				DownloadUi.setMenuIcons(otherOptionsSubmenu);
			}
		}

		setTitle(e0_2.j);
		executor.execute(new QueueRunnable(this, 4));
	}

	@Override
	public final void startBackgroundTask() {
		this.hostActivity.executor.execute(new LanguageChangeRunnable(this.hostActivity, 1));
	}

	@Override
	public boolean handleMenuItem(MenuItem menuItem) {
		if (menuItem == null) {
			return false;
		}
		if (this.adapter == null) {
			return false;
		}
		if (menuItem.getItemId() == 4) {
			// Add download: starts the download prompt with an empty "url" extra and request code
			// 1003; any exception while building or starting the intent is swallowed.
			Intent intent = new Intent(this.hostActivity.getBaseContext(), ActivityRegistry.downloadPromptActivity);
			try {
				Bundle bundle = new Bundle();
				bundle.putString("url", ""); 
				intent.putExtras(bundle);
				this.hostActivity.startActivityForResult(intent, 1003);
			} catch (Exception e) {
			}
		} else if (menuItem.getItemId() == 5) {
			// Each confirm item picks its question by selection mode, so one id covers both the
			// whole queue and the selection; e.g. id 5 asks either about cancelling all downloads
			// or only the selected ones.
			showConfirmDialog(this.hostActivity, MenuCommand.CANCELALL, !this.adapter.selectionMode ? this.hostActivity.getString(R.string.cancel_all_downloads_q) : this.hostActivity.getString(R.string.cancel_selected_downloads_q), null);
		} else if (menuItem.getItemId() == 8) {
			showConfirmDialog(this.hostActivity, MenuCommand.ENQUEUEALL, !this.adapter.selectionMode ? this.hostActivity.getString(R.string.reset_all_downloads_q) : this.hostActivity.getString(R.string.reset_selected_downloads_q), null);
		} else if (menuItem.getItemId() == 26) {
			showConfirmDialog(this.hostActivity, MenuCommand.STARTQUEUE, !this.adapter.selectionMode ? this.hostActivity.getString(R.string.startQueueQuestion) : this.hostActivity.getString(R.string.startSelectedDownloadsQuestion), null);
		} else if (menuItem.getItemId() == 117) {
			// Get files from web page: sends shareText as both subject and text of a SEND intent
			// to the file manager activity, with searchNow false.
			Intent intent2 = new Intent(this.hostActivity.getBaseContext(), ActivityRegistry.fileManagerActivity);
			intent2.setAction("android.intent.action.SEND");
			intent2.setType("text/plain");
			intent2.putExtra("android.intent.extra.SUBJECT", shareText);
			intent2.putExtra("android.intent.extra.TEXT", shareText);
			intent2.putExtra("searchNow", false);
			this.hostActivity.startActivity(intent2);
		} else if (menuItem.getItemId() == 65) {
			// Toggle: entering selection mode starts with nothing selected, and leaving goes
			// through exitSelectionMode, which also empties the selection.
			if (!this.adapter.selectionMode) {
				this.adapter.selectionMode = true;
				this.adapter.selectedItems.clear();
				MainThread.post2(new QueueRunnable(this, 2));
			} else {
				exitSelectionMode();
			}
		} else if (menuItem.getItemId() == 67) {
			// Select all, which only acts in selection mode: every row is added under its task's
			// request.index, and rows already selected keep their existing map.
			if (this.adapter.selectionMode && this.downloadItems != null) {
				for (int i = 0; i < this.downloadItems.size(); i++) {
					HashMap<String, Object> downloadMap = (HashMap<String, Object>) this.adapter.getItem(i);
					DownloadTask2 downloadTask = (DownloadTask2) downloadMap.get("download");
					if (!this.adapter.selectedItems.containsKey(downloadTask.request.index)) {
						this.adapter.selectedItems.put(downloadTask.request.index, downloadMap);
					}
				}
				MainThread.post2(new QueueRunnable(this, 3));
			}
		} else if (menuItem.getItemId() == 68) {
			if (this.adapter.selectionMode) {
				clearSelection();
			}
		} else if (menuItem.getItemId() == 105) {
			showConfirmDialog(this.hostActivity, MenuCommand.START_SELECTED, this.hostActivity.getString(R.string.startSelectedDownloadsQuestion), null);
		} else if (menuItem.getItemId() == 122) {
			showConfirmDialog(this.hostActivity, MenuCommand.ENQUEUE_SELECTED, "Enqueue/Reset Selected Downloads?", null);
		} else if (menuItem.getItemId() == 152) {
			showConfirmDialog(this.hostActivity, MenuCommand.MOVE_SELECTED, getString(R.string.Move)+" "+getString(R.string.selected)+" "+getString(R.string.DownloadsNounPlural), null);
		} else if (menuItem.getItemId() == 121) {
			// Only the clear commands (121 and 20) pass a second text, the delete-from-disk
			// question, and only when allowDeleteFromDisk is set; CommandRunnable shows its
			// checkbox only when that text is non-null.
			showConfirmDialog(this.hostActivity, MenuCommand.CLEAR_SELECTED, this.hostActivity.getString(R.string.clear_selected_downloads_q), ActivityRegistry.allowDeleteFromDisk ? this.hostActivity.getString(R.string.delete_from_disk_q) : null);
		} else if (menuItem.getItemId() == 20) {
			showConfirmDialog(this.hostActivity, MenuCommand.REMOVEALL, !this.adapter.selectionMode ? this.hostActivity.getString(R.string.clear_all_downloads_q) : this.hostActivity.getString(R.string.clear_selected_downloads_q), ActivityRegistry.allowDeleteFromDisk ? this.hostActivity.getString(R.string.delete_from_disk_q) : null);
		} else if (menuItem.getItemId() == 72) {
			showConfirmDialog(this.hostActivity, MenuCommand.REMOVE_COMPLETED, this.hostActivity.getString(R.string.clear_completed_downloads_q), null);
		} else if (menuItem.getItemId() == 15) {
			showConfirmDialog(this.hostActivity, MenuCommand.PAUSEALL, !this.adapter.selectionMode ? this.hostActivity.getString(R.string.pause_all_downloads_q) : this.hostActivity.getString(R.string.pause_selected_downloads_q), null);
		} else if (menuItem.getItemId() == 106) {
			showConfirmDialog(this.hostActivity, MenuCommand.PAUSE_SELECTED, "Pause Selected Downloads?", null);
		} else if (menuItem.getItemId() == 120) {
			showConfirmDialog(this.hostActivity, MenuCommand.CANCEL_SELECTED, "Cancel Selected Downloads?", null);
		} else if (menuItem.getItemId() == 167) {
			MainThread.post2(new QueueRunnable(this, 1));
		} else {
			// Ids not handled here, such as help (9) and settings (22) from onPrepareOptionsMenu,
			// go to the base class.
			super.handleMenuItem(menuItem);
		}
		return true;
	}

	@Override
	public final void openHelp() {
		MainThread.post2(new HelpDialogRunnable(this.hostActivity));
	}

	@Override
	public final void onSettings() {
		// Settings opens with request code 1001.
		startActivityForResult(new Intent(this.hostActivity.getBaseContext(), ActivityRegistry.settingsMainActivity), 1001);
	}

	@Override
	public final void onActivityResult(int i, int i2, Intent intent) {
		// Adds nothing to the base class's handling of results.
		super.onActivityResult(i, i2, intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The handler must exist before super.onCreate, so that getMainHandler already returns it
		// while the base class sets up.
		this.handler = new MessageHandler(this);
		super.onCreate(savedInstanceState);
		// init is posted with a delay of 100 instead of running here, so listView and adapter are
		// still null right after onCreate; handleMenuItem, onResume and refreshUi check for that.
		MainThread.postDelayed2(new Runnable() {
			@Override
			public void run() {
				DownloadQueueActivity.this.init();
			}
		}, 100);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// stopped is set before the interrupt, so the woken worker sees it and leaves its loop
		// after at most one more speed update.
		this.stopped = true;
		this.worker.interrupt();
		// Drops the hook that initAdapter installed in DownloadQueueManager.
		DownloadQueueManager.getInstance().uiState = null;
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
		if (drawerLayout != null) {
			// 8388611 is Gravity.START. The drawer closes for any item, and the item itself is not
			// acted on here.
			drawerLayout.closeDrawer(8388611);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The interrupt wakes the worker from its short sleep; it updates once more and then
		// sleeps for the long paused interval until onResume interrupts it again.
		this.paused = true;
		this.worker.interrupt();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Menu currentMenu = menu;
		String startQueueTitle = this.hostActivity.getString(R.string.start) + "/" + this.hostActivity.getString(R.string.resume) + " " + this.hostActivity.getString(R.string.queue);
		currentMenu.add(0, 26, 10, startQueueTitle).setIcon(R.drawable.ic_menu_play);
		String pauseAllTitle = this.hostActivity.getString(R.string.pause) + " " + this.hostActivity.getString(R.string.all);
		currentMenu.add(0, 15, 20, pauseAllTitle).setIcon(R.drawable.ic_menu_pause);
		currentMenu.add(1, 9, 30, this.hostActivity.getString(R.string.help)).setIcon(R.drawable.ic_menu_help);
		currentMenu.add(1, 4, 40, this.hostActivity.getString(R.string.add_download)).setIcon(R.drawable.ic_menu_add_file);
		if (ActivityRegistry.allowWebPageGrab) {
			currentMenu.add(1, 117, 50, this.hostActivity.getString(R.string.getFilesFromWebPage)).setIcon(R.drawable.ic_menu_getall);
		}
		// Clear completed is hidden in selection mode and before the adapter exists.
		if (this.adapter != null && !this.adapter.selectionMode) {
			currentMenu.add(1, 72, 60, this.hostActivity.getString(R.string.clear) + " " + this.hostActivity.getString(R.string.completed)).setIcon(R.drawable.ic_menu_remove_yellow);
		}
		// pluralTitle uses the all string unless multi-select is allowed and selection mode is on,
		// in which case it uses the selected string; it only labels the selection-mode items
		// below.
		String pluralTitle = " " + this.hostActivity.getString(R.string.all);
		this.hostActivity.getString(R.string.queue);
		String selectModeTitle = this.hostActivity.getString(R.string.multi_select);
		if (ActivityRegistry.allowMultiSelect && this.adapter != null && this.adapter.selectionMode) {
			selectModeTitle = this.hostActivity.getString(R.string.single_select);
			pluralTitle = " " + this.hostActivity.getString(R.string.selected);
			this.hostActivity.getString(R.string.selected);
		}
		// The select-mode toggle is shown only outside selection mode, so selectModeTitle always
		// holds the multi_select text when it is used.
		if (ActivityRegistry.allowMultiSelect && this.adapter != null && !this.adapter.selectionMode) {
			currentMenu.add(2, 65, 80, selectModeTitle).setIcon(R.drawable.ic_menu_checkmark);
		}
		if (this.adapter != null && this.adapter.selectionMode) {
			currentMenu.add(2, 67, 90, this.hostActivity.getString(R.string.selectAll)).setIcon(R.drawable.ic_menu_checkmark2);
			currentMenu.add(2, 68, 100, this.hostActivity.getString(R.string.unselectAll)).setIcon(R.drawable.ic_menu_checkmark3);
			currentMenu.add(2, 120, 130, this.hostActivity.getString(R.string.cancel) + pluralTitle).setIcon(R.drawable.ic_menu_cancel);
			currentMenu.add(2, 121, 140, this.hostActivity.getString(R.string.clear) + pluralTitle).setIcon(R.drawable.ic_menu_remove_yellow);
			currentMenu.add(2, 122, 150, this.hostActivity.getString(R.string.reset) + pluralTitle).setIcon(R.drawable.ic_menu_refresh2);
			currentMenu.add(2, 152, 160, getString(R.string.Move)+" "+pluralTitle).setIcon(R.drawable.ic_menu_movefile);
		}
		currentMenu.add(3, 22, 190, this.hostActivity.getString(R.string.settings)).setIcon(R.drawable.ic_menu_wrench);
		// 2 is SHOW_AS_ACTION_ALWAYS, applied only to the first three items the menu returns from
		// getItem.
		for (int i = 0; i < currentMenu.size() && i < 3; i++) {
			currentMenu.getItem(i).setShowAsAction(2);
		}
		BaseActivity.enableOptionalIcons(menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the speed worker, or wakes a live one, and sets it back to the short interval.
		startProgressThread();
		if (needsRestart && this.listView != null) {
			needsRestart = false;
			executor.execute(new StartDownloadsRunnable(this));
		}
		// Forces onPrepareOptionsMenu to run again, so the items match the current selection mode
		// and flags.
		this.hostActivity.invalidateOptionsMenu();
	}

	/**
	 * Subject and text of the intent sent by options item 117; empty by default.
	 */
	public static String shareText = "";

	/**
	 * Adds the Start or Restart item (id 25) unless the URL is null or the literal "EMPTY_URL".
	 * showAsStart true gives the restart label and false gives the start label; showContextMenu
	 * passes false only for state 2.
	 */
	public final void addRestartItem(MenuBuilder menuBuilder, boolean showAsStart, DownloadTask2 downloadTask) {
		String menuText;
		String url = downloadTask.request.url;
		if (url != null && !url.equals("EMPTY_URL")) {
			if (showAsStart) {
				menuText = this.hostActivity.getString(R.string.restart);
			} else {
				menuText = this.hostActivity.getString(R.string.start);
			}
			menuBuilder.add(0, 25, 0, menuText).setIcon(R.drawable.ic_menu_restart_turbo);
		}
	}

	/**
	 * Runs DownloadOpener on the executor for the row at i, forwarding z, but only when its task
	 * is in state 3 or 4; in other states the call does nothing. ContextMenuItemAction calls it
	 * with false for Start playing (47) and with true for 59.
	 */
	public final void restartDownload(int i, boolean z) {
		DownloadTask2 downloadTask = (DownloadTask2) ((HashMap) this.adapter.getItem(i)).get("download");
		if (downloadTask.status.state == 3 || downloadTask.status.state == 4) {
			executor.execute(new DownloadOpener(this, downloadTask, this.downloadItems, z));
		}
	}

	/**
	 * Builds the list adapter over downloadItems, using row layout queue_file_row and binding the
	 * "filename" key to rowViewId. The DownloadQueueManager uiState hook is cleared first and set
	 * again only at the end, once the adapter, thumbnail setting and icon size are in place.
	 * updateThumbnailSize sizes icons only when adapter is already assigned, so the assignment
	 * must come before that call.
	 */
	public static void initAdapter(DownloadQueueActivity downloadQueueActivity) {
		IconHelper.getBlankIcon();
		downloadQueueActivity.rowLayout = R.layout.queue_file_row;
		DownloadQueueManager.getInstance().uiState = null;
		DownloadListAdapter adapter = new DownloadListAdapter(downloadQueueActivity.hostActivity, downloadQueueActivity.downloadItems, downloadQueueActivity.rowLayout, new String[]{"filename"}, new int[]{downloadQueueActivity.rowViewId}, IconHelper.blankIcon);
		downloadQueueActivity.adapter = adapter;
		downloadQueueActivity.adapter.imageLoader.thumbnailsEnabled = Preferences.isThumbnailsEnabled();
		IconHelper.applyViewMode(IconHelper.blankIcon);
		downloadQueueActivity.updateThumbnailSize();
		DownloadQueueManager.getInstance().uiState = new androidx.constraintlayout.core.state.a_2(downloadQueueActivity);
	}

	/**
	 * Leaves tasks in states 3, 10, 11 and 12 untouched. For any other state it evicts the cached
	 * thumbnail keyed by the file path, lowers the cache size by its byte count, and resets the
	 * task.
	 */
	public static void removeDownloadFromMap(HashMap<String, Object> hashMap) {
		DownloadTask2 downloadTask = (DownloadTask2) hashMap.get("download");
		if (!(downloadTask.status.state == 3 || downloadTask.status.state == 12 || downloadTask.status.state == 11 || downloadTask.status.state == 10)) {
			ImageLoader imageLoader = IconHelper.getBlankIcon();
			Bitmap bitmap = imageLoader.cacheRemove(downloadTask.request.getFilePath());
			if (bitmap != null) {
				// Only a bitmap that was actually evicted lowers the cache size; a cache miss
				// leaves it unchanged.
				imageLoader.updateCacheSize(-(long) bitmap.getByteCount());
			}
			// Reset: the download goes back to the start of the queue (its files removed when its
			// options say so), not off the list.
			DownloadManager.getInstance().reset(downloadTask, downloadTask.options.removeFiles);
		}
	}

	/**
	 * Removes the task from the download manager, passing z through, then evicts its cached
	 * thumbnail the same way as removeDownloadFromMap but with no state check. reorderDownloads
	 * calls it with false for state-7 tasks.
	 */
	public static void removeDownloadRecord(final DownloadTask2 downloadTask, final boolean z) {
		DownloadManager.getInstance().remove(downloadTask, z);
		ImageLoader imageLoader = IconHelper.getBlankIcon();
		Bitmap bitmap = imageLoader.cacheRemove(downloadTask.request.getFilePath());
		if (bitmap != null) {
			imageLoader.updateCacheSize(-(long) bitmap.getByteCount());
		}
	}

	/**
	 * Queues one background action per download, then removes the rows on the main thread.
	 * downloadItems holds row maps, so each row is matched by the task under its "download" key.
	 */
	public final void removeDownloads(final ArrayList<DownloadTask2> arrayList, boolean z) {
		// Queues one DownloadActionRunnable per task, with z forwarded and kind 0; these run
		// independently of the row removal posted below.
		for (DownloadTask2 downloadTask : arrayList) {
			executor.execute(new DownloadActionRunnable(downloadTask, z, 0));
		}
		// arrayList is already built, so emptying the selection here does not change which rows
		// get removed.
		if (this.adapter.selectionMode) {
			clearSelection();
			exitSelectionMode();
		}
		MainThread.post2(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < arrayList.size(); i++) {
					DownloadTask2 downloadTask = arrayList.get(i);
					try {
						// Walks backwards so that removing index j does not shift rows still to be
						// checked. Tasks are matched by identity, so a task found in several rows
						// loses all of them.
						for (int j = downloadItems.size() - 1; j >= 0; j--) {
							if (downloadItems.get(j).get("download") == downloadTask) {
								downloadItems.remove(j);
							}
						}
					} catch (Exception unused) {
					}
				}
				// A single notifyDataSetChanged after all removals, on the main thread where the
				// list was changed.
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Takes each selected task out of the queue with setQueued(false) before collecting it; an
	 * entry whose map fails the cast or lookup is skipped rather than stopping the loop. z is
	 * passed on to removeDownloads.
	 */
	public final void removeSelectedDownloads(boolean z) {
		ArrayList<DownloadTask2> arrayList = new ArrayList<>();
		for (Map.Entry<Integer, HashMap<String, Object>> entry : this.adapter.selectedItems.entrySet()) {
			try {
				DownloadTask2 downloadTask = (DownloadTask2) entry.getValue().get("download");
				DownloadManager.getInstance().setQueued(downloadTask, false);
				arrayList.add(downloadTask);
			} catch (Exception unused) {
			}
		}
		removeDownloads(arrayList, z);
	}

	/**
	 * Builds the row popup for task. The items depend on task.status.state (5, 2, 3, 4, 6, 7, 10
	 * to 12, or anything else); then Move to is always added, and Open site and Properties are
	 * added when their conditions hold. All items share group 1 and order 0, so they appear in
	 * insertion order, and each id matches a case in ContextMenuItemAction. RestrictedApi is
	 * suppressed because MenuBuilder and MenuPopupHelper are internal appcompat classes. The
	 * anchor argument is replaced before showing.
	 */
	@SuppressLint("RestrictedApi")
	public final void showContextMenu(View anchor, final DownloadTask2 task, int position) {
		MenuBuilder menuBuilder = new MenuBuilder(this);
		MenuPopupHelper menuPopupHelper = new MenuPopupHelper(this, menuBuilder, anchor, true, androidx.transition.R.attr.popupMenuStyle, 0);
		// Popup menus hide item icons unless this is set.
		menuPopupHelper.setForceShowIcon(true);
		// State 5 is the only one offering Open, Open with, Share, hash check and Add to music
		// library.
		if (task.status.state == 5) {
			menuBuilder.add(1, 11, 0, this.hostActivity.getString(R.string.open)).setIcon(R.drawable.ic_menu_open_blue);
			menuBuilder.add(1, 13, 0, this.hostActivity.getString(R.string.openWith)).setIcon(R.drawable.ic_menu_open_green);
			addRestartItem(menuBuilder, true, task);
			menuBuilder.add(1, 164, 0, this.hostActivity.getString(R.string.Speed)).setIcon(R.drawable.ic_menu_speed);
			if (ActivityRegistry.allowUpdateUrl && !task.request.url.startsWith("data:")) {
				menuBuilder.add(1, 119, 0, this.hostActivity.getString(R.string.updateURL)).setIcon(R.drawable.ic_menu_link);
			}
			menuBuilder.add(1, 46, 0, this.hostActivity.getString(R.string.rename)).setIcon(R.drawable.ic_menu_edit);
			menuBuilder.add(1, 18, 0, this.hostActivity.getString(R.string.clear)).setIcon(R.drawable.ic_menu_remove_yellow);
			if (ActivityRegistry.allowDeleteFromDisk) {
				menuBuilder.add(1, 60, 0, this.hostActivity.getString(R.string.clearAndDeleteFromDisk)).setIcon(R.drawable.ic_menu_trash2);
			}
			menuBuilder.add(1, 66, 0, this.hostActivity.getString(R.string.reset)).setIcon(R.drawable.ic_menu_refresh2);
			if (ActivityRegistry.allowShare) {
				menuBuilder.add(1, 36, 0, this.hostActivity.getString(R.string.share)).setIcon(R.drawable.ic_menu_share);
			}
			if (ActivityRegistry.allowHashCheck) {
				menuBuilder.add(1, 101, 0, this.hostActivity.getString(R.string.check_md5hash)).setIcon(R.drawable.ic_checkbox);
			}
			if (ActivityRegistry.allowMusicLibrary) {
				if (FileUtils.isMp3(task.request.getFilePath())) {
					menuBuilder.add(1, 124, 0, this.hostActivity.getString(R.string.addToMusicLib));
				}
			}
		} else if (task.status.state == 2) {
			// State 2 gets the Start label from addRestartItem; every other caller asks for
			// Restart.
			addRestartItem(menuBuilder, false, task);
			menuBuilder.add(1, 3, 0, this.hostActivity.getString(R.string.cancel)).setIcon(R.drawable.ic_menu_cancel);
			menuBuilder.add(1, 164, 0, this.hostActivity.getString(R.string.Speed)).setIcon(R.drawable.ic_menu_speed);
			menuBuilder.add(1, 18, 0, this.hostActivity.getString(R.string.clear)).setIcon(R.drawable.ic_menu_remove_yellow);
			if (ActivityRegistry.allowDeleteFromDisk) {
				menuBuilder.add(1, 60, 0, this.hostActivity.getString(R.string.clearAndDeleteFromDisk)).setIcon(R.drawable.ic_menu_trash2);
			}
			if (ActivityRegistry.allowUpdateUrl && !task.request.url.startsWith("data:")) {
				menuBuilder.add(1, 119, 0, this.hostActivity.getString(R.string.updateURL)).setIcon(R.drawable.ic_menu_link);
			}
			menuBuilder.add(1, 46, 0, this.hostActivity.getString(R.string.rename)).setIcon(R.drawable.ic_menu_edit);
			menuBuilder.add(1, 66, 0, this.hostActivity.getString(R.string.reset)).setIcon(R.drawable.ic_menu_refresh2);
		} else if (task.status.state == 3) {
			// playback while downloading needs at least 5 MB
			if (ActivityRegistry.allowStreaming && task.progress.bytesDone >= 5242880L && (FileUtils.isVideo(task.request.fileName) || FileUtils.isMp3(task.request.fileName))) {
				menuBuilder.add(1, 47, 0, this.hostActivity.getString(R.string.startPlaying)).setIcon(R.drawable.ic_menu_play);
			}
			menuBuilder.add(1, 14, 0, this.hostActivity.getString(R.string.pause)).setIcon(R.drawable.ic_menu_pause);
			menuBuilder.add(1, 3, 0, this.hostActivity.getString(R.string.cancel)).setIcon(R.drawable.ic_menu_cancel);
			menuBuilder.add(1, 164, 0, this.hostActivity.getString(R.string.Speed)).setIcon(R.drawable.ic_menu_speed);
			menuBuilder.add(1, 46, 0, this.hostActivity.getString(R.string.rename)).setIcon(R.drawable.ic_menu_edit);
			menuBuilder.add(1, 18, 0, this.hostActivity.getString(R.string.clear)).setIcon(R.drawable.ic_menu_remove_yellow);
			if (ActivityRegistry.allowDeleteFromDisk) {
				menuBuilder.add(1, 60, 0, this.hostActivity.getString(R.string.clearAndDeleteFromDisk)).setIcon(R.drawable.ic_menu_trash2);
			}
		} else if (task.status.state == 4) {
			// Continue (21) appears only for states 4 and 6.
			menuBuilder.add(1, 21, 0, this.hostActivity.getString(R.string.continueResumeRecover)).setIcon(R.drawable.ic_menu_continue);
			if (ActivityRegistry.allowStreaming && task.progress.bytesDone >= 5242880L && (FileUtils.isMp3(task.request.fileName) || FileUtils.isVideo(task.request.fileName))) {
				menuBuilder.add(1, 47, 0, this.hostActivity.getString(R.string.startPlaying)).setIcon(R.drawable.ic_menu_play);
			}
			menuBuilder.add(1, 164, 0, this.hostActivity.getString(R.string.Speed)).setIcon(R.drawable.ic_menu_speed);
			menuBuilder.add(1, 3, 0, this.hostActivity.getString(R.string.cancel)).setIcon(R.drawable.ic_menu_cancel);
			menuBuilder.add(1, 18, 0, this.hostActivity.getString(R.string.clear)).setIcon(R.drawable.ic_menu_remove_yellow);
			if (ActivityRegistry.allowDeleteFromDisk) {
				menuBuilder.add(1, 60, 0, this.hostActivity.getString(R.string.clearAndDeleteFromDisk)).setIcon(R.drawable.ic_menu_trash2);
			}
			menuBuilder.add(1, 66, 0, this.hostActivity.getString(R.string.reset)).setIcon(R.drawable.ic_menu_refresh2);
			if (ActivityRegistry.allowUpdateUrl && !task.request.url.startsWith("data:")) {
				menuBuilder.add(1, 119, 0, this.hostActivity.getString(R.string.updateURL)).setIcon(R.drawable.ic_menu_link);
			}
			menuBuilder.add(1, 46, 0, this.hostActivity.getString(R.string.rename)).setIcon(R.drawable.ic_menu_edit);
		} else if (task.status.state == 6) {
			// Show error (48) is offered only in state 6.
			menuBuilder.add(1, 48, 0, this.hostActivity.getString(R.string.showError)).setIcon(R.drawable.ic_menu_warning);
			menuBuilder.add(1, 21, 0, this.hostActivity.getString(R.string.continueResumeRecover)).setIcon(R.drawable.ic_menu_continue);
			addRestartItem(menuBuilder, true, task);
			menuBuilder.add(1, 3, 0, this.hostActivity.getString(R.string.cancel)).setIcon(R.drawable.ic_menu_cancel);
			menuBuilder.add(1, 164, 0, this.hostActivity.getString(R.string.Speed)).setIcon(R.drawable.ic_menu_speed);
			menuBuilder.add(1, 18, 0, this.hostActivity.getString(R.string.clear)).setIcon(R.drawable.ic_menu_remove_yellow);
			if (ActivityRegistry.allowDeleteFromDisk) {
				menuBuilder.add(1, 60, 0, this.hostActivity.getString(R.string.clearAndDeleteFromDisk)).setIcon(R.drawable.ic_menu_trash2);
			}
			menuBuilder.add(1, 66, 0, this.hostActivity.getString(R.string.reset)).setIcon(R.drawable.ic_menu_refresh2);
			if (ActivityRegistry.allowUpdateUrl && !task.request.url.startsWith("data:")) {
				menuBuilder.add(1, 119, 0, this.hostActivity.getString(R.string.updateURL)).setIcon(R.drawable.ic_menu_link);
			}
			menuBuilder.add(1, 46, 0, this.hostActivity.getString(R.string.rename)).setIcon(R.drawable.ic_menu_edit);
		} else if (task.status.state == 7) {
			addRestartItem(menuBuilder, true, task);
			menuBuilder.add(1, 164, 0, this.hostActivity.getString(R.string.Speed)).setIcon(R.drawable.ic_menu_speed);
			menuBuilder.add(1, 18, 0, this.hostActivity.getString(R.string.clear)).setIcon(R.drawable.ic_menu_remove_yellow);
			if (ActivityRegistry.allowDeleteFromDisk) {
				menuBuilder.add(1, 60, 0, this.hostActivity.getString(R.string.clearAndDeleteFromDisk)).setIcon(R.drawable.ic_menu_trash2);
			}
			menuBuilder.add(1, 66, 0, this.hostActivity.getString(R.string.reset)).setIcon(R.drawable.ic_menu_refresh2);
			if (ActivityRegistry.allowUpdateUrl && !task.request.url.startsWith("data:")) {
				menuBuilder.add(1, 119, 0, this.hostActivity.getString(R.string.updateURL)).setIcon(R.drawable.ic_menu_link);
			}
			menuBuilder.add(1, 46, 0, this.hostActivity.getString(R.string.rename)).setIcon(R.drawable.ic_menu_edit);
		} else if (task.status.state == 10 || task.status.state == 12 || task.status.state == 11) {
			// States 10, 11 and 12 offer Pause, Cancel and the clear items only.
			menuBuilder.add(1, 14, 0, this.hostActivity.getString(R.string.pause)).setIcon(R.drawable.ic_menu_pause);
			menuBuilder.add(1, 3, 0, this.hostActivity.getString(R.string.cancel)).setIcon(R.drawable.ic_menu_cancel);
			menuBuilder.add(1, 18, 0, this.hostActivity.getString(R.string.clear)).setIcon(R.drawable.ic_menu_remove_yellow);
			if (ActivityRegistry.allowDeleteFromDisk) {
				menuBuilder.add(1, 60, 0, this.hostActivity.getString(R.string.clearAndDeleteFromDisk)).setIcon(R.drawable.ic_menu_trash2);
			}
		} else {
			// Any state not listed above falls back to the clear and reset items.
			menuBuilder.add(1, 18, 0, this.hostActivity.getString(R.string.clear)).setIcon(R.drawable.ic_menu_remove_yellow);
			if (ActivityRegistry.allowDeleteFromDisk) {
				menuBuilder.add(1, 60, 0, this.hostActivity.getString(R.string.clearAndDeleteFromDisk)).setIcon(R.drawable.ic_menu_trash2);
			}
			menuBuilder.add(1, 66, 0, this.hostActivity.getString(R.string.reset)).setIcon(R.drawable.ic_menu_refresh2);
		}
		menuBuilder.add(1, 1, 0, R.string.MoveTo).setIcon(R.drawable.ic_menu_movefile);
		// The page the link came from (the REFERER column); downloads added by URL have none.
		if (task.info.fileName != null) {
			menuBuilder.add(1, 131, 0, this.hostActivity.getString(R.string.open)+" "+this.hostActivity.getString(R.string.site)).setIcon(R.drawable.ic_menu_www);
		}
		if (ActivityRegistry.showProperties) {
			menuBuilder.add(1, 56, 0, this.getString(R.string.properties)).setIcon(R.drawable.ic_menu_properties);
		}
		// The callback records the row position; ContextMenuItemAction reads the row at that
		// position when the item is chosen.
		ContextMenuCallback cb = new ContextMenuCallback(this, position);
		menuBuilder.setCallback(cb);
		View anchorView = this.findViewById(R.id.context_menu_anchor);
		// The popup is anchored to context_menu_anchor, or to the window's decor view when the
		// layout has no such view.
		View actualAnchor = anchorView != null ? anchorView : this.getWindow().getDecorView();
		menuPopupHelper.setAnchorView(actualAnchor);
		menuPopupHelper.show();
	}

	/**
	 * Goes through every download from DownloadQueueManager. Tasks in state 3 are collected first,
	 * selected tasks in states 2, 4, 6 or 7 second, and unselected tasks third. Every selected
	 * task not in state 3 is marked queued, and a state-7 one first has its record removed with z
	 * false. Unselected tasks are taken out of the queue only while queueActive is false.
	 * Afterwards the selection is cleared, selection mode is left, and PreferenceUpdateTask(false,
	 * true, true) is run on the executor.
	 */
	public final void reorderDownloads() {
		ArrayList<DownloadTask2> arrayList = new ArrayList<>();
		ArrayList<DownloadTask2> arrayList2 = new ArrayList<>();
		ArrayList<DownloadTask2> arrayList3 = new ArrayList<>();
		ArrayList<DownloadTask2> arrayList4 = new ArrayList<>();
		for (DownloadTask2 downloadTask : DownloadQueueManager.getInstance().getDownloadList()) {
			if (downloadTask.status.state == 3) {
				arrayList.add(downloadTask);
			} else {
				if (this.adapter.selectedItems.containsKey(downloadTask.request.index)) {
					if (downloadTask.status.state == 4 || downloadTask.status.state == 2 || downloadTask.status.state == 6) {
						arrayList2.add(downloadTask);
					} else if (downloadTask.status.state == 7) {
						DownloadQueueActivity.removeDownloadRecord(downloadTask, false);
						arrayList2.add(downloadTask);
					}
					DownloadManager.getInstance().setQueued(downloadTask, true);
				} else {
					if (!DownloadQueueManager.getInstance().queueActive) {
						DownloadManager.getInstance().setQueued(downloadTask, false);
					}
					arrayList3.add(downloadTask);
				}
			}
		}
		arrayList4.addAll(arrayList);
		arrayList4.addAll(arrayList2);
		arrayList4.addAll(arrayList3);
		if (this.adapter.selectionMode) {
			clearSelection();
			exitSelectionMode();
		}
		executor.execute(new PreferenceUpdateTask(false, true, true));
	}

	/**
	 * Clears paused and interrupts any existing worker, so one sleeping the long interval wakes
	 * and goes back to AppConfig.refreshInterval. Under threadLock a new thread is created only
	 * when there is none or the old one has terminated, so a live worker is reused, not doubled.
	 * E.g. after onPause the live worker is woken and reused; after it has exited because stopped
	 * was set, a fresh one starts and stopped is reset to false.
	 */
	public final void startProgressThread() {
		this.paused = false;
		if (this.worker != null) {
			this.worker.interrupt();
		}
		synchronized (this.threadLock) {
			if (this.worker == null || this.worker.getState() == Thread.State.TERMINATED) {
				this.stopped = false;
				// refreshes the total speed until stopped, slowly while paused
				this.worker = new Thread(new Runnable() {
					@Override
					public void run() {
						while (!DownloadQueueActivity.this.stopped) {
							try {
								// A failure in one update is ignored, so the loop keeps running.
								updateTotalSpeed();
							} catch (Exception e) {
							}
							// An interrupt only cuts the sleep short; the loop then checks stopped
							// and, if still running, updates again.
							try {
								if (DownloadQueueActivity.this.paused) {
									Thread.sleep(1800000);
								} else {
									Thread.sleep((long) AppConfig.refreshInterval);
								}
							} catch (InterruptedException unused) {
							}
						}
					}
				});
				// 1 is Thread.MIN_PRIORITY, the lowest scheduling priority.
				this.worker.setPriority(1);
				this.worker.start();
			}
		}
	}

	/**
	 * Empties the selection and posts QueueRunnable 5, but leaves selection mode on. The null test
	 * always passes, because downloadItems is final and set at construction.
	 */
	public final void clearSelection() {
		if (this.downloadItems != null) {
			this.adapter.selectedItems.clear();
			MainThread.post2(new QueueRunnable(this, 5));
		}
	}

	/**
	 * Refreshes the size, status, time, progress bar and thumbnail of rows that are on screen.
	 * Adapter row i maps to child i - getFirstVisiblePosition(), and getChildAt returns null
	 * outside the visible range, so off-screen rows are skipped. E.g. with rows 10 to 17 visible,
	 * row 12 is child 2, while row 3 gives index -7 and is skipped.
	 */
	public final void updateVisibleRows() {
		if (this.adapter != null && this.listView != null) {
			for (int i = 0; i < this.adapter.getCount(); i++) {
				DownloadTask2 downloadTask2 = (DownloadTask2) ((HashMap) this.adapter.getItem(i)).get("download");
				if (downloadTask2 != null) {
					ListView listView = this.listView;
					View childAt = listView.getChildAt(i - listView.getFirstVisiblePosition());
					if (childAt != null) {
						TextView timeView = childAt.findViewById(R.id.FILE_TIME);
						SegmentedDownloadProgressBar bar = (SegmentedDownloadProgressBar) childAt.findViewById(R.id.FILE_PROGRESS);
						TextView statusLabel = childAt.findViewById(R.id.FILE_SPEED);
						TextView percentView = childAt.findViewById(R.id.FILE_PERCENT);

						if (this.downloadItems != null && i < this.downloadItems.size()) {
							DownloadTask2 task = (DownloadTask2) ((HashMap) this.adapter.getItem(i)).get("download");
							TextView sizeView = (TextView) childAt.findViewById(R.id.FILE_SIZE);
							ImageView imageView = (ImageView) childAt.findViewById(R.id.FILE_TYPE);
							DownloadViewHelper.updateNetworkIcons(childAt, task);
							String downloadedCapacity;
							// The size text is empty while both counters are zero; otherwise it
							// reads bytesDone, a slash, then info.downloadedBytes, with "Inf" in
							// place of the second value when it is Long.MAX_VALUE.
							if (task.progress.bytesDone == 0 && task.info.downloadedBytes == 0) {
								downloadedCapacity = "";
							} else {
								String contentLength = DownloadManager.formatSize(2, task.info.downloadedBytes);
								if (task.info.downloadedBytes == Long.MAX_VALUE) {
									contentLength = "Inf";
								}
								downloadedCapacity = DownloadManager.formatSize(2, task.progress.bytesDone) + " / " + contentLength;
							}

							StringPair statusInfo = DownloadUi.buildDownloadStatus(task);
							sizeView.setText(downloadedCapacity);
							statusLabel.setText(statusInfo.name);
							percentView.setText(task.progress.getProgressText());
							// Segment detail is on only when the task has displaySegments and the
							// showDownloaderSegmentsDetailPref setting (default
							// AppConfig.showSegmentsDefault) is on; ActionTask receives the bar
							// and this flag on the executor.
							boolean showProgressBar = task.displaySegments != null && ((PreferenceReader) Settings2.settings).getBoolean("showDownloaderSegmentsDetailPref", AppConfig.showSegmentsDefault);
							executor.execute(new ActionTask(task, bar, showProgressBar, 1));
							bar.setVisibility(View.VISIBLE);
							// The branches below override the status label set above; states not
							// listed keep statusInfo.name.
							if (task.status.state == 5) {
								statusLabel.setText(this.hostActivity.getString(R.string.Complete));
								try {
									// A finished row shows one full segment from 0 to 100, and
									// only the total size instead of the done/total pair.
									bar.segments = new ArrayList<>();
									bar.segments.add(new Segment(0L, 100L, 100L));
									bar.postInvalidate();
								} catch (Exception unused) {
								}
								percentView.setText("");
								timeView.setText("");
								sizeView.setText(DownloadManager.formatSize(2, task.info.downloadedBytes));
							} else if (task.status.state == 4) {
								statusLabel.setText(this.hostActivity.getString(R.string.paused));
							} else if (task.status.state == 6 || task.status.state == 11) {
								// For states 6 and 11, checks run in order: needing authentication
								// comes first, then a paused state-6 task shows its status name,
								// then socket errors show the detailed status, and any other error
								// shows the failed text. SocketTimeoutException is not a
								// SocketException subclass, so both are tested.
								if (task.info.needsAuth) {
									statusLabel.setText(this.hostActivity.getString(R.string.needsAuth));
								} else if (task.status.state == 6 && task.options.getPaused()) {
									statusLabel.setText(statusInfo.name);
								} else if (!(task.status.error instanceof SocketTimeoutException) && !(task.status.error instanceof SocketException)) {
									statusLabel.setText(this.hostActivity.getString(R.string.failed));
								} else {
									statusLabel.setText(DownloadUi.buildStatusDetail(task));
								}
							} else if (task.status.state == 2) {
								statusLabel.setText(this.hostActivity.getString(R.string.queued));
								timeView.setText("");
								try {
									// A queued row starts with an empty segment list.
									bar.segments = new ArrayList<>();
								} catch (Exception unused2) {
								}
							} else if (task.status.state == 7) {
								statusLabel.setText(this.hostActivity.getString(R.string.canceled));
							} else if (task.status.state == 10) {
								statusLabel.setText(this.hostActivity.getString(R.string.canceling));
							} else if (task.status.state == 12) {
								statusLabel.setText(statusInfo.name);
							} else if (task.status.state == 3) {
								statusLabel.setText(statusInfo.name);
								String timeLeft = statusInfo.value;
								// Time left is shown only when buildDownloadStatus returns a
								// non-empty value; otherwise the view keeps its previous text.
								if (timeLeft != null && !timeLeft.equals("")) {
									timeView.setText(statusInfo.value);
								}
							}
							if (ActivityRegistry.showThumbnails) {
								ImageLoader imageLoader = IconHelper.blankIcon;
								// && binds tighter than ||, so thumbnails load for videos once a
								// large segment exists or the download is done (when video
								// thumbnails are on), and for images only when done. The tag is
								// set to the path before load is called.
								if (imageLoader != null && imageLoader.thumbnailsEnabled
										&& ((task.progress.hasLargeSegment() || task.status.state == 5) && FileUtils.isVideo(task.request.fileName) && ActivityRegistry.showVideoThumbnails
										|| task.status.state == 5 && FileUtils.isImage(task.request.fileName))) {
									imageView.setTag(task.request.getFilePath());
									this.adapter.imageLoader.load(task.request.getFilePath(), imageView, true, null);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds up progress.speed over downloads in state 3 only and posts the text with
	 * ErrorDialogRunnable kind 0. Speed format 1 gives bytes and 2 gives bits, eight per byte
	 * after truncating the sum; e.g. speeds 1000.6 and 2000.6 sum to 3001.2, giving 3001 bytes or
	 * 24008 bits. A result of "0 B" becomes empty, and any other text gets "/s" appended. Both the
	 * worker loop and the Reset action call it, and the text reaches the screen through
	 * MainThread.post2.
	 */
	public final void updateTotalSpeed() {
		double speed = 0.0;
		for (DownloadTask2 downloadTask : DownloadQueueManager.getInstance().getDownloadList()) {
			if (downloadTask.status.state != 3) {
				continue;
			}
			speed += downloadTask.progress.speed;
		}
		String speedText;
		if (Settings2.getSpeedFormat() == 1) {
			speedText = DownloadManager.formatSize(2, (long) speed);
		} else if (Settings2.getSpeedFormat() == 2) {
			speedText = DownloadManager.formatBits((long) speed * 8L);
		} else {
			speedText = "";
		}
		if (speedText.equals("0 B")) {
			speedText = "";
		} else {
			speedText = speedText + "/s";
		}
		MainThread.post2(new ErrorDialogRunnable(this, speedText, 0));
	}

	/**
	 * Queues DownloadStateRunnable kind 0 for each selected task in state 3 and skips the rest.
	 * The loop must finish before clearSelection, which empties selectedItems; QueueRunnable 9 is
	 * posted afterwards.
	 */
	public final void pauseDownloads() {
		for (Map.Entry<Integer, HashMap<String, Object>> entry : this.adapter.selectedItems.entrySet()) {
			DownloadTask2 downloadTask = (DownloadTask2) entry.getValue().get("download");
			if (downloadTask.status.state == 3) {
				executor.execute(new DownloadStateRunnable(0, downloadTask));
			}
		}
		if (this.adapter.selectionMode) {
			clearSelection();
			exitSelectionMode();
		}
		MainThread.post2(new QueueRunnable(this, 9));
	}

	/**
	 * Cancels the selected tasks in state 3 or 4 and leaves the rest untouched; then it clears the
	 * selection, leaves selection mode and redraws the list on the main thread.
	 */
	public final void stopSelectedDownloads() {
		for (Map.Entry<Integer, HashMap<String, Object>> entry : this.adapter.selectedItems.entrySet()) {
			DownloadTask2 downloadTask = (DownloadTask2) entry.getValue().get("download");
			if (!(downloadTask.status.state == 3 || downloadTask.status.state == 4)) {
			} else {
				DownloadManager.getInstance().cancel(downloadTask);
			}
		}
		if (this.adapter.selectionMode) {
			clearSelection();
			exitSelectionMode();
		}
		MainThread.post2(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Does nothing before the adapter exists; otherwise it turns selection mode off, empties the
	 * selection and posts QueueRunnable 6.
	 */
	public final void exitSelectionMode() {
		DownloadListAdapter downloadListAdapter = this.adapter;
		if (downloadListAdapter != null) {
			downloadListAdapter.selectionMode = false;
			this.adapter.selectedItems.clear();
			MainThread.post2(new QueueRunnable(this, 6));
		}
	}

	/**
	 * The activity must be a BaseActivity or the cast throws; callers here pass hostActivity. str
	 * is the question, and str2, when not null, labels an extra checkbox; CommandRunnable builds
	 * the dialog on the main thread.
	 */
	public final void showConfirmDialog(Activity activity, final MenuCommand menuCommand, final String str, final String str2) {
		final BaseActivity baseActivity = (BaseActivity) activity;
		MainThread.post2(new CommandRunnable(baseActivity, menuCommand, str, str2));
	}

	/**
	 * Builds and shows the confirm dialog of showConfirmDialog; its Yes handler reaches the
	 * screen through outer.
	 */
	public final class CommandRunnable implements Runnable {
		public final DownloadQueueActivity outer = DownloadQueueActivity.this;
		public final BaseActivity baseActivity;
		public final MenuCommand menuCommand;
		public final String str;
		public final String str2;

		public CommandRunnable(BaseActivity baseActivity, MenuCommand menuCommand, String str, String str2) {
			this.baseActivity = baseActivity;
			this.menuCommand = menuCommand;
			this.str = str;
			this.str2 = str2;
		}

			@Override
			public void run() {
				Activity dialogActivity = baseActivity;
				AlertDialog dialog = new MaterialAlertDialogBuilder(dialogActivity).create();
				dialog.setTitle(dialogActivity.getString(R.string.DOWNLOADS));
				String selectionText;
				// selectionMode is read when the dialog is built, not when it was requested; e.g.
				// with 3 rows selected, the message starts with "3 " plus the selectedFiles text
				// and a newline, followed by str.
				if (adapter.selectionMode) {
					selectionText = adapter.selectedItems.size()+" "+getString(R.string.selectedFiles)+"\n";
				} else {
					selectionText = "";
				}
				dialog.setMessage(new StringBuilder(selectionText).append(str).toString());
				// The checkbox is created even without str2 and is always handed to
				// DialogClickHandler, so that handler never gets null; it is only added to the
				// layout when str2 is set.
				CheckBox checkBox = new CheckBox(dialogActivity);
				// 1 is LAYOUT_DIRECTION_RTL, which puts the box to the right of its label; gravity
				// 21 is RIGHT | CENTER_VERTICAL.
				checkBox.setLayoutDirection(1);
				LinearLayout layout = new LinearLayout(dialogActivity);
				// Orientation 1 is VERTICAL.
				layout.setOrientation(1);
				if (str2 != null) {
					checkBox.setText(str2);
					checkBox.setGravity(21);
					layout.setPadding(10, 10, 50, 10);
					layout.addView(checkBox);
				}
				dialog.setView(layout);
				// -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE; Yes passes this runnable, the
				// command and the checkbox to DialogClickHandler.
				dialog.setButton(-1, dialogActivity.getString(R.string.yes), new DialogClickHandler(this, menuCommand, checkBox));

				dialog.setButton(-2, dialogActivity.getString(R.string.cancel), new DialogDismissClickListener(dialog, 5));
				dialog.setOnCancelListener(new DialogCancelListener(dialog, 4));
				DialogHelper.applyDialogSize(dialogActivity, dialog);
				dialog.setCanceledOnTouchOutside(true);
				// Showing is skipped while the activity is finishing, when its window may no
				// longer accept a dialog.
				if (!dialogActivity.isFinishing()) {
					dialog.show();
				}
			}
	}

	/**
	 * With thumbnails allowed, icons use IconHelper.getIconSize(), and the shared loader is
	 * switched on when the user setting allows it; this method never switches it off. Without
	 * thumbnails, icons are a fixed 32 dp converted to pixels. Either way nothing is sized while
	 * the adapter is null, so initAdapter calls this after assigning the adapter.
	 */
	public final void updateThumbnailSize() {
		int iconSize = IconHelper.getIconSize();
		if (ActivityRegistry.showThumbnails) {
			if (IconHelper.blankIcon != null && Preferences.isThumbnailsEnabled()) {
				IconHelper.blankIcon.thumbnailsEnabled = true;
			}
			if (this.adapter != null) {
				this.adapter.iconSize = iconSize;
				this.adapter.iconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
				return;
			}
			return;
		}
		if (this.adapter != null) {
			DensityUtils.dpToPx(32);
			DownloadListAdapter downloadListAdapter = this.adapter;
			int dpToPx = DensityUtils.dpToPx(32);
			downloadListAdapter.iconSize = dpToPx;
			downloadListAdapter.iconLayoutParams = new RelativeLayout.LayoutParams(dpToPx, dpToPx);
		}
	}
}
