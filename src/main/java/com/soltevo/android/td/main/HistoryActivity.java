/*
 * Drives a download-history screen that lists stored downloads in a ListView or GridView through
 * one FileListAdapter. Rows are HashMaps keyed "filename", "download", "date" and "exists", built
 * on the executor by refreshList from SqliteDownloadStore queries and handed to the main thread
 * through ListRefreshTask; the All category shows five category tiles instead of downloads.
 * initLayout must run first, since it sets the content view, action bar, search box, drawer, views
 * and listeners in a fixed order. Options-menu items are rebuilt in onPrepareOptionsMenu and acted
 * on by numeric id in handleMenuItem, while row menus go from showContextMenu through
 * ContextMenuCallback to ContextMenuRunnable. items, adapter, category, viewMode, lastDate,
 * loading and allLoaded are shared between the executor and the main thread.
 */
package com.soltevo.android.td.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.PermissionChecker;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.soltevo.android.tdmpro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import app.menu.BaseActivity;
import app.menu2.MenuCommand;
import app.ui.AdapterRefreshRunnable;
import app.ui.AdapterRefreshTask;
import app.ui.FirstRunRunnable;
import app.ui.ListRefreshRunnable;
import app.ui.LoadMoreScrollListener;
import app.ui.ItemLongClickListener;
import app.ui.SearchQueryListener;
import app.download.DownloadComparator;
import app.download.DownloadRequest;
import app.download.DownloadTask2;
import app.download.FileInfo;
import app.download.TaskOptions;
import app.download.ui.DownloadOpener;
import app.download.ui.DownloadUi;
import app.downloads.FileListAdapter;
import app.thread.MainThread;
import app.settings.Settings2;
import app.fileops.StorageFile;
import app.thumbnail.ImageLoader;
import app.util.DensityUtils;
import app.ui2.HelpDialogRunnable;
import app.prefs.PreferenceReader;
import app.preferences.Preferences;
import app.util2.DownloadManager;
import app.registry.ActivityRegistry;
import app.about.AboutDialogs;
import app.message.MessageDialog;
import app.browser3.BrowserAction;
import icons.IconHelper;
import mimetype.MimeTypes;
import download2.SqliteDownloadStore;

