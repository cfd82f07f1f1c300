/*
 * Holds the browser screen's shared behaviour on top of BrowserActivity and leaves the concrete
 * screen to implement the abstract operations. The browser code calls the base class's names, and
 * each override here hands the call to one of those abstract methods, often under a different
 * name. Static flags set elsewhere make onResume rebuild the screen, and appName is filled once
 * from the app label. Three drawer items start their list screens for result 1010, and the back
 * key is offered to the shown fragment before the default handling.
 */
package app.browser3;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.soltevo.android.tdmpro.R;

import java.util.ArrayList;
import java.util.Hashtable;

import app.config.AppConfig;
import app.media.MediaResource;
import app.prefs.PreferenceReader;
import app.settings2.PreferenceStore;
import mozilla.components.support.base.feature.UserInteractionHandler;

/**
 * The browser screen's base: the names the browser code calls (BaseBrowserActivity's and its own)
 * are carried over to the methods the screen implements, the drawer's browser lists are opened
 * from here, and the back key goes first to the fragment shown (the browser or the tabs tray).
 */
public abstract class AppContext extends BrowserActivity implements NavigationView.OnNavigationItemSelectedListener {

    /** A URL to open in a new tab when the browser starts or comes back (queue "open site", links from other apps). */
    public static String pendingUrl;
    /**
     * Read from the application label in the first onCreate while it is null, then kept for later
     * screens of the process.
     */
    public static String appName;
    public static String mediaSource;
    /**
     * Both flags are raised outside this class; onResume rebuilds the screen when either is set
     * and lowers both.
     */
    public static boolean cookiesChanged;
    public static boolean toolbarChanged;

    public DrawerLayout drawerLayout;
    public NavigationView navigationView;

    /**
     * All abstract methods but openUrlGrabber, showHelp, runTextTask and getHomePage are called
     * from this class, through onCreate or the renamed overrides below.
     */
    public abstract ArrayList<MediaResource> extractLinks(String pageUrl, String requestReferer);

    public abstract void openUrlGrabber(String url);

    public abstract void reorderActivityToFront();

    public abstract void openSettings();

    public abstract void showYoutubeNotAllowed();

    public abstract void showHelp();

    public abstract void runTextTask(String text);

    public abstract void setUserAgent(String userAgent);

    public abstract void initNavigationDrawer();

    public abstract void checkWelcomeFlag();

    public abstract boolean isYoutubeUrl(String url);

    public abstract ArrayList searchHistory(int limit, String query);

    public abstract void initBrowser();

    public abstract void addHiddenValue(String linkText, String url);

    public abstract void addHiddenItem(String linkText, String url, boolean nodownload);

    public abstract void enqueueLink(String linkText, String url, String referer);

    public abstract boolean tryDirectDownload(String url, String referer, String contentDisposition);

    public abstract boolean checkUrl(FragmentActivity hostActivity, String url);

    public abstract void removeFavorite(String url);

    public abstract String getHomePage();

