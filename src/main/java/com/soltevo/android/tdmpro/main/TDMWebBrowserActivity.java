/*
 * The browser screen that connects the page engine to the download side. It turns links, page
 * scans and direct-download checks into download work, saves hidden items and favorites, and
 * passes URLs to other screens through static fields. A URL left in the static pendingUrl by
 * another screen is opened as a tab by openPendingTab, which runs from initBrowser and from each
 * new intent. startDownload rejects YouTube URLs and referers with a toast and otherwise runs a
 * BrowserDownloadTask on asyncRunner. Settings, the file manager and the main screen are opened by
 * class through ActivityRegistry.
 */
package com.soltevo.android.tdmpro.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.webkit.WebViewCompat;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.activity.OkyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import mozilla.components.concept.engine.EngineSession;

import app.prefs.PreferenceReader;

import app.menu.BaseActivity;

import app.browser.LinkListActivity;

import app.browser3.AppContext;

import app.settings2.PreferenceStore;

import config.AppConfig;

import app.dialog.DialogTask;
import app.dialog.UrlGrabberActivity;

import app.download.DownloadQueueManager;
import app.download.HttpConnections;
import app.download.HttpConnector;

import app.init.AppInitializer;

import app.media.MediaResource;

import app.download.ui.DownloadUi;

import net.HttpUtils;

import app.parse.LinkExtractor;

import app.model.UrlEntry;
import search.SearchItem;

import registry.ActivityRegistry;


import history.AppServices;

import app.settings.Settings2;

import app.store.FavoritesDb;
import app.store.HistoryDb;

import app.tasks.BrowserDownloadTask;
import tasks.TextTask;

import app.thread.MainThread;

import toast.ToastHelper;

import app.ui.DownloadPromptActivity;

import app.ui2.HelpDialogRunnable;

import app.webview.Defaults;
import app.webview.WebViewUpdatePrompt;

public class TDMWebBrowserActivity extends AppContext {

	public static final int defaultFlags = 0;
	
	public boolean loaded = false;
	
	public TDMWebBrowserActivity() {
	
		super();
		
		new ArrayList<>();

	}

	/**
	 * Opening the tab and then clearing pendingUrl means one URL opens once even if this runs
	 * twice. With no pending URL, the method does nothing.
	 */
	public static void openPendingTab() {
	
		if (pendingUrl != null) {

			AppServices.instance.getTabsUseCases().getAddTab().invoke(pendingUrl, true, true, null, EngineSession.LoadUrlFlags.Companion.none(), null, null);

			pendingUrl = null;
		}
	}
	
	@Override
	public final ArrayList<MediaResource> extractLinks(String pageUrl, String requestReferer) {
		
		// The page is parsed with an empty header table and without FTP mode, passing the referer
		// through. The list comes straight from parseHtml.
		LinkExtractor extractor = new LinkExtractor(false, null, false, false);

		boolean isFtpRequest = false;

		String contentType = null;
		Hashtable<String, String> requestHeaders = new Hashtable<String, String>();
		String extractedTitle = null;

		ArrayList<MediaResource> results = extractor.parseHtml(pageUrl, isFtpRequest, requestReferer, null, requestHeaders, null);
		
		return results;
	}
	
	@Override
	public final void openUrlGrabber(String url) {
	
		Intent intent = new Intent(getBaseContext(), ActivityRegistry.fileManagerActivity);			
	
		// The dialog is built on the main thread with code 10, carrying the URL and an intent for
		// the file manager activity.
		MainThread.post2(new DialogTask(url, this, intent, 10));

	}

