/*
 * A LinearLayout that wraps one browser tab's TBLibWebView and holds that tab's page state:
 * current and pending URL, title, favicon, resource list, iframe contents and user-agent choice.
 * URLs reach the web view through readIntentUrl and loadPendingUrl, then loadUrl, which filters
 * schemes and normalizes the URL first; applySettings and applyUserAgent push preferences onto the
 * web view's settings. Slow work such as redirect recording, title saving, downloads and resource
 * checks runs on new threads through task objects, some at minimum priority, while UI changes are
 * posted to the main looper or to the activity's UI thread. Page content comes back from
 * JavaScript: requestHtml and requestIframes inject scripts that call JsBridge, which stores the
 * HTML and the parsed iframe table and then either hands them to the activity or scans them for
 * video links. The static entryCache is shared by every tab, while resources and cache writes each
 * have their own lock object.
 */
package com.soltevo.android.turbobrowserlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import base.core.common.config.prefs.BrowserPrefs;
import base.core.common.data.store.Registry;
import base.core.common.engine.http.HttpClient;
import base.core.common.engine.http.HttpResult;
import base.core.common.engine.http.policy.ThreadPolicy;
import base.core.common.engine.setup.EngineHelper;
import base.core.common.engine.setup.EngineSettings;
import base.core.common.state.AppState;
import base.core.common.ui.BackgroundRefreshTask;
import base.core.common.ui.BrowserActivity;
import base.core.common.ui.DelayedReloadTask;
import base.core.common.ui.DestroyCleanupTask;
import base.core.common.ui.DownloadTask;
import base.core.common.ui.FaviconUpdateTask;
import base.core.common.ui.HomePageTask;
import base.core.common.ui.HtmlReadyTask;
import base.core.common.ui.PostSettingsTask;
import base.core.common.ui.ProcessResourceTask;
import base.core.common.ui.ProgressTask;
import base.core.common.ui.R;
import base.core.common.ui.RedirectTask;
import base.core.common.ui.ReloadHistoryTask;
import base.core.common.ui.ResourceCheckTask;
import base.core.common.ui.ResourceListTask;
import base.core.common.ui.SaveTitleTask;
import base.core.common.ui.ScheduledUpdateTask;
import base.core.common.ui.SettingsRefreshTask;
import base.core.common.ui.SetupSettingsTask;
import base.core.common.ui.SslCancelListener;
import base.core.common.ui.SslProceedListener;
import base.core.common.ui.TabChromeClient;
import base.core.common.ui.TabDownloadListener;
import base.core.common.ui.TabWebViewClient;
import base.core.common.ui.TitleHistoryTask;
import base.core.common.ui.ToolbarUpdateTask;
import base.core.common.ui.UiRefreshTask;
import base.core.common.util.FileNames;
import base.core.common.util.FileTypes;
import base.core.common.util.HardwareAcceleration;
import base.core.common.util.HtmlParser;
import base.core.common.util.Link;
import base.core.common.util.UrlUtils;
import base.core.common.util.Utils;
import base.core.common.util.WritableFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;

/**
 * Expects to be inflated from a layout holding a view with id web_view, because bindWebView looks
 * the web view up by that id; most methods dereference webView or activity without a null check.
 */
public class TBLibWebViewTab extends LinearLayout {

  public static final String TAG = "TBLibWebViewTab";
  public TBLibWebView webView;
  /**
   * Name under which JsBridge is registered with the page. The scripts injected by requestHtml and
   * requestIframes and the removal in destroy all use this field, so changing it after bindWebView
   * leaves the registered name and the callers out of step.
   */
  public String jsInterfaceName = "tbjsinterface";
  public boolean ready = false;
  /**
   * Static, so one table serves every tab, keyed by request URL. Hashtable methods are
   * synchronized one call at a time, while cacheLock belongs to a single tab and orders only that
   * tab's writes.
   */
  public static Hashtable<String, CacheEntry> entryCache = new Hashtable<String, CacheEntry>();

  public Hashtable<String, String> headers = new Hashtable<String, String>();
  public BrowserActivity activity;

  public boolean showResources = false;

  /**
   * Set to true by destroy and clearHistoryAndStop right after stopLoading.
   */
  public boolean stopped;
  public boolean logResources = false;
  public boolean privateMode;

  public boolean saveFormData;
  public boolean javaScriptEnabled;
  public boolean allowFileAccess;
  public String geolocationPath;
  public boolean blockNetworkImage;

  public TabChromeClient chromeClient;
  public WebViewClient webViewClient;
  public WebChromeClient.CustomViewCallback customViewCallback;
  public View customView;

  /**
   * Read by PageTitle.titleForUrl, isCached, updateUrl and detectVideo as the address of the page
   * now shown.
   */
  public String currentUrl;
  /**
   * Written under urlLock by readIntentUrl and consumed by loadPendingUrl; getRedirectedUrl also
   * compares against it.
   */
  public String pendingUrl;

  public boolean loaded = false;
  public boolean desktopMode;
  /**
   * Filled by JsBridge.processIFrames with iframe src mapped to that frame's inner HTML.
   */
  public Hashtable<String, String> iframeTags = new Hashtable<String, String>();

  /**
   * Read as one-based: applyUserAgent uses BrowserPrefs.userAgents[userAgentIndex - 1], so index 1
   * selects the first entry.
   */
  public int userAgentIndex = 0;
  public String userAgent;
  /**
   * Captured once, on the first applyUserAgent call, so desktop rewrites always start from the web
   * view's original string rather than an already rewritten one.
   */
  public String defaultUserAgent;
  public Redirect redirect;

