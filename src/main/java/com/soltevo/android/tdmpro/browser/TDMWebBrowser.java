/*
 * Main browser activity that gives the base browser its preference-backed settings, block-list
 * lookups, tab-session storage and the actions behind its menu entries. Settings are read from the
 * default SharedPreferences on every call, and block checks consult the shared BlockLists maps.
 * Sessions are cached in BrowserState.sessions under BrowserState.sessionLock and stored in
 * sessions.dat in the app files directory. onCreate starts initialization on a new thread, and
 * onBrowserReady and onNewIntent open any URL that TDMIntentBrowser left in pendingUrl. Bookmark
 * and history screens return a URL through onResult, while history rows are written straight to
 * the repository database.
 */
package com.soltevo.android.tdmpro.browser;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.browser.trusted.d;
import androidx.preference.PreferenceManager;
import androidx.webkit.WebViewCompat;

import com.soltevo.android.tdmpro.R;

import adapter.ListEntry;

import base.BaseActivity;

import blocker.BlockerListener;

import blocklist.BlockLists;

import config.AppConfig;

import data.MoveItemRepository;

import display.DisplayPrefs;

import engine.BrowserComponents;

import help.HelpDialog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import maintenance.MaintenanceTask;

import model.UrlItem;

import mozilla.components.concept.engine.EngineSession;

import nav.NavigationHelper;
import nav.OutdatedWebViewNotice;

import pages.EntryEditor;

import policy.SitePolicy;

import prefs.PreferenceStore;

import search.FileSearchState;
import search.LinkIntentTask;

import session.BrowserState;

import store.UrlStore;

import tabs.BrowserMenu;
import tabs.TabSession;

import tasks.BrowserTask;
import tasks.DownloadTask;

import theme.ThemeApplier;

import threading.UiThreadPoster;

import util.ToastUtils;

import web.PageResource;

import webui.BaseWebBrowser;

/**
 * Class to implement the web browser activity.
 */
public class TDMWebBrowser extends BaseWebBrowser implements BlockerListener {

    public static final int NO_TAB = 0;

    public boolean initialized = false;

    @Override
    public final boolean isThirdPartyCookiesEnabled() {
        Object prefsInstance = PreferenceStore.instance;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean flag = AppConfig.debug;
        // Third-party cookies are enabled when the preference was never saved.
        return sharedPreferences.getBoolean("enableThirdPartyCookiesPref", true);
    }

    @Override
    public final boolean isBlockImagesEnabled() {
        Object sessionLock = BrowserState.sessionLock;
        Object prefsInstance = PreferenceStore.instance;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        Class<?> managerActivity = BlockLists.managerActivity;
        // Images load unless blockImagesPref has been set true.
        return pref.getBoolean("blockImagesPref", false);
    }

    @Override
    public final boolean isBlockManagerEnabled() {
        Object sessionLock = BrowserState.sessionLock;
        Object prefsInstance = PreferenceStore.instance;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The block manager is on by default.
        return pref.getBoolean("blockManagerPref", true);
    }

    @Override
    public final boolean isAggressiveBlockingEnabled() {
        Object sessionLock = BrowserState.sessionLock;
        Object prefsInstance = PreferenceStore.instance;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Aggressive blocking stays off until its preference is set.
        return pref.getBoolean("blockManagerAggressivePref", false) ;
    }

    @Override
    public final boolean isJavaScriptEnabled() {
        Object sessionLock = BrowserState.sessionLock;
        Object prefsInstance = PreferenceStore.instance;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // The fallback comes from BlockLists.javaScriptDefault rather than a fixed value.
        return pref.getBoolean("javasPref", BlockLists.javaScriptDefault) ;
    }

    @Override
    public final boolean arePopupsAllowed() {
        Object sessionLock = BrowserState.sessionLock;
        Object prefsInstance = PreferenceStore.instance;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored preference has the opposite sense, so it is negated: noPopupsPref true means
        // popups are not allowed.
        return ! pref.getBoolean("noPopupsPref", BlockLists.noPopupsDefault);
    }

