/*
 * Runs a Gecko-based browser screen and connects its tabs and sessions to the app's download
 * manager, block lists and bookmarks. Block-list records are loaded from BlockListDatabase into
 * the shared BrowserState.blockedSites and blockedImages maps. They are turned into URL match
 * patterns and sent as JSON commands through ExtensionMessenger once the extension reports ready.
 * In BrowserConfig.nativeMode that bridge is skipped, and downloads go straight to a DownloadTask
 * thread. Launch intents, link actions, URL handling and downloads each start a new thread running
 * a task object that is handed this activity. messenger must be created by createEngine before any
 * method that sends a command runs.
 */
package com.soltevo.android.tdmpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import lib.common.app.bookmarks.ui.LinkDialog;
import lib.common.app.browser.BaseBrowserActivity;
import lib.common.app.browser.bridge.CoroutineBridge;
import lib.common.app.browser.bridge.ExtensionMessenger;
import lib.common.app.browser.components.Components;
import lib.common.app.browser.config.BrowserConfig;
import lib.common.app.browser.model.LinkItem;
import lib.common.app.downloader.ui.prompt.DownloadPromptState;
import lib.common.app.manager.common.LinkRecord;
import lib.common.app.manager.common.Utils;
import lib.common.app.manager.db.BlockListDatabase;
import lib.common.app.manager.db.BookmarkDatabase;
import lib.common.app.manager.prefs.AppGlobals;
import lib.common.app.manager.prefs.Prefs;
import lib.common.app.manager.prefs.RequestCodes;
import lib.common.app.settings.browser.BrowserPreferences;
import lib.common.app.settings.browser.BrowserRequestCodes;
import lib.common.app.settings.browser.BrowserState;
import lib.common.app.tasks.ClearHistoryCallback;
import lib.common.app.tasks.DownloadListener;
import lib.common.app.tasks.DownloadTask;
import lib.common.app.tasks.LaunchUrlTask;
import lib.common.app.tasks.LinkActionTask;
import lib.common.app.tasks.StartActivityTask;
import lib.common.app.tasks.UrlHandlerTask;
import lib.common.app.tasks.theme.ThemeHelper;
import lib.common.app.ui.BrowserActions;
import lib.common.app.ui.UrlFormatter;
import lib.common.app.util.DownloadLine;
import lib.common.app.util.LinkHelper;
import lib.common.app.util.Toasts;

import com.soltevo.android.tbmozac.BrowserFragment;