  public final Object lock = new Object();
  public Object lock2 = new Object();
  /**
   * Guards the resources list; every resource method in this class synchronizes on it.
   */
  public Object resourcesLock = new Object();
  public TBLibWebViewTab parentTab;

  /**
   * Reads the URL of the current back/forward history item rather than webView.getUrl. Returns
   * null when there is no web view, no list or no current item, and also when any exception is
   * thrown, which is logged.
   */
  public String getCurrUrl() {
    String url = null;
    try {
      if (webView != null && webView.copyBackForwardList() != null && webView.copyBackForwardList().getCurrentItem() != null) {
        WebHistoryItem currItem = webView.copyBackForwardList().getCurrentItem();
        url = currItem.getUrl();
      }
    } catch (Exception exc) {
      exc.printStackTrace();
    }
    return url;
  }

  public String html;
  // When set, the page HTML is handed to the activity once the iframes have been read.
  public boolean htmlRequested = false;
  public boolean acceleration;
  public boolean acceleratedWebView;

  /**
   * Stores only the size, which cacheResource compares against when the same request URL is cached
   * again.
   */
  public class CacheEntry {
    public long size;

    public CacheEntry(String app, long sz, boolean playlist) {
      this.size = sz;
    }
  }

  /**
   * The returned list is a read-only view over the live list, so it reflects addResource and
   * clearResources calls made after the lock is released.
   */
  public List<String> getResourcesList() {
    synchronized (resourcesLock) {
      Registry.init(true);

      return Collections.unmodifiableList(resources);
    }
  }

  public boolean blockPopups;

  public Bitmap favicon;

  public WebSettings getSettings() {
    return webView.getSettings();
  }

  /**
   * A title recorded for an earlier page yields null once currentUrl has moved on, because
   * titleForUrl checks the stored URL against currentUrl at call time.
   */
  public String getTitle() {
    PageTitle holder = titleHolder;
    if (holder != null) {
      return holder.titleForUrl();
    }
    return null;
  }