    @Override
    public final String getHomePage() {
        String home = BrowserState.getHomePage(this);
        // Null, empty or whitespace-only home pages fall back to about:blank. For example, "  "
        // trims to "" and yields about:blank.
        if (home == null  || home.trim().equals(""))
            home = "about:blank";
        return home;
    }

    @Override
    public final HashMap<String, TabSession> loadSessions() {
        HashMap<String, TabSession> sessions;


        // The file is read only when the cache is empty. The first call fills
        // BrowserState.sessions, and later calls return that same map without touching the file.
        synchronized (BrowserState.sessionLock) {
            sessions = BrowserState.sessions;
            if (sessions == null) {
                sessions = new HashMap<String, TabSession>();
                FileInputStream fis = null;
                ObjectInputStream ois = null;
                try {
                    fis = new FileInputStream(this.getFilesDir() + "/sessions.dat");
                    ois = new ObjectInputStream(fis);
                    // A missing file, a read error or an unknown class leaves the empty map in
                    // place, so a first start simply has no sessions.
                    sessions = (HashMap<String, TabSession>) ois.readObject();
                } catch (IOException ie) {
                    // keep the empty session map
                } catch (ClassNotFoundException cfe) {
                    // keep the empty session map
                } finally {
                    // Each stream is closed in its own try, so a failure closing the first still
                    // lets the second close.
                    try {
                        if (ois != null) ois.close();
                    } catch (IOException ie) {
                        // ignored
                    }
                    try {
                        if (fis != null) fis.close();
                    } catch (IOException ie) {
                        // ignored
                    }
                }
                // The result is cached even when loading failed. A failed read is therefore not
                // retried until saveSessions replaces BrowserState.sessions.
                BrowserState.sessions = sessions;
            } // if
        } // synchronized
        return sessions;
    } // loadSessions

    @Override
    public final void openLink(String urlStr) {
        Intent intent = new Intent(getBaseContext(),
                        AppConfig.linkActivity);
        // The link intent is not started here; it is wrapped in LinkIntentTask and posted through
        // UiThreadPoster.
        UiThreadPoster.post(new LinkIntentTask(this, urlStr, intent, 1));
    } // openLink

    @Override
    public final void openBookmarks() {
        try {
            int retry = NavigationHelper.navigationState;
            Intent intent = new Intent(this, AppConfig.bookmarksActivity);
            Bundle b = new Bundle();
            intent.putExtras(b);
            // onResult treats request code 1006 as a bookmark pick that returns a url extra. Any
            // failure to start the screen is swallowed.
            startActivityForResult(intent, 1006);
        } catch (Exception e) {
            // ignored
        } // try
    } // openBookmarks

    @Override
    public final void openBlocker() {
        // This uses request code 1001, the same one openDownloads uses; onResult does nothing for
        // it.
        startActivityForResult(new Intent(getBaseContext(),
                        BlockLists.managerActivity),
                1001);
    } // openBlocker

    @Override
    public final void openWindows() {
        try {
            int retries = NavigationHelper.navigationState;
            Intent intent = new Intent(this, AppConfig.windowsActivity);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            // Started with request code 1010, which onResult ignores; start failures are
            // swallowed.
            startActivityForResult(intent, 1010);
        } catch (Exception e) {
            // ignored
        }
    } // openWindows

    @Override
    public final void startInitialization() {
        // Initialization runs BrowserTask with argument 0 on a plain new thread. onBrowserReady
        // and onNewIntent instead run argument 1 on BackgroundExecutor.
        Thread thread = new Thread(new BrowserTask(this, 0));
        thread.start();
    } // startInitialization

    @Override
    public final String findBlockedContent(String url) {

        if (BlockLists.blockedContent != null && BlockLists.enabled)
            for (int i = 0;i<7; i++) {
                try {
                    String newUrl = ToastUtils.getUrlVariant(i, url);
                    if (newUrl == null) return null;
                    if (BlockLists.blockedContent.containsKey(newUrl)) {
                        return newUrl;
                    }
                } catch (Exception e) {
                    return null;
                }
            } // for
        return null;
    } // findBlockedContent