import d.a.ba;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import mozilla.components.browser.session.Session;
import mozilla.components.browser.session.SessionManager;
import mozilla.components.browser.state.state.content.DownloadState;
import mozilla.components.concept.engine.EngineSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TDMWebBrowserGecko extends BaseBrowserActivity implements BrowserActions {
    public static final String TAG = TDMWebBrowserGecko.class.getCanonicalName();
    /**
     * handleActivityResult reloads the selected session on RESULT_RELOAD only while this is true.
     */
    public static boolean reloadPending = false;
    /**
     * Shared by every instance; created lazily by initStorage while holding instanceLock.
     */
    public static BlockListDatabase storage = null;
    /**
     * Read and written through the static isInitialized and setInitialized helpers.
     */
    public boolean initialized = false;
    /**
     * Created and connected by createEngine; every bridge command below is sent through it, so
     * calling them while it is null would throw.
     */
    public ExtensionMessenger messenger = null;
    public static Object instanceLock = new Object();
    /**
     * Written only by readLaunchUrl while holding urlLock; it stays null when the intent carried
     * no usable URL.
     */
    public String pendingUrl = null;
    public Object urlLock = new Object();

    public TDMWebBrowserGecko() {
        new ArrayList<>();
        new Object();
    }

    /**
     * Each constant is stored as the "method" value of the JSON message sent to the extension.
     */
    public enum BridgeCommand {
        GetCookie,InitImageBlocker,InitBlocker,InitMediaDetector,GetAllFiles;

        BridgeCommand() {
        }
    }

    /**
     * The null check and the creation happen under one lock, so threads that call at the same time
     * still end up sharing a single database instance.
     */
    public static void initStorage(Activity context) {
        synchronized (instanceLock) {
            if (storage == null) {
                storage = BlockListDatabase.getInstance(context);
            }
        }
    }

    /**
     * Loads blocked-site records into blockedSites, using each URL as the key and an empty string
     * as the value. A URL that is already present is not added again.
     */
    public void loadCacheEntries(Context context) {
        initStorage(this);
        // Category 2 is the value blockSite passes to openLink, so this query returns the stored
        // site blocks.
        Iterator<LinkRecord> it = storage.query(0, 0, 2, null).iterator();
        while (it.hasNext()) {
            LinkRecord next = it.next();
            if (!BrowserState.blockedSites.containsKey(next.url)) {
                BrowserState.blockedSites.put(next.url, "");
            }
        }
    }

    /**
     * Loads blocked-image records into blockedImages the same way; category 3 is the value
     * blockImage passes to openLink.
     */
    public void loadDownloadEntries(Context context) {
        initStorage(this);
        Iterator<LinkRecord> it = storage.query(0, 0, 3, null).iterator();
        while (it.hasNext()) {
            LinkRecord next = it.next();
            if (!BrowserState.blockedImages.containsKey(next.url)) {
                BrowserState.blockedImages.put(next.url, "");
            }
        }
    }

    /**
     * Clears both maps before refilling them, so records removed from the database also disappear
     * from memory.
     */
    public void reloadCaches(Context context) {
        BrowserState.blockedSites.clear();
        BrowserState.blockedImages.clear();
        loadCacheEntries(context);
        loadDownloadEntries(context);
    }

    /**
     * Registers the children of a directory before the directory itself. deleteOnExit only
     * schedules each file for deletion when the VM exits and removes nothing at once.
     */
    public final void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.deleteOnExit();
    }

    /**
     * Works in two passes. In each "*.default" profile folder under the cache directory, entries
     * whose names start with "cache" are scheduled recursively. In each "*.default" profile under
     * files/mozilla/, every top-level entry except "cookies.*" files is scheduled, without
     * descending into subfolders.
     */
    public void clearCacheFiles() {
        File cacheDir = getCacheDir();
        File[] listFiles = cacheDir.listFiles();
        if (listFiles != null) {
            for (int i = 0; i < listFiles.length; i++) {
                String absolutePath = listFiles[i].getName();
                if (absolutePath.endsWith(".default")) {
                    File cacheDir2 = listFiles[i];
                    for (File file: cacheDir2.listFiles()) {
                        if (file.getName().startsWith("cache")) {
                            deleteRecursively(file);
                        }
                    }
                }
            }
        }
        File filesDir = new File(getFilesDir().getPath() + "/mozilla/");
        File[] listFiles2 = filesDir.listFiles();
        if (listFiles2 != null) {
            for (int i2 = 0; i2 < listFiles2.length; i2++) {
                String absolutePath2 = listFiles2[i2].getName();
                if (absolutePath2.endsWith(".default")) {
                    File[] filesDir2 = listFiles2[i2].listFiles();
                    for (int i3 = 0; i3 < filesDir2.length; i3++) {
                        // Cookie files are kept here; clearCookieFiles is the method that
                        // schedules them.
                        if (!filesDir2[i3].getName().startsWith("cookies.")) {
                            filesDir2[i3].deleteOnExit();
                        }
                    }
                }
            }
        }
    }

    /**
     * Does the opposite of clearCookieFiles' companion step: in each "*.default" profile under
     * files/mozilla/, only entries whose names start with "cookies." are scheduled. In nativeMode,
     * or when the folder does not exist, nothing happens.
     */
    public void clearCookieFiles() {
        if (!BrowserConfig.nativeMode) {
            File[] profileDirs = new File(getFilesDir().getPath() + "/mozilla/").listFiles();
            if (profileDirs == null) {
                return;
            }
            for (int i = 0; i < profileDirs.length; i++) {
                if (profileDirs[i].getName().endsWith(".default")) {
                    File[] profileFiles = profileDirs[i].listFiles();
                    for (int i2 = 0; i2 < profileFiles.length; i2++) {
                        if (profileFiles[i2].getName().startsWith("cookies.")) {
                            profileFiles[i2].deleteOnExit();
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the engine's history storage to delete everything, using a continuation built by
     * CoroutineBridge. Error is caught as well as Exception, so for example a linkage failure
     * shows the toast instead of ending the activity. TDMWebHistory.clearHistory calls this.
     */
    public void clearHistorySearch() {
        try {
            Components.instance.getHistoryStorage().deleteEverything(CoroutineBridge.INSTANCE.continuation(ClearHistoryCallback.INSTANCE, ba.a));
        } catch (Exception e) {
            Toasts.showMessage(this, "Could not clear History Search, try clearing App Cache");
            e.printStackTrace();
        } catch (Error e2) {
            Toasts.showMessage(this, "Could not clear History Search, try clearing App Cache");
            e2.printStackTrace();
        }
    }

    /**
     * Clears only the in-memory maps; the database records stay, so reloadCaches can restore them.
     */
    public void clearUrlCaches() {
        BrowserState.blockedSites.clear();
        BrowserState.blockedImages.clear();
    }

    /**
     * Sends one GetCookie request for a single download: "urls" is a one-element array and "multi"
     * is false. A null referrer or filename becomes "". userAgent is put as it is, and
     * JSONObject.put with a null value removes the key, so a null agent leaves "userAgent" out of
     * the message.
     */
    public void sendCookieDownload(DownloadState dl, String originUrl) {
        JSONObject json = new JSONObject();
        try {
            json.put("method", BridgeCommand.GetCookie);
            JSONArray urlsJson = new JSONArray();
            urlsJson.put(dl.getUrl());
            json.put("urls",urlsJson);
            json.put("multi",false);
            String ua = dl.getUserAgent();
            json.put("userAgent",ua);
            String ref = dl.getReferrerUrl();
            json.put("referer",ref != null ? ref : "");
            json.put("originUrl",originUrl);
            String fn =  dl.getFileName();
            json.put("filename",fn != null? fn : "");
            messenger.send(json);
        } catch (JSONException e) {
           e.printStackTrace();
        }
    }

    /**
     * Sends GetAllFiles with "multi" true. Unlike the cookie request, the URL goes in a plain
     * "url" string, not an array. The filename is not defaulted, so a null name leaves the key
     * out.
     */
    public void sendDownloadRequest(DownloadState dl) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", BridgeCommand.GetAllFiles);
            json.put("multi",true);
            json.put("url",dl.getUrl());
            String ua = dl.getUserAgent();
            json.put("userAgent",ua);
            String ref = dl.getReferrerUrl();
            json.put("referer",ref != null ? ref : "");
            String fn =  dl.getFileName();
            json.put("filename",fn);
            messenger.send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a GetCookie request with "multi" true, with urls copied into the array in list order.
     * "filename" is always "", and a null referrer becomes "".
     */
    public void sendMultiCookieRequest(ArrayList<String> urls,DownloadListener ua,String userAgent,String referrerUrl) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", BridgeCommand.GetCookie);
            json.put("multi",true);
            JSONArray urlsJson = new JSONArray();
            for(int i=0; i<urls.size(); i++) {
                urlsJson.put(urls.get(i));
            }
            json.put("urls",urlsJson);
            json.put("userAgent",userAgent);
            json.put("referer",referrerUrl != null ? referrerUrl : "");
            json.put("filename","");
            messenger.send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final String[] collectBlockedUrlPatterns()   {
        ArrayList<String> patterns = new ArrayList<>();
        Set<String> keys = BrowserState.blockedSites.keySet();
        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            try {
                String root = Utils.extractHost("https://"+key, 0);
                patterns.add("https://" + root + "/*");
                patterns.add("http://" + root + "/*");
                patterns.add("https://*." + root + "/*");
                patterns.add("http://*." + root + "/*");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return patterns.toArray(new String[patterns.size()]);
    }

    /**
     * Sends three commands in order: InitImageBlocker with the current image-blocking flag,
     * InitMediaDetector, then InitBlocker with the block patterns. Each command has its own try
     * block, so a JSON failure in one does not stop the others.
     */
    public void configureBlockers() {
        if (!BrowserConfig.nativeMode) {
            JSONObject iconfig = new JSONObject();
            try {
                iconfig.put("method", BridgeCommand.InitImageBlocker);
                iconfig.put("enable", isImageBlockingEnabled());
                messenger.send(iconfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject mconfig = new JSONObject();
            try {
                mconfig.put("method", BridgeCommand.InitMediaDetector);
                messenger.send(mconfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject bconfig = new JSONObject();
            try {
                bconfig.put("method", BridgeCommand.InitBlocker);
                JSONArray urlsJson = new JSONArray();
                String[] urls = collectBlockedUrlPatterns();
                // An empty block list sends no InitBlocker message at all, not one with an empty
                // "urls" array.
                if ((urls != null) && (urls.length != 0)) {
                    for (int i = 0; i < urls.length; i++) {
                        urlsJson.put(urls[i]);
                    }
                    bconfig.put("urls", urlsJson);
                    messenger.send(bconfig);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The theme is applied before super.onCreate so that it takes effect for the views the
        // activity creates afterwards.
        ThemeHelper.apply(this, !BrowserConfig.nativeMode);
        Components content = new Components(this);
        super.onCreate(bundle);

        Uri uri =  getIntent().getData();
        Bundle bundleExtras = getIntent().getExtras();
        // The launch URI and extras are handed to LaunchUrlTask on a new thread, which gets this
        // activity to call back into, such as readLaunchUrl.
        Thread thread = new Thread(new LaunchUrlTask(this,uri,bundleExtras));
        thread.start();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String tag = TAG;
        Uri uri = intent.getData();
        Bundle bundleExtras = intent.getExtras();
        // An intent delivered to an activity that is already running goes down the same
        // LaunchUrlTask path as onCreate.
        Thread thread = new Thread(new LaunchUrlTask(this,uri,bundleExtras));
        thread.start();
    }

    /**
     * The data URI wins and marks the launch as external. Otherwise the extras' "url" is used,
     * falling back to EXTRA_TEXT when "url" is null or "". In that case openedExternally follows
     * "fromExternal", which is false when absent. Example: url="" and EXTRA_TEXT="abc" sets
     * pendingUrl to "abc" and returns true. With no URI and no extras, openedExternally is left as
     * it was and false is returned.
     */
    public boolean readLaunchUrl(Uri uri,Bundle bundleExtras) {
        synchronized (urlLock) {
            boolean bOK = false;
            pendingUrl = null;
            if (uri != null) {
                pendingUrl = uri.toString();
                openedExternally = true;
            } else if (bundleExtras != null) {
                pendingUrl = bundleExtras.getString("url");
                if ((pendingUrl == null) || (pendingUrl.equals(""))) {
                    pendingUrl = bundleExtras.getString("android.intent.extra.TEXT");
                }
                openedExternally = bundleExtras.getBoolean("fromExternal");
            }
            if (pendingUrl != null) {
                bOK = true;
            }
            return bOK;
        }
    }

    @Override
    public void onExtensionReady() {
        if (!BrowserConfig.nativeMode) {
            configureBlockers();
        }
    }

    public static boolean isInitialized(TDMWebBrowserGecko browser) {
        return browser.initialized;
    }

    /**
     * Returns the value it stores, so a caller can assign and test the flag in one expression.
     */
    public static boolean setInitialized(TDMWebBrowserGecko browser,boolean res) {
        browser.initialized = res;
        return res;
    }

    public static void openUrlInTab(TDMWebBrowserGecko browser, String url, boolean foreground) {
        browser.openInTab(url, foreground);
    }

    public static void initMessenger(TDMWebBrowserGecko browser) {
        browser.createEngine();
    }

    /**
     * messenger is assigned before connect is called. If connect throws either of its declared
     * exceptions, the stack trace is printed and the field keeps an unconnected messenger.
     */
    public final void createEngine() {
        try {
            messenger = new ExtensionMessenger();
            messenger.connect();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * URLs that Utils.isYouTubeUrl accepts get an error toast. Any other URL is sent as a SEND
     * intent to the download-manager activity, with the URL as both subject and text, plus the
     * agent, the referer and searchNow=true. refererActivity is always
     * AppGlobals.browserActivityName, not the referrerActivity argument. The filename, lines and
     * headers reach the target only through DownloadPromptState.
     */
    public void shareDownloadLink(String urlStr, String filename, ArrayList<DownloadLine> lines, String referrer, String userAgent, String referrerActivity, Hashtable<String,String> requestHeaders) {
        if (Utils.isYouTubeUrl(urlStr)) {
            Toasts.showError(this, getString(R.string.DownloadingYouTubeNotAllowed));
        } else {
            Intent share = createBrowserIntent();
            share.setAction("android.intent.action.SEND");
            share.setType("text/plain");
            share.putExtra("android.intent.extra.SUBJECT", urlStr);
            share.putExtra("android.intent.extra.TEXT", urlStr);
            share.putExtra("userAgent", userAgent);
            share.putExtra("referer", referrer);
            share.putExtra("refererActivity", AppGlobals.browserActivityName);
            share.putExtra("searchNow", true);
            startActivity(share);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Navigation item 0 is marked as the current one whenever the browser comes back to the
        // front.
        Utils.selectNavigationItem(this,0);
        AppGlobals.browserActive = true;
    }

    public Intent createDownloadPromptIntent() {
        return new Intent(getBaseContext(), TDMDownloadPromptActivity.class);
    }

    /**
     * Despite its name, this builds an intent for AppGlobals.historyActivity from the activity
     * field's context; openHistory uses it.
     */
    public Intent createBrowserIntentFromActivity() {
        return new Intent(this.activity.getBaseContext(), AppGlobals.historyActivity);
    }

    /**
     * Despite its name, this targets AppGlobals.downloadManagerActivity; shareDownloadLink uses it
     * for the SEND intent.
     */
    public Intent createBrowserIntent() {
        return new Intent(getBaseContext(), AppGlobals.downloadManagerActivity);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Utils.handleNavigationItem(this,item, AppGlobals.browserActivity);
        return true;
    }

    /**
     * A foreground open records the selected session as the parent. External launches reuse one
     * tab tracked by externalSessionId: it is looked up, recreated if it is gone, remembered and
     * selected. Other opens add a new tab that is private when the selected one is private. The
     * URL is then loaded into that session, and any exception is printed and swallowed.
     */
    public final void openInTab(String url,boolean foreground) {
        try {
            String parentId = null;
           if (foreground) {
                parentId = Components.instance.getSessionManager().getSelectedSession().getId();
            }
            Session sessionPrivate;
            if (BaseBrowserActivity.openedExternally) {
                sessionPrivate = null;
                if (BaseBrowserActivity.externalSessionId != null) {
                    sessionPrivate = Components.instance.getSessionManager().findSessionById(BaseBrowserActivity.externalSessionId);
                }
                if (sessionPrivate == null) {
                    // A normal tab is created when there is no remembered id or the remembered
                    // session no longer exists.
                    sessionPrivate = Components.instance.getTabsUseCases().getAddTab().invoke("", false, false, parentId, EngineSession.LoadUrlFlags.Companion.none(), null, null);
                }
                BaseBrowserActivity.externalSessionId = sessionPrivate.getId();
                Components.instance.getTabsUseCases().getSelectTab().invoke(sessionPrivate);
            } else {
                if (Components.instance.getSessionManager().getSelectedSession().getPrivate()) {
                    sessionPrivate = Components.instance.getTabsUseCases().getAddPrivateTab().invoke("", false, false, parentId, EngineSession.LoadUrlFlags.Companion.none(), null);
                } else {
                    sessionPrivate = Components.instance.getTabsUseCases().getAddTab().invoke("", false, false, parentId, EngineSession.LoadUrlFlags.Companion.none(), null, null);
                }
            }
            // Each attached BrowserFragment gets refresh(null, true) after the tab is created and
            // before the URL load is issued.
            List<Fragment> activities = getSupportFragmentManager().getFragments();
            for(int i=0; i<activities.size(); i++) {
                Fragment frag = activities.get(i);
                if (frag instanceof BrowserFragment) {
                    ((BrowserFragment)frag).refresh(null, true);
                }
            }

           Components.instance.getSessionUseCases().getLoadUrl().invoke(url,sessionPrivate, EngineSession.LoadUrlFlags.Companion.none(), new HashMap());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String resolveLink(String s) {
        return LinkHelper.resolve(s);
    }

    @Override
    public String normalizeUrl(String s) {
        return UrlFormatter.normalize(s);
    }

    @Override
    public String formatUrl(String s) {
        return UrlFormatter.format(s);
    }

    @Override
    public String getMenuTitle(BaseBrowserActivity.MenuAction action) {
        switch (action.ordinal()) {
            case 0:
                return activity.getString(R.string.DownloadsNounPlural);
            case 1:
                return activity.getString(R.string.getAllLinks);
            case 2:
                return activity.getString(R.string.MediaLibrary);
            case 3:
                return activity.getString(R.string.settings);
            case 4:
                return activity.getString(R.string.RequestDesktopSite);
            case 5:
                return activity.getString(R.string.addBookmark);
            case 6:
                return activity.getString(R.string.bookmarks);
            case 7:
                return activity.getString(R.string.webHistory);
            case 8:
                return activity.getString(R.string.shareWebpage);
            case 9:
                return activity.getString(R.string.SearchVerb);
            case 10:
                return activity.getString(R.string.SetPageAsHome);
            case 11:
                return activity.getString(R.string.addTab);
            case 12:
                return activity.getString(R.string.closeAllTabs);
            case 13:
                return activity.getString(R.string.SaveLinkAs);
            case 14:
                return activity.getString(R.string.getFilesFromLink);
            case 15:
                return activity.getString(R.string.BlockLink);
            case 16:
                return activity.getString(R.string.BlockImage);
            case 17:
                return activity.getString(R.string.BlockManager);
            case 18:
                return activity.getString(R.string.BlockSite);
            case 19:
                return activity.getString(R.string.addLinksToBookmarks);
            case 20:
                return activity.getString(R.string.addImageToBookmarks);
            case 21:
                return activity.getString(R.string.add_download);
            default:
                return "";
        }
    }

    /**
     * Category 2 adds urlname to blockedSites and category 3 adds it to blockedImages; other
     * categories change neither map. A foreground call shows LinkDialog. Otherwise the entry is
     * written to BlockListDatabase, but only when count reports no existing record for that name
     * and category, so repeating the call does not store duplicates.
     */
    public void openLink(String url,String urlname, boolean foreground,int linkCategory) {
        if ((linkCategory == 2) && (!BrowserState.blockedSites.contains(urlname))) {
            BrowserState.blockedSites.put(urlname,"");
        }
        if ((linkCategory == 3) && (!BrowserState.blockedImages.contains(urlname))) {
            BrowserState.blockedImages.put(urlname,"");
        }
        if (foreground) {
            LinkDialog.show(this,url,urlname,null,linkCategory,false);
        } else {
            BlockListDatabase store = BlockListDatabase.getInstance(activity);
            int cnt = store.count(urlname,linkCategory);
            if (cnt < 1) {
                store.insert(urlname,urlname,null,linkCategory);
            }
        }
    }

    /**
     * Lets worker threads have StartActivityTask run on the UI thread of the given activity.
     */
    public void startOnUiThread(Activity activity,Intent intent,String url) {
        activity.runOnUiThread(new StartActivityTask(this,activity,url,intent));
    }

    @Override
    public void showLinkDialog(String url, String title, String text, Bitmap thumbnail, int size, boolean video) {
        LinkDialog.show(this, url, title, text, size, video);
    }

    @Override
    public void blockSite(String url, String urlName, boolean foreground) {
        // Category 2 marks a site block; loadCacheEntries reads the same category back.
        openLink(url,urlName,foreground,2);
    }

    @Override
    public void blockImage(String url, String urlName, boolean foreground) {
        // Category 3 marks an image block; loadDownloadEntries reads the same category back.
        openLink(url,urlName,foreground,3);
    }

    @Override
    public void setQuickMenuOptionsVisibility(HashMap<String, Utils.QuickMenuOption> options) {
        BrowserPreferences.setQuickMenuOptionsVisibility(this, options);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        if ((resultCode == BrowserRequestCodes.RESULT_BOOKMARK_SELECTED) || (resultCode == BrowserRequestCodes.RESULT_URL_SELECTED)) {
            Bundle extras = intent.getExtras();
            String url = extras.getString("url");
            String urlName = extras.getString("urlname");
            Components.instance.getSessionUseCases().getLoadUrl().invoke(url, EngineSession.LoadUrlFlags.Companion.none(), new HashMap());
        } else if ((resultCode == BrowserRequestCodes.RESULT_RELOAD) && (reloadPending)) {
            SessionManager sm = Components.instance.getSessionManager();
            Components.instance.getSessionUseCases().getReload().invoke(sm.getSelectedSession());
        }
    }

    @Override
    public void saveLink(String url, String title) {
        initStorage(this);
        LinkRecord record = BookmarkDatabase.getInstance(this).findByUrl(url);
        if (record != null) {
            if (title != null) {
                record.title = title;
            }
            BookmarkDatabase.getInstance(this).update(record);
        } else {
            LinkRecord created = new LinkRecord(url, title);
            created.id = BookmarkDatabase.getInstance(this).insert(created);
        }
    }

    @Override
    public boolean isJavaScriptEnabled() {
        return Prefs.isJavaScriptEnabled(this);
    }

    @Override
    public boolean isCookiesEnabled() {
        return Prefs.isCookiesEnabled(this);
    }

    @Override
    public boolean isTrackingProtectionEnabled() {
        // The stored preference records the disabled state, so it is inverted here.
        return !BrowserPreferences.isTrackingProtectionDisabled(this);
    }

    @Override
    public boolean isImageBlockingEnabled() {
        return BrowserPreferences.isImageBlockingEnabled(this);
    }

    @Override
    public boolean isDesktopModeEnabled() {
        return BrowserPreferences.isDesktopModeEnabled(this);
    }

    @Override
    public boolean isIncognito() {
        return BrowserPreferences.isIncognito(this);
    }

    @Override
    public boolean isDarkTheme() {
        // Only theme mode value 2 counts as dark; every other value returns false.
        return Prefs.getThemeMode(this) == 2;
    }

    @Override
    public boolean isPopupBlockingEnabled() {
        return BrowserPreferences.isPopupBlockingEnabled(this);
    }

    @Override
    public String getHomePage() {
        String url = BrowserPreferences.getHomePage(this);
        // A null, empty or whitespace-only preference falls back to about:blank; "  " gives
        // "about:blank".
        if ((url == null) || (url.trim().equals(""))) {
            return "about:blank";
        }
        return url;
    }

    @Override
    public HashMap<String, Utils.QuickMenuOption> getQuickMenuOptionsVisibility() {
        return BrowserPreferences.getQuickMenuOptionsVisibility(this);
    }

    @Override
    public int getTextZoom() {
        return BrowserPreferences.getTextZoom(this);
    }

    @Override
    public void openDownloads() {
        Utils.openDownloads(this);
    }

    @Override
    public void openMediaLibrary() {
        Utils.openMediaLibrary(this);
    }

    @Override
    public void openSettings() {
        Utils.openSettings(this);
    }

    @Override
    public void openBlockManager() {
        Utils.launchActivity(this, AppGlobals.blockManagerActivity);
    }

    @Override
    public void openBookmarks() {
        startActivityForResult(new Intent(getBaseContext(), BrowserState.bookmarksActivity), BrowserRequestCodes.REQUEST_BOOKMARKS);
    }

    @Override
    public void openHelp() {
        Utils.openHelp(this);
    }

    @Override
    public void openHistory() {
        // The result comes back through handleActivityResult, where a RESULT_URL_SELECTED result
        // loads the chosen URL.
        startActivityForResult(createBrowserIntentFromActivity(), RequestCodes.REQUEST_HISTORY);
    }

    @Override
    public void openWindows() {
        Utils.openWindows(activity);
    }

    @Override
    public void applyIncognitoSetting() {
        boolean incognito = BrowserPreferences.isIncognito(this);
        if (incognito && !BrowserState.incognito) {
            BrowserState.incognito = incognito;
            reloadCaches(activity);
        } else if (!incognito) {
            BrowserState.incognito = incognito;
            clearUrlCaches();
        }
    }

    @Override
    public void handleUrl(String url) {
        // URL handling runs on a new thread with UrlHandlerTask, which is given this activity.
        Thread thread = new Thread(new UrlHandlerTask(this,url));
        thread.start();
    }

    @Override
    public void startDownload(String title, boolean share, String files, String referer, String userAgent, String media, String originUrl) {
        if (!Utils.isYouTubeUrl(title) && !Utils.isYouTubeUrl(referer)) {
            Thread thread = new Thread(new DownloadTask(this,title,originUrl,share,files,referer,userAgent,media));
            thread.start();
        } else {
            Toasts.showError(activity, activity.getString(R.string.DownloadingYouTubeNotAllowed));
        }
    }

    @Override
    public void onDownloadRequested(DownloadState dl,String originUrl) {
        if (BrowserConfig.nativeMode) {
            String ref = dl.getReferrerUrl();
            if (ref == null) {
                ref = "";
            }
            String fn =  dl.getFileName();
            if (fn == null) {
                fn = "";
            }
            boolean share = false;
            List<Fragment> activities = getSupportFragmentManager().getFragments();
            for(int i=0; i<activities.size(); i++) {
                Fragment frag = activities.get(i);
                if (frag instanceof BrowserFragment) {
                    ((BrowserFragment)frag).logDownload(dl, originUrl);
                }
            }
            startDownload(dl.getUrl(), share, fn, ref, dl.getUserAgent(), null,originUrl);
        } else {
            sendCookieDownload(dl,originUrl);
        }
    }

    @Override
    public void downloadWithPrompt(DownloadState dl) {
        // Only the URL and the engine's current user agent are passed; everything else is null, so
        // no headers or referrer reach the prompt.
        showDownloadPrompt(dl.getUrl(), null, null, null, Components.instance.getEngineSettings().getUserAgentString(),null,null);
    }

    @Override
    public void onGetAllFiles(DownloadState dl) {
        // In nativeMode this request is dropped, because the command needs the extension bridge.
        if (!BrowserConfig.nativeMode) {
            sendDownloadRequest(dl);
        }
    }

    @Override
    public void showDownloadPrompt(String urlStr, String filename, ArrayList<DownloadLine> lines, String referrer, String userAgent, String referrerActivity, Hashtable<String,String> requestHeaders) {
        DownloadPromptState.fileName = filename;
        DownloadPromptState.lines = lines;
        DownloadPromptState.promptMode = Prefs.getDownloadPromptMode(this);
        if (DownloadPromptState.fileName != null) {
            DownloadPromptState.headers = requestHeaders;
        } else {
            DownloadPromptState.headers = null;
        }
        DownloadPromptState.referrer= referrer;
        shareDownloadLink(urlStr, filename, lines, referrer, userAgent, referrerActivity, requestHeaders);
    }

    @Override
    public void handleLinkAction(String url, boolean foreground, String name, String referer, String userAgent) {
        // LinkActionTask takes userAgent before referer, the opposite of this method's parameter
        // order.
        Thread thread = new Thread(new LinkActionTask(this, foreground, url, name, userAgent, referer));
        thread.start();
    }

    @Override
    public void openLinkActivity(String url) {
        // Routed through startOnUiThread so that callers on worker threads can use it.
        startOnUiThread(this, new Intent(getBaseContext(), AppGlobals.linkActivity), url);
    }

    @Override
    public ArrayList<LinkItem> getLinks(String s, int i) {
        ArrayList links = BookmarkDatabase.getInstance(this).query(null, i, s);
        ArrayList<LinkItem> avl = new ArrayList<>();
        for (int i2 = 0; i2 < links.size(); i2++) {
            avl.add(new LinkItem(((LinkRecord) links.get(i2)).url, ((LinkRecord) links.get(i2)).title, "" + i2));
        }
        return avl;
    }
}
