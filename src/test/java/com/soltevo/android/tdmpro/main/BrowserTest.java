/*
 * Robolectric tests that drive the browser activity and its bookmark, history and blocker list
 * screens as a user would, and check the results in the session manager, the WebView shadow and
 * the app's databases. The static helpers find views by type or content description, advance the
 * main looper in bounded loops, and reach the selected session's WebView through the process-wide
 * SessionManager held by AppServices. Tests share state through that manager, the databases opened
 * by getInstance and AppConfig's static fields. openBrowser must return before webView, loaded or
 * type are used, because those helpers read the selected session.
 */
package com.soltevo.android.tdmpro.main;

import static org.junit.Assert.*;

import androidx.appcompat.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.store.HistoryDb;
import history.AppServices;
import mozilla.components.browser.engine.system.SystemEngineSession;
import mozilla.components.browser.session.SessionManager;
import mozilla.components.browser.tabstray.BrowserTabsTray;
import mozilla.components.browser.toolbar.BrowserToolbar;

import com.soltevo.android.tbmozac.view.MozacTabsToolbar;
import com.soltevo.android.tdmpro.R;

/** The browser screen as a user drives it; ShadowWebView fetches nothing, so the test plays the WebView's calls. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * Checks the condition before each round, so a condition that already holds returns at once.
     * Between checks it runs 100 ms of main-looper time and sleeps 20 ms of real time, so
     * background threads can also progress. It fails after about 25 seconds of wall-clock time.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 25000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Runs a fixed ten rounds, about one second of looper time and 200 ms of real sleep, for steps
     * with no condition to poll. It gives posted and background work a chance to run but
     * guarantees nothing.
     */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Depth-first search that checks a view before its children and children in index order, so
     * the first match in that walk wins. The root itself can be the result, and the result is null
     * when nothing matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Matches on content description, not on shown text, and returns the first view the framework
     * collects, or null.
     */
    static View described(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    static TDMWebBrowserActivity openBrowser(Intent intent) {
        // setup() takes the activity through create, start and resume before the wait begins.
        TDMWebBrowserActivity browser = Robolectric.buildActivity(TDMWebBrowserActivity.class, intent).setup().get();
        // The first tab appears only after setup, so this polls for a selected session before any
        // caller reads the WebView.
        waitFor("a tab", () -> manager().getSelectedSession() != null);
        return browser;
    }

    static SessionManager manager() {
        // One manager for the whole process, shared by every activity a test builds.
        return AppServices.instance.getSessionManager();
    }

    static WebView webView() {
        // Reads the selected session on every call, so a test that switches tabs must call this
        // again, as the private-tab test does. The cast holds only for the system WebView engine.
        return ((SystemEngineSession) manager().getEngineSession(manager().getSelectedSession())).getWebView();
    }

    static String loaded() {
        // The last URL handed to loadUrl, which is what the address bar produced, since the shadow
        // follows no navigation.
        return Shadows.shadowOf(webView()).getLastLoadedUrl();
    }

    static void type(TDMWebBrowserActivity browser, String text) {
        BrowserToolbar toolbar = find(browser.getWindow().getDecorView(), BrowserToolbar.class);
        // Edit mode is entered first so that the toolbar's text field can be found and edited.
        toolbar.editMode();
        EditText field = find(toolbar, EditText.class);
        field.setText(text);
        // Fires the Go action as the keyboard would, then settles so the load reaches the WebView.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        settle();
    }

    /** The button of the open toolbar menu that is described by the label. */
    static View menuButton(String label) {
        // Takes the most recently shown popup, so the toolbar menu must already be open when this
        // is called.
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("toolbar menu", popup);
        View button = described(popup.getContentView(), label);
        assertNotNull("menu button " + label, button);
        return button;
    }

    /**
     * A main-frame GET with a user gesture, no redirect and no headers, so the client's decision
     * can rest only on the URL.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void addressBarLoadsUrlOrSearches() {
        TDMWebBrowserActivity browser = openBrowser(new Intent());
        type(browser, "http://127.0.0.1/page.html");
        assertEquals("http://127.0.0.1/page.html", loaded());
        // words are no URL: they go to the search engine
        type(browser, "cheap flights");
        // A loose check, with the actual URL as the failure message, so that any search URL
        // carrying the words passes.
        assertTrue(loaded(), loaded().contains("search") && loaded().contains("cheap"));
        // a bare host gets its scheme
        type(browser, "example.com");
        assertEquals("http://example.com", loaded());
    }

    @Test
    public void newTabAndCloseChangeTabCount() {
        TDMWebBrowserActivity browser = openBrowser(new Intent());
        View root = browser.getWindow().getDecorView();
        // Counts are compared with this starting number rather than an absolute value.
        int before = manager().getSessions().size();
        described(root, "Tabs").performClick();
        settle();
        MozacTabsToolbar tabsToolbar = find(root, MozacTabsToolbar.class);
        assertNotNull("tabs screen", tabsToolbar);
        // The assertion needs the menu to hold and handle item 1002, and the next check expects
        // that item to add exactly one session.
        assertTrue(tabsToolbar.getMenu().performIdentifierAction(1002, 0));
        settle();
        assertEquals(before + 1, manager().getSessions().size());

        described(root, "Tabs").performClick();
        settle();
        BrowserTabsTray tray = find(root, BrowserTabsTray.class);
        // Row 0's view is built straight from the adapter, so its close button can be found
        // without any layout pass.
        View row = tray.getAdapter().getView(0, null, tray);
        described(row, "Close tab").performClick();
        settle();
        assertEquals(before, manager().getSessions().size());
    }

    @Test
    public void addedBookmarkIsListed() {
        TDMWebBrowserActivity browser = openBrowser(new Intent());
        type(browser, "http://127.0.0.1/bookmarked.html");
        described(browser.getWindow().getDecorView(), "Menu").performClick();
        settle();
        // The label comes from the app's resources, so the lookup follows the current locale.
        menuButton(browser.getString(R.string.addBookmark)).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("bookmark dialog", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // A fresh bookmarks screen reads stored data, so the check covers what was saved, not just
        // what was shown.
        TDMBookmarksActivity bookmarks = Robolectric.buildActivity(TDMBookmarksActivity.class).setup().get();
        waitFor("the bookmark row", () -> {
            ListView list = bookmarks.listView;
            if (list == null || list.getAdapter() == null) return false;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Items are matched by a substring of their string form.
                if (String.valueOf(list.getAdapter().getItem(i)).contains("127.0.0.1/bookmarked.html")) return true;
            }
            return false;
        });
    }

    @Test
    public void pageDownloadReachesPrompt() {
        TDMWebBrowserActivity browser = openBrowser(new Intent());
        type(browser, "http://127.0.0.1/files.html");
        // The shadow never calls the listener, so the test calls it as the WebView would, with
        // user agent, content disposition, MIME type and a length of 1234.
        Shadows.shadowOf(webView()).getDownloadListener()
                .onDownloadStart("http://127.0.0.1/files/app.zip", "UA", "attachment", "application/zip", 1234);
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the lambda keep the matching intent.
        Intent[] started = new Intent[1];
        waitFor("the download prompt", () -> {
            // Each call removes one intent from the started queue, so intents for other activities
            // are dropped while polling.
            Intent next = Shadows.shadowOf(browser).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(TDMDownloadPromptActivity.class.getName())) started[0] = next;
            return started[0] != null;
        });
        assertEquals("http://127.0.0.1/files/app.zip", started[0].getStringExtra("url"));
    }

    @Test
    public void blockedDomainIsNotLoaded() {
        TDMWebBrowserActivity browser = openBrowser(new Intent());
        // block example.com as the page menu's "block domain" does
        browser.addDownload("example.com", "example.com", false);
        // Waits on AppConfig's static flag before loading, so the client sees the updated list.
        waitFor("the block list", () -> app.config.AppConfig.hasRecent);
        type(browser, "http://127.0.0.1/start.html");
        WebView view = webView();
        WebViewClient client = Shadows.shadowOf(view).getWebViewClient();
        // True tells the WebView not to load, and the subdomain ads.example.com is expected to be
        // blocked along with example.com.
        assertTrue(client.shouldOverrideUrlLoading(view, request("http://ads.example.com/banner")));
        // A non-null response stands in for the network request.
        assertNotNull(client.shouldInterceptRequest(view, request("http://example.com/track.js")));
        // A host not on the list must still load normally.
        assertFalse(client.shouldOverrideUrlLoading(view, request("http://127.0.0.1/next.html")));
    }

    @Test
    public void viewIntentOpensInBrowser() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/shared.html"));
        TDMIntentBrowserActivity trampoline = Robolectric.buildActivity(TDMIntentBrowserActivity.class, view).setup().get();
        Intent next = Shadows.shadowOf(trampoline).getNextStartedActivity();
        // The VIEW activity only forwards to the browser and finishes itself.
        assertEquals(TDMWebBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(trampoline.isFinishing());
        // the browser's own open of the pending link runs before its background start reads the VIEW data
        ActivityController<TDMWebBrowserActivity> controller = Robolectric.buildActivity(TDMWebBrowserActivity.class, next);
        CountDownLatch opened = new CountDownLatch(1);
        // Each worker thread from asyncRunner first blocks on the latch. The background start
        // therefore cannot run until setup has returned and the latch is released.
        controller.get().asyncRunner.setThreadFactory(worker -> new Thread(() -> {
            try { opened.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
            worker.run();
        }));
        controller.setup();
        opened.countDown();
        waitFor("the shared link", () -> "http://127.0.0.1/shared.html".equals(loaded()));
        settle();
        // Exactly one tab at the URL shows the link was opened once and not twice.
        assertEquals(1, tabsAt("http://127.0.0.1/shared.html"));

        // a link the app hands on as VIEW data alone
        app.util2.DownloadManager.openUrl(controller.get(), "http://127.0.0.1/opened.html", TDMWebBrowserActivity.class, false);
        openBrowser(Shadows.shadowOf(controller.get()).getNextStartedActivity());
        waitFor("the opened link", () -> "http://127.0.0.1/opened.html".equals(loaded()));
        settle();
        assertEquals(1, tabsAt("http://127.0.0.1/opened.html"));
    }

    static long tabsAt(String url) {
        // Compares URLs exactly, with no normalising.
        return manager().getSessions().stream().filter(session -> url.equals(session.getUrl())).count();
    }

    @Test
    public void privateTabsAreNotStoredInHistory() {
        TDMWebBrowserActivity browser = openBrowser(new Intent());
        type(browser, "http://127.0.0.1/public.html");
        WebView view = webView();
        // The shadow never starts pages, so the client's page-start callback is played by hand,
        // and the history entry is written from it.
        Shadows.shadowOf(view).getWebViewClient().onPageStarted(view, "http://127.0.0.1/public.html", null);
        // The history row is written in the background, so the test polls for it.
        waitFor("the history row", () -> historyHas(browser, "http://127.0.0.1/public.html"));

        View root = browser.getWindow().getDecorView();
        described(root, "Tabs").performClick();
        settle();
        MozacTabsToolbar tabsToolbar = find(root, MozacTabsToolbar.class);
        tabsToolbar.getMenu().performIdentifierAction(1001, 0);
        // After items 1001 and then 1002, the next assertion expects the selected tab to be
        // private.
        tabsToolbar.getMenu().performIdentifierAction(1002, 0);
        settle();
        assertTrue(manager().getSelectedSession().getPrivate());
        type(browser, "http://127.0.0.1/private.html");
        view = webView();
        Shadows.shadowOf(view).getWebViewClient().onPageStarted(view, "http://127.0.0.1/private.html", null);
        // An absent row cannot be waited for, so the test settles and then checks once.
        settle();
        assertFalse(historyHas(browser, "http://127.0.0.1/private.html"));
    }

    @Test
    public void removedBookmarkLeavesTheList() {
        org.robolectric.android.controller.ActivityController<TDMBookmarksActivity> screen = Robolectric.buildActivity(TDMBookmarksActivity.class);
        // Rows are inserted through the unstarted activity's context before setup, so the list
        // loads them when it is created.
        app.store.FavoritesDb db = app.store.FavoritesDb.getInstance(screen.get());
        db.insertFavorite("http://127.0.0.1/kept.html", "kept", null, 1);
        db.insertFavorite("http://127.0.0.1/removed.html", "removed", null, 1);
        TDMBookmarksActivity bookmarks = screen.setup().get();
        removeRow(bookmarks, "removed.html");
        assertTrue(rowOf(bookmarks.listView, "kept.html") >= 0);
    }

    @Test
    public void removedWebHistoryRowStaysGoneWhenReopened() {
        org.robolectric.android.controller.ActivityController<TDMWebHistoryActivity> screen = Robolectric.buildActivity(TDMWebHistoryActivity.class);
        for (String name : new String[] {"kept", "removed"}) {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("URL_PATH", "http://127.0.0.1/" + name + ".html");
            values.put("TITLE", name);
            values.put("LAST_UPDATED", "2026-12-14 10:00:00");
            // Rows go straight into the history table with raw column values, bypassing the
            // browser.
            HistoryDb.getInstance(screen.get()).database.insert("history", null, values);
        }
        removeRow(screen.setup().get(), "removed.html");
        // A newly built screen rereads storage, so this checks that the removal was stored and not
        // just dropped from the adapter.
        TDMWebHistoryActivity reopened = Robolectric.buildActivity(TDMWebHistoryActivity.class).setup().get();
        // Waiting for the kept row first proves the list has loaded, otherwise -1 for the removed
        // row could simply mean an empty list.
        waitFor("the kept row", () -> rowOf(reopened.listView, "kept.html") >= 0);
        assertEquals(-1, rowOf(reopened.listView, "removed.html"));
    }

    /** Long-presses the row that reads with the text, picks Remove and waits for the row to go. */
    static void removeRow(app.browser.BaseListActivity screen, String text) {
        pickRowAction(screen, text, screen.getString(R.string.remove));
        // The row may leave the list asynchronously, so the wait polls until rowOf reports -1.
        waitFor("the removed row to leave the list", () -> rowOf(screen.listView, text) < 0);
    }

    /** Long-presses the row that reads with the text and picks the action of that label. */
    static void pickRowAction(app.browser.BaseListActivity screen, String text, String label) {
        // Rows may load asynchronously, so the wait comes before reading the position.
        waitFor("the rows", () -> rowOf(screen.listView, text) >= 0);
        int row = rowOf(screen.listView, text);
        // Calls the listener directly with a null view and uses the position as the id.
        screen.listView.getOnItemLongClickListener().onItemLongClick(screen.listView, null, row, row);
        settle();
        // The action menu is taken to be a ListView inside the latest popup window.
        ListView menu = find(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        int action = rowOf(menu, label);
        menu.performItemClick(null, action, action);
    }

    @Test
    public void editedAllowedSiteIsStoredAsAllowed() {
        org.robolectric.android.controller.ActivityController<TDMBlockerManagerActivity> screen = Robolectric.buildActivity(TDMBlockerManagerActivity.class);
        app.store.FavoritesDb db = app.store.FavoritesDb.getInstance(screen.get());
        // The last argument is stored as the row's category number, and the later checks look it
        // up under 3.
        db.insertFavorite("allowed.example", "allowed.example", null, 3);
        TDMBlockerManagerActivity blocker = screen.setup().get();
        pickRowAction(blocker, "allowed.example", blocker.getString(R.string.Edit));
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A full URL is entered, yet the checks below expect only its host, moved.example, to be
        // stored.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("http://moved.example/page");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the edited row", () -> rowOf(blocker.listView, "moved.example") >= 0);
        assertTrue(db.findFavoriteSeq(3, "moved.example") > 0);
        // Less than 1 accepts either 0 or -1 as not found.
        assertTrue(db.findFavoriteSeq(3, "allowed.example") < 1);
        // The edit must also reach AppConfig's static map, not only the database.
        assertTrue(app.config.AppConfig.hiddenValues.containsKey("moved.example"));
        // The edit must not also file the host under category 2.
        assertTrue(db.findFavoriteSeq(2, "moved.example") < 1);
    }

    /** The first row of the list whose item reads with the text, or -1. */
    static int rowOf(ListView list, String text) {
        // Returns -1 while the list or its adapter is missing, so callers can poll before the
        // screen has built its list.
        if (list == null || list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).contains(text)) return i;
        }
        return -1;
    }

    static boolean historyHas(TDMWebBrowserActivity browser, String url) {
        // Each entry is cast to UrlEntry and matched on its exact url.
        for (Object entry : HistoryDb.getInstance(browser).queryHistory(0, null, null)) {
            if (url.equals(((app.model.UrlEntry) entry).url)) return true;
        }
        return false;
    }

    @Test
    public void backKeyLeavesTheTabsTray() {
        TDMWebBrowserActivity browser = openBrowser(new Intent());
        openTray(browser);
        View root = browser.getWindow().getDecorView();
        // A full down-and-up pair is sent, so the back key reaches handlers that act on either
        // event.
        browser.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        browser.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        settle();
        // Back is expected to close the tray and keep the activity open, with the address toolbar
        // shown again.
        assertFalse(browser.isFinishing());
        assertNull(find(root, MozacTabsToolbar.class));
        assertNotNull(find(root, BrowserToolbar.class));
    }

    @Test
    public void popupOpensAfterTheTabsTray() {
        // the tray's navigation button goes back to the page
        find(openTray(openBrowser(new Intent())), android.widget.ImageButton.class).performClick();
        settle();
        WebView view = webView();
        // The transport is sent as the message object, and the app is expected to attach the
        // popup's WebView to it.
        WebView.WebViewTransport transport = view.new WebViewTransport();
        android.os.Message message = new android.os.Handler(android.os.Looper.getMainLooper()).obtainMessage(0, transport);
        // True means the app takes on creating the window, and the wait below then needs the
        // WebView to be set.
        assertTrue(Shadows.shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message));
        waitFor("the popup's WebView", () -> transport.getWebView() != null);
    }

    @Test
    public void tabAddedAfterClosingAllTabs() {
        MozacTabsToolbar tray = openTray(openBrowser(new Intent()));
        // The test expects item 1003 to leave no selected session.
        tray.getMenu().performIdentifierAction(1003, 0);
        settle();
        assertNull(manager().getSelectedSession());
        // With no tabs left, item 1002 must still add exactly one session.
        tray.getMenu().performIdentifierAction(1002, 0);
        settle();
        assertEquals(1, manager().getSessions().size());
    }

    /** Opens the tabs tray from the toolbar's tabs button; returns the tray's toolbar. */
    static MozacTabsToolbar openTray(TDMWebBrowserActivity browser) {
        // The tray appears only after settling, and the tray's toolbar is what the tests drive.
        described(browser.getWindow().getDecorView(), "Tabs").performClick();
        settle();
        MozacTabsToolbar tray = find(browser.getWindow().getDecorView(), MozacTabsToolbar.class);
        assertNotNull("tabs screen", tray);
        return tray;
    }
}