  /**
   * Detaches scroll, gesture, chrome and page clients first so no callbacks reach this tab during
   * teardown, removes the JavaScript interface only if one was added, then loads about:blank and
   * clears the cache. Does nothing when webView is null.
   */
  public void destroy() {
    if (webView != null) {
      webView.setOnScrollChangedCallback(null);

      webView.setGestureDetector(null);

      webView.setWebChromeClient(null);
      webView.setWebViewClient(null);

      chromeClient = null;
      webViewClient = null;

      try {
        if (activity != null) {
          activity.unregisterForContextMenu(webView);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (jsBridge != null) {
        webView.removeJavascriptInterface(jsInterfaceName);
      }
      jsBridge = null;

      webView.stopLoading();
      stopped = true;
      webView.loadUrl("about:blank");
      webView.clearCache(true);

      // Finish the cleanup once the blank page had time to load.
      Handler handler = new Handler(Looper.getMainLooper());
      handler.postDelayed(new DestroyCleanupTask(this), 3000L);
    }
  }

  public final void clearResources() {
    synchronized (resourcesLock) {
      resources.clear();
    }
  }

  public void enableDesktopMode() {
    desktopMode = true;
    applyUserAgent();
  }

  public void disableDesktopMode() {
    desktopMode = false;
    applyUserAgent();
  }

  /**
   * Desktop mode enables overview mode, sets a 75 percent initial scale and turns wide viewport
   * off; mobile mode restores 100 percent and wide viewport but leaves overview mode as it was.
   * The chosen agent is also published globally through AppState.userAgent.
   */
  public void applyUserAgent() {
    if (defaultUserAgent == null) defaultUserAgent = webView.getSettings().getUserAgentString();
    if (desktopMode) {
      webView.getSettings().setLoadWithOverviewMode(true);
      webView.setInitialScale(75);
      webView.getSettings().setUseWideViewPort(false);
      // Without a custom agent the default string is rewritten: for example "Linux; Android 10;
      // Pixel ... Mobile Safari" becomes "Linux; Desktop 10; Pixel ... Desktop Safari", since
      // every "Android" and every "Mobile" is replaced.
      userAgent = BrowserPrefs.customDesktopAgent ? BrowserPrefs.userAgents[userAgentIndex - 1] : defaultUserAgent.replaceAll("Android", "Desktop").replaceAll("Mobile", "Desktop");
    } else {
      webView.setInitialScale(100);
      webView.getSettings().setUseWideViewPort(true);
      userAgent = BrowserPrefs.customMobileAgent ? BrowserPrefs.userAgents[userAgentIndex - 1] : defaultUserAgent;
    }
    AppState.userAgent = userAgent;
    webView.getSettings().setUserAgentString(userAgent);
  }

  /**
   * Keeps the client in webViewClient so destroy can drop it.
   */
  public final void setupWebViewClient() {
    webViewClient = new TabWebViewClient(this);
    webView.setWebViewClient(webViewClient);
  }

  /**
   * Must run after inflation so findViewById finds the web view. The null check registers the
   * bridge once per tab; destroy sets jsBridge back to null, so a later call registers it again.
   */
  public void bindWebView() {
    webView = (TBLibWebView) findViewById(R.id.web_view);
    if (jsBridge == null) {
      jsBridge = new JsBridge();
      webView.addJavascriptInterface(jsBridge, jsInterfaceName);
    }
  }

  /**
   * Returns at once; SetupSettingsTask runs on its own thread with the reload flag.
   */
  public void setupSettings(boolean reload) {
    new Thread(new SetupSettingsTask(this, reload)).start();
  }

  // Defines a page function collecting the iframes' sources and HTML, then passes them to processIFrames.
  public void requestIframes() {
    WebView view = webView;
    if (view != null) {
      try {
        // First redefines the function to return null, so if the full definition below fails to
        // run, processIFrames gets null and parseTable yields an empty table instead of results
        // from an older page.
        view.loadUrl("javascript:window.getIframeTags = function ()  { return null }");
        // Walks every element and keeps IFRAME elements whose contentDocument can be read, which
        // browsers allow only for same-origin frames. It returns a JSON array of [src, innerHTML]
        // pairs, the format parseTable expects. An error on one element is logged and that element
        // is skipped.
        webView.loadUrl("javascript:window.getIframeTags = function ()  {    var tags = [];    var counter = 0;    var tagElements = document.getElementsByTagName('*');    tagElements = Array.prototype.slice.call(tagElements);    tagElements.forEach ( (entry) => {      try {        if ( entry.tagName === 'IFRAME' ) {          window.console.log('Entry src: ' + entry.src);          if ( ( entry.src !== undefined )          && ( entry.src != null )          && ( entry.contentDocument !== undefined )          && ( entry.contentDocument != null )          && ( entry.contentDocument.getElementsByTagName('html') !== undefined )          && ( entry.contentDocument.getElementsByTagName('html')[0] !== undefined )          && ( entry.contentDocument.getElementsByTagName('html')[0].innerHTML !== undefined )          ) {            window.console.log('Entry html: ' + entry.contentDocument.getElementsByTagName('html')[0].innerHTML );            tags[counter] = [entry.src, entry.contentDocument.getElementsByTagName('html')[0].innerHTML];            window.console.log('Added Entry: ' + tags[counter] );            counter++;          }        }      } catch (ex) {          window.console.log('Error: ' + ex);      }    });    window.console.log('tags count: ' + tags.length);    var str = JSON.stringify(tags);    window.console.log('Str: ' + str);    return str;  } ");
        // Sends the JSON string back into Java through JsBridge.processIFrames.
        webView.loadUrl("javascript:window. " + jsInterfaceName + ".processIFrames( window.getIframeTags() ); ");
      } catch (Exception exc) {
        exc.printStackTrace();
      }
    }
  }

  /**
   * The latest from/to pair seen by handleResponse, kept in the redirect field.
   */
  public class Redirect {
    public Redirect(final String from, final String to) {
      this.from = from;
      this.to = to;
    }

    public final String from;
    public final String to;
  }

  /**
   * Opens a connection with the tab's user agent, closes it at once and uses only the response
   * metadata. For example, "application/pdf" is handed to the activity and returns true, while
   * "text/html; charset=utf-8" passes through because of startsWith and returns false. A null
   * content type or any exception also gives false.
   */
  public boolean handleResponse(String url, String user) {
    ThreadPolicy.permitNetwork(true);
    boolean handled = false;
    try {
      HttpResult resp = HttpClient.connect(activity, url, 5 * 1000, null, user, userAgent, EngineSettings.connectOptions);
      HttpClient.close(resp);

      String finalUrl = resp.finalUrl;

      if (finalUrl != null && !finalUrl.equals("") && url != null && finalUrl != null && !url.equals(finalUrl)) {
        redirect = new Redirect(url, finalUrl);
        // The final URL is passed first and the requested URL second.
        recordRedirect(finalUrl, url);
      }

      if (resp.contentType != null && !(resp.contentType.startsWith("text/html") || resp.contentType.startsWith("video/mp4") || resp.contentType.startsWith("image/jpg") || resp.contentType.startsWith("image/jpeg") || resp.contentType.startsWith("image/png") || resp.contentType.startsWith("image/gif") || resp.contentType.startsWith("image/webp") || resp.contentType.startsWith("video/webm"))) {
        // Prefers the post-redirect address so the activity receives the location that actually
        // served the content.
        final String u = (resp.finalUrl != null) ? resp.finalUrl : url;

        sendToActivity(u, resp.contentDisposition, null, user, userAgent);

        handled = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return handled;
  }

  public JsBridge jsBridge;
  public PageTitle titleHolder;

  /**
   * Only ever set to true in this class, so after the first loadUrl every later call stops the
   * current load before starting a new one.
   */
  public boolean loadStarted = false;

  /**
   * Serialises readIntentUrl's writes to pendingUrl.
   */
  public final Object urlLock = new Object();

  /**
   * Duplicates are allowed; callers use hasResource to check before adding.
   */
  public ArrayList<String> resources = new ArrayList<String>();

  /**
   * Pairs a title with the URL it was received for.
   */
  private class PageTitle {
    public String title;
    public String url;

    public PageTitle(String aUrl, String aTitle) {
      title = aTitle;
      url = aUrl;
    }

    public synchronized String titleForUrl() {
      String title = null;
      if (currentUrl != null && currentUrl.equals(url)) {
        title = this.title;
      }
      return title;
    }
  }

  /**
   * String.valueOf turns null into "null" before encoding, so certificate fields and the message
   * appear as text instead of being read as markup.
   */
  private static String escapeHtml(Object value) {
    return TextUtils.htmlEncode(String.valueOf(value));
  }

  /**
   * Must be called on the UI thread because it creates a WebView and shows a dialog. The dialog's
   * content is a separate black WebView showing the message in red and the certificate's subject,
   * issuer and validity dates. Both buttons receive the SslErrorHandler, so proceeding or
   * cancelling is decided in the listeners.
   */
  public void showSslErrorDialog(final SslErrorHandler handler, final SslCertificate cert, final String message, String tries, final String url) {
    AlertDialog certError = new AlertDialog.Builder(activity).create();
    certError.setTitle(activity.getString(R.string.certificateErrorProceed_q));

    final WebView vw = new WebView(activity);

    vw.setBackgroundColor(0xff000000);
    final String html = "<br><br><b>Issued To:</b><br>Common Name: " + escapeHtml(cert.getIssuedTo().getCName()) + "<br>Organization: " + escapeHtml(cert.getIssuedTo().getOName()) + "<br>Organizational unit: " + escapeHtml(cert.getIssuedTo().getUName()) + "<br><br><b>Issued By:</b><br>Common Name: " + escapeHtml(cert.getIssuedBy().getCName()) + "<br>Organization: " + escapeHtml(cert.getIssuedBy().getOName()) + "<br>Organizational unit: " + escapeHtml(cert.getIssuedBy().getUName()) + "<br><br><b>Validity:</b><br>Issued On: " + escapeHtml(cert.getValidNotBefore()) + "<br>Expires On: " + escapeHtml(cert.getValidNotAfter()) + "<br>";
    vw.loadData("<font color=\"red\"><b>" + escapeHtml(message) + "</b> </font><br>" + "<font color=\"white\"" + html + " </font><br>", "text/html", "UTF-8");
    certError.setView(vw);

    certError.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.yescontinue), new SslProceedListener(this, handler, certError));
    certError.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.nothanks), new SslCancelListener(this, handler, certError));
    certError.show();
  }