	@Override
	public final void reorderActivityToFront() {

		Intent intent = new Intent(OkyApplication.instance.getBaseContext(), ActivityRegistry.mainActivity);
		// REORDER_TO_FRONT brings an existing main activity instance forward instead of stacking a
		// new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	@Override
	public final void openSettings() {

		// Request code 1001 is the same one onSettings uses, so both launches return the same
		// result code.
		startActivityForResult(new Intent(getBaseContext(), ActivityRegistry.settingsMainActivity), 1001);
	}

	@Override
	public final void showYoutubeNotAllowed() {

		ToastHelper.showCenterShort(this, getString(R.string.DownloadingYouTubeNotAllowed));
	}

	@Override
	public final void showHelp() {

		MainThread.post2(new HelpDialogRunnable(this));
	}

	@Override
	public final void runTextTask(String text) {

		asyncRunner.execute(new TextTask(this, text, 1));
	}
	
	@Override
	public final void setUserAgent(String userAgent) {
	
		// Only the first user agent sticks. While HttpUtils.userAgent is non-null, later calls
		// leave it unchanged.
		if (HttpUtils.userAgent == null) {
			HttpUtils.userAgent = userAgent;
		}
	}
	
	@Override
	public final void initNavigationDrawer() {
	
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(
				this, drawerLayout, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawerLayout.addDrawerListener(toggle);
		// Syncs the drawer toggle with the drawer's current open or closed state.
		toggle.syncState();

		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setItemIconTintList(null);

		// The first child of the NavigationView is treated as its menu list, and its scrollbar is
		// hidden when present.
		NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
		if (navigationMenuView != null) {
			navigationMenuView.setVerticalScrollBarEnabled(false);
		}

		navigationView.setNavigationItemSelectedListener(this);
		Menu menu = navigationView.getMenu();

		// Adicionar menu do navegador apenas se ainda não existir
		if (menu.findItem(151) == null) {
			// Picks of ids 149, 142 and 145 reach DownloadUi.handleNavigationItem through
			// onNavigationItemSelected, since this activity is the listener set above.
			android.view.SubMenu subMenu = menu.addSubMenu(Menu.NONE, 151, 0, getString(R.string.webBrowser));
			subMenu.add(Menu.NONE, 149, 0, hostActivity.getString(R.string.webBrowserHistory)).setIcon(R.drawable.ic_menu_clock);
			subMenu.add(Menu.NONE, 142, 0, hostActivity.getString(R.string.bookmarks)).setIcon(R.drawable.ic_menu_bookmarks2);
			subMenu.add(Menu.NONE, 145, 0, getString(R.string.BlockManager)).setIcon(R.drawable.ic_menu_block2);
		}

		// Adicionar menu de navegação inferior (Outros) apenas se ainda não existir
		if (menu.findItem(150) == null) {
			android.view.SubMenu subMenu = menu.addSubMenu(Menu.NONE, 150, 0, getString(R.string.Other));
			boolean jbFixes = false;
			// BaseActivity.populateMenu fills submenu 150 with its shared items, and DownloadUi
			// then sets their icons.
			BaseActivity.populateMenu(hostActivity, subMenu, jbFixes);
			DownloadUi.setMenuIcons(subMenu);
		}
	}
	
	@Override
	public final void checkWelcomeFlag() {

		DownloadQueueManager queueManager = DownloadQueueManager.getInstance();
		boolean welcomeEnabled = options.AppConfig.welcomeEnabled;
	}
	
	@Override
	public final boolean isYoutubeUrl(String url) {

		return HttpConnections.isYoutubeUrl(url);
	}
	
	@Override
	public final ArrayList searchHistory(int selectedCategory, String selectedName) {

		// Fetches the history rows that match the category and name, passing null as the middle
		// argument.
		ArrayList entries = HistoryDb.getInstance(this).queryHistory(selectedCategory, null, selectedName);
		
		ArrayList list = new ArrayList();
		
		// Each UrlEntry becomes a SearchItem whose third field is its index as text, e.g.
		// "0", "1". A non-UrlEntry entry throws ClassCastException.
		for(int i=0; i<entries.size(); i++) {
			list.add(new SearchItem(((UrlEntry)entries.get(i)).title, ((UrlEntry)entries.get(i)).url, ""+i));
		}
		
		return list;
	}
	
	@Override
	public final void initBrowser() {

		getIntent().getData();
		getIntent().getExtras();
		
		int version = Defaults.ZERO;
		
		boolean webViewUpdateDialog;
		
		try {
		
			// Takes the major version from the WebView package's versionName. Example:
			// "99.0.4844.88" splits to "99", which is below 100, so the prompt shows;
			// "120.0.6099.0" gives 120, so no prompt. A null package or a non-numeric first part
			// throws, which also shows the prompt.
			String[] split = WebViewCompat.getCurrentWebViewPackage(this).versionName.split("\\.");
			webViewUpdateDialog = false;

			// prompt for a WebView update below major version 100
			if (Integer.parseInt(split[0]) < 100) {
				webViewUpdateDialog = true;
			}

		} catch(Exception e) {
			webViewUpdateDialog = true;
		}


		if (webViewUpdateDialog) {
			runOnUiThread(new WebViewUpdatePrompt(this));
		}


		// The search engine is set before any pending tab opens below.
		int searchEngine = PreferenceStore.getSearchEngine();
		AppServices.instance.setSearchEngine(searchEngine);

		asyncRunner.execute(new androidx.activity.a_2(this, 10));

		
		// This runs last, so the tab opens after the engine setup and background task above.
		openPendingTab();

	}
	
	/**
	 * A null url returns before any Hashtable use, since Hashtable rejects null keys. Categories 2
	 * and 3 also record the url, once, in AppConfig.hiddenItems or hiddenValues. With isLogin true
	 * the link goes to the download queue. Otherwise it is stored as a favorite unless
	 * findFavoriteSeq already gives a row id of 1 or more. Example: addHiddenValue passes category
	 * 3 and false, which adds a hiddenValues entry plus a favorite.
	 */
	public final void saveEntry(String name, String url, int category, boolean isLogin) {

		// ensure we have a valid URL
		if (url == null) {
			return;
		}
						
		if (category == 2) {

			Hashtable<String, String> list = AppConfig.hiddenItems;

			if (!list.containsKey(url)) {
				list.put(url, "");
			}
		}

		if (category == 3) {

			Hashtable<String, String> list = AppConfig.hiddenValues;

			if (!list.containsKey(url)) {
				list.put(url, "");
			}

		}
		
		if (isLogin) { 

			LinkListActivity.enqueueDownload(this, name, url, null, category, false);

		} else {

			FavoritesDb db = FavoritesDb.getInstance(hostActivity);

			int rowId = db.findFavoriteSeq(category, url);

			if (rowId < 1) {
				// The url is passed as both of the first two fields.
				db.insertFavorite(url, url, null, category);
			}

		}
	}

	@Override
	public final void handleActivityResult(int requestCode, Intent data) {

		// Results for 1010 and 1011 must carry extras with a "url" entry, which is loaded into the
		// current session with no extra headers.
		if (requestCode == 1011 || requestCode == 1010) {

			Bundle extras = data.getExtras();
			String linkUrl = extras.getString("url");

			AppServices.instance.getSessionUseCases().getLoadUrl().invoke(linkUrl, EngineSession.LoadUrlFlags.Companion.none(), new HashMap());

		}
	}

	@Override
	public final void openHelp() {
	
		BaseActivity hostActivity = this.hostActivity;
		MainThread.post2(new HelpDialogRunnable(hostActivity));
	}

	@Override
	public final void onSettings() {

		Intent intent3 = new Intent(hostActivity.getBaseContext(), ActivityRegistry.settingsMainActivity);
		startActivityForResult(intent3,1001);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		
		AppInitializer.init(this);
		
		super.onCreate(savedInstanceState);
		
		// Task code 4 runs on its own thread, started after the parent's setup.
		Thread thread = new Thread(new androidx.activity.a_2(this, 4));
		thread.start();

	}
		
	@Override
	public final boolean onNavigationItemSelected(MenuItem item) {
		
		Class<?> mainActivityClass = ActivityRegistry.mainActivity;
		DownloadUi.handleNavigationItem(this, item);
		
		return true;
	}

	@Override
	public final void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		// Repeating task 10 and the pending tab here means a URL set by another screen still opens
		// when this activity is already running.
		asyncRunner.execute(new androidx.activity.a_2(this, 10));
		openPendingTab();
	}

	@Override
	public final void onResume() {
		super.onResume();
		
		DownloadUi.setNavigationItemChecked(this, 0);
	
		options.AppConfig.offlineMode = true;
	}
	
	@Override
	public final void addHiddenValue(String linkText, String url) {
		saveEntry(linkText, url, 3, false);
	}

	@Override
	public final void addHiddenItem(String linkText, String url, boolean nodownload) {
		// Category 2. The third argument becomes saveEntry's isLogin, which chooses between the
		// download queue and the favorites table.
		saveEntry(linkText, url, 2, nodownload);
	}

	@Override
	public final void enqueueLink(String linkText, String url, String referer) {
	
		boolean nodownload = false;
		// Links queued from the page go in as category 1.
		LinkListActivity.enqueueDownload(this, linkText, url,referer, 1, nodownload);
	}

	/**
	 * Connects with a 5000 ms timeout and redirects allowed. A download starts only when a content
	 * type comes back that matches none of the listed page, image and video prefixes, using the
	 * post-redirect URL when one is known. Example: "application/zip" starts a download and
	 * returns true, while "text/html; charset=utf-8" matches a prefix and returns false. A null
	 * content type or any exception also returns false.
	 */
	@Override
	public final boolean tryDirectDownload(String url, String referer, String contentDisposition) {

		DownloadQueueManager queueManager = DownloadQueueManager.getInstance();

		boolean welcomeEnabled = options.AppConfig.welcomeEnabled;

		int networkTimeout = 5000;
		boolean allowRedirects = true;

		try {

			HttpConnector connection = HttpConnections.openRequest(url, networkTimeout, referer, contentDisposition, allowRedirects, null);

			connection.connect();

			String contentType;

			// do not download HTML pages, common images and videos directly
			contentType = connection.contentType;

			if (contentType != null) {
				
				if (contentType.startsWith("text/html")) return false;
				if (contentType.startsWith("video/mp4")) return false;

				if (contentType.startsWith("image/jpg")) return false;
				if (contentType.startsWith("image/jpeg")) return false;
				if (contentType.startsWith("image/png")) return false;
				if (contentType.startsWith("image/gif")) return false;
				if (contentType.startsWith("image/webp")) return false;
				if (contentType.startsWith("video/webm")) return false;

				boolean displayTip = false;

				String finalUrl = connection.finalUrl;

				if (finalUrl == null) finalUrl = url;

				startDownload(finalUrl, referer, contentDisposition, null, displayTip, null);

				return true;
			}
			
		} catch (Exception e) {
		}

		return false;
	}

	@Override
	public final boolean checkUrl(FragmentActivity hostActivity, String url) {

		return DownloadPromptActivity.validateUrl(hostActivity, url, false);
	}

	@Override
	public final void removeFavorite(String url) {

		FavoritesDb db = FavoritesDb.getInstance(hostActivity);
		// Category 2 matches addHiddenItem. The favorite is deleted only if a row exists, but the
		// hiddenItems entry is removed either way.
		int sequence = db.findFavoriteSeq(2, url);

		if (sequence > 0) {
			FavoritesDb.getInstance(hostActivity).deleteFavorite(sequence, 2);
		}

		AppConfig.hiddenItems.remove(url);
	}

	@Override
	public final void startDownload(String url, String referer, String contentDisposition, String category, boolean displayTip, String threadUrl) {

		if (!HttpConnections.isYoutubeUrl(url) && !HttpConnections.isYoutubeUrl(referer)) {

			BrowserDownloadTask task = new BrowserDownloadTask(this, url, displayTip, "", referer, threadUrl, contentDisposition, category, 0);
			asyncRunner.execute(task);

		} else {
			
			Context context = this.hostActivity;
			ToastHelper.showCenterShort(context, context.getString(R.string.DownloadingYouTubeNotAllowed));
			return;
		}
	}

	@Override
	public final String getHomePage() {

		String url = PreferenceStore.getHomePage();

		// Null, empty or whitespace-only values fall back to a blank page. For example, "  " trims
		// to "" and yields about:blank.
		if (url == null || url.trim().equals("")) {
			url = "about:blank";
		}

		return url;
	}

	@Override
	public final void openSearchResults(String url, String baseUrl, ArrayList<MediaResource> previousArrayList, String errorState, String agent, String referer, Hashtable<String, String> requestHeaders) {

		// The grabber reads these static fields, so they are set before the intent starts. They
		// are set even when the YouTube check below then returns. allowRedirects follows
		// enableDeepFileSearchPref, which defaults to false.
		UrlGrabberActivity.baseUrl = baseUrl;
		UrlGrabberActivity.previousResults = previousArrayList;
		UrlGrabberActivity.allowRedirects = ((PreferenceReader) Settings2.settings).getBoolean("enableDeepFileSearchPref", false);

		UrlGrabberActivity.requestHeaders = requestHeaders;
		UrlGrabberActivity.lastError = errorState;

		if (HttpConnections.isYoutubeUrl(url)) {

			ToastHelper.showCenterShort(this, getString(R.string.DownloadingYouTubeNotAllowed));
			return;
		} else {
			
		Intent browserIntent = new Intent(this.getBaseContext(), ActivityRegistry.fileManagerActivity); 
		// The URL goes to the file manager activity as a plain-text ACTION_SEND, in both subject
		// and text, with searchNow set so the search can start at once.
		browserIntent.setAction(Intent.ACTION_SEND); 
		browserIntent.setType("text/plain"); 
		browserIntent.putExtra(Intent.EXTRA_SUBJECT,url);
		browserIntent.putExtra(Intent.EXTRA_TEXT,url);

		browserIntent.putExtra("userAgent",agent);
		browserIntent.putExtra("referer", referer);
		
		browserIntent.putExtra("searchNow", true);

		this.startActivity(browserIntent);
		}

	}

}