public class HistoryActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * List items
	 */
	public ListView listView;

	/**
	 * Grid item
	 */
	public GridView gridView;
	public FileListAdapter adapter;

	/**
	 * Set in findViews; nameColumnId and dateColumnId are the views the adapter fills from each
	 * row's "filename" and "date" keys.
	 */
	public int gridId;
	public int nameColumnId;
	public int dateColumnId;

	/**
     * file categorie types available with all
     */
    public enum FileCategory {
        /**
         * All shows category tiles rather than downloads, None queries every download with no
         * extension filter, and Other, like null, gets no filter from categoryFilter, so
         * loadDownloads returns an empty list for it.
         */
        All, Videos, Music, Images, Archives, Documents, None, Other
    }	

	/**
	 * Model object list to be fed to UI view
	 */
	public final ArrayList<HashMap<String, Object>> items=new ArrayList<HashMap<String,Object>>();

	/**
	 * Holds request.mimeType of the last row loadDownloads returned, and is reset to null when
	 * refreshList runs with isRefresh true.
	 */
	public String lastDate;	

	public final DownloadComparator sortByDate = new DownloadComparator(1);
	public final DownloadComparator sortByName = new DownloadComparator(0);
	public final DownloadComparator sortBySize = new DownloadComparator(3);
	public final DownloadComparator sortByType = new DownloadComparator(2);

	public MessageHandler handler;
	public Toolbar toolbar;
	public SearchView searchView;
	public String searchQuery="";
	
	public int viewMode = 1; // 1 is list mode, 2 is grid mode
	
	/**
	 * Stays null until initLayout; a null category loads no downloads, and onBackPressed treats it
	 * like a specific category and switches to All.
	 */
	public FileCategory category=null;
	/** The sort order chosen last: true ascending, false descending. */
	public boolean isFirstLoad;
	/** Set by a subclass once its onCreate has started. */
	public boolean created;
	/**
	 * Only setupNavigationDrawer takes this lock, so two calls cannot add the drawer submenu
	 * twice.
	 */
	public final Object lock=new Object();
	
	@Override
	public final Handler getMainHandler(){
		return handler;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){

		// The handler is built before super.onCreate, so getMainHandler already returns it during
		// the superclass's setup.
		this.handler=new MessageHandler(this);
		PermissionChecker.checkSelfPermission(this.hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		super.onCreate(savedInstanceState);

		lastDate=null; 
		loading=false;
		allLoaded=false;
		// A smallest width of 600 dp or more counts as a tablet, e.g. 600 yes and 411 no; this
		// picks the stored view mode in refreshList and puts two action-bar items instead of one
		// on show.
		isTablet=getResources().getConfiguration().smallestScreenWidthDp>=600;

		setTitle(getString(R.string.History));

		// init runs about 100 ms after onCreate; it is empty here and not final.
		MainThread.postDelayed2(new Runnable(){
			@Override
			public void run() {
				init();
			}},100
		);

	}

	public void init(){
	}

	/**
	 * Needs a support action bar already set, as initLayout does before calling it; the search box
	 * becomes the bar's custom view.
	 */
	public final void setupSearchView() {
		searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setFocusable(false);
		getSupportActionBar().setCustomView(searchView);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		searchView.clearFocus();
		// Get the SearchView and set the searchable configuration
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		if(searchView!=null) {
			if(searchQuery!=null)
			searchView.setQuery(searchQuery, false);
			searchView.setQueryHint("Search");
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setHorizontalGravity(Gravity.RIGHT);

			// A missing search button view makes setImageResource throw, and the catch keeps the
			// default icon instead of failing setup.
			try{
				ImageView magImage = (ImageView) searchView.findViewById(androidx.transition.R.id.search_button);
				magImage.setImageResource(R.drawable.ic_menu_search_toolbar);
			}catch(Exception e){}
		}
		// Query text changes are handled by SearchQueryListener.
		SearchQueryListener listener = new SearchQueryListener(this);
		searchView.setOnQueryTextListener(listener);

	}

	
	
	/**
	 * Wires the drawer toggle to the toolbar and routes drawer clicks to onNavigationItemSelected.
	 * The id 22 lookup makes a repeat call leave the existing "Other" submenu alone instead of
	 * adding a second one.
	 */
	public final void setupNavigationDrawer() {

		synchronized (lock) {
		
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setItemIconTintList(null);
		NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
		if (navigationMenuView != null) {
    		navigationMenuView.setVerticalScrollBarEnabled(false);
		}
		
		navigationView.setNavigationItemSelectedListener(this);
		
		Menu navigationDrawerMenu=navigationView.getMenu();
		MenuItem userHeavenItem=navigationDrawerMenu.findItem(22);
		if(userHeavenItem==null) {
			SubMenu menu = navigationDrawerMenu.addSubMenu(Menu.NONE, 22, Menu.NONE, getString(R.string.Other));

			
		populateMenu(this.hostActivity, menu,false);

		DownloadUi.setMenuIcons(menu);
		}
		}
	}

	
	@SuppressLint("RestrictedApi")
	public final void showContextMenu(View view, final DownloadTask2 downloadTask, int position){
		// Create a MenuBuilder, not a PopupMenu
        final MenuBuilder menu = new MenuBuilder(this);

        // Create a MenuPopupHelper with your anchor view
        MenuPopupHelper helper = new MenuPopupHelper(this, menu, view, false, androidx.transition.R.attr.popupMenuStyle, 0);
        helper.setForceShowIcon(true);
		
		if(downloadTask!=null){
			menu.add(Menu.NONE,11,Menu.NONE,hostActivity.getString(R.string.open)).setIcon(
					R.drawable.ic_menu_open_blue);
			menu.add(Menu.NONE,13,Menu.NONE,hostActivity.getString(R.string.open_with)).setIcon(
					R.drawable.ic_menu_open_green);
             menu.add(Menu.NONE, 49, Menu.NONE, hostActivity.getString(R.string.restart_download)).
					setIcon(R.drawable.ic_menu_restart_turbo);
				
				
				// Offered only when allowed and the URL is neither null nor a data: URL;
				// ContextMenuRunnable repeats the data: check.
				if(ActivityRegistry.canUpdateUrl&&
				downloadTask.request.url!=null&&!downloadTask.request.url.startsWith("data:")
				) {
				 menu.add(Menu.NONE, 119, Menu.NONE, hostActivity.getString(R.string.updateURL)).
  					setIcon(R.drawable.ic_menu_link);
				}

				if(ActivityRegistry.canShare) {
				 menu.add(Menu.NONE, 36, Menu.NONE, hostActivity.getString(R.string.share)).
  					setIcon(R.drawable.ic_menu_share);
				}
			
			menu.add(Menu.NONE, 50, Menu.NONE, hostActivity.getString(R.string.clear)).
  					setIcon(R.drawable.ic_menu_remove_yellow);
			
			if(ActivityRegistry.canDeleteFromDisk){
				 menu.add(Menu.NONE, 61, Menu.NONE, hostActivity.getString(R.string.clearAndDeleteFromDisk)).
						setIcon(R.drawable.ic_menu_trash2);
			}

			// Menu.FIRST is 1, the id ContextMenuRunnable handles as the move action.
			menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.MoveTo).
					setIcon(R.drawable.ic_menu_movefile);

				if(ActivityRegistry.canCheckMd5) {

					menu.add(Menu.NONE, 101, Menu.NONE, hostActivity.getString(R.string.check_md5hash)).
							setIcon(R.drawable.ic_checkbox);

				}
			if (downloadTask.info.fileName != null) {
				menu.add(Menu.NONE, 131, Menu.NONE, hostActivity.getString(R.string.open) + " " + hostActivity.getString(R.string.site)).
						setIcon(R.drawable.ic_menu_www);
			}

				if(ActivityRegistry.canShowProperties){
					menu.add(Menu.NONE, 56, Menu.NONE, hostActivity.getString(R.string.properties)).
							setIcon(R.drawable.ic_menu_properties);
				}
		}
		
		// The position is kept in the callback and checked again against items when the item runs.
		menu.setCallback(new ContextMenuCallback(this,position));

        View overflowButton = findViewById(R.id.context_menu_anchor);
        helper.setAnchorView(overflowButton);

        helper.show();
	}


	public void onExtraMenuAction(BaseActivity activity,DownloadTask2 downloadTaskInfo) {
		}
	/**
	 * @param comparator
	 */
	public final void sortItems(DownloadComparator comparator){
		if(items==null) return;
		Collections.sort(items, comparator);
		MainThread.post2(new ListResetTask(this));
	}
	
	/**
	 * Expects a non-null adapter; the selection is emptied right away and the views redrawn on the
	 * UI thread.
	 */
	public final void clearSelection(){
		if(items==null) return;
			adapter.selectedItems.clear();
			runOnUiThread(new AdapterRefreshTask(this));
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}
	
		/**
		 * Holds the activity only through a WeakReference, so queued messages do not keep a
		 * finished activity alive. The "message_type" bundle value selects the action: 9 shows a
		 * dialog from "title" and "body", 10 the about dialog, 12 queues FirstRunRunnable; a
		 * missing value counts as 0 and, like any other type, does nothing.
		 */
		public static final class MessageHandler extends Handler{

		public WeakReference<HistoryActivity> activityRef=null;

		
		/**
		 * @param listener
		 */
		public MessageHandler(HistoryActivity listener) {
			 activityRef = new WeakReference<HistoryActivity>(listener);
				
		}

		/**
		 * Handles status messages from threads, shows dialogs.
		 */
		@Override
		public final synchronized void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			
			Integer typeObj=(Integer)bundle.get("message_type");
			int type=(typeObj!=null?typeObj.intValue():0);

			if(type==9){
				MessageDialog.showMessage((String)bundle.get("title"), (String)bundle.get("body"),
						activityRef.get(), "TURBOD",MessageHandler.class.getPackage().getName(),this);
				}else if(type==10){
				AboutDialogs.showAboutDialog(activityRef.get(), this);
			}else if(type==12)
			{
				HistoryActivity activity=activityRef.get();
				activity.executor.execute(new FirstRunRunnable(activity));
			}   	
		}
	}

	/**
	 * Returns true only when the adapter's icon size was changed, and false whenever the adapter
	 * is null. With large icons the size comes from IconHelper.getIconSize; otherwise it compares
	 * against 32 and stores 32 dp converted with DensityUtils.dpToPx, with matching LayoutParams.
	 */
	public final boolean updateItemSize(){
		int iconDim= IconHelper.getIconSize();
		IconHelper.getBlankIcon();
		boolean changed=false;
		if(ActivityRegistry.largeIcons){
			if(Preferences.isThumbnailsEnabled())
			IconHelper.blankIcon.options.cacheEnabled=true; 
			if(adapter==null) return changed;
			changed=adapter.iconSize!=iconDim;
			if(changed){
				adapter.iconSize=iconDim;
				adapter.iconLayoutParams=new RelativeLayout.LayoutParams(iconDim, iconDim);
			}
		}else{
			if(adapter==null) return changed;
			changed=adapter.iconSize!=32;
			if(changed){
				int dim= DensityUtils.dpToPx(32);
				adapter.iconSize=dim;
				adapter.iconLayoutParams=new RelativeLayout.LayoutParams(dim, dim);
			}
		}
		return changed;
	}
	
	@Override
	public final void onDestroy() {
    	ListView listView = this.listView;
        if(listView!=null) {
        listView.setOnScrollListener(null);
        listView.setOnItemClickListener(null);
        listView.setOnCreateContextMenuListener(null);
        }

        GridView gridView = this.gridView;
        if(gridView!=null) {
        gridView.setOnScrollListener(null);
        gridView.setOnItemClickListener(null);
        gridView.setOnCreateContextMenuListener(null);
        }

		ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {
			SearchView searchView = (SearchView) actionBar.getCustomView();
			if (searchView != null) {
				searchView.setOnQueryTextListener(null);
			}
		}
        if(getSupportActionBar()!=null) getSupportActionBar().setCustomView(null);
		setSupportActionBar(null);
        super.onDestroy();
    
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
		return true;
	}
	
	public boolean isTablet;
	/**
	 * Looks the views up through hostActivity, so setContentView must already have run, as
	 * initLayout does.
	 */
	public final void findViews() {
		// Find our views
		gridId=R.id.grid_list;
		nameColumnId= R.id.FILE_NAME;
		dateColumnId=R.id.FILE_DATE;
	
	listView = (ListView) hostActivity.findViewById(R.id.history_list) ;
	listView.setVerticalScrollBarEnabled(false);
	listView.setItemsCanFocus(false);
	
	gridView = (GridView)hostActivity.findViewById(gridId);

	}

	/**
	 * @param categorie see FileCategory
	 */
	public final synchronized void initLayout(FileCategory categorie) {
        category=categorie;
        setContentView(R.layout.history_main);
        
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		
        setupSearchView();
        setupNavigationDrawer();

        findViews();
        
        listView.setOnScrollListener(new LoadMoreScrollListener(this));
        listView.setOnItemClickListener(new ItemClickListener(this));
        listView.setOnItemLongClickListener(new ItemLongClickListener(this));

        gridView.setOnScrollListener(new LoadMoreScrollListener(this));
        gridView.setOnItemClickListener(new ItemClickListener(this));
        gridView.setOnItemLongClickListener(new ItemLongClickListener(this));

        executor.execute(new DeferredInitTask(this));
	}

	public boolean multiSelectMode;


	/**
	 * Needs a valid adapter index; currentItems is the same list object as items, not a copy, and
	 * DownloadOpener runs on the executor.
	 */
	public final void openItem(int position,boolean showOpenDialog){
    	HashMap<String,Object> mp=(HashMap<String,Object>)adapter.getItem(position);

    	DownloadTask2 selectedDownload=((DownloadTask2)mp.get("download"));
    	ArrayList<HashMap<String, Object>> currentItems = items;
    	executor.execute(new DownloadOpener(this, selectedDownload, currentItems, showOpenDialog));
    }

	@Override
	public final void openHelp() {
		BaseActivity hostActivity = this.hostActivity;
		MainThread.post2(new HelpDialogRunnable(hostActivity));
	}

	@Override
	public final void onSettings() {
		// Request code 1001; onActivityResult only forwards results to the superclass.
		startActivityForResult(getSettingsIntent(), 1001);
	}

	public Intent getSettingsIntent() {
		return new Intent(hostActivity.getBaseContext(), ActivityRegistry.settingsMainActivity);
	}
    
	@Override
	public final boolean handleMenuItem(MenuItem item) {
		int itemId = item.getItemId() ;
		if (itemId == 65) {
			if (adapter != null && !adapter.selectionMode) {
				setSelectionMode(true);
			} else {
				setSelectionMode(false);
			}
		}else if (item.getItemId() == 6) {
			if (adapter != null) {
				String message = !adapter.selectionMode ? hostActivity.getString(R.string.clear_all_downloads_q)
						: hostActivity.getString(R.string.clear_selected_downloads_q);
				MenuCommand command = MenuCommand.CLEARALL;
				String deletePrompt = ActivityRegistry.canDeleteFromDisk ? getString(R.string.delete_from_disk_q) : null;
				MainThread.post2(new BrowserAction(this, message, deletePrompt, command, 2));
			}
		}else if (item.getItemId() == 152) {
			MenuCommand command = MenuCommand.MOVE_SELECTED;
			String message = getString(R.string.Move) + " " + getString(R.string.selected) + " "
					+ getString(R.string.DownloadsNounPlural);
			MainThread.post2(new BrowserAction(this, message, null, command, 2));
		}else if (item.getItemId() == 67) {
				if (adapter != null && adapter.selectionMode) {
					if(items!=null){
					// Every row's map is put into selectedItems with its download as the value, so
					// a row already selected is just overwritten.
					for (int index = 0; index < items.size(); index++) {
							HashMap<String,Object> map= ((HashMap<String,Object>)adapter.getItem(index));
							DownloadTask2 d = (DownloadTask2) map.get("download");
							adapter.selectedItems.put(map,d);
					}
					runOnUiThread(new AdapterRefreshRunnable(this));
					}
					}
		}else if (item.getItemId() == 68) {
			if (adapter != null && adapter.selectionMode) {
				clearSelection();
			}
		}else if (item.getItemId() == 23) {
			FileCategory cat = this.category;
			// The sort titles are shown in the order name, date, type, size.
			ArrayList<String> strings= new ArrayList<String>();
			strings.add(hostActivity.getString(R.string.file_name));
			strings.add(hostActivity.getString(R.string.date));
			strings.add(hostActivity.getString(R.string.type));
			strings.add(hostActivity.getString(R.string.size));
			CharSequence[] titles = strings.toArray(new CharSequence[strings.size()]);

			MainThread.post2(new SortOptionsDialog(this, titles, cat));
		}else if (item.getItemId() == 166) {
			if (viewMode == 2) {// switch to list
				adapter.nameMaxLength = 60;
				viewMode = 1;
			} else {// switch to grid
				adapter.nameMaxLength = 30;
				viewMode = 2;
			}
			// The stored value inverts viewMode: grid (2) is saved as 1 and list (1) as 2, and
			// refreshList inverts it back on tablets, so saving 1 reloads as grid.
			int mode = (viewMode == 2 ? 1 : 2);
			// put preference setting.
			((PreferenceReader) Settings2.settings).editor.putInt("viewModePref", mode);
			( (PreferenceReader) Settings2.settings).commit();
			// end put preference setting
			refreshList(true);
		}else if (item.getItemId() == 17) {
			refreshList(true);
		}else if (item.getItemId() == 160) {
				this.category=FileCategory.All;
				refreshList(true);
				supportInvalidateOptionsMenu();
    	}
    	
    	super.handleMenuItem(item);
    	return true;
    }
	
	public boolean allLoaded;
            
    /**
     * list loading flag
     */
    public boolean loading;

    
	/**
     * @param isRefresh
     */
    public final void refreshList(final boolean isRefresh){
    	
    	executor.execute(new Runnable(){
			
			@Override
			public void run() {

				if(isRefresh){
					lastDate=null;
				}
				ArrayList<HashMap<String, Object>> tmpItems = new ArrayList<HashMap<String, Object>>();
				FileCategory localCat = category;
				// The All view is five tiles, always fully loaded and always shown in grid mode.
				if (localCat == FileCategory.All) {
					tmpItems.add(buildCategoryItem(HistoryActivity.this,FileCategory.Videos,R.string.video_filter,"mp4"));
					tmpItems.add(buildCategoryItem(HistoryActivity.this,FileCategory.Music,R.string.audio_filter,"mp3"));
					tmpItems.add(buildCategoryItem(HistoryActivity.this,FileCategory.Images,R.string.pictures_filter,"jpg"));
					tmpItems.add(buildCategoryItem(HistoryActivity.this,FileCategory.Documents,R.string.documents_filter,"doc"));
					tmpItems.add(buildCategoryItem(HistoryActivity.this,FileCategory.Archives,R.string.archive_filter,"zip"));
					allLoaded = true;
					viewMode = 2;
				} else {
					// Same monitor as the synchronized loadDownloads, which Java lets the same
					// thread take again.
					synchronized (HistoryActivity.this) {

						tmpItems.clear();

						ArrayList dArr = loadDownloads(HistoryActivity.this, localCat);
							if (!dArr.isEmpty()) {
								Iterator<DownloadTask2> it = dArr.iterator();
								while (it.hasNext()) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									DownloadTask2 download = it.next();

									map.put("filename", download.request.fileName);
									map.put("download", download);
									map.put("date", download.request.mimeType);
									StorageFile storageFile = new StorageFile(download.request.getFilePath());
									// Whether the file exists is checked once, at load time.
									map.put("exists", storageFile.exists());
									tmpItems.add(map);
								}
							}
					}
					if(isTablet){
						// Only tablets read the saved mode; elsewhere viewMode keeps its current
						// value.
						int val=((PreferenceReader) Settings2.settings).prefs.getInt("viewModePref", 1);
						viewMode = (val == 1 ? 2 : 1);
			}

				}
				
			// Stops the shared blank-icon loader when the tiles are shown, then getBlankIcon is
			// called again before the adapter is built.
			if(category==FileCategory.All){
				ImageLoader blankIcon = IconHelper.blankIcon;
				if(blankIcon!=null)
				blankIcon.stop();
			}
			IconHelper.getBlankIcon();
			int layout = viewMode == 1 ? R.layout.history_file_row
					: R.layout.grid_row_item;
			// The adapter wraps items, not tmpItems; tmpItems reaches the list only through
			// ListRefreshTask.
			if (adapter == null||isRefresh) {
				adapter = new FileListAdapter(hostActivity, items, layout, new String[] { "filename", "date" },
						new int[] {nameColumnId, dateColumnId }, IconHelper.blankIcon);
			}
			adapter.imageLoader.options.cacheEnabled=Preferences.isThumbnailsEnabled();
			adapter.nameMaxLength = 60;
			updateItemSize();
			MainThread.post2(new ListRefreshTask(HistoryActivity.this,tmpItems,isRefresh, hostActivity));

		}

			});
	}

	/**
	 * Builds one category tile: a DownloadTask2 made from empty request parts, the first
	 * space-separated word of the given string resource as the "category" label (a text "A B"
	 * gives "A"), the extension under "ext" and the category under "libraryMode". "exists" is
	 * always false.
	 */
	public static HashMap buildCategoryItem(HistoryActivity activity, FileCategory category, int textId,String appExt){
		HashMap<String, Object> map=new HashMap<String, Object>();
		DownloadTask2 downloadTask = new DownloadTask2(new FileInfo(), new TaskOptions(), new DownloadRequest(), 13, 0L);
		String[] strings = activity.getString(textId).split(" ");
		String name = strings[0];
		map.put("download", downloadTask);
		map.put("ext", appExt);
		map.put("category", name);
		map.put("libraryMode", category);
				map.put("exists", false);
				return map;

			}

		/**
		 * Static, so it is shared by every instance; the next onResume consumes it and refreshes
		 * once.
		 */
		public static boolean needsRefresh;

		@Override
		public void onResume(){

			super.onResume();
			this.invalidateOptionsMenu();

			if(searchView!=null) {
				searchView.clearFocus();
			}

			if(needsRefresh){
				needsRefresh=false;
				executor.execute(new ListRefreshRunnable(this));}

		}
    /**
     * For None or a null category the filter stays null and every download matching the search is
     * removed; a media category gets its extension filter, and Other gets none from
     * categoryFilter, so nothing is removed. Each row is removed from the store by request.index
     * and then deleted. Selection mode is then ended and the shown items are emptied on the UI
     * thread.
     */
    public final void clearHistory(){
    	// Only the finished downloads of the category shown (and the search typed) are removed.
    	SqliteDownloadStore store = SqliteDownloadStore.getInstance();
    	String filter = null;
    	boolean clear = true;
    	if (category != null && category != FileCategory.None) {
    		filter = categoryFilter(this, category);
    		clear = filter != null;
    	}
    	if (clear) {
    		// "*" in the search becomes the SQL LIKE wildcard "%", so "*.mp4" is queried as
    		// "%.mp4".
    		ArrayList shown = store.database.queryDownloads(0, -1, null, filter, searchQuery.replaceAll("\\*","%"));
    		for (Object row : shown) {
    			DownloadTask2 download = (DownloadTask2) row;
    			store.remove(download.request.index);
    			store.delete(download);
    		}
    	}
    			if(adapter.selectionMode){
    				clearSelection();
    				setSelectionMode(false);
    			}
    		
    	runOnUiThread(new Runnable(){				
			@Override
			public void run() {
		    	if(items!=null)
		    		items.clear();
		    	if(adapter!=null){
		    		if(adapter!=null) adapter.notifyDataSetChanged();
				}
			}
    	});
	}

	/**
	 * The SQL extension filter of a media or document category, or null for any other.
	 */
	public static String categoryFilter(HistoryActivity ctx, FileCategory fileCategory) {
		String cat = null;
		if (fileCategory == FileCategory.Videos) {
			cat = ctx.getString(R.string.video_filter);
		} else if (fileCategory == FileCategory.Music) {
			cat = ctx.getString(R.string.audio_filter);
		} else if (fileCategory == FileCategory.Images) {
			cat = ctx.getString(R.string.pictures_filter);
		} else if (fileCategory == FileCategory.Archives) {
			cat = ctx.getString(R.string.archive_filter);
		} else if (fileCategory == FileCategory.Documents) {
			cat = ctx.getString(R.string.documents_filter);
		}
		if (cat == null)
			return null;
		MimeTypes.GroupInfo g = MimeTypes.getInstance().getGroup(cat);
		if (g == null || g.conversionMethods == null)
			return null;
		return SqliteDownloadStore.buildExtensionFilter(g.conversionMethods.keySet().toArray(new String[0]));
	}

	/**
	 * Loads a page of downloads for the given category, filtered by the search query.
	 * @param ctx
	 * @param fileCategory
     * @return
     */
	public final synchronized ArrayList loadDownloads(HistoryActivity ctx,FileCategory fileCategory){

		ArrayList downloads=new ArrayList();

		loading = true;
		if(fileCategory==FileCategory.None){
			SqliteDownloadStore s= SqliteDownloadStore.getInstance();
			String string = searchQuery.replaceAll("\\*","%");
			downloads = s.database.queryDownloads(20, -1, null, null, string);

		}else {
			String filter = categoryFilter(ctx, fileCategory);
			if (filter != null) {
				SqliteDownloadStore s = SqliteDownloadStore.getInstance();

				String string = searchQuery.replaceAll("\\*","%");
				downloads = s.database.queryDownloads(20, -1, null, filter, string);
			}

		}
			loading = false;
			allLoaded = downloads.size() < 20;
		if(downloads.size()>0){
			lastDate=(((DownloadTask2)downloads.get(downloads.size()-1)).request.mimeType);
	}
				return  downloads;
	}

	@Override
	public void onBackPressed() {
		if(adapter!=null&&adapter.selectionMode)
			setSelectionMode(false);
		else if(category!=FileCategory.All&&category!=FileCategory.None) {

			category = FileCategory.All;
			refreshList(true);
		}else
			super.onBackPressed();
	}

	/**
	 * @param selectionMode
	 */
	public final void setSelectionMode(final boolean selectionMode) {
                    	if(adapter!=null){
                    		adapter.selectionMode = selectionMode;
                    		adapter.selectedItems.clear();
							MainThread.post2(new Runnable() {
								@Override
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});
                    	}
                    	invalidateOptionsMenu();
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
			String allLabel= hostActivity.getString(R.string.all);
			String queueLabel=hostActivity.getString(R.string.queue);
			String multiSelectLabel=hostActivity.getString(R.string.multi_select);
            
            		if(ActivityRegistry.multiSelect){
            			if(adapter!=null&&adapter.selectionMode){
            				
            			multiSelectLabel=hostActivity.getString(R.string.single_select);
            			
            			String format = hostActivity.getString(R.string.selected);
                    	}
                		}
            
            menu.clear();
            
            if(category!=FileCategory.All){
                SearchView searchView = this.searchView;
                if(searchView!=null) searchView.setVisibility(View.VISIBLE);
            }else {
                SearchView searchView = this.searchView;
                if(searchView!=null) searchView.setVisibility(View.GONE);
            }
        if(category!=FileCategory.All)
		menu.add(Menu.NONE,17,Menu.NONE,hostActivity.getString(R.string.refresh)).
				setIcon(R.drawable.ic_menu_refresh2);

		if(isTablet&&category!=FileCategory.All){
				menu.add(Menu.NONE,166,Menu.NONE,getResources().getString(R.string.type)).
						setIcon(android.R.drawable.ic_menu_gallery);
		}

	if(category!=FileCategory.All)
		menu.add(Menu.NONE,23,Menu.NONE,hostActivity.getString(R.string.sort)).
				setIcon(R.drawable.ic_arrows_down);

           	if(category!=FileCategory.All&&category!=FileCategory.None){
			menu.add(Menu.NONE,160,Menu.NONE,hostActivity.getString(R.string.FileType)).
			setIcon(R.drawable.ic_menu_document);
		}
		if(category!=FileCategory.All&&adapter!=null&&!adapter.selectionMode&&ActivityRegistry.multiSelect) {
			menu.add(Menu.NONE, 65, Menu.NONE, multiSelectLabel).
					setIcon(R.drawable.ic_menu_checkmark);
		}

			if(adapter!=null&&adapter.selectionMode){
			
			menu.add(Menu.NONE,67,Menu.NONE,hostActivity.getString(R.string.selectAll)).setIcon(R.drawable.ic_menu_checkmark2);			
			menu.add(Menu.NONE,68,Menu.NONE,hostActivity.getString(R.string.unselectAll)).setIcon(R.drawable.ic_menu_checkmark3);
			if(category!=FileCategory.All)
			menu.add(Menu.NONE,6,Menu.NONE,hostActivity.getString(R.string.clear)).
					setIcon(R.drawable.ic_menu_remove_yellow);
			
			menu.add(Menu.NONE,152,Menu.NONE,getString(R.string.MoveTo)).setIcon(R.drawable.ic_menu_movefile);  
			
			}

			menu.add(Menu.NONE, 22, Menu.NONE, hostActivity.getString(R.string.settings)).
				setIcon(R.drawable.ic_menu_wrench);

	    	// number of leading items always shown in the action bar
	    	int availableSpace=isTablet?2:1;
        	// Forces the first one (phone) or two (tablet) items into the action bar, or fewer if
        	// the menu is shorter.
        	for(int index=0;index<menu.size()&&index<availableSpace;index++){
		        menu.getItem(index).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        }
            BaseActivity.enableOptionalIcons(menu);
            
            return true;
        }

}