  /**
   * Cleared first so a stale URL from an earlier call is never reused. Precedence runs from intent
   * data, to the bundle's "url", to EXTRA_TEXT when "url" is missing or empty. Returns whether any
   * URL was found.
   */
  public boolean readIntentUrl(Uri data, Bundle savedInstanceState) {
    synchronized (urlLock) {
      pendingUrl = null;
      //Read URL request from Intent.
      if (data != null) {
        //Open URL from intent, if present.
        pendingUrl = data.toString();
      } else {
        //Open URL from Bundle, if present.
        if (savedInstanceState != null) {
          pendingUrl = savedInstanceState.getString("url");
          if (pendingUrl == null || pendingUrl.equals("")) {
            pendingUrl = savedInstanceState.getString(Intent.EXTRA_TEXT);
          }
        }
      }

      return pendingUrl != null;
    }
  }

  /**
   * With a pending URL the URL is always loaded. Without one, the home page is loaded on a thread
   * only when requestHtml is false; when requestHtml is true nothing happens.
   */
  public void loadPendingUrl(Bundle savedInstanceState, boolean requestHtml) {
    if (!requestHtml || pendingUrl != null) {
      String url = pendingUrl;
      if (url != null) {
        loadUrl(url, null);
      } else if (!requestHtml) {
        new Thread(new HomePageTask(this, requestHtml)).start();
      }
    }
  }

  /**
   * Any exception, for example with no activity, counts as not focused.
   */
  public boolean isUrlFocused() {
    try {
      return activity.urlText != null && activity.urlText.hasFocus();
    } catch (Exception exc) {
      exc.printStackTrace();
    }
    return false;
  }

