/*
 * An abstract screen that fetches the links on a web page in the background, filters them by
 * search text and by file-type group, and shows them in a selectable list for downloading,
 * renaming, opening or sharing. onCreate builds the filter tables and, 100 ms later, binds the
 * layout, reads the intent URLs and posts a RefreshTask. startLinkFetch runs LinkFetchTask, which
 * fills the static foundItems list. Its onPostExecute then starts FilterResultsTask, which turns
 * matches into row maps in results. Progress reaches ActivityHandler as message codes 1016, 1017
 * and 1022, and most search state is static, so it is shared by every instance in the process.
 */
package app.dialog;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.soltevo.android.tdmpro.R;

import app.about.AboutDialogs;
import app.auth.UnauthorizedException;
import app.device.DeviceFeatures;
import app.dialog2.ConfirmClickListener;
import app.dialog2.DialogHelper;
import app.util2.DownloadManager;
import app.file.FileUtils;
import app.file.ManagedFile;
import app.fileops.FileActions;
import app.list.FileResultAdapter;
import app.list.OptionsMenuHandler;
import app.media.MediaResource;
import app.menu.BaseActivity;
import app.menu2.MenuCommand;
import app.parse.LinkExtractor;
import app.settings.AppSettings;
import app.tasks.SwitchTask;
import app.thread.MainThread;
import app.thumbnail.ImageLoader;
import app.thumbnail.LoaderOptions;
import app.util.DensityUtils;
import filesort.FileMatchComparator;
import filesort.TagOrderComparator;
import mimetype.MimeTypes;
import permissions.StoragePermissions;
import toast.ToastHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class UrlGrabberActivity extends BaseActivity implements OptionsMenuHandler, NavigationView.OnNavigationItemSelectedListener
{

        /**
         * Created in init and registered on the drawer layout, so the toolbar's home button opens
         * the navigation drawer and shows its state.
         */
        public ActionBarDrawerToggle drawerToggle;
        /**
         * init holds this lock while it creates the drawer toggle and adds the "Other" submenu.
         */
        public final Object menuLock = new Object();
        public final Object listLock = new Object();
        public Toolbar toolbar;
        /**
         * Created at the start of onCreate and returned by getMainHandler. Background tasks reach
         * the UI thread by passing it to DownloadManager.sendMessage with a message code.
         */
        public ActivityHandler uiHandler;

        /**
         * Chooses how FilterResultsTask reads searchQuery and how buildSearchLabel words it: 1 is
         * a plain substring, 2 is space-separated terms with * wildcards, 3 is a raw regular
         * expression.
         */
        public static int searchType = 1;
        /**
         * Checked and cleared by onResume, so the state update runs once for each time this is
         * set.
         */
        public static boolean refreshOnResume;

        /**
         * Static, so the query survives a recreated activity. onPrepareOptionsMenu writes it back
         * into the SearchView when it is not empty.
         */
        public static String searchQuery="";
        /**
         * LinkFetchTask fills this with the fetched page's title while it is still null. It is
         * then passed as the referer argument of queueDownloads, and single-item download (case
         * 115) resets it to null.
         */
        public static String lastError;
        /**
         * Reset to null on each readIntentUrls call and set only from the "referer" extra when the
         * URL came from EXTRA_TEXT. LinkFetchTask passes it to fetchPage.
         */
        public String referer;

        /**
         * Set in onCreate and handed to every LinkExtractor that LinkFetchTask creates.
         */
        public boolean proxyEnabled;
        /**
         * When set, notifyResultsChanged skips one non-forced refresh and clears the flag.
         */
        public boolean suppressRefresh;

        /**
         * Only the first entry is fetched. The size of the list is compared with
         * AppSettings.maxRequests to report that some pages were not retrieved.
         */
        public ArrayList<String> urls = new ArrayList<String>();
        /**
         * Keys taken from the file-type groups' tables, plus the "all" label and "*" for the
         * Others group. FilterResultsTask admits an item only if its extension is a key here,
         * unless the table is null or holds one of those special keys.
         */
        public static Hashtable<String,String> activeFilters;
        /**
         * Set to the MimeTypes "all" label in onCreate. applyFilter(null) restores activeFilters
         * from this group.
         */
        public static String defaultFilter=null;
        /**
         * When true, onPrepareOptionsMenu adds the thumbnail options item (161).
         */
        public boolean hasThumbnails;

        /**
         * When non-null, LinkFetchTask fetches through the base-link branch instead of parsing the
         * first URL directly. FilterResultsTask sets it, requestHeaders and previousResults back
         * to null once it has items to filter.
         */
        public static String baseUrl;
        public static Hashtable<String,String> requestHeaders;
        public static boolean allowRedirects;

        /**
         * Passed to the link extractors on each fetch and cleared by FilterResultsTask.
         */
        public static ArrayList<MediaResource> previousResults;
        public String userAgent;

        /**
         * Static accumulator of every fetched MediaResource. A forced refresh clears it, and
         * addNewResults merges new links by name so that existing ones are not added again.
         */
        public static ArrayList<MediaResource> foundItems;
        /**
         * Built by buildSearchLabel. It stays null when there is no query and either no group or
         * every group is selected.
         */
        public static String searchStatus;
        /**
         * Row maps bound to resultAdapter, keyed by "filepath", "filename", "webpage", "originUrl"
         * and others. FilterResultsTask replaces its contents on the UI thread.
         */
        public  ArrayList<HashMap<String, Object>> results;

        /**
         * One flag per name shown in the file-type dialog, kept static so choices persist.
         * onCreate seeds indexes 0 to 8, so the name list must have at least nine entries in that
         * order.
         */
        public static boolean[] filterSelections;

        /**
         * The running fetch. The stop item (86) cancels it and reads its owner to reset the search
         * view.
         */
        public static LinkFetchTask currentFetchTask;
        /**
         * True means idle or stop. FilterResultsTask checks it on each item and leaves its results
         * unsorted when it ends early.
         */
        public static boolean stopRequested=true;

        public ListView resultList;

        /**
         * Static, so onBeforeFetch runs only for the first fetch in the process, not for each
         * activity.
         */
        public static boolean pageLoaded = false;
        public static boolean resultsReady;

        /**
         * Number of rows last pushed to the list. notifyResultsChanged posts an update only when
         * results has grown past it, unless forced.
         */
        public static int displayedCount = 0;
        public static int lastResultCount = 0;
        public static int pageIndex = 0;
        public static int selectedPosition = -1;
        public int selectedIndex=-1;
        /**
         * Per file path, text snippets separated by "@@@". Each snippet is "text^^^start:::end"
         * with character offsets, and case 102 parses it. It is cleared at the start of each
         * filtering pass.
         */
        public static final Hashtable<String,String> matchTexts=new Hashtable<String,String>();

        public FileResultAdapter resultAdapter; //main adapter
        public static boolean isSearching;

        /**
         * Fixed at 1, so every searchMode == 2 test picks sourceNames, and only the mode-1 branch
         * adds rows.
         */
        public static final int searchMode = 1;

        /**
         * All MimeTypes group names plus the "all" label, ordered by TagOrderComparator. The
         * file-type dialog and buildSearchLabel index into it in step with filterSelections.
         */
        public CharSequence[] sourceNames;
        /**
         * Only the groups that have a conversion, sorted alphabetically.
         */
        public CharSequence[] filterNames;

        /**
         * Default true. applyPreviewSettings copies it into the image loader's cacheEnabled
         * option, so subclasses switch caching by overriding it.
         */
        public boolean useLargePreviews()
        {
            return true;
        }

        /**
         * Returns four null slots by default, sized for four sort labels.
         */
        public CharSequence[] createSortLabels() {
            return new CharSequence[4];
        }

        public String getThumbnailMenuTitle() {
            return "Thumbnails";
        }

        /**
         * Called by processSelectedItems after the first batch has been queued.
         */
        public abstract void flushPendingDownloads();

        public abstract void onSearchReset();

        public abstract void onCreateOptionsMenuItems(MenuBuilder menu);

        /**
         * Called at the start of every LinkFetchTask run, after onBeforeFetch on the first one.
         */
        public abstract void prepareFetch();

        /**
         * Filled by init just after the base entries are added to the drawer's "Other" submenu.
         */
        public abstract void populateOtherMenu(SubMenu subMenu) ;

        /**
         * Called only on the first fetch, while pageLoaded is still false.
         */
        public abstract void onBeforeFetch();

        /**
         * onSettings starts the returned intent with request code 1001.
         */
        public abstract Intent createPickerIntent();

        /**
         * Returns true when the adapter needs a redraw, which happens when cacheEnabled changes or
         * maxRetries was not already 1. For example, with cacheEnabled false and
         * useLargePreviews() true, the flag becomes true and the option is set. If maxRetries was
         * 3, it is set to 1 and true is returned at once. Returns false when there is no adapter
         * or image loader.
         */
        public final boolean applyPreviewSettings() {

            boolean refreshAdapterRequested=false;
            if (resultAdapter != null && resultAdapter.imageLoader != null) {
                refreshAdapterRequested=	resultAdapter.imageLoader.options.cacheEnabled != useLargePreviews();
                resultAdapter.imageLoader.options.cacheEnabled = useLargePreviews();
                LoaderOptions lo = resultAdapter.imageLoader.options;
                if (lo.maxRetries != 1) {
                    lo.maxRetries = 1;
                    return true;
                }
                return refreshAdapterRequested;
            }
            return false;
        }

        /**
         * Sets a 32 dp square thumbnail size and layout on the adapter and returns false.
         * Subclasses override it for other layouts.
         */
        public boolean configureAdapterLayout() {
            int size = DensityUtils.dpToPx(32);
            resultAdapter.thumbSize=size;
            resultAdapter.thumbLayout=new RelativeLayout.LayoutParams(size,size);
            return false;
        }

        /**
         * Runs at the end of the deferred setup in onCreate, after setContentView, so the toolbar,
         * drawer and navigation views exist.
         */
        public final void init()
        {
            toolbar = findViewById(R.id.toolbar);
            {
                NavigationView navigationView = findViewById(R.id.nav_view);
                // A null tint list keeps the drawer's icons in their own colors.
                navigationView.setItemIconTintList(null);
                // The first child of the NavigationView is taken to be its menu list, and its
                // scroll bar is hidden when it is present.
                NavigationMenuView nm = (NavigationMenuView)navigationView.getChildAt(0);
                if(nm!=null)
                    nm.setVerticalScrollBarEnabled(false);
            }


            synchronized (menuLock)
            {
                DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
                drawerToggle = new ActionBarDrawerToggle(this,drawerLayout,toolbar,
                        R.string.navigation_drawer_open,R.string.navigation_drawer_close );
                drawerLayout.addDrawerListener(drawerToggle);
                // Syncs the toggle's icon with the drawer's current open or closed state.
                drawerToggle.syncState();
                NavigationView navigationView = findViewById(R.id.nav_view);
                navigationView.setItemIconTintList(null);
                NavigationMenuView nm = (NavigationMenuView)navigationView.getChildAt(0);
                if(nm!=null)
                    nm.setVerticalScrollBarEnabled(false);
                navigationView.setNavigationItemSelectedListener(this);
                Menu menu = navigationView.getMenu();
                // The "Other" submenu (id 22) is added only if missing, so calling init again does
                // not duplicate its entries.
                if(menu.findItem(22)==null)
                {
                    SubMenu otherSubMenu = menu.addSubMenu(0,22,0,"Other");
                    BaseActivity.populateMenu(hostActivity, otherSubMenu ,false);
                    populateOtherMenu(otherSubMenu);
                }
            }

        }

    @Override
    public boolean handleMenuItem(MenuItem item)
    {
        // Dispatches on the item id. Every path returns true, including the ones that fall through
        // to the base class.
        if(item.getItemId()==R.id.action_search)
        {
            startNewSearch();

        }
        else if(item.getItemId()==23)
        {
            // sort
            if(resultAdapter!=null && results!=null && results.size()!=0)
            {
                // The size label is added only when the size column is shown, so the sort dialog
                // lists three or four orders.
                java.util.ArrayList<CharSequence> orderNames0=new java.util.ArrayList<CharSequence>();
                orderNames0.add(this.getResources().getString(R.string.filename));
                orderNames0.add(this.getResources().getString(R.string.path));
                orderNames0.add(this.getResources().getString(R.string.type));
                if(AppSettings.showSizeColumn)
                    orderNames0.add(this.getResources().getString(R.string.size));
                CharSequence[] orderNames=orderNames0.toArray(new CharSequence[0]);

                Runnable r=new DialogTask(this, orderNames, orderNames0, 0);
                MainThread.post2(r);
                return true;
            }
            // Reached only when there is nothing to sort. A populated list returns before this
            // point.
            uiHandler.post( new SwitchTask(this, this.getResources().getString(R.string.noFilesFound), 3));
        }
        else if(item.getItemId() == 158)
        {
            // search type
            java.util.ArrayList<CharSequence> orderNames0=new java.util.ArrayList<CharSequence>();
            // Labels for the search-type choice dialog, in the order Text, Any, Regex.
            orderNames0.add("Text");
            orderNames0.add("Any");
            orderNames0.add("Regex");
            CharSequence[] orderNames=orderNames0.toArray(new CharSequence[0]);

            Runnable r=new androidx.browser.trusted.d_2(this, orderNames, 8);
            MainThread.post2(r);
        }
        else if(item.getItemId() == 117)
        {
            shareUrls(false);
            return true;
        }
        else if(item.getItemId()==63)
        {
            // Shares the selected rows. Their file paths go to a SwitchTask on a new thread, and
            // the row maps go to a runnable on the UI thread.
            if(resultAdapter!=null && resultAdapter.selectable && results!=null)
            {
                java.util.ArrayList<HashMap<String,Object>> srcObjects = new java.util.ArrayList<HashMap<String,Object>>();
                java.util.ArrayList<String> urisD = new java.util.ArrayList<String>();
                // Takes a snapshot of the selection keys, so the loop does not iterate the live
                // map.
                HashMap<String,Object>[] urisSet = resultAdapter.selected.keySet().toArray((HashMap<String,Object>[])new HashMap[0]);
                for(HashMap<String,Object> obj:urisSet)
                {
                    String src = (String)obj.get("filepath");
                    srcObjects.add(obj);
                    urisD.add(src);
                }
                String[] uris = urisD.toArray(new String[0]);
                (new Thread(new SwitchTask(uris, this, 2))).start();
                Runnable r=new androidx.browser.trusted.d_2(this, srcObjects, 7);
                runOnUiThread(r);
            }

        }
        else if(item.getItemId()==115)
        {
            // download selected
            if(resultAdapter!=null && resultAdapter.selectable)
            {
                // The batch download runs on the executor, off the UI thread.
                executor.execute(new MainUpdateTask(this, 1));
            }
        }
        else if(item.getItemId()==65)
        {
            // toggle multi selection
            if(resultAdapter!=null)
            {
                // Either direction clears the selection, so entering or leaving multi-select
                // always starts with nothing selected.
                if(! resultAdapter.selectable)
                {
                    if(resultAdapter!=null)
                    {
                        resultAdapter.selectable=true;
                        resultAdapter.selected.clear();
                        runOnUiThread(new NotifyAdapterRunnable(this));
                    }
                }
                else
                {
                    resultAdapter.selectable=false;
                    ToastHelper.showCenterShort(this,this.getResources().getString(R.string.multiSelectOff));
                    resultAdapter.selected.clear();
                    runOnUiThread(new AdapterRefreshRunnable(this));
                }
            }

        }
        else if(item.getItemId()==103)
        {
            // clear cache
            try
            {
                // Failures while clearing the cache are swallowed, and the confirmation toast is
                // shown in both cases.
                File dataPath = this.getCacheDir();
                if(dataPath!=null && dataPath.isDirectory())
                    DownloadManager.clearDirectory(dataPath);
            }
            catch(Exception ex)
            {

            }
            ToastHelper.showCenterShort(this,this.getResources().getString(R.string.cacheCleared));
        }
        else if(item.getItemId()==86)
        {
            // stop search
            stopRequested=true;
            // Stopping sets stopRequested for the filtering loop, cancels the fetch task, and sets
            // the stop flags on the extractor that LinkFetchTask last stored in the same shared
            // field.
            LinkFetchTask task = currentFetchTask;
            if(task!=null)
            {
                task.cancel(true);
                LinkExtractor p=kotlinx.coroutines.e0_2.a;
                if(p!=null)
                {
                    p.cancelled=true;
                    p.htmlParser.stopped=true;
                    p.cancelFlag.stopped=true;
                }
                UrlGrabberActivity.isSearching=false;
                UrlGrabberActivity act = task.owner();
                SearchView search =  (SearchView)act.getSupportActionBar().getCustomView();
                // Restores text input on the search view, which message 1016 disabled while the
                // search ran.
                search.setInputType(InputType.TYPE_CLASS_TEXT);
                act.supportInvalidateOptionsMenu();
                ToastHelper.showCenterLong(act,(act.getResources().getString(R.string.cancel)));
            }

        }
        else if(item.getItemId()==67)
        {
            // select all
            if(resultAdapter!=null && resultAdapter.selectable)
            {
                if(results!=null)
                {
                    // More than 40 rows are not selected in bulk. The too-many-files notice is
                    // shown instead.
                    if(results.size()>40)
                    {
                        runOnUiThread(new TooManyFilesRunnable(this));
                    }
                    else
                    {
                        for(int i=0;i<results.size() ;i++ )
                        {
                            // Each row map is its own selection key, and its file path is the
                            // value.
                            HashMap<String, Object> hm_= (HashMap<String, Object>)resultAdapter.getItem(i);
                            String src=(String)hm_.get("filepath");
                            resultAdapter.selected.put(hm_,src);
                        }

                        runOnUiThread(new RefreshListRunnable(this));
                    }
                }
            }
        }
        else if(item.getItemId()==68)
        {
            // unselect all
            if(resultAdapter!=null && resultAdapter.selectable && results!=null)
            {
                MainThread.post2(new ClearListRunnable(this));
            }

        }
        else if (item.getItemId() == 116)
        {
            // file type filter
            CharSequence[] names = (searchMode==2)?this.filterNames:this.sourceNames;
            boolean selectState = false;
            {
                for(int count=0;count< names.length;count++)
                {
                    CharSequence name = names[count];
                    if(name.equals(defaultFilter))
                        selectState=true;
                }
            }
            // The selection array is created lazily with one flag per name. The dialog receives
            // the shared static array, so its edits persist.
            if(filterSelections==null)
            {
                filterSelections = new boolean[names.length];
            }
            boolean[] selections = filterSelections;
            Runnable r = new FileTypeDialog(this, names, selections, new SelectionConsumer(this,names));
            MainThread.post2(r);
        }
        else if(item.getItemId()==161)
        {
            Runnable r = new PreviewOptionsDialogRunnable(this);
            MainThread.post2(r);
        }
        else
            super.handleMenuItem(item);
        return true;
    }

        /**
         * Empty by default. The four arrays are parallel, with one entry per download, and
         * subclasses queue the downloads here.
         */
        public void queueDownloads(String[] selectedFiles, String[] displayNames, String[] previewWebPages, String[] sourcePageUrls, String referer, boolean silent, String userAgent, boolean showDownloadHistory) {}

        /**
         * Message 1016 is sent first, so the list refreshes and the search view is locked before
         * fetching starts. For example, startLinkFetch(false) sets forceRefresh true, and the task
         * then clears foundItems before fetching.
         */
        public final void startLinkFetch(boolean appendResults) {
            DownloadManager.sendMessage(1016,this.uiHandler);
            currentFetchTask=new LinkFetchTask();
            currentFetchTask.forceRefresh=!appendResults;
            if (!this.isFinishing())
                currentFetchTask.execute();
        }

        /**
         * Default null. Subclasses return a download folder.
         */
        public String getDestinationFolder() { return null; }

        /**
         * Holds the activity through a weak reference, so messages still queued do not keep a
         * finished activity in memory.
         */
        public static final class ActivityHandler extends Handler
        {
            public WeakReference<UrlGrabberActivity> activityRef=null;

            public ActivityHandler(UrlGrabberActivity act)
            {
                activityRef=new WeakReference<UrlGrabberActivity>(act);
            }

            @Override
            public final synchronized void handleMessage(Message msg)
            {
                // The operation code is an Integer stored in the message bundle under
                // "message_type". Messages without it are ignored.
                Integer opCode =(Integer)msg.getData().get("message_type");
                // 1016 marks the start of a search: a non-forced refresh, then the search view is
                // locked (TYPE_NULL) and the menu is rebuilt to show progress.
                if(opCode!=null  && opCode.intValue() ==  1016)
                {
                    if(!activityRef.get().isFinishing())
                    {

                        notifyResultsChanged(activityRef.get(), false);
                        UrlGrabberActivity act=activityRef.get();
                        {
                            SearchView search =  (SearchView)act.getSupportActionBar().getCustomView();
                            search.setInputType(InputType.TYPE_NULL);
                            search.clearFocus();
                            act.supportInvalidateOptionsMenu();
                        }
                    }
                }
                else    if(opCode!=null  &&  opCode.intValue() ==  1017)
                {
                    if(!activityRef.get().isFinishing())
                    {
                        notifyResultsChanged(activityRef.get(), true);
                        {
                            UrlGrabberActivity act=activityRef.get();
                            SearchView search =  (SearchView)act.getSupportActionBar().getCustomView();
                            search.setInputType(InputType.TYPE_CLASS_TEXT);
                            act.supportInvalidateOptionsMenu();
                        }
                    }
                }
                else    if(opCode!=null  &&  opCode.intValue() ==  1022)
                {
                    if(!activityRef.get().isFinishing())
                    {

                        notifyResultsChanged(activityRef.get(), false);
                    }
                }
                else if(opCode!=null && opCode.intValue()==10)
                {
                    AboutDialogs.showAboutDialog( activityRef.get(),this);
                }
                else  if(opCode!=null &&  opCode.intValue()==12)
                {
                }
            }

        }

        @Override
        public final Handler getMainHandler()
        {
            return this.uiHandler;
        }

        /**
         * Builds a new adapter when none exists or when recreate is true, stopping the old image
         * loader first. The preview options combine user settings with device support and storage
         * permissions.
         */
        public final void initAdapter(boolean recreate) {
            FileResultAdapter adapter = this.resultAdapter;
            if (adapter == null || recreate) {
                if (recreate && adapter != null && adapter.imageLoader != null)
                    adapter.imageLoader.stop();
                ImageLoader loader = new ImageLoader(R.drawable.getpage);
                LoaderOptions options = new LoaderOptions();
                options.enabled = true;
                // This value is replaced by useLargePreviews() when applyPreviewSettings runs a
                // few lines below.
                options.cacheEnabled = AppSettings.verbose;
                options.roundCorners = AppSettings.imagePreviewEnabled && DeviceFeatures.supportsImagePreview(this);
                options.showPlaceholder = AppSettings.videoPreviewEnabled && DeviceFeatures.supportsVideoPreview(this);
                options.documentPreviews = AppSettings.documentPreviewEnabled && DeviceFeatures.supportsDocumentPreview(this);
                options.audioPreviews = AppSettings.audioPreviewEnabled && DeviceFeatures.supportsAudioPreview(this);
                options.animateLoad = AppSettings.videoPreviewEnabled
                        && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enableVideoPreviewLargeOnlyPref", true);
                options.videoAllowed = StoragePermissions.isVideoAllowed(this);
                options.documentAllowed = StoragePermissions.isDocumentAllowed(this);
                options.imageAllowed = StoragePermissions.isImageAllowed(this);
                options.audioAllowed = StoragePermissions.isAudioAllowed(this);
                loader.options = options;
                // The "filepath", "filesize" and "filedate" keys of each row map are bound to the
                // three text views of a list item.
                FileResultAdapter newAdapter = new FileResultAdapter(this, results, new String[]{"filepath", "filesize", "filedate"},
                        new int[]{R.id.FILE_PATH, R.id.FILE_SIZE, R.id.FILE_DATE}, loader);
                this.resultAdapter = newAdapter;
                newAdapter.userAgent = userAgent;
                newAdapter.menuHandler = this;
                newAdapter.showDate = false;
                newAdapter.showSize = AppSettings.showSizeColumn;
                newAdapter.showUrl = true;
                applyPreviewSettings();
                configureAdapterLayout();
                // Posted to the main thread, so list binding happens after the constructor work.
                // The new adapter starts in multi-select mode with an empty selection.
                MainThread.post2(new Runnable() {
                    @Override
                    public void run() {
                        FileResultAdapter current = resultAdapter;
                        if (current != null) {
                            current.selectable = true;
                            current.selected.clear();
                            runOnUiThread(new NotifyAdapterRunnable(UrlGrabberActivity.this));
                        }
                        if (results != null) {
                            // The list is re-bound to the new adapter, then redrawn from the
                            // current results.
                            displayedCount = 0;
                            resultList.setAdapter(resultAdapter);
                            resultList.setItemsCanFocus(false);
                            resultList.setFastScrollEnabled(false);
                            notifyResultsChanged(UrlGrabberActivity.this, false);
                        }
                    }
                });
            }
        }

        /**
         * Acts only when flushAdapter is true. It clears results in place, without replacing the
         * list object, and rebinds the list.
         */
        public final void clearResultList(boolean flushAdapter) {
            if (flushAdapter) {
                displayedCount = 0;
                if (resultAdapter != null) {
                    results.clear();

                    resultAdapter.notifyDataSetChanged();
                }
                resultList.setAdapter(resultAdapter);
                resultList.setItemsCanFocus(false);
                resultList.setFastScrollEnabled(false);
            }

        }

        /**
         * With displayedCount 10 and 12 results, a MainUpdateTask is posted and displayedCount
         * becomes 12. A second call at 12 posts nothing unless force is true. A pending
         * suppressRefresh swallows one non-forced call without changing displayedCount.
         */
        public static void notifyResultsChanged(UrlGrabberActivity act,boolean force)
        {
            if(act.resultAdapter!=null && act.results!=null)
            {
                if(act.suppressRefresh && !force)
                    act.suppressRefresh=false;
                else
                {
                    if(displayedCount<act.results.size() || force)
                    {
                        act.runOnUiThread(new MainUpdateTask(act, 5));
                    }
                    displayedCount=act.results.size();
                }

            }
        }

        /**
         * Composes searchStatus from the selected groups, the query and searchType.
         */
        public final void buildSearchLabel()
        {
            {
                CharSequence[] names = (searchMode==2)?this.filterNames:this.sourceNames;
                boolean anyUnselected = false;
                StringBuilder sb =null;
                if(names!=null)
                {
                    // Index 0 is the "all" entry and is skipped. Each selected group after it is
                    // appended, and any unselected one sets anyUnselected.
                    for(int count=1;count< filterSelections.length;count++)
                    {
                        if(filterSelections[count])
                        {
                            if(sb!=null)
                                sb.append(", ");
                            else
                                sb=new StringBuilder();
                            sb.append(names[count]);
                        }
                        else
                            anyUnselected=true;
                    }
                }

                {
                    searchStatus=null;
                    // Groups are named only when some are selected and some are not. For example,
                    // a query "mp4", type 1 and two of eight groups selected give "Searching URLs
                    // for <group1>, <group2> containing Text: "mp4"".
                    if(sb==null || sb.toString().equals("") || !anyUnselected)
                    {
                        if(searchQuery!=null && !searchQuery.equals(""))
                            searchStatus = "Searching URLs "  ;
                    }
                    else
                        searchStatus = "Searching URLs " ;

                    if(sb!=null && !sb.toString().equals("") && anyUnselected)
                        searchStatus += " for " + sb;

                    if(searchQuery!=null && !searchQuery.equals(""))
                    {
                        String algoString  = null;
                        {
                            if(searchType==1)
                            {
                                algoString = " containing Text: \"";
                            }
                            else    if(searchType==2)
                            {
                                algoString = " containing Terms: \"";
                            }
                            else    if(searchType==3)
                            {
                                algoString = " with Regex: \"";
                            }

                            searchStatus +=   (algoString + searchQuery + "\"");
                        }
                    }
                }
            }
        }

        /**
         * Starts a new FilterResultsTask each call. The task builds its rows off the UI thread.
         */
        public final void loadResultsAsync() {

            FilterResultsTask task = new FilterResultsTask();
            task.execute();

        }

        /**
         * Filters foundItems into row maps in the background. It publishes them on the UI thread
         * in onPostExecute, so the adapter's list changes only there.
         */
        public final class FilterResultsTask extends AsyncTask<Void,Void,Void> {
            public final UrlGrabberActivity activity = UrlGrabberActivity.this;
            /**
             * Shadows the activity's results, which is why the outer list is reached as
             * UrlGrabberActivity.this.results.
             */
            public ArrayList<HashMap<String,Object>> results = new ArrayList<HashMap<String,Object>>();
            public FilterResultsTask() {

            }
            @Override
            protected void onCancelled() {
                isSearching=false;
            }

            @Override
            protected void onPostExecute(Void result) {
                UrlGrabberActivity.this.results.clear();
                UrlGrabberActivity.this.results.addAll(this.results);

                if(resultAdapter!=null) // refresh thumbnail icons
                {
                    Runnable r= new NotifyAdapterTask(FilterResultsTask.this);
                    MainThread.postDelayed2(r, 2000);   //delay 2 secs
                }
                isSearching=false;
                resultsReady=true;
                DownloadManager.sendMessage(1017, uiHandler);
                // Restores the idle state that startNewSearch and doInBackground cleared.
                stopRequested=true;
            }

            @Override
            protected Void doInBackground(Void... params) {
                isSearching=true;

                stopRequested=false;
                DownloadManager.sendMessage(1016, uiHandler);

                if(!resultsReady)
                {
                    resultsReady=true;
                }
                // Whatever the earlier value, resultsReady ends false here.
                resultsReady=false;	// it will turn true when search has finished
                Thread t=new Thread(new MainUpdateTask(UrlGrabberActivity.this, 3));
                t.start();

                matchTexts.clear();
                if(urls!=null)
                {
                    // If foundItems is null or empty, results2 stays empty, and publishing it
                    // empties the list.
                    ArrayList<HashMap<String, Object>> results2=new ArrayList<HashMap<String, Object>>();
                    if(foundItems!=null && !foundItems.isEmpty())
                    {
                        // Clearing baseUrl makes the next LinkFetchTask take the URL-list branch.
                        baseUrl=null;
                        requestHeaders=null;
                        previousResults=null;
                        String regExpr = searchQuery ;
                        Pattern pat2 = null;
                        Pattern pat3 = null;
                        // Terms mode: dots become literal and * becomes .*, and spaces become
                        // alternatives. For example, "Song.MP3 live*" becomes "song\.mp3|live.*",
                        // matched without case.
                        if(searchType==2)
                        {
                            if(regExpr.equals(""))
                                regExpr=".*";
                            // If compiling fails, pat2 stays null, each matcher call in the loop
                            // throws and is caught, and no item matches.
                            try
                            {
                                regExpr = regExpr.trim().toLowerCase();
                                regExpr=regExpr.replace(".","\\.");
                                regExpr=regExpr.replace("*",".*");
                                regExpr=regExpr.replace(" ", "|");
                                pat2=Pattern.compile(regExpr, Pattern.CASE_INSENSITIVE);
                            }
                            catch(Exception ex)
                            {
                            }
                        }
                        else  if(searchType==3)
                        {
                            // Regex mode compiles the query as written, case-insensitive, and an
                            // empty query becomes ".*". A bad pattern leaves pat3 null, so nothing
                            // matches.
                            try
                            {
                                if(regExpr.equals(""))
                                    regExpr=".*";
                                pat3=Pattern.compile(regExpr, Pattern.CASE_INSENSITIVE);
                            }
                            catch(Exception ex1)
                            {
                            }

                        }

                        boolean stopped = false;
                        for(int count1 = 0;  count1< foundItems.size();count1++)
                        {
                            if(stopRequested)
                            {
                                stopped = true;
                                break;
                            }
                            // The check runs before each add, so at most maxItems + 1 rows are
                            // kept. With maxItems 500, the loop stops at 501.
                            if(results2.size()>AppSettings.maxItems)
                            {
                                ToastHelper.showCenterShort(UrlGrabberActivity.this,getString(R.string.NotAllItemsDisplayedUseFilters));
                                break;
                            }
                            MediaResource dl = foundItems.get(count1);
                            // Items without a name or referer are skipped, as are those whose name
                            // or referer contains one of the listed video or ad hosts.
                            if(dl!=null && dl.name!=null && dl.referer!=null && !dl.name.contains("googlevideo.com") && !dl.referer.contains("googlevideo.com") && !dl.name.contains("ytimg.com") && !dl.referer.contains("ytimg.com")
                                    && !dl.name.contains("youtube.com") && !dl.referer.contains("youtube.com") && !dl.name.contains("googleads") && !dl.referer.contains("googleads") && !dl.name.contains("doubleclick.net") && !dl.referer.contains("doubleclick.net")
                            )
                            {
                                // The resource URL is preferred as the displayed file name, with
                                // the sanitized name as fallback.
                                String fileName = dl.url;
                                if(fileName ==null)
                                {
                                    try
                                    {
                                        fileName = MediaResource.sanitizeUrl(dl.name);
                                    }
                                    catch(Exception ex)
                                    {

                                    }
                                }
                                String extension = FileUtils.getFileExtension(fileName.toLowerCase());
                                boolean found=false;
                                boolean match=false,included=false;
                                if(searchMode==1)
                                {
                                    if(searchType==1)
                                    {
                                        // Text mode is a case-insensitive substring test on either
                                        // the file name or the resource name. An empty query
                                        // matches every item, since every string contains "".
                                        if  ((! fileName.toLowerCase().trim().contains(regExpr.toLowerCase().trim())) && (! dl.name.toLowerCase().trim().contains(regExpr.toLowerCase().trim())))
                                            match=false;
                                        else
                                            match=true;
                                    }
                                    else if(searchType==2)
                                    {
                                        match=false;
                                        try
                                        {
                                            {
                                                // Both the file name and the resource name are
                                                // tried, and a hit on either counts as a match.
                                                String input = fileName.toLowerCase();
                                                Matcher matcher = pat2.matcher(input);
                                                found=matcher.find();
                                            }

                                            {
                                                String input = dl.name.toLowerCase();
                                                Matcher matcher = pat2.matcher(input);
                                                boolean found2 = matcher.find();
                                                if(found || found2)
                                                    match=true;
                                            }

                                        }
                                        catch(Exception ez1)
                                        {

                                        }

                                    }
                                    else if(searchType==3)
                                    {
                                        match=false;
                                        try
                                        {
                                            {
                                                String input = fileName.toLowerCase();
                                                Matcher matcher = pat3.matcher(input);
                                                found=matcher.find();
                                            }

                                            {
                                                String input = dl.name.toLowerCase();
                                                Matcher matcher = pat3.matcher(input);
                                                boolean found2 = matcher.find();
                                                if(found || found2)
                                                    match=true;
                                            }

                                        }
                                        catch(Exception ez1)
                                        {

                                        }

                                    }

                                }
                                {
                                    // An item is included when there is no filter table, or its
                                    // extension is a key, or the "all" label is present. Otherwise
                                    // the extension must be unknown to MimeTypes while "*"
                                    // (Others) is present.
                                    if(activeFilters!=null && (!activeFilters.containsKey(extension.toLowerCase())) &&
                                            (  (!activeFilters.containsKey(getResources().getString(R.string.all))) &&
                                                    (! ( (activeFilters.containsKey("*")  &&  MimeTypes.getInstance().getByExtension(extension)==null)) )
                                            )
                                    )
                                        included = false;
                                    else
                                        included = true;     //restricts searches based on file extension

                                }

                                // Only mode 1 adds rows. Each row map carries fixed placeholders
                                // for the width, height, alternate thumbnail and duration keys.
                                if(searchMode==1 && (match || found) && included)
                                {
                                    try
                                    {
                                        HashMap<String, Object> hm = new HashMap<String, Object>();
                                        hm.put("filepath", dl.name);
                                        hm.put("altpath", null);
                                        hm.put("filename", fileName);
                                        if(dl.mimeType!=null)
                                            hm.put("image", dl.mimeType);
                                        if(dl.referer!=null)
                                            hm.put("webpage", dl.referer);
                                        hm.put("originUrl", dl.pageUrl);
                                        {
                                            // The size is stored only when the size column is
                                            // shown, which matches the size sort option in
                                            // handleMenuItem.
                                            if(AppSettings.showSizeColumn)
                                                hm.put("filesize", dl.size);
                                        }
                                        hm.put("width", 0);
                                        hm.put("height",0);
                                        hm.put("altThumbnailUrl",null);
                                        hm.put("durationMultiplier", 0.0);
                                        hm.put("tagType", dl.type);

                                        results2.add(hm);

                                    }
                                    catch(Exception ex)
                                    {

                                    }

                                }

                            }

                        }

                        // An interrupted pass keeps the rows in found order. A completed pass
                        // sorts them with FileMatchComparator.
                        if(!stopped)
                            Collections.sort(results2, new FileMatchComparator(true));

                    }

                    results=results2;
                }

                return null;
            }

        }

        /**
         * Passing a null filter resets the table to the default group's methods, or to null (no
         * restriction) when that group is missing or mode 2 lacks a conversion. Named groups add
         * or remove their keys, and a filter that is neither "all" nor a known group changes
         * nothing.
         */
        public final void applyFilter(String filter, boolean include)
        {
            if(activeFilters==null)
                activeFilters=new Hashtable<String,String>();
            if(filter==null)
            {
                MimeTypes.GroupInfo mt=MimeTypes.getInstance().getGroup(defaultFilter);
                if(mt!=null && (searchMode!=2 || mt.hasConversion))
                    activeFilters=mt.conversionMethods;
                else
                    activeFilters=null;
            }
            else
            {
                MimeTypes.GroupInfo mt=MimeTypes.getInstance().getGroup(filter);
                // Including "all" adds its label as a key, and every extension then passes.
                // Excluding it clears the whole table, not just that key.
                if(filter.equals( getResources().getString( R.string.all)))
                {
                    if(include)
                        activeFilters.put(getResources().getString(R.string.all), getResources().getString(R.string.all));
                    else
                        activeFilters.clear();
                }
                else   if(mt!=null)
                {
                    Hashtable<String,String> filterList = mt.conversionMethods;
                    if(include)
                    {
                        activeFilters.putAll(filterList);

                        // The Others group also adds the "*" key, which lets extensions unknown to
                        // MimeTypes pass the filter in FilterResultsTask.
                        if(filter.equals(getResources().getString(R.string.others_filter)))
                            activeFilters.put("*","*");
                    }
                    else
                    {
                        for(Enumeration<String> keys=filterList.keys();keys.hasMoreElements();)
                        {
                            String key = keys.nextElement();
                            activeFilters.remove(key);
                        }
                        if(filter.equals(getResources().getString(R.string.others_filter)))
                            activeFilters.remove("*");
                    }
                }
            }
        }

        /**
         * Only one search runs at a time. A second request shows a notice instead of starting
         * another.
         */
        public final void startNewSearch() {
            if(isSearching)
            {
                ToastHelper.showCenterLong(this, this.getString(R.string.AnotherSearchRunningUseStop));
            }
            else{
                stopRequested = false;
                MainThread.post2(new MainUpdateTask(this, 4));
            }
        }

        /**
         * Maps each resource's name to the resource. When two resources share a name, the later
         * one replaces the earlier.
         */
        public static Hashtable<String,MediaResource> indexByUrl(UrlGrabberActivity activity, ArrayList<MediaResource> results2)
        {
            Hashtable<String,MediaResource> trackUrls=new Hashtable<String,MediaResource>();
            for(MediaResource mr: results2)
            {
                trackUrls.put(mr.name, mr);
            }
            return trackUrls;
        }

        /**
         * Appends only links whose name is not in known. known is not updated inside the loop, so
         * two new links with the same name are both appended.
         */
        public static void addNewResults(UrlGrabberActivity activity, ArrayList<MediaResource> links, ArrayList<MediaResource> target, Hashtable<String,MediaResource> known)
        {
            for(MediaResource mr: links)
            {
                if(!known.containsKey(mr.name))
                    target.add(mr);
            }
        }

        /**
         * Queues the selected rows in batches of AppSettings.batchSize and returns the first file
         * path, or null when nothing is selected. With batchSize 10 and 25 rows, batches of 10, 10
         * and 5 are queued.
         */
        public String processSelectedItems() {
            if (resultAdapter == null || results == null)
                return null;

            ArrayList<String> alUris = new ArrayList<String>();
            ArrayList<String> alNames = new ArrayList<String>();
            ArrayList<String> alWebPages = new ArrayList<String>();
            ArrayList<String> alOriginUrls = new ArrayList<String>();

            String firstUri=null;
            int selItems = 0;
            int blockCount = 0;
            boolean keepSilent = false;
            HashMap<String,Object>[] selectedItems;
            // The selection keys are copied while locked on the adapter, so later changes to the
            // selection do not affect this loop.
            synchronized (resultAdapter) {
                selectedItems = (HashMap<String,Object>[]) resultAdapter.selected.keySet().toArray(new HashMap[0]);
            }
            for (int count = 0; count < selectedItems.length; count++) {
                HashMap<String,Object> hm4=selectedItems[count];
                String uri1 = (String) hm4.get("filepath");
                String hostName = (String) hm4.get("filename");
                String webPage = (String) hm4.get("webpage");
                String originUrl = (String) hm4.get("originUrl");
                if(firstUri==null)
                    firstUri=uri1;
                alUris.add(uri1);
                alNames.add(hostName);
                alWebPages.add(webPage);
                alOriginUrls.add(originUrl);
                blockCount++;

                // A batch closes at each multiple of batchSize and at the last item, so leftover
                // rows are never dropped.
                if(((blockCount) % AppSettings.batchSize==0 || count==selectedItems.length-1) && firstUri!=null)	// queue in batches of AppSettings.batchSize
                {
                    String[] uris=alUris.toArray(new String[0]);
                    String[] names=alNames.toArray(new String[alUris.size()]);
                    String[] webPages=alWebPages.toArray(new String[alUris.size()]);
                    String[] originUrls=alOriginUrls.toArray(new String[alUris.size()]);

                    String destinationFolder=getDestinationFolder();
                    queueDownloads(uris, names, webPages, originUrls, lastError, true, userAgent, !keepSilent) ;

                    // Only the first batch is not silent. It passes showDownloadHistory as true,
                    // calls flushPendingDownloads and shows the please-wait toast for more than 20
                    // items.
                    if(!keepSilent)
                    {
                        flushPendingDownloads();

                        if(selectedItems.length>20)
                            ToastHelper.makeToast(this, 81, 0, this.getResources().getString(R.string.PleaseWait));
                    }

                    alUris.clear();
                    alNames.clear();
                    alWebPages.clear();
                    alOriginUrls.clear();
                    keepSilent = true;
                }
                selItems++;

            }
            if(selItems==0)
            {
                ToastHelper.showCenterShort(this,this.getResources().getString(R.string.noFilesSelected));
            }

            return firstUri;
        }

        /**
         * Default false. The value is passed to every LinkExtractor.
         */
        public boolean isSingleUrlMode() {
            return false;
        }

        @Override
        public final void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            Uri startUri = intent.getData();
            Bundle b=intent.getExtras();
            readIntentUrls(startUri, b);
            boolean autoSearch=false;
            if(b!=null)
                autoSearch= b.getBoolean("searchNow");
            MainThread.post2(new RefreshTask(this,autoSearch, false, false));
        }

        /**
         * The intent's data URI wins. Otherwise the "url" extra is used, and if it is missing or
         * empty, EXTRA_TEXT is used along with the "userAgent" and "referer" extras. With neither
         * a URI nor extras, urls is left unchanged.
         */
        public final void readIntentUrls(Uri startUri, Bundle b) {

            referer=null;
            if(startUri != null)
            {
                this.urls=new ArrayList<String>();
                urls.add(startUri.toString());
            }
            else if(b!=null){
                urls=new ArrayList<String>();
                urls.add(b.getString("url"));
                if(urls.get(0) != null && !urls.get(0).equals(""))
                {

                }
                else
                {
                    urls=new ArrayList<String>();
                    urls.add(b.getString(Intent.EXTRA_TEXT));
                    userAgent=b.getString("userAgent");
                    referer = b.getString("referer");
                }

                if(urls==null)
                    urls=new ArrayList<String>();
            }

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // uiHandler is created before super.onCreate runs.
            uiHandler = new ActivityHandler(this);
            showSettings = AppSettings.settingsEnabled ;



            // These hosts are added to the shared video host list, which makes LinkFetchTask skip
            // parsing a page whose host is in it.
            ArrayList<String> videoSites = AppSettings.videoHosts;
            videoSites.add("googlevideo.com");
            videoSites.add("ytimg.com");
            videoSites.add("youtube.com");
            videoSites.add("www.youtube.com");
            videoSites.add("m.youtube.com");

            videoSites.add("www.m.youtube.com");

            super.onCreate(savedInstanceState);
            {

                defaultFilter=MimeTypes.getInstance().labels.allLabel;
                proxyEnabled = kotlinx.coroutines.e0_2.y;
                // initialize search filters
                MimeTypes mt = MimeTypes.getInstance();
                List<String> groups = new LinkedList<String>(mt.groupMap.keySet());
                Set<String> sortSet = new HashSet<String>();
                ArrayList<String> filters2 = new  ArrayList<String>();
                ArrayList<String> filters = new  ArrayList<String>();
                for(String item: groups)
                {
                    // Groups that have a conversion go into filterNames, and every group goes into
                    // sourceNames.
                    if(MimeTypes.getInstance().getGroup(item).hasConversion)
                    {
                        filters2.add(item);
                    }
                    filters.add(item);
                }
                Collections.sort(filters2);
                ArrayList<String> filters3 = new  ArrayList<String>();
                filters3.addAll(filters2);
                filterNames = (CharSequence[])filters3.toArray(new CharSequence[filters3.size()]);

                Collections.sort(filters);
                ArrayList<String> filters4 = new  ArrayList<String>();
                filters4.add(MimeTypes.getInstance().labels.allLabel);
                filters4.addAll(filters);
                // The "all" label is added before TagOrderComparator orders the list, and index 0
                // of filterSelections is treated as that entry.
                Collections.sort(filters4, new TagOrderComparator());
                sourceNames = (CharSequence[])filters4.toArray(new CharSequence[filters4.size()]);

                // preselect menu selection filters with default
                if (filterSelections == null) {
                    boolean select = false;
                    filterSelections = new boolean[sourceNames.length];
                    applyFilter( getResources().getString( R.string.all),select);
                    filterSelections[0] = select;

                    select = true;
                    applyFilter( getResources().getString( R.string.video_filter),select);
                    filterSelections[1] = select;
                    applyFilter(  getResources().getString( R.string.pictures_filter),select);
                    filterSelections[2] = select;
                    applyFilter( getResources().getString( R.string.audio_filter),select);
                    filterSelections[3] = select;
                    applyFilter(  getResources().getString( R.string.documents_filter),select);
                    filterSelections[4] = select;
                    applyFilter(getResources().getString(R.string.archive_filter), select);
                    filterSelections[5] = select;
                    applyFilter( getResources().getString(R.string.executable_filter),select);
                    filterSelections[6] = select;
                    select = false;
                    applyFilter(getResources().getString( R.string.scripts_filter), select);
                    filterSelections[7] = select;
                    applyFilter(getResources().getString( R.string.others_filter), select);
                    filterSelections[8] = select;
                }


            }

            {

                // The layout work is deferred by 100 ms, so resultList, the toolbar and the search
                // view do not exist until this runnable runs.
                MainThread.postDelayed2(new Runnable()
                {
                    public void run() {
                        setContentView(R.layout.geturl_main);
                        toolbar = findViewById(R.id.toolbar);
                        setSupportActionBar(toolbar);

                        resultList=(ListView)findViewById(R.id.list);
                        resultList.setVerticalScrollBarEnabled(false);
                        resultList.setOnScrollChangeListener(new ScrollChangeListener(UrlGrabberActivity.this));
                        resultList.setItemsCanFocus(false);
                        // results is created only when null, and pageIndex is reset with it.
                        if(results==null)
                        {
                            results=new  ArrayList<HashMap<String, Object>>();
                            pageIndex=0;
                        }
                        resultList.setOnItemClickListener(new ItemClickListener(UrlGrabberActivity.this));
                        if(AppSettings.longClickEnabled)
                            resultList.setOnItemLongClickListener(new ItemLongClickListener(UrlGrabberActivity.this));

                        resultList.setOnScrollListener(new ScrollListener(UrlGrabberActivity.this));


                        executor.execute(new FirstRunTask(UrlGrabberActivity.this));
                        // The label is built only after the filter selections have been seeded
                        // above.
                        buildSearchLabel();
                        supportInvalidateOptionsMenu();


                        Intent i = getIntent();
                        {
                            Bundle b=i.getExtras();
                            readIntentUrls(i.getData(),b);
                            boolean autoSearch=false;
                            if(b!=null)
                                autoSearch= b.getBoolean("searchNow");
                            MainThread.post2(new RefreshTask(UrlGrabberActivity.this,autoSearch,false,false));
                        }

                        UrlGrabberActivity.this.getSupportActionBar().setDisplayShowTitleEnabled(false);
                        // The search view is set as the action bar's custom view. ActivityHandler
                        // and onPrepareOptionsMenu later cast the custom view back to SearchView.
                        SearchView searchView=new SearchView(getSupportActionBar().getThemedContext());
                        searchView.setIconifiedByDefault(true);
                        getSupportActionBar().setCustomView(searchView);
                        getSupportActionBar().setDisplayShowCustomEnabled(true);
                        searchView.clearFocus();

                        executor.execute(new ScreenOnTask(UrlGrabberActivity.this));
                        {

                            // init runs last, after setSupportActionBar, because the drawer toggle
                            // needs the toolbar.
                            init();
                        }
                    }
                },100);
            }


        }

        @Override
        public final void onDestroy()
        {
            // The image loader is stopped before the activity is torn down.
            if(resultAdapter!=null && resultAdapter.imageLoader!=null)
                resultAdapter.imageLoader.stop();
            super.onDestroy();
        }

        @Override
        public final void onResume()
        {
            super.onResume();
            // Runs only when an adapter with an image loader exists, and clears the flag so the
            // update runs once.
            if(resultAdapter!=null && resultAdapter.imageLoader!=null && refreshOnResume)
            {
                refreshOnResume=false;
                executor.execute(new UpdateStateRunnable(this));
            }
        }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if(drawer!=null)
            drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Default false. Subclasses may override it.
     */
    public boolean matchesActivity(UrlGrabberActivity act) {
        return false;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int config = newConfig.orientation;
        {
            invalidateOptionsMenu();
        }
    }

        @Override
        public final void onSettings() {
            Intent prefs = createPickerIntent();
            this.startActivityForResult(prefs, 1001);
        }

        /**
         * Joins the URLs with newlines, so ["a", "b"] gives "a\nb", and opens the URL input dialog
         * with that text.
         */
        public final void shareUrls(boolean autoSearch) {
            String text = "";
            for (String url : urls) {
                if (!text.equals(""))
                    text = text.concat("\n");
                text = text + url;
            }
            ResultConsumer listener = new ResultConsumer(this, 0);
            MainThread.post2(new UrlInputDialog(this, text, autoSearch, listener));
        }

        /**
         * Works on the row at pos. A filepath that does not start with "http" falls back to
         * altpath. FilterResultsTask always stores a null altpath, so those rows return false.
         */
        public boolean onItemActionSelected(MenuItem item, int pos) {
            HashMap<String, Object> hm_ = (HashMap<String, Object>) resultAdapter.getItem(pos);
            String localPath = (String) hm_.get("filepath");
            String altPath = (String) hm_.get("altpath");
            if(!localPath.startsWith("http"))
                localPath = altPath;
            String filename=(String) hm_.get("filename");
            String pageUrl=(String) hm_.get("webpage");
            String sourcePageUrl = (String) hm_.get("originUrl");
            if(localPath==null)
                return false;
            // The ordinal of values()[i] is i, so each case label equals the menu item id.
            switch( MenuCommand.values()[item.getItemId()].ordinal())
            {

            case 11:
                DownloadManager.openFile(this, localPath, null, false);
                break;

            case 12:
                // show containing folder
                FileActions.openInFileManager(this, new File(localPath).getParentFile().getAbsolutePath());
                break;

            case 36:
                DownloadManager.openWithChooser(this, localPath, ManagedFile.nameOf(localPath));
                break;

            // Renaming splits the path at its last "/": "/a/b.txt" gives the folder "/a", "/b.txt"
            // gives "/", and a path without "/" gives null.
            case 46: {
                // rename
                AlertDialog.Builder bld = new MaterialAlertDialogBuilder(this);
                AlertDialog dlg = bld.create();
                dlg.setTitle(getResources().getString(R.string.renameFile));
                EditText editText = new EditText(this);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                String selected = (String)hm_.get("filepath");
                String filename2 = ManagedFile.nameOf(selected);
                int pos0 = selected.lastIndexOf("/");
                String path = null;
                if(pos0>=0)
                {
                    if(pos0==0)
                        path = "/";
                    else
                        path = selected.substring(0,pos0);
                }

                editText.setText(filename2);
                editText.setEnabled(true);
                editText.setVisibility(View.VISIBLE);
                editText.setSingleLine( );
                dlg.setView(editText);
                editText.addTextChangedListener(new RenameTextWatcher(this, filename2, editText,path, dlg));
                dlg.setButton(DialogInterface.BUTTON_POSITIVE,getResources().getString(R.string.ok),new RenameClickListener(this, editText, selected, path, hm_));

                dlg.setButton(DialogInterface.BUTTON_NEGATIVE,getResources().getString(R.string.cancel),new DismissClickListener(dlg));
                DialogHelper.applyDialogSize(hostActivity, dlg);
                dlg.show();
            }
            break;

            // The download runs on a minimum-priority thread, and the row is removed from the list
            // at once.
            case 63: {
                // download in background and drop the entry
                Thread t=new Thread(new androidx.activity.a_2(localPath, 11));
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
                resultAdapter.removeItem(hm_);
            }
            break;

            case 102:
                {
                    // show all text matches
                    String filepath = ((String)hm_.get("filepath"));
                    String matches =  matchTexts.get(filepath);
                    String[] items = matches.split("@@@");
                    TextView tv2=new TextView(this);
                    tv2.setText("",TextView.BufferType.SPANNABLE);

                    for(int count3=0;count3<items.length;count3++)
                    {
                        String entry = items[count3];
                        String[] values = entry.split("\\^\\^\\^");
                        String text = values[0];
                        // Each entry is "text^^^start:::end". The end offset becomes a length, and
                        // both are then shifted past the "n: " prefix. For example, "hello
                        // world^^^6:::11" as entry 1 becomes "1: hello world..." with the span 9
                        // to 14 ("world").
                        String[] entries = values[1].split(":::");
                        int offset = 0;
                        int length = 0;
                        // If the offsets fail to parse, they stay 0 and the span becomes empty.
                        try
                        {
                            offset = Integer.parseInt(entries[0]);
                            length = Integer.parseInt(entries[1]) - offset;
                        }
                        catch(Exception ex)
                        {

                        }
                        String text2 = (count3+1) + ": " + text + "...";
                        offset += String.valueOf(count3+1).length() + 2;
                        length += offset;
                        // The end of the span is clamped to the last character before the newline
                        // is appended.
                        if(length>text2.length()-1)
                            length = text2.length() - 1;


                        text2 += "\n";
                        TextView tv=new TextView(this);
                        tv.setText(text2,TextView.BufferType.SPANNABLE);
                        Spannable sp2 = (Spannable) tv.getText();
                        sp2.setSpan(new ForegroundColorSpan(Color.BLUE), offset, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        sp2.setSpan(new StyleSpan(Typeface.BOLD), offset, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        tv2.setText(TextUtils.concat((Spannable) tv2.getText(), sp2), TextView.BufferType.SPANNABLE);
                    }	// for all texts found

                    Spannable allMatches = (Spannable) tv2.getText();
                    String title = this.getResources().getString(R.string.allTextMatches);

                    AlertDialog.Builder bld = new MaterialAlertDialogBuilder(this);
                    AlertDialog dlg = bld.create();
                    dlg.setTitle(title);

                    TextView messageText=new TextView(this);
                    messageText.setText(allMatches);
                    ScrollView scroll=new ScrollView(this);
                    {
                        int pad=40;
                        scroll.setPadding(pad,pad,pad,pad);
                    }
                    scroll.addView(messageText);
                    dlg.setView(scroll);

                    dlg.setButton(DialogInterface.BUTTON_POSITIVE,this.getString(R.string.ok),new ConfirmClickListener());
                    DialogHelper.applyDialogSize(this, dlg);
                    if(!this.isFinishing())
                        dlg.show();
                }

                break;

            // Queues this one item without silent mode, closes the activity and clears the page
            // title held in lastError.
            case 115:
                getDestinationFolder();
                queueDownloads(new String[]{localPath}, new String[]{filename}, new String[]{pageUrl}, new String[]{sourcePageUrl}, lastError, false, userAgent, false);
                finish();
                lastError = null;
                break;

            default:
                return false;
            }
            return true;
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            {
                boolean itemsSelected=false;
                if(resultAdapter!=null && resultAdapter.getSelectedUrls().length>0)
                    itemsSelected=true;
                menu.clear();
                this.getMenuInflater().inflate(R.menu.search_menu,menu);
                MenuItem searchMenuItem = menu.findItem(R.id.action_search);
                searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(isSearching)
                {
                    searchMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
                }
                else
                    searchMenuItem.setActionView(null);
                {
                    SearchManager manager = (SearchManager) getSystemService(SEARCH_SERVICE);
                    SearchView search =  (SearchView)this.getSupportActionBar().getCustomView();
                    if(search!=null)
                    {
                        if(searchQuery!=null && !searchQuery.equals(""))
                        {
                            search.setQuery(searchQuery, false);
                            search.setIconifiedByDefault(false);
                        }
                        else
                            search.setIconifiedByDefault(true);
                        search.setSearchableInfo(manager.getSearchableInfo(this.getComponentName()));
                        try
                        {
                            ImageView searchButton = ((ImageView) search.findViewById(R.id.search_button));
                            searchButton.setImageResource(R.drawable.ic_menu_search_toolbar);
                        }
                        catch(Exception ez)
                        {
                        }
                        search.setFocusable(false);
                        search.setOnQueryTextListener(new SearchQueryListener(this));
                        search.clearFocus();
                    }
                }
                if(AppSettings.downloadButtonEnabled)
                    menu.add(0,115,0,this.getResources().getString(R.string.DownloadVerb) + " " + this.getResources().getString(R.string.selected)).setIcon(R.drawable.ic_save_file3).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Hashtable.contains checks values, and the "all" entry is stored with its label
                // as the value. The filter-set icon therefore shows whenever "all" is not active.
                boolean allFiltersEnabled = (!activeFilters.contains(this.getResources().getString( R.string.all)));
                int fileIcon = allFiltersEnabled  ?  R.drawable.ic_filter_set:R.drawable.ic_filter;
                menu.add(0,116,0,this.getResources().getString( R.string.Filter)+ " " + this.getResources().getString( R.string.FileType)).setIcon(fileIcon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // An extra item whose title is the number of selected rows is added when any are
                // selected.
                if(itemsSelected)
                    menu.add(0,162,0,this.resultAdapter.getSelectedUrls().length + "").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(this.hasThumbnails)
                    menu.add(0,161,0,this.getThumbnailMenuTitle()).setIcon(R.drawable.ic_menu_thumbnail);
                if(AppSettings.settingsEnabled)
                    menu.add(0,22,0,this.getResources().getString(R.string.settings)).setIcon(R.drawable.ic_menu_wrench);


                // The stop item (86) exists only while a search runs.
                if(isSearching)
                {

                    menu.add(0, 86,0,this.getResources().getString(R.string.stopSearch)).setIcon(R.drawable.ic_menu_cancel);
                }

                String singleS=this.getResources().getString(R.string.all);
                String selectS=this.getResources().getString(R.string.multiSelect);
                if(AppSettings.multiSelectEnabled)
                {
                    if(resultAdapter!=null && resultAdapter.selectable)
                    {
                        singleS=this.getResources().getString(R.string.singleSelect);
                        selectS=this.getResources().getString(R.string.selected);
                    }
                }
                if(AppSettings.downloadButtonEnabled && AppSettings.downloadButtonEnabled)
                    menu.add(0,115,0,this.getResources().getString(R.string.DownloadVerb) + " " + this.getResources().getString(R.string.selected)).setIcon(R.drawable.ic_save_file3);

                menu.add(0,117,0,this.getResources().getString(R.string.getFilesFromWebPage)).setIcon(R.drawable.ic_menu_getall);
                menu.add(0,23,0,this.getResources().getString(R.string.sort)).setIcon(R.drawable.ic_arrows_down);
                menu.add(0,158,0,this.getResources().getString(R.string.type)).setIcon(R.drawable.ic_menu_search);
                {
                    // Select all and unselect all are offered only in multi-select mode.
                    if(resultAdapter!=null && resultAdapter.selectable)
                    {
                        menu.add(0,67,0,this.getResources().getString(R.string.selectAll)).setIcon(R.drawable.ic_menu_checkmark2);
                        menu.add(0,68,0,this.getResources().getString(R.string.unselectAll)).setIcon(R.drawable.ic_menu_checkmark3);
                    }

                }
                BaseActivity.enableOptionalIcons(menu);
            }
            return true;
        }

        /**
         * Fetches the first URL's links into foundItems in the background and then starts the
         * filtering pass.
         */
        public final class LinkFetchTask
                extends AsyncTask<Void, Void, Void> {
            public static final int taskId = 0;
            /**
             * Set by startLinkFetch. When true, foundItems is cleared before fetching, so results
             * are replaced rather than appended.
             */
            public boolean forceRefresh;

            UrlGrabberActivity owner() {
                return UrlGrabberActivity.this;
            }

            @Override
            protected Void doInBackground(Void... params) {
                {
                    boolean unauthErrors=false;

                    stopRequested=false;
                    if(foundItems!=null && forceRefresh)
                        foundItems.clear();

                    else if(foundItems==null)
                    {
                        foundItems= new ArrayList<MediaResource>();
                    }

                    boolean pageReload=!pageLoaded;
                    if(pageReload)
                        onBeforeFetch();
                    pageLoaded=true;
                    prepareFetch();
                    {
                        try
                        {
                            // Builds not marked as debuggable wait 3 s before fetching. An
                            // interrupt ends the wait early.
                            if((UrlGrabberActivity.this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
                                Thread.sleep(3000);	// delay search on load
                        }
                        catch(InterruptedException ex)
                        {

                        }
                        try
                        {
                            {
                                // When baseUrl is set, the first URL is sent through the base-link
                                // call with the stored headers and redirect setting. Its links are
                                // merged into foundItems by name.
                                if(baseUrl!=null)	// proceed links as base links
                                {
                                    LinkExtractor htmlParser=kotlinx.coroutines.e0_2.f(urls.get(0),baseUrl, previousResults,userAgent, proxyEnabled, isSingleUrlMode(), requestHeaders, allowRedirects);
                                    Hashtable<String,MediaResource> trackUrls=indexByUrl(UrlGrabberActivity.this, foundItems);
                                    if(htmlParser.links!=null)
                                        addNewResults(UrlGrabberActivity.this, htmlParser.links, foundItems, trackUrls);

                                    // Only the first page title is kept, since later titles are
                                    // ignored while lastError is non-null.
                                    if(lastError==null && htmlParser.pageTitle!=null)
                                        lastError=htmlParser.pageTitle;
                                }
                                else
    {
                                    Iterator<String> it=urls.iterator();
                                    if(it.hasNext())    // only the first page is parsed
                                    {
                                        final String url2=it.next();
                                        if(!stopRequested)
                                        {
                                            try
                                            {
                                                boolean isVideo=false;
                                                String domain=null;
                                                // A malformed URL leaves isVideo false, so the page
                                                // is still fetched and any fetch error reaches the
                                                // outer catch.
                                                try
                                                {
                                                    URL url=new URL(url2);
                                                    domain = url.getHost();
                                                    if(AppSettings.videoHosts.contains(domain))
                                                        isVideo=true;
                                                }
                                                catch(MalformedURLException ez)
                                                {

                                                }
                                                if(!isVideo)
                                                {
                                                    LinkExtractor htmlParser2=
                                                            new LinkExtractor(proxyEnabled,userAgent, isSingleUrlMode(), allowRedirects);
                                                    // The extractor is stored in the shared field before
                                                    // fetching, so the stop item can set its cancel
                                                    // flags while fetchPage runs.
                                                    kotlinx.coroutines.e0_2.a=htmlParser2;
                                                    htmlParser2.links= htmlParser2.fetchPage(url2, true, previousResults,htmlParser2.visitedUrls,referer);

                                                    LinkExtractor htmlParser3=kotlinx.coroutines.e0_2.a;	//retrieve final search engine instance
                                                    Hashtable<String,MediaResource> trackUrls=indexByUrl(UrlGrabberActivity.this, foundItems);
                                                    addNewResults(UrlGrabberActivity.this, htmlParser3.links, foundItems, trackUrls);

                                                    if(lastError==null && htmlParser3.pageTitle!=null)
                                                        lastError=htmlParser3.pageTitle;
                                                }
                                            }
                                            catch (UnauthorizedException ex) {
                                                unauthErrors=true;
                                            }
                                        }
                                    }

                                    // Even after a successful fetch, more URLs than maxRequests,
                                    // or an unauthorized page, ends in an exception. It is shown
                                    // as a toast while a search is still running.
                                    if(urls.size()>AppSettings.maxRequests)
                                    {
                                        throw new Exception(UrlGrabberActivity.this.getString(R.string.NotAllFilesRetrivedTooManyRequests));

                                    }
                                    if(unauthErrors)
                                        throw new Exception(UrlGrabberActivity.this.getString(R.string.NotAllFilesRetrivedErrorsOccured));
                                }
                            }
                        }
                        catch (UnauthorizedException ex) {
                        }
                        catch (Exception ex) {
                            if(UrlGrabberActivity.isSearching)
                                ToastHelper.showCenterLong(UrlGrabberActivity.this, UrlGrabberActivity.this.getResources().getString(R.string.errorWhileGettingLinks) + ": " + ex );
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                UrlGrabberActivity.isSearching = false;
                loadResultsAsync();
            }

        }

    }