    @Override
    public final String findBlockedLink(String url) {

        if (BlockLists.blockedLinks != null && BlockLists.enabled)
            for (int i = 0;i<7; i++) {
                try {
                    String newUrl = ToastUtils.getUrlVariant(i, url);
                    if (newUrl == null) {
                        return null;
                    }
                    if (BlockLists.blockedLinks.containsKey(newUrl)) {
                        return newUrl;
                    }
                } catch (Exception e) {
                    return null;
                }
            } // for
        return null;
    } // findBlockedLink

    @Override
    public final boolean isLinkBlocked(String url) {
        // This is an exact-match check only, without the variant search, and a null or empty url
        // counts as blocked.
        return url == null ||
                url.equals("") ||
                BlockLists.blockedLinks.containsKey(url);
    } // isLinkBlocked

    @Override
    public final void saveSessions(HashMap<String, TabSession> sessions) {
        // This holds the same lock as loadSessions, so a save and a first load cannot interleave.
        // The file is overwritten with the whole map.
        synchronized (BrowserState.sessionLock) {
            ObjectOutputStream oos = null;
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(this.getFilesDir() + "/sessions.dat");
                oos = new ObjectOutputStream(fos);
                oos.writeObject(sessions);
            } catch (IOException io) {
                // ignored
            } finally {
                try {
                    if (oos!= null) oos.close();
                } catch (IOException ie) {
                    // ignored
                }
                try {
                    if (fos != null) fos.close();
                } catch (IOException ie) {
                    // ignored
                }
            }
            // The cache is updated even when the write failed, so the in-memory sessions stay
            // current for this process.
            BrowserState.sessions = sessions;
        }
    } // saveSessions

    @Override
    public final void processUrl(String myURL) {
        // The work runs off the calling thread on BackgroundExecutor, inside the task object built
        // here.
        BackgroundExecutor.execute(new d(this, myURL, 13));
    } // processUrl

    @Override
    public final String getMenuLabel(BrowserMenu.Item menuString) {
        // Labels are picked by the enum constant's position, so inserting or reordering
        // BrowserMenu.Item constants shifts every label after it. Positions 0 to 23 map to
        // strings, and any other position yields an empty label.
        switch (menuString.ordinal()) {
            case 0:return activity.getString(R.string.DownloadsNounPlural);
            case 1:return activity.getString(R.string.getFileLinks);
            case 2:return  activity.getString(R.string.MediaLibrary);
            case 3:return  activity.getString(R.string.settings);
            case 4: return  activity.getString(R.string.RequestDesktopSite);
            case 5:return  activity.getString(R.string.addBookmark);
            case 6:
                return  activity.getString(R.string.bookmarks);
            case 7:
                return  activity.getString(R.string.webHistory);
            case 8:
                return  activity.getString(R.string.shareWebpage);
            case 9:
                return  activity.getString(R.string.SearchVerb);
            case 10: return  activity.getString(R.string.SetPageAsHome);
            // context menu
            case 11: return  activity.getString(R.string.addTab);
            case 12: return  activity.getString(R.string.closeAllTabs);
            case 13: return  activity.getString(R.string.SaveLinkAs);
            case 14:
                return  activity.getString(R.string.getFilesFromLink);
            case 15:
                return  activity.getString(R.string.BlockLink);
            case 16:
                return  activity.getString(R.string.BlockImage);
            case 17:
                return  activity.getString(R.string.BlockManager);
            case 18:
                return  activity.getString(R.string.BlockDomain);
            case 19:
                return  activity.getString(R.string.addLinksToBookmarks);
            case 20:
                return  activity.getString(R.string.addImageToBookmarks);
            case 21:
                return  activity.getString(R.string.add_download);
            case 22:
                return  activity.getString(R.string.BlockContent);
            case 23:
                return  activity.getString(R.string.BlockContentByDomain);
            default:
                return "";
        }
    } // getMenuLabel

    @Override
    public final void startDownload(String url,
                     String fileName,
                     String pageUrl,
                     String userAgent,
                     String referer,
                     boolean startNow,
                     String folder) {
        // A download starts only if SitePolicy restricts neither the file URL nor the page URL.
        // The task then runs on BackgroundExecutor, with startNow passed through.
        if (!SitePolicy.isRestricted(url) && !SitePolicy.isRestricted(pageUrl)) {
            BackgroundExecutor.execute(new DownloadTask(this, url, startNow, fileName, pageUrl, folder, userAgent, referer, 0));
            return;
        }

        Context context = this.activity;
        // A restricted URL on either side gets the not-allowed toast and no download.
        ToastUtils.showToast(context, context.getString(R.string.DownloadingYouTubeNotAllowed));
    } // startDownload

    @Override
    public final ArrayList getUrlItems(int rel, String filter) {

        // Items of the given rel, narrowed by filter, come from the repository singleton.
        MoveItemRepository repository = MoveItemRepository.getInstance(this);
        ArrayList<UrlItem> lUrl = repository.getItems(rel, null, filter);

        ArrayList records = new ArrayList();
        for (int i = 0; i < lUrl.size(); i++) {
            // Each entry gets its list index as a string, so the third values are "0", "1" and so
            // on, in repository order.
            ListEntry aContainer = new ListEntry(
                    lUrl.get(i).url,
                    lUrl.get(i).title, "" + i);

             records.add(aContainer);
        }
        return records;
    } // getUrlItems

    @Override
    public final void searchFiles(String url,
                     String pageContent,
                     ArrayList<PageResource> resources,
                     String pageTitle,
                     String userAgent,
                     String referer,
                     Hashtable<String, String> headers) {

        // These shared fields are written before the restriction check, so they hold this page's
        // data even when the search is refused.
        FileSearchState.pageContent = pageContent;
        FileSearchState.resources = resources;
        Object prefsInstance = PreferenceStore.instance;
        SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Deep search is off unless enableDeepFileSearchPref has been set.
        FileSearchState.deepSearch = localSharedPreferences.getBoolean("enableDeepFileSearchPref", false);

        FileSearchState.headers = headers;
        FileSearchState.pageTitle = pageTitle;

        if (SitePolicy.isRestricted(url)) {
            ToastUtils.showToast(this, getString(R.string.DownloadingYouTubeNotAllowed));
            return;
        } // if

        // The file search screen is started as a plain-text send with the page URL as both subject
        // and text. searchNow is set true, and refererActivity carries the browser activity class.
        Intent sIntent =  new Intent(getBaseContext(), AppConfig.fileSearchActivity);
        sIntent.setAction(Intent.ACTION_SEND);
        sIntent.setType("text/plain");
        sIntent.putExtra(Intent.EXTRA_SUBJECT, url);
        sIntent.putExtra(Intent.EXTRA_TEXT, url);

        sIntent.putExtra("userAgent", userAgent);
        sIntent.putExtra("referer", referer);
        sIntent.putExtra("refererActivity", AppConfig.browserActivity);
        sIntent.putExtra("searchNow", true);

        startActivity(sIntent);

    } // searchFiles

    @Override
    public final String formatUrl(String url) {
        return ToastUtils.formatUrl(url);
    } // formatUrl

    @Override
    public final int getUserAgentMode() {
        return BrowserState.getUserAgentMode(this);
    } // getUserAgentMode

    @Override
    public final void onBlockerUpdated() {
    } // onBlockerUpdated

    @Override
    public final void openHistory() {

        try {
            int retries = NavigationHelper.navigationState;
            Intent intent = new Intent(this, AppConfig.historyActivity);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            // onResult treats request code 1009 as a history pick that returns a url extra. Start
            // failures are swallowed.
            startActivityForResult(intent, 1009);
        } catch (Exception e) {
            // ignored
        }

    } // openHistory

    @Override
    public final void openHelp() {
        HelpDialog.show(this);
    } // openHelp

    @Override
    public final void onBrowserReady() {
        Intent myIntent = this.getIntent();
        myIntent.getData();
        myIntent.getExtras();

        int state = NavigationHelper.navigationState;
        int majorVersion = 0;
        boolean outdatedWebView = false;
        try {
            // The WebView major version is the part of versionName before the first dot. A major
            // part of 99 is flagged as outdated, while 100 or more is not. A missing package or a
            // non-numeric version also counts as outdated.
            PackageInfo browserInfo = WebViewCompat.getCurrentWebViewPackage(this);
            majorVersion = Integer.parseInt(browserInfo.versionName.split("\\.")[0]);
            if (majorVersion < 100)
                outdatedWebView = true;
        } catch (Exception e) {
            outdatedWebView = true;
        } // try

        if (outdatedWebView) {
            runOnUiThread(new OutdatedWebViewNotice(this));
        } //if

        // After the version check, the startup setting is applied, BrowserTask 1 is queued in the
        // background, and any URL pending from TDMIntentBrowser opens in a new tab.
        applyStartupSetting(BrowserState.getStartupSetting(this));
        BackgroundExecutor.execute(new BrowserTask(this,  1));
        loadPendingUrl();
    } // onBrowserReady


    /**
     * Opens pendingUrl in a new tab through the shared tabs use cases and then clears it, so a URL
     * set by TDMIntentBrowser is opened once. With nothing pending it does nothing.
     */
    public static void loadPendingUrl() {
        // check if a pending url to load exists
        if (BaseWebBrowser.pendingUrl != null) {
            BrowserComponents.components.getTabsUseCases().getAddTab().
                    invoke(BaseWebBrowser.pendingUrl, true, true, null,
                            EngineSession.LoadUrlFlags.Companion.none(), null, null);
            BaseWebBrowser.pendingUrl = null;
        } // if
    } // loadPendingUrl

    @Override
    public final void onResult(int requestCode, Intent data) {
        // Only the bookmark (1006) and history (1009) request codes are handled. Their url extra
        // is loaded into the current session with no load flags and an empty header map. Other
        // codes, such as 1001 and 1010, are ignored.
        if (requestCode == 1006 || requestCode == 1009) {
            String url = data.getExtras().getString("url");
            BrowserComponents.components.getSessionUseCases().getLoadUrl()
                    .invoke(url, EngineSession.LoadUrlFlags.Companion.none(), new HashMap());
        }
    } // onResult

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, and only then does initialization start on
        // its own thread.
        ThemeApplier.apply(this);
        super.onCreate(savedInstanceState);
        startInitialization();
    } // onCreate

    @Override
    public final void onNewIntent(Intent intent) {
        // A repeat launch runs BrowserTask 1 in the background and opens the URL that
        // TDMIntentBrowser stored in pendingUrl.
        super.onNewIntent(intent);
        BackgroundExecutor.execute(new BrowserTask(this, 1));
        loadPendingUrl();
    } // onNewIntent

    @Override
    public final void onResume() {

        super.onResume();

        // Resuming selects navigation item 0 and marks the browser as visible in AppConfig.
        NavigationHelper.selectItem(this, 0);

        AppConfig.browserVisible = true;
    } // onResume

    @Override
    public final void runMaintenance() {
        BaseActivity activity = this.activity;
        // The maintenance task runs through UiThreadPoster.
        UiThreadPoster.post(new MaintenanceTask(activity));
    } // runMaintenance

    @Override
    public final void openDownloads() {
        startActivityForResult(new Intent(activity.getBaseContext(), AppConfig.downloadsActivity), 1001);
    } // openDownloads

    /**
     * Stores a URL for list rel. For rel 2 it is also added to the in-memory blocked links, and
     * for rel 3 to blocked content, each with an empty value and only if absent. With doLoad the
     * entry editor opens; otherwise the URL goes straight to UrlStore unless getURLPosition
     * already finds it (a position of 1 or more). A null url is ignored.
     */
    public final void saveUrlEntry(String title, String url, int rel, boolean doLoad) {

        if (url == null) return;

        if (rel==2 && !BlockLists.blockedLinks.containsKey(url)) {
            BlockLists.blockedLinks.put(url,"");
        }
        if (rel==3 &&!BlockLists.blockedContent.containsKey(url)) {
            BlockLists.blockedContent.put(url,"");
        }

        if (doLoad) {
            EntryEditor.addEntry(this, title, url, null, rel, false);
        } else {
            UrlStore.getInstance(activity).getClass();
            if (UrlStore.getURLPosition(rel, url) < 1) {
                UrlStore.addUrlToMyMIU(url, url, null, rel);
            }
        }

    } // saveUrlEntry

    @Override
    public final void blockContent(String title, String url) {
        // Content blocks use rel 3 and skip the editor.
        saveUrlEntry(title, url, 3, false);
    } // blockContent

    @Override
    public final void blockLink(String title, String url, boolean bload) {
        // Link blocks use rel 2, and bload decides whether the entry editor opens.
        saveUrlEntry(title, url, 2, bload);
    } // blockLink


    @Override
    public final void addBookmark(String title, String url, String header) {
        // Bookmarks use rel 1 and always go through the entry editor, with the header passed on.
        EntryEditor.addEntry(this, title, url, header, 1, false);
    } // addBookmark


    @Override
    public final void addHistoryEntry(String url, String title) {
        UrlItem aItem;
        // look up the latest history record for this url
        synchronized (MoveItemRepository.getInstance(this)) {
            ArrayList<String> args = new ArrayList<>();
            args.add("" + url);
            String query = new StringBuilder()
                    .append("select URL_PATH , TITLE , FILE_SEQ from history d where d.FILE_SEQ= (select max(FILE_SEQ) from history e where e.URL_PATH = d.URL_PATH )  and URL_PATH = ? ")
                    .append(" order by ").append("FILE_SEQ").append(" DESC ").toString();
            Cursor cursor = MoveItemRepository.database.rawQuery(query, args.toArray(new String[args.size()]));
            cursor.moveToFirst();
            aItem = null;
            while (!cursor.isAfterLast()) {
                String itemUrl = cursor.getString(0);
                String itemTitle = cursor.getString(1);
                int seq = cursor.getInt(2);
                aItem = new UrlItem(itemUrl, itemTitle);
                aItem.seq = seq;
                cursor.moveToNext();
            }
            cursor.close();
        }
        // An existing row is updated in place with a fresh LAST_UPDATED and, if given, a new
        // title; otherwise a new row is inserted. Database errors in either write are swallowed.
        if (aItem != null) {
            if (title != null) aItem.title = title;
            synchronized (MoveItemRepository.getInstance(this)) {
                ContentValues values = new ContentValues();
                // Timestamps use the pattern yyyy-MM-dd HH:mm:ss in the default locale and time
                // zone.
                values.put("LAST_UPDATED", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                values.put("TITLE", aItem.title);
                values.put("URL_PATH", aItem.url);
                try {
                    MoveItemRepository.database.update("history", values, "FILE_SEQ= ? ", new String[]{new String("" + aItem.seq)});
                } catch (Exception e) {
                    // ignored
                }
            }
        } else {
            // A URL with no history row gets a new row, and FILE_SEQ is not set here.
            synchronized (MoveItemRepository.getInstance(this)) {
                ContentValues values = new ContentValues();
                values.put("URL_PATH", url);
                values.put("TITLE", title);
                values.put("LAST_UPDATED", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                try {
                    MoveItemRepository.database.insertOrThrow("history", null, values);
                } catch (Exception e) {
                    // ignored
                }
            }
        } // if
    } // addHistoryEntry

    @Override
    public final void unblockLink(String url) {
        UrlStore.getInstance(activity).getClass();
        // A position above 0 means the link is stored in list 2 and is deleted by that position.
        // The in-memory entry is removed either way.
        int id = UrlStore.getURLPosition(2, url);
        if (id > 0) {
            UrlStore.getInstance(activity).getClass();
            UrlStore.delUrlFromMyMIU(id, 2);
        }

        BlockLists.blockedLinks.remove(url);
    } // unblockLink

    @Override
    public final boolean isFullScreen() {
        return DisplayPrefs.isFullScreen(this);
    } // isFullScreen

    @Override
    public final boolean isDarkTheme() {
        // Only theme mode 2 counts as dark.
        return DisplayPrefs.getThemeMode(this) == 2;
    } // isDarkTheme

    @Override
    public final void openAbout() {
        NavigationHelper.open(this, AppConfig.aboutActivity);
    } // openAbout

    @Override
    public final void onDestroy() {
        super.onDestroy();
    } // onDestroy

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        // Selections are passed on together with the browser activity class and are always
        // reported as handled.
        NavigationHelper.onItemSelected(this, item, AppConfig.browserActivity);
        return true;
    } // onNavigationItemSelected

} // class