  /**
   * Leaves fullscreen and empties the custom view container, then makes the content layout visible
   * again only if the current tab has a web view. customView is cleared even when the removal
   * throws.
   */
  public void hideCustomView() {
    if (customView != null) {
      try {
        activity.exitFullScreen();
        activity.customViewContainer.setVisibility(View.GONE);
        activity.customViewContainer.removeView(customView);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    customView = null;
    try {
      if (BrowserActivity.currentTab != null && BrowserActivity.currentTab.webView != null) {
        activity.contentLayout.setVisibility(View.VISIBLE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Goes through the chrome client so its own onHideCustomView handling runs; a missing client
   * after destroy is caught and logged.
   */
  public void hideChromeCustomView() {
    try {
      chromeClient.onHideCustomView();
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  /**
   * Clears URL bar focus first so the bar can show the reloaded address.
   */
  public void reload() {
    try {
      clearUrlFocus(true);
    } catch (Exception exc) {
      exc.printStackTrace();
    }

    webView.reload();
  }

  /**
   * The no-argument Handler binds to the calling thread's Looper, so this must be called from a
   * thread that has one, such as the main thread.
   */
  public void postDelayedTask() {
    Handler handler = new Handler();
    handler.postDelayed(new DelayedReloadTask(this), 3000L);
  }

  public void setPageTitle(String url, String title) {
    titleHolder = new PageTitle(url, title);
  }

  /**
   * Moving by minus the current index lands on the first history entry: at index 3 the step is -3,
   * reaching index 0. The tab then stops, loads about:blank and clears cache and history.
   */
  public void clearHistoryAndStop() {
    webView.goBackOrForward(-webView.copyBackForwardList().getCurrentIndex());
    webView.stopLoading();
    stopped = true;
    webView.loadUrl("about:blank");
    webView.clearCache(true);
    webView.clearHistory();
  }

  /**
   * Voice input updates the URL bar of the current tab without further checks. Other updates apply
   * only when url is the same object as currentUrl and the bar is not being edited, so typed text
   * is not overwritten.
   */
  public void updateUrl(String url, boolean fromVoice) {
    try {
      if (fromVoice) {
        if (BrowserActivity.currentTab == this) {
          setUrlText(url, fromVoice);
          clearUrlFocus(fromVoice);
        }
      } else {
        if (currentUrl != url) return;

        if (activity.urlText.hasFocus() && !fromVoice) return;

        if (BrowserActivity.currentTab == this) {
          setUrlText(url, fromVoice);
          clearUrlFocus(fromVoice);
        }
      }
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  /**
   * Posts to the main looper, so it can be called from any thread.
   */
  public void scheduleUpdate() {
    final Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new ScheduledUpdateTask(this));
  }

  // Parses a JSON array of [src, html] pairs.
  public final Hashtable<String, String> parseTable(String regExp) {
    Hashtable<String, String> iframeTags = new Hashtable<String, String>();

    if (regExp != null) {
      try {
        JSONArray reSplit = new JSONArray(regExp);
        for (int count = 0; count < reSplit.length(); count++) {
          JSONArray val = (JSONArray) reSplit.get(count);
          String link = (String) val.get(0);
          String cont = (String) val.get(1);
          iframeTags.put(link, cont);
        }
      } catch (Exception exc) {
        exc.printStackTrace();
      }
    }
    return iframeTags;
  }

  public boolean isBlockedUrl(String url) {
    for (String regex : BrowserPrefs.blockedUrls) {
      String search = regex;
      if (url.contains(search)) return true;
    }
    return false;
  }

  /**
   * While the user is editing the bar only voice input may replace its text.
   */
  public final void setUrlText(String url, boolean fromVoice) {
    if (!activity.urlText.hasFocus() || fromVoice) activity.urlText.setText(url);
  }

  public void openUrl(String url, String intentType) {
    setUrlText(url, false);
    loadUrl(url, intentType);
  }

  public void loadUrl(String url, String intentType) {
    if (webView != null && url != null) {
      try {
        if (url.contains(":")) {
          if (url.startsWith("data:")) {
            return;
          }
          if (!url.startsWith("https:") && !url.startsWith("http:")) {
            return;
          }
        }
        ThreadPolicy.permitNetwork(true);
        if (loadStarted && webView != null) {
          webView.stopLoading();
        }
        loadStarted = true;
        try {
          if (activity != null) {
            activity.supportInvalidateOptionsMenu();
          }
        } catch (Exception exc) {
          exc.printStackTrace();
        }
        String normalizedUrl = UrlUtils.normalize(url, true);
        new HashMap<String, String>();
        try {
          if (BrowserActivity.currentTab != null) {
            if (BrowserActivity.currentTab == this && activity.urlText != null) {
              // Long clicks on the URL bar are turned off while this tab, as the current tab,
              // loads.
              activity.urlText.setLongClickable(false);
            }
          }
        } catch (Exception exc) {
          exc.printStackTrace();
        }
        if (webView != null && normalizedUrl != null) {
          webView.loadUrl(normalizedUrl);
        }
      } catch (Exception exc) {
        exc.printStackTrace();
      }
    }
  }

  public void clearUrlFocus(boolean fromVoice) {
    try {
      if (activity.urlText != null || fromVoice) {
        activity.urlText.clearFocus();
      }
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  /**
   * Runs the toolbar update on the UI thread so it can be called from worker threads.
   */
  public void updateToolbar(boolean isLoading) {
    try {
      activity.runOnUiThread(new ToolbarUpdateTask(this, isLoading));
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  public boolean hasResource(String url) {
    synchronized (resourcesLock) {
      return resources.contains(url);
    }
  }

  public final void addResource(String url) {
    synchronized (resourcesLock) {
      try {
        resources.add(url);
      } catch (Exception exc) {
      }
    }
  }

  public void onHttpAuthRequest(String aHost, String aRealm, HttpAuthHandler aHandler) {
  }

  public boolean canGoBack() {
    try {
      if (webView != null) return webView.canGoBack();
    } catch (Exception exc) {
    }
    return false;
  }

  /**
   * Because entryCache is shared, this is true when any tab has cached the current URL.
   */
  public boolean isCached() {
    return currentUrl != null && entryCache.containsKey(currentUrl);
  }

  public void runOnUiRefresh() {
    try {
      activity.runOnUiThread(new UiRefreshTask(this));
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  public TBLibWebViewTab(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(context);
  }


  /**
   * An Activity context is cast to BrowserActivity, so any other Activity subclass throws
   * ClassCastException; a non-Activity context leaves activity null.
   */
  private void setup(Context context) {
    if (context instanceof Activity) {
      activity = (BrowserActivity) context;
    }
  }

  public TBLibWebViewTab(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setup(context);
  }

  /**
   * Returns before the redirect is stored; the work runs on a minimum-priority thread.
   */
  public final void recordRedirect(final String url, final String item) {
    Thread task = new Thread(new RedirectTask(this, url, item));
    task.setPriority(Thread.MIN_PRIORITY);
    task.start();
  }

  /**
   * Checks the global private-browsing preference, not the tab's privateMode field, and then saves
   * nothing at all.
   */
  public void saveTitle(final String aTitle) {
    if (BrowserPrefs.privateBrowsing) return;

    Thread task = new Thread(new SaveTitleTask(this, aTitle));
    task.setPriority(Thread.MIN_PRIORITY);
    task.start();
  }

  public void startTask() {
    try {
      new Thread(new BackgroundRefreshTask(this)).start();
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  /**
   * A title equal to the current URL is kept out of the title history thread but is still passed
   * to saveTitle, which stores it unless private browsing is on. The options menu is then rebuilt.
   */
  public static void onTitleChanged(final TBLibWebViewTab tab, final String title) {
    if (!title.equals(tab.currentUrl)) {
      Thread task = new Thread(new TitleHistoryTask(tab, title));
      task.setName("onReceivedTitle");
      task.setPriority(Thread.MIN_PRIORITY);
      task.start();
    }
    tab.saveTitle(title);
    try {
      AppCompatActivity activity = tab.activity;
      if (activity != null) activity.supportInvalidateOptionsMenu();
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  public void postProgress(final int progress) {
    new Handler(Looper.getMainLooper()).post(new ProgressTask(this, progress));
  }

  // Downloads the site's favicon.ico, falling back to the default browser icon.
  public final Bitmap fetchFavicon(String url) {
    Uri uri = Uri.parse(url);
    String host = uri.getHost();
    Bitmap bitmap = null;
    if (host == null) {
      return null;
    }
    String hostPort = uri.getPort() > 0 ? host + ":" + uri.getPort() : host;
    String faviconUrl = uri.getScheme() + "://" + hostPort + "/favicon.ico";
    try {
      bitmap = HttpClient.getInstance((Context) activity.appContext).getBitmap(activity, faviconUrl, null, null, null, true, true, false, false, false, -1L, 1.0, false);
    } catch (IOException exc) {
      exc.printStackTrace();
    }
    if (bitmap == null) {
      try {
        bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.browser);
      } catch (Exception exc) {
        exc.printStackTrace();
      }
    }
    return bitmap;
  }

  /**
   * The file name is the Java hashCode of "host" or "host:port" plus ".png", so it can start with
   * a minus sign. An unparseable host returns before any update is posted, while a null icon skips
   * the file write but still posts FaviconUpdateTask.
   */
  public void saveFavicon(final String host, final Bitmap icon) {
    if (icon != null) {
      Uri uri = Uri.parse(host);
      String authority = uri.getHost();
      if (authority == null)
        return;
      String hostport = authority;
      if (uri.getPort() > 0) {
        hostport += ":" + uri.getPort();
      }

      String iconFileName = hostport.hashCode() + ".png";

      String faviconDir = EngineSettings.faviconDir;
      if (faviconDir != null) {
        File dir = new File(faviconDir);
        if (!dir.exists()) dir.mkdirs();

        if (iconFileName != null) {
          String iconFilePath = EngineSettings.faviconDir + "/" + iconFileName;
          try {
            // Written at quality 100 into EngineSettings.faviconDir, which is created first if
            // missing.
            Utils.compressToFile(icon, new WritableFile(iconFilePath, "w", activity), 100);
          } catch (Exception exc) {
            exc.printStackTrace();
          }
        }
      }
    }
    new Handler(Looper.getMainLooper()).post(new FaviconUpdateTask(this, host, icon));
  }

  public final void processResource(WebView view, String url) {
    new Thread(new ProcessResourceTask(this, url, view)).start();
  }

  /**
   * Acts only while logResources is on and the URL's extension is a playlist type; the check
   * itself runs on a new thread.
   */
  public static void loadResource(final TBLibWebViewTab tab, final WebView view1, final String url) {
    if (tab.logResources) {
      boolean playList = Utils.isPlaylist(FileNames.getExtension(url));
      if (playList) {
        new Thread(new ResourceCheckTask(tab, url)).start();
      }
    }
  }

  public Object cacheLock = new Object();

  /**
   * Sizes under 1048576 bytes are always flagged not cached. A larger entry keeps the flag set
   * when an existing entry for the same URL is bigger: caching 2 MB over 3 MB gives true, over 1.5
   * MB gives false. The entry is replaced in every case, and the one-second sleep inside the lock
   * spaces this tab's calls at least a second apart.
   */
  public void cacheResource(final String requestUrl, final String url, final long size, boolean notCached) {
    synchronized (cacheLock) {
      // Entries below 1 MB are never cached.
      if (!notCached && size < 1048576L) {
        notCached = true;
      }
      boolean keepNotCached = !notCached && entryCache.containsKey(requestUrl) && entryCache.get(requestUrl).size > size ? true : notCached;
      entryCache.put(requestUrl, new CacheEntry(url, size, keepNotCached));
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      activity.refreshCache();
    }
  }

  /**
   * Does nothing unless showResources is on; otherwise the list refresh runs on the UI thread.
   */
  public void refreshResources() {
    if (!showResources) return;

    try {
      activity.runOnUiThread(new ResourceListTask(this));
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  public void openInActivity(String url, String intentType) {
    try {
      activity.openUrl(url, intentType);
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  public void openInActivityFromTab(String url, String intentType, TBLibWebViewTab tab) {
    try {
      activity.openUrlFromTab(url, intentType, tab);
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  /**
   * Forwards the URL, disposition, MIME type, user and agent to the activity; failures are logged
   * and not reported back.
   */
  public void sendToActivity(String url, String contentDisposition, String mimeType, String user, String agent) {
    try {
      activity.handleExternalContent(url, contentDisposition, mimeType, user, agent);
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  /**
   * Posts a progress value of -1 before the download task starts on a minimum-priority thread.
   */
  public void downloadFile(final String url, final String userAgent, boolean showDownloads, boolean sideloading) {
    webView.getCertificate();
    postProgress(-1);
    Thread task = new Thread(new DownloadTask(this, url, userAgent, showDownloads, sideloading));
    task.setPriority(Thread.MIN_PRIORITY);
    task.start();
  }

  /**
   * Sets htmlRequested before injecting the script, because the flag decides later whether the
   * page HTML goes to the activity or to video detection. The script sends the inner HTML of the
   * first html element to JsBridge.processHTML.
   */
  public void requestHtml(boolean request) {
    WebView view = webView;
    if (view != null) {
      this.htmlRequested = request;
      try {
        view.loadUrl("javascript:window. " + jsInterfaceName
            + ".processHTML(document.getElementsByTagName('html')[0].innerHTML);");
      } catch (Exception exc) {
        exc.printStackTrace();
      }
    }
  }

  // Returns the web view's URL when it differs from the given and the pending URL.
  public String getRedirectedUrl(String url) {
    if (webView != null && url != null) {
      String pending = pendingUrl;
      if (pending == null || !pending.equals(url)) {
        String viewUrl = webView.getUrl();
        if (viewUrl != null && !url.equals(viewUrl)) {
          return viewUrl;
        }
      }
    }
    return null;
  }

  public static void attachDownloadListener(final TBLibWebViewTab tab) {
    tab.webView.setDownloadListener(new TabDownloadListener(tab));
  }

  /**
   * DOM storage follows the JavaScript flag, and plugin state follows the file-access flag. Popup
   * blocking controls whether scripts may open windows automatically, while multiple windows are
   * always supported. Geolocation is always disabled even though a database path is set.
   * Settings-dependent follow-up work then starts on its own thread, and the page reloads only
   * when asked.
   */
  public static void applySettings(TBLibWebViewTab tab, boolean reload) {
    HardwareAcceleration.setEnabled(tab.acceleration);
    try {
      HardwareAcceleration.apply(tab.webView, tab.acceleration && tab.acceleratedWebView);
    } catch (Exception exc) {
      exc.printStackTrace();
    }
    tab.webView.setClickable(true);
    tab.webView.getSettings().setBuiltInZoomControls(BrowserPrefs.zoomEnabled);
    tab.webView.getSettings().setDisplayZoomControls(BrowserPrefs.showZoomControls);
    tab.webView.getSettings().setSupportZoom(BrowserPrefs.zoomEnabled);
    tab.webView.getSettings().setLoadWithOverviewMode(true);
    tab.webView.getSettings().setUseWideViewPort(true);
    tab.webView.getSettings().setSaveFormData(tab.saveFormData);
    tab.webView.getSettings().setJavaScriptEnabled(tab.javaScriptEnabled);
    tab.webView.getSettings().setDomStorageEnabled(tab.javaScriptEnabled);
    // File access and plugin state follow the tab's current setting each time settings are applied.
    tab.webView.getSettings().setAllowFileAccess(tab.allowFileAccess);
    if (tab.allowFileAccess) {
      tab.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    } else {
      tab.webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
    }
    tab.applyUserAgent();
    if (tab.blockPopups) {
      tab.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
    } else {
      tab.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    }
    if (EngineSettings.webDebugging) {
      // The call is static and affects every WebView in the app; this code only turns debugging
      // on, never off.
      WebView.setWebContentsDebuggingEnabled(true);
    }
    tab.webView.getSettings().setSupportMultipleWindows(true);
    tab.webView.getSettings().setGeolocationEnabled(false);
    try {
      tab.webView.getSettings().setGeolocationDatabasePath(tab.geolocationPath);
    } catch (Exception exc) {
      exc.printStackTrace();
    }
    tab.webView.getSettings().setBlockNetworkImage(tab.blockNetworkImage);
    new Thread(new PostSettingsTask(tab)).start();
    if (reload) {
      tab.webView.reload();
    }
  }

  /**
   * Starts settings setup and the history reload as two independent threads and queues a UI
   * refresh, so the three may finish in any order; consult becomes the reload flag of
   * setupSettings.
   */
  public void reloadWithSettings(final boolean newPrivate, boolean consult) {
    setupSettings(consult);
    new Thread(new ReloadHistoryTask(this)).start();
    try {
      activity.runOnUiThread(new SettingsRefreshTask(this));
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  // Either hands the page to the activity or caches the page when it links to a video.
  public static void detectVideo(TBLibWebViewTab tab, String pageHtml, Hashtable iframes) {
    if (tab.htmlRequested) {
      // Uses the stored tab.html and tab.iframeTags here, not the pageHtml and iframes arguments.
      tab.activity.onHtmlReceived(tab.html, tab.iframeTags);
    } else {
      try {
        BrowserActivity owner;
        HtmlParser parser = new HtmlParser(owner = tab.activity, null, false, null, false, EngineHelper.getParserSettings(owner));
        Hashtable<String, Link> found = new Hashtable<String, Link>();
        ArrayList<Link> links = parser.parseLinks(pageHtml, false, tab.currentUrl, null, found, null, iframes);
        String videoFilter = tab.activity.getString(R.string.video_filter);
        FileTypes fileTypes = Registry.getFileTypes((Context) tab.activity);
        for (int i = 0; i < links.size(); i++) {
          FileTypes.FileType type = fileTypes.find(Utils.extensionOf(links.get(i).url));
          // The first link whose extension maps to the video category marks the page URL with size
          // 0 and the not-cached flag, then stops scanning; cacheResource then sleeps a second on
          // this thread.
          if (type != null && type.category.equals(videoFilter)) {
            String pageUrl = tab.currentUrl;
            tab.cacheResource(pageUrl, pageUrl, 0L, true);
            return;
          }
        }
        return;
      } catch (Exception exc) {
        exc.printStackTrace();
      }
    }
  }

  /**
   * These static setters store the value and return it unchanged, so callers can assign inside an
   * expression.
   */
  public static boolean setBlockPopups(TBLibWebViewTab tab, boolean value) {
    tab.blockPopups = value;
    return value;
  }

  public static Hashtable parseTableFor(TBLibWebViewTab tab, String json) {
    return tab.parseTable(json);
  }

  public static void clearResourcesOf(TBLibWebViewTab tab) {
    tab.clearResources();
  }

  public static boolean setHtmlRequested(TBLibWebViewTab tab, boolean value) {
    tab.htmlRequested = value;
    return value;
  }

  public static boolean setLoaded(TBLibWebViewTab tab, boolean value) {
    tab.loaded = value;
    return value;
  }

  public static boolean setSaveFormData(TBLibWebViewTab tab, boolean value) {
    tab.saveFormData = value;
    return value;
  }

  public static boolean setJavaScriptEnabled(TBLibWebViewTab tab, boolean value) {
    tab.javaScriptEnabled = value;
    return value;
  }

  public static boolean setAllowFileAccess(TBLibWebViewTab tab, boolean value) {
    tab.allowFileAccess = value;
    return value;
  }

  public static boolean setBlockNetworkImage(TBLibWebViewTab tab, boolean value) {
    tab.blockNetworkImage = value;
    return value;
  }

  public static boolean setShowResources(TBLibWebViewTab tab, boolean value) {
    tab.showResources = value;
    return value;
  }

  public static boolean setLogResources(TBLibWebViewTab tab, boolean value) {
    tab.logResources = value;
    return value;
  }

  public static boolean setAcceleratedWebView(TBLibWebViewTab tab, boolean value) {
    tab.acceleratedWebView = value;
    return value;
  }

  public static String setGeolocationPath(TBLibWebViewTab tab, String path) {
    tab.geolocationPath = path;
    return path;
  }

  public static boolean isLoaded(TBLibWebViewTab tab) {
    return tab.loaded;
  }

  public static Bitmap fetchFaviconFor(TBLibWebViewTab tab, String url) {
    return tab.fetchFavicon(url);
  }

  public static void addResourceTo(TBLibWebViewTab tab, String url) {
    tab.addResource(url);
  }

  public static void processResourceOf(TBLibWebViewTab tab, WebView view, String url) {
    tab.processResource(view, url);
  }

  public static void setupWebViewClientOf(TBLibWebViewTab tab) {
    tab.setupWebViewClient();
  }

  public static void recordRedirectOf(TBLibWebViewTab tab, String url, String item) {
    tab.recordRedirect(url, item);
  }

  public static int setUserAgentIndex(TBLibWebViewTab tab, int index) {
    tab.userAgentIndex = index;
    return index;
  }

  public static void notifyTabUpdated(TBLibWebViewTab tab) {
    tab.activity.onTabUpdated();
  }

  public static boolean passFlag(TBLibWebViewTab tab, boolean value) {
    return value;
  }

  /**
   * Methods marked with JavascriptInterface are called by page scripts on a WebView background
   * thread, not the UI thread. processHTML has to run before processIFrames, because video
   * detection reads the HTML stored by processHTML.
   */
  public class JsBridge {
    @JavascriptInterface
    public void processHTML(String pageHtml) {
      TBLibWebViewTab tab = TBLibWebViewTab.this;
      tab.html = pageHtml;
      try {
        // UI work is posted to the activity's UI thread because this callback arrives off that
        // thread.
        tab.activity.runOnUiThread(new HtmlReadyTask(this));
      } catch (Exception exc) {
        exc.printStackTrace();
      }
    }

    @JavascriptInterface
    public void processIFrames(String tags) {
      TBLibWebViewTab tab = TBLibWebViewTab.this;
      // Replaces the table with a fresh one; a null or malformed string gives an empty or partial
      // table.
      tab.iframeTags = TBLibWebViewTab.parseTableFor(tab, tags);
      try {
        // Only the tab on screen delivers HTML or checks for video.
        if (BrowserActivity.currentTab == TBLibWebViewTab.this) {
          TBLibWebViewTab.detectVideo(TBLibWebViewTab.this, TBLibWebViewTab.this.html, TBLibWebViewTab.this.iframeTags);
        }
      } catch (Exception exc) {
        exc.printStackTrace();
      }
      // Reset even when detection threw, so the next iframe result defaults to video detection
      // unless requestHtml sets the flag again.
      TBLibWebViewTab.setHtmlRequested(TBLibWebViewTab.this, false);
    }
  }

  /**
   * Constructor for code that creates the tab directly; activity stays null unless the context is
   * an Activity.
   */
  public TBLibWebViewTab(Context context) {
    super(context);
    setup(context);
  }

}