    public abstract void openSearchResults(String url, String baseUrl, ArrayList<MediaResource> previousArrayList, String errorState, String agent, String referer, Hashtable<String, String> requestHeaders);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (appName == null) {
            appName = getString(getApplicationInfo().labelRes);
        }
        // super.onCreate has already set the browser layout; the drawer is set up before the
        // browser, and the welcome check comes last.
        initNavigationDrawer();
        initBrowser();
        checkWelcomeFlag();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings changed the cookie policy or the toolbar layout: the browser view is built anew.
        if (cookiesChanged || toolbarChanged) {
            // The flags are cleared before recreate(); otherwise the rebuilt screen's onResume
            // would see them again and recreate without end.
            cookiesChanged = false;
            toolbarChanged = false;
            recreate();
        }
    }

    /** Web history, bookmarks and block manager open for a result (the URL to load). */
    @Override
    public boolean handleMenuItem(MenuItem item) {
        int id = item.getItemId();
        // Ids 149, 142 and 145 pick the class held in AppConfig's webHistoryActivity,
        // bookmarksActivity and blockerActivity; a null class there or any other id falls to
        // super.handleMenuItem.
        Class<?> list = id == 149 ? AppConfig.webHistoryActivity : id == 142 ? AppConfig.bookmarksActivity : id == 145 ? AppConfig.blockerActivity : null;
        if (list != null) {
            final Intent intent = new Intent(this, list);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Started with request code 1010, under which the result returns to this
                    // activity's onActivityResult.
                    startActivityForResult(intent, 1010);
                }
            });
            // True is returned at once, before the posted start has run.
            return true;
        }
        return super.handleMenuItem(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
        // Only the back key is offered, and only to a fragment implementing
        // UserInteractionHandler; its onBackPressed returning true consumes the key, false lets
        // the default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && shown instanceof UserInteractionHandler && ((UserInteractionHandler) shown).onBackPressed()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // BaseBrowserActivity's names, carried to this screen's methods

    @Override
    public void showResults(String url, String html, ArrayList<MediaResource> resources, String title, String userAgent, String cookies, Hashtable<String, String> iframes) {
        // The seven arguments pass on by position, so html arrives as baseUrl, title as
        // errorState, cookies as referer and iframes as requestHeaders.
        openSearchResults(url, html, resources, title, userAgent, cookies, iframes);
    }

    @Override
    public void insertEntry(String title, String url, String icon) {
        enqueueLink(title, url, icon);
    }

    @Override
    public void addDomain(String linkText, String url) {
        addHiddenValue(linkText, url);
    }

    @Override
    public void addDownload(String linkText, String url, boolean silent) {
        addHiddenItem(linkText, url, silent);
    }

    @Override
    public boolean containsEntry(String url, String referer, String contentDisposition) {
        // The answer is tryDirectDownload's result unchanged.
        return tryDirectDownload(url, referer, contentDisposition);
    }

    @Override
    public boolean isBlocked(String url) {
        return isYoutubeUrl(url);
    }

    @Override
    public void refreshList() {
        showYoutubeNotAllowed();
    }

    @Override
    public boolean showConfirm(FragmentActivity activity, String url) {
        return checkUrl(activity, url);
    }

    @Override
    public void openUrlInNewTab(String userAgent) {
        // Only the user agent is set here; this call opens no tab.
        setUserAgent(userAgent);
    }

    @Override
    public ArrayList<MediaResource> findHistoryEntries(String url, String referer) {
        return extractLinks(url, referer);
    }

    @Override
    public void removeUrl(String url) {
        removeFavorite(url);
    }

    /**
     * addTab, removeTab, savePage, findSuggestions, getMediaResources, openStartPage and
     * openDownloads only forward to the abstract methods they call.
     */
    public void addTab(String linkText, String host, boolean nodownload) {
        addHiddenItem(linkText, host, nodownload);
    }

    public void removeTab(String host) {
        removeFavorite(host);
    }

    public void savePage(String title, String url, String icon) {
        enqueueLink(title, url, icon);
    }

    public ArrayList findSuggestions(int limit, String query) {
        return searchHistory(limit, query);
    }

    public ArrayList<MediaResource> getMediaResources(String url, String referer) {
        return extractLinks(url, referer);
    }

    public void openStartPage() {
        reorderActivityToFront();
    }

    /** "Add download": the page's URL goes to the download prompt. */
    public void handlePageUrl(String url) {
        // Only the URL is passed; the other four object arguments are null and the flag is false.
        startDownload(url, null, null, null, false, null);
    }

    /** "Set page as home". */
    public void openPageUrl(String url) {
        // Writes homePagePref through the reader's editor and then calls save().
        PreferenceReader reader = (PreferenceReader) PreferenceStore.prefs;
        reader.editor.putString("homePagePref", url);
        reader.save();
    }

    public void openDownloads() {
        openSettings();
    }

    // Not called by the browser code; kept empty for BaseBrowserActivity.

    @Override
    public void loadFavorites() {
    }

    @Override
    public void setDefaultMode() {
    }

    @Override
    public void updateList() {
    }

    @Override
    public void removeEntry(String id) {
    }

    @Override
    public void saveState() {
    }

    /**
     * A URL passed here is dropped: the method returns without loading anything.
     */
    @Override
    public void openUrl(String url) {
    }

    @Override
    public void clearHistory() {
    }
}
