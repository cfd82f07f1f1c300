/*
 * Hosts the browser screen. It inflates one of four layouts chosen by a toolbar mode, then wires
 * the engine view, the toolbar and a set of view-bound features. When the system WebView is used,
 * it puts its own page client, chrome client, download listener and JavaScript bridge in front of
 * whatever clients the WebView already had, and forwards callbacks it does not handle to those
 * saved clients. The page client blocks listed URLs, records every loaded resource into static
 * tables shared by all instances, and saves WebView state when a page finishes. Context-menu
 * choices on links and images become downloads, shares, bookmarks or block entries through
 * BrowserCallbacks.instance. Most slow work runs on short-lived threads built from task objects,
 * which reach fragment members through the static helpers ending in Of; setupWebView depends on
 * onResume having first fetched webView from the engine view.
 */
package com.soltevo.android.tbmozac;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.shared.core.browser.ActivityResultEvent;
import app.shared.core.browser.AllowPopupListener;
import app.shared.core.browser.BlockSiteButtonListener;
import app.shared.core.browser.BrowserCallbacks;
import app.shared.core.browser.CheckDownloadTask;
import app.shared.core.browser.ClearCacheTask;
import app.shared.core.browser.ContextMenuItemListener;
import app.shared.core.browser.CopyTextAction;
import app.shared.core.browser.CreateWindowTask;
import app.shared.core.browser.DownloadLinkAction;
import app.shared.core.browser.DownloadListUpdateTask;
import app.shared.core.browser.DrawerFragment;
import app.shared.core.browser.LoadCompleteTask;
import app.shared.core.browser.LoadPageTask;
import app.shared.core.browser.NavigationAction;
import app.shared.core.browser.NavigationTask;
import app.shared.core.browser.PageFinishedTask;
import app.shared.core.browser.PageResourcesTask;
import app.shared.core.browser.PageStartedTask;
import app.shared.core.browser.PageStartedUiTask;
import app.shared.core.browser.PopupCancelListener;
import app.shared.core.browser.PopupWebViewClient;
import app.shared.core.browser.ProcessClickTask;
import app.shared.core.browser.ProcessHtmlTask;
import app.shared.core.browser.ProcessIframesTask;
import app.shared.core.browser.R;
import app.shared.core.browser.ResourceTask;
import app.shared.core.browser.SaveSessionStateTask;
import app.shared.core.browser.SaveSessionTask;
import app.shared.core.browser.ScheduledCheckTask;
import app.shared.core.browser.SessionCacheTask;
import app.shared.core.browser.SslErrorProceedListener;
import app.shared.core.browser.StartupState;
import app.shared.core.browser.ToolbarBrowserAction;
import app.shared.core.browser.UpdatePromptTask;
import app.shared.core.browser.components.BrowserComponents;
import app.shared.core.browser.config.BrowserConfig;
import app.shared.core.browser.feature.PromptFeatureFactory;
import app.shared.core.debug.DebugFlags;
import app.shared.core.download.config.DownloadConfig;
import app.shared.core.download.net.HttpResponse;
import app.shared.core.download.net.UrlUtils;
import app.shared.core.download.net.policy.NetworkPolicy;
import app.shared.core.util.CookieSettings;
import app.shared.core.util.DialogUtils;
import app.shared.core.util.FileUtils;
import app.shared.core.util.ResourceEntry;
import app.shared.core.util.ShareUtils;
import app.shared.core.util.UrlDecoder;

import com.soltevo.android.tbmozac.features.ContextMenu;
import com.soltevo.android.tbmozac.features.FindInPage;
import com.soltevo.android.tbmozac.ui.Toolbar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import mozilla.components.browser.engine.system.SystemEngineView;
import mozilla.components.browser.session.Session;
import mozilla.components.browser.session.SessionManager;
import mozilla.components.browser.session.SessionManagerKt;
import mozilla.components.browser.state.state.content.DownloadState;
import mozilla.components.browser.state.store.BrowserStore;
import mozilla.components.browser.toolbar.BrowserToolbar;
import mozilla.components.browser.toolbar.behavior.BrowserToolbarBottomBehavior;
import mozilla.components.concept.awesomebar.AwesomeBar;
import mozilla.components.concept.engine.EngineSession;
import mozilla.components.concept.engine.EngineView;
import mozilla.components.concept.engine.Settings;
import mozilla.components.feature.awesomebar.AwesomeBarFeature;
import mozilla.components.feature.awesomebar.provider.SearchSuggestionProvider;
import mozilla.components.feature.downloads.DownloadsFeature;
import mozilla.components.feature.findinpage.view.FindInPageBar;
import mozilla.components.feature.prompts.PromptFeature;
import mozilla.components.feature.session.FullScreenFeature;
import mozilla.components.feature.session.SessionFeature;
import mozilla.components.feature.tabs.WindowFeature;
import mozilla.components.feature.tabs.toolbar.TabCounterToolbarButton;
import mozilla.components.feature.tabs.toolbar.TabsToolbarFeature$1$1;
import mozilla.components.feature.toolbar.WebExtensionToolbarFeature;
import mozilla.components.support.base.feature.LifecycleAwareFeature;
import mozilla.components.support.base.feature.UserInteractionHandler;
import mozilla.components.support.base.feature.ViewBoundFeatureWrapper;

import org.json.JSONArray;

/**
 * Implementing UserInteractionHandler routes back and home presses through onBackPressed and
 * onHomePressed below, where feature wrappers get the first chance to consume a back press.
 */
public class BrowserFragment extends Fragment implements UserInteractionHandler {

    /**
     * Static, so shared by every fragment in the process; showPopupChoice uses it as the starting
     * state of its remember checkbox.
     */
    public static boolean allowPopupsByDefault;
    public static boolean desktopModeDefault;
    /**
     * Rewritten from BrowserCallbacks.instance on every applyWebSettings call, so it always
     * reflects the last WebView configured.
     */
    public static boolean blockNetworkImages;
    /**
     * Set when neither WebViewCompat nor the field lookup in setupWebView could find an existing
     * WebViewClient. This class only ever sets it to true. While true, onPageStarted and
     * onPageFinished both schedule a load-complete task with a timeout of 500.
     */
    public static boolean webViewClientUnavailable;
    /**
     * The global desktop flag as it was when setupWebView last applied it. The user agent is only
     * rewritten from the global flag when the current flag differs from this value, so repeated
     * resumes with the same setting do not trigger reloads.
     */
    public static boolean lastDesktopMode;
    /**
     * Keyed by download URL; addDownloadEntry writes it under downloadLock and replaces any
     * earlier entry for the same URL.
     */
    public static Hashtable<String, DownloadEntry> downloadEntries = new Hashtable<String, DownloadEntry>();
    /**
     * resourceList keeps resources in the order they were first seen, and resourceMap gives lookup
     * by URL for the same ResourceEntry objects. Both are static, changed only under resourceLock
     * here, and emptied on every page start and every onCreateView.
     */
    public static ArrayList<ResourceEntry> resourceList = new ArrayList<ResourceEntry>();
    public static Hashtable<String, ResourceEntry> resourceMap = new Hashtable<String, ResourceEntry>();
    public Toolbar toolbarFeature;
    public EngineBrowserThumbnails thumbnailsFeature;
    /**
     * Popup WebViews created by PageChromeClient.openWindow are added as children of this layout.
     */
    public RelativeLayout altWebViewLayout;
    /**
     * Built at the end of onViewCreated; onCreateContextMenu needs it to get the asynchronous link
     * URL of an image that is also a link.
     */
    public Handler messageHandler;
    /**
     * processPendingUrl stores these, and sendPageResources and the processPage call read them
     * back.
     */
    public String pendingUrl;
    public String pendingTitle;
    /**
     * Written by JsBridge.processHTML on the JavaScript bridge thread just before the follow-up
     * task is posted to the UI thread.
     */
    public String pageHtml;
    public BrowserComponents components;
    public AwesomeBarFeature awesomeBarFeature;
    public AwesomeBar awesomeBar;
    public BrowserToolbar toolbar;
    public EngineView engineView;
    /**
     * Taken from the engine view in onResume and null before the first resume; getCurrentUrl,
     * injectClickListener, requestIframes and requestPageHtml all check for null, but several
     * other methods use it directly.
     */
    public WebView webView;
    public FindInPageBar findInPageBar = null;
    public ViewBoundFeatureWrapper<EngineBrowserThumbnails> thumbnailsWrapper = new ViewBoundFeatureWrapper<>();
    public ViewBoundFeatureWrapper<WebExtensionToolbarFeature> webExtensionWrapper = new ViewBoundFeatureWrapper<>();
    public ViewBoundFeatureWrapper<SessionFeature> sessionFeatureWrapper = new ViewBoundFeatureWrapper<>();
    public ViewBoundFeatureWrapper<Toolbar> toolbarWrapper = new ViewBoundFeatureWrapper<>();
    public ViewBoundFeatureWrapper<ContextMenu> contextMenuWrapper = new ViewBoundFeatureWrapper<>();
    public ViewBoundFeatureWrapper<DownloadsFeature> downloadsWrapper = new ViewBoundFeatureWrapper<>();
    public ViewBoundFeatureWrapper<PromptFeature> promptWrapper = new ViewBoundFeatureWrapper<>();
    public ViewBoundFeatureWrapper<FullScreenFeature> fullScreenWrapper = new ViewBoundFeatureWrapper<>();
    public ViewBoundFeatureWrapper<FindInPage> findInPageWrapper = new ViewBoundFeatureWrapper<>();
    public ViewBoundFeatureWrapper<WindowFeature> windowWrapper = new ViewBoundFeatureWrapper<>();
    /**
     * Only these four wrappers are offered a back press, in this order: full screen, find in page,
     * toolbar, session. Other wrappers never see it.
     */
    public ArrayList<ViewBoundFeatureWrapper> featureWrappers = new ArrayList<>(Arrays.asList(new ViewBoundFeatureWrapper[]{
            fullScreenWrapper, findInPageWrapper, toolbarWrapper, sessionFeatureWrapper}));
    /**
     * Per-page list, cleared in onPageStarted. matchesAllowedHost compares it against popup URLs
     * by substring in both directions.
     */
    public ArrayList<String> allowedHosts = new ArrayList<String>();
    /**
     * Context-menu item ids. handleContextMenuItem dispatches on them with a chain of equality
     * checks, so every id must stay distinct.
     */
    public int saveImageMenuId = 1;
    public int saveLinkMenuId = 3;
    public int openLinkInNewWindowMenuId = 8;
    public int copyLinkMenuId = 9;
    public int shareLinkMenuId = 10;
    public int shareImageMenuId = 11;
    public int bookmarkLinkMenuId = 12;
    public int bookmarkImageMenuId = 13;
    public int getFilesMenuId = 15;
    public int openImageInNewWindowMenuId = 16;
    public int copyImageMenuId = 17;
    public int settingsMenuId = 18;
    public int blockLinkMenuId = 20;
    public int blockImageMenuId = 21;
    /**
     * Cleared after the first setupWebView call. Only that first call restores the cached session
     * state; later calls resume WebView timers and return early.
     */
    public boolean firstLoad = true;
    /**
     * The name under which JsBridge is added to the WebView. The injected scripts build their
     * calls from this same field, so the scripts and addJavascriptInterface stay in step if it
     * changes.
     */
    public String jsInterfaceName = "tbjsinterface";
    /**
     * Both are reset at the start of every context menu. For image links, contextLinkUrl is filled
     * later by MessageHandler, so it can still be null when an item is picked quickly.
     */
    public String contextLinkUrl = null;
    public String contextImageUrl = null;
    /**
     * Stored as a tag on the WebView itself. This lets a recreated fragment find the clients and
     * bridge already installed on the same WebView and re-attach them instead of stacking new
     * wrappers.
     */
    public ClientHolder clientHolder = null;
    public Object popupLock = new Object();
    /**
     * Holds each block-list entry that matched during the current page, using the entry as both
     * key and value; cleared in onPageStarted.
     */
    public Hashtable<String, String> blockedUrls = new Hashtable<String, String>();
    public Object downloadLock = new Object();
    /**
     * Decides which path sendPageResources takes: true processes the page at once with the
     * captured HTML, false starts a PageResourcesTask thread.
     */
    public boolean fetchHtmlOnLoad = false;
    /**
     * Maps iframe src to that frame's inner HTML; processIFrames replaces the whole table each
     * time.
     */
    public Hashtable<String, String> iframeInfo = new Hashtable<String, String>();
    public Object resourceLock = new Object();
    public final Object syncLock = new Object();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Falls back to mode 1 when no callbacks instance exists, the same default getToolbarMode
        // uses.
        int toolbarMode = 1;
        if (BrowserCallbacks.instance != null) {
            toolbarMode = BrowserCallbacks.instance.getToolbarMode();
        }
        View view;
        // Modes 0 to 3 each select a layout. Any other value returns a null view, and a fragment
        // with a null view gets no onViewCreated call, so none of the features below are set up.
        if (toolbarMode == 0) {
            view = inflater.inflate(R.layout.browser_fragment_top, container, false);
        } else if (toolbarMode == 1) {
            view = inflater.inflate(R.layout.browser_fragment_top_hidden, container, false);
        } else if (toolbarMode == 2) {
            view = inflater.inflate(R.layout.browser_fragment_bottom, container, false);
        } else if (toolbarMode == 3) {
            view = inflater.inflate(R.layout.browser_fragment, container, false);
        } else {
            view = null;
        }
        // Empties the static resource tables so this fragment does not start with resources
        // recorded for an earlier page.
        this.clearResources();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        components = BrowserComponents.instance;
        awesomeBar = view.findViewById(R.id.awesomeBar);
        toolbar = view.findViewById(R.id.toolbar);
        engineView = view.findViewById(R.id.engineView);
        findInPageBar = view.findViewById(R.id.findInPageBar);
        altWebViewLayout = view.findViewById(R.id.alt_webview);

        // Only mode 3, and only when the toolbar sits in a CoordinatorLayout, gets
        // BrowserToolbarBottomBehavior attached; mode 1 passes the outer check but changes
        // nothing.
        int mode = getToolbarMode();

        if (mode == 1 || mode == 3) {
            ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
            if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) layoutParams;
                if (mode == 3) {
                    params.setBehavior(new BrowserToolbarBottomBehavior(getActivity(), null));
                }
            }
        }
        // Requests layout so a behavior change on the layout params takes effect.
        toolbar.requestLayout();

        toolbar.addNavigationAction(new NavigationAction(this));
        toolbar.addBrowserAction(new ToolbarBrowserAction(this));

        // The background view is looked up three times; all three calls act on the same child of
        // the toolbar.
        toolbar.findViewById(R.id.mozac_browser_toolbar_background).setBackgroundResource(R.drawable.toolbar_origin_view_background);
        toolbar.findViewById(R.id.mozac_browser_toolbar_background).setBackgroundTintMode(PorterDuff.Mode.DARKEN);
        toolbar.findViewById(R.id.mozac_browser_toolbar_background).setVisibility(View.VISIBLE);

        // Binds the selected session to engineView. Wrapping it with set(feature, owner, view)
        // ties its start and stop to this fragment's lifecycle and releases it when the view goes
        // away.
        SessionFeature sessionFeature = new SessionFeature(
                BrowserComponents.instance.getSessionManager(),
                BrowserComponents.instance.getSessionUseCases(),
                engineView,
                null
        );

        // Every wrapper below is set the same way, so all features stop together with this view.
        sessionFeatureWrapper.set(sessionFeature, this, view);

        toolbarFeature = new Toolbar(this, requireContext(), toolbar);
        toolbarWrapper.set(toolbarFeature, this, view);

        // The mozac context menu is only used with the non-system engine; with the system WebView,
        // long presses come through onCreateContextMenu after setupWebView registers the WebView.
        if (!BrowserConfig.useSystemWebView) {
            contextMenuWrapper.set(new ContextMenu(requireContext(), requireFragmentManager(), view, engineView),
                    this,
                    view);
        }

        downloadsWrapper.set(PromptFeatureFactory.INSTANCE.createDownloadsFeature(requireContext(), getChildFragmentManager()), this, view);
        promptWrapper.set(PromptFeatureFactory.INSTANCE.createPromptFeature(this, requireFragmentManager(), null), this, view);
        // WindowFeature reacts to window requests in the shared store using the tabs use cases.
        WindowFeature windowFeature = new WindowFeature(components.getStore(), components.getTabsUseCases());
        windowWrapper.set(windowFeature, this, view);

        // The first lambda applies the requested display cutout mode to the activity window, but
        // only on Android P and later where that attribute exists. The second shows or hides
        // fullscreen UI through setFullScreen.
        FullScreenFeature fullScreenFeature =
                new FullScreenFeature(
                        components.getSessionManager(),
                        components.getSessionUseCases(),
                        null,
                        cutoutMode -> {
                            // Unboxes the Integer passed from Kotlin before it is stored in the
                            // window attributes.
                            int intValue = cutoutMode;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                requireActivity().getWindow().getAttributes().layoutInDisplayCutoutMode = intValue;
                            }
                            return null;
                        },
                        inFullScreen -> {
                            // Both lambdas return null because the Kotlin signature expects Unit
                            // and Java cannot produce that value directly.
                            setFullScreen(inFullScreen);
                            return null;
                        }
                );
        fullScreenWrapper.set(fullScreenFeature, this, view);

        findInPageWrapper.set(new FindInPage(findInPageBar, engineView), this, view);

        awesomeBarFeature = new AwesomeBarFeature(
                awesomeBar, toolbar, engineView, null, null, null
        );

        // The search suggestion provider is only added when the config switch is on; session and
        // history providers are always added.
        if (BrowserConfig.searchSuggestionsEnabled) {
            awesomeBarFeature.addSearchProvider(
                    requireContext(),
                    BrowserComponents.instance.getSearchEngineManager(),
                    BrowserComponents.instance.getSearchUseCases().getDefaultSearch(),
                    BrowserComponents.instance.getClient(),
                    15,
                    SearchSuggestionProvider.Mode.SINGLE_SUGGESTION,
                    null
            );
        }

        // Matching open tabs are offered as suggestions, and picking one selects that tab.
        awesomeBarFeature.addSessionProvider(
                this.getResources(),
                BrowserComponents.instance.getStore(),
                BrowserComponents.instance.getTabsUseCases().getSelectTab()
        );

        // History suggestions load the chosen URL through the load-URL use case.
        awesomeBarFeature.addHistoryProvider(
                BrowserComponents.instance.getHistoryStorage(),
                BrowserComponents.instance.getSessionUseCases().getLoadUrl(),
                null
        );

        SessionManager sessionManager = BrowserComponents.instance.getSessionManager();
        mozilla.components.concept.toolbar.Toolbar sessionToolbar = toolbar;

        Function0<Unit> onTabsButtonClick = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                showDrawer();
                return null;
            }
        };

        // The tab counter button is added only when runWithSession returns false for a null
        // session id. Its click runs onTabsButtonClick, which opens the drawer.
        if (!SessionManagerKt.runWithSession(sessionManager, (String) null, TabsToolbarFeature$1$1.INSTANCE)) {
            sessionToolbar.addBrowserAction(new TabCounterToolbarButton(sessionManager, onTabsButtonClick));
        }

        // Thumbnail capture is driven from onPageFinished through captureThumbnailOf, not from the
        // wrapper lifecycle, whose start and stop do nothing.
        thumbnailsFeature = new EngineBrowserThumbnails(
                requireContext(),
                engineView,
                BrowserComponents.instance.getStore()
        );

        thumbnailsWrapper.set(thumbnailsFeature, this, view);

        // Web extension toolbar actions exist only for the non-system engine, matching the
        // context-menu choice above.
        if (!BrowserConfig.useSystemWebView) {
            WebExtensionToolbarFeature webExtensionToolbarFeature = new WebExtensionToolbarFeature(toolbar, BrowserComponents.instance.getStore());
            webExtensionWrapper.set(webExtensionToolbarFeature, this, view);
        }

        // ensureInitialTab needs the toolbar found above, and createMessageHandler must run before
        // any long press, since onCreateContextMenu uses messageHandler.
        ensureInitialTab();
        createMessageHandler();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before webView is refreshed. On the first resume webView is still null, so
        // getCurrentUrl gives an empty string, no load-complete task is scheduled, and only
        // LoadPageTask starts.
        startPageTasks();
        // Requires engineView to be a SystemEngineView with an engine session, since webViewOf
        // casts it and reads the session's WebView.
        webView = webViewOf(engineView);
        // A null session means the selected session is used, and false lets a stored per-session
        // desktop entry override the global flag.
        setupWebView(null, false);
    }

    @Override
    public void onPause() {
        // Leaves fullscreen for the selected session so a paused activity does not come back still
        // in fullscreen.
        BrowserComponents.instance.getSessionUseCases().getExitFullscreen().invoke(BrowserComponents.instance.getSessionManager().getSelectedSession());
        super.onPause();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPip) {
        Session session = components.getSessionManager().getSelectedSession();
        boolean inFullScreen = session != null && session.getFullScreenMode();

        // Only the case of leaving picture-in-picture while the session is in fullscreen does
        // anything; entering PiP, or leaving it outside fullscreen, is ignored.
        if (isInPip || !inFullScreen) {
        } else {
            // If we are in fullscreen browsing and exiting PIP we need to exit fullscreen
            onBackPressed();
            // After the back press has been offered to the features, the window flags and toolbar
            // are restored directly as well.
            setFullScreen(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // withFeature runs the event only when a PromptFeature is currently set, so results that
        // arrive after the view is gone are dropped.
        promptWrapper.withFeature(new ActivityResultEvent(requestCode, resultCode, data));
    }

    @Override
    public boolean onHomePressed() {
        return false;
    }

    /**
     * Casts to SystemEngineView, so it only works with the system engine and an engine session
     * that is already attached.
     */
    public static WebView webViewOf(EngineView engineView) {
        return ((SystemEngineView) engineView).getSession$browser_engine_system_release().getWebView();
    }

    @Override
    public boolean onBackPressed() {
        // Loading stops before any feature is asked, so a back press always halts the current load
        // even when a feature then consumes it.
        webView.stopLoading();
        boolean handled = false;

        // The or-expression short-circuits: once one wrapper returns true, later wrappers are not
        // asked. For example, if full screen handles the press, find in page, toolbar and session
        // never see it.
        for (int i = 0; i < featureWrappers.size(); i++) {
            if (featureWrappers.get(i) != null) {
                handled = handled || featureWrappers.get(i).onBackPressed();
            }
        }

        // When no feature handled it, the selected session is closed if it is the invisible one,
        // or its parent is reselected if it has one; this assumes a session is selected.
        if (!handled) {
            Session session = BrowserComponents.instance.getSessionManager().getSelectedSession();

            // The invisible session is removed and the activity finishes, yet this path still
            // returns false.
            if (session.getId().equals(BrowserCallbacks.invisibleSessionId)) {
                BrowserComponents.instance.getTabsUseCases().getRemoveTab().invoke(session);
                getActivity().finish();
            } else if (session.getHasParentSession()) {
                String sessionId = session.getParentId$browser_session_release();
                Session parentSession = BrowserComponents.instance.getSessionManager().findSessionById(sessionId);
                if (parentSession != null) {
                    BrowserComponents.instance.getSessionManager().select(parentSession);
                    // Starts a ResourceTask thread of type 1000 for the newly selected parent
                    // session.
                    startSessionTask(1000, null, null, false);
                    return true;
                }
            }
        } else {
            // After a feature consumed the press, clients and settings are applied again to the
            // current webView.
            setupWebView(null, false);
        }

        return handled;
    }

    /**
     * These static helpers hand fragment members and methods to task classes and to the static
     * nested clients, which hold the fragment only as a plain reference.
     */
    public static ArrayList allowedHostsOf(BrowserFragment browserFragment) {
        return browserFragment.allowedHosts;
    }

    public static void clearResourcesOf(BrowserFragment browserFragment) {
        browserFragment.clearResources();
    }

    public static void startPageTasksOf(BrowserFragment browserFragment) {
        browserFragment.startPageTasks();
    }

    public static String currentUrlOf(BrowserFragment browserFragment) {
        return browserFragment.getCurrentUrl();
    }

    public static RelativeLayout altWebViewLayoutOf(BrowserFragment browserFragment) {
        return browserFragment.altWebViewLayout;
    }

    public static void openInNewWindowOf(BrowserFragment browserFragment, String url, String referer) {
        browserFragment.openInNewWindow(url, referer);
    }

    /**
     * The referer is not used. The link is posted to the UI thread as a DownloadLinkAction, and
     * nothing happens when the fragment is detached.
     */
    public final void openInNewWindow(String url, String referer) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new DownloadLinkAction(this, url));
    }

    public void openBookmarks() {
        BrowserCallbacks.instance.openBookmarks();
    }

    public void openHistory() {
        BrowserCallbacks.instance.openHistory();
    }

    /**
     * With no sessions, a selected tab is added with an empty URL and its URL is then set to the
     * callbacks' home page. Otherwise the toolbar actions are invalidated so the tab counter and
     * other buttons redraw.
     */
    public void ensureInitialTab() {
        if (BrowserComponents.instance.getSessionManager().getSessions().size() == 0) {
            BrowserComponents.instance.getTabsUseCases().getAddTab().invoke("", true, false, null, EngineSession.LoadUrlFlags.Companion.none(), null, null).setUrl(BrowserCallbacks.instance.getHomePage());
            boolean initialTabFlag = StartupState.initialTabFlag;
        } else {
            toolbar.invalidateActions();
        }
    }

    public void openSettings() {
        BrowserCallbacks.instance.openSettings();
    }

    public void openHelp() {
        BrowserCallbacks.instance.openHelp();
    }

    public void exitBrowser() {
        BrowserCallbacks.instance.exitBrowser();
    }

    // Reports every clicked element's HTML to the JavaScript interface
    public void injectClickListener() {
        // Assigning document.body.onclick replaces any onclick handler the page had set on the
        // body. The script runs through a javascript: URL and calls processClick on the bridge
        // with the clicked element's outer HTML.
        if (webView != null) {
            try {
                String click = "javascript: document.body.onclick = function(e){" +
                        "    console.log('clicked: ' + e.target.outerHTML);" +
                        "    " + jsInterfaceName + ".processClick(e.target.outerHTML); " +
                        "};";
                webView.loadUrl(click);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Takes resourceLock so clearing cannot interleave with addResource. Because the tables are
     * static, this clears them for every fragment.
     */
    public final void clearResources() {
        synchronized (resourceLock) {
            resourceList.clear();
            resourceMap.clear();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void createMessageHandler() {
        // Handler is built with the constructor that binds the current thread's looper, which is
        // the UI thread here since onViewCreated calls it.
        messageHandler = new MessageHandler((BrowserCallbacks) getActivity(), this);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Undoes the registration made in setupWebView.
            unregisterForContextMenu(webView);
        }
        super.onDestroy();
    }

    /**
     * Each tap replaces whatever fragment is in drawer_layout with a fresh DrawerFragment.
     */
    public void showDrawer() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.drawer_layout, new DrawerFragment());
        transaction.commit();
    }

    /**
     * Three javascript: loads run in order: reset getIframeTags, define it, then pass its result
     * to the bridge's processIFrames.
     */
    public void requestIframes() {
        if (webView != null) {
            try {
                // Resetting first means that if the definition below fails, processIFrames still
                // receives null, and parseIframeInfo then returns an empty table.
                webView.loadUrl("javascript:window.getIframeTags = function ()  { return null }");
                // Each iframe contributes a [src, html] pair. For a cross-origin frame, reading
                // contentWindow.document throws after src was set, so its pair holds the src and
                // an empty HTML string. The pairs are returned as a JSON string.
                String thisString =
                        "javascript:window.getIframeTags = function ()  {" +
                                "   var framesInfo = [];" +
                                "   var counter = 0;" +
                                "   var iframes = document.getElementsByTagName('iframe');" +
                                "   for(i=0; i<iframes.length; i++) {" +
                                "    htmlContents = '';" +
                                "    src = '';" +
                                "    try {" +
                                "      src = iframes[i].src;" +
                                "      htmlContents = iframes[i].contentWindow.document.documentElement.innerHTML;" +
                                "      window.console.log('iframe ' + i + ', src: ' + iframes[i].src );" +
                                "      window.console.log('iframe ' + i + ', html: ' + iframes[i].contentWindow.document.documentElement.innerHTML );" +
                                "    } catch (ex) { }" +
                                "    framesInfo[counter] = [src, htmlContents];" +
                                "    counter++;" +
                                "   }" +
                                "   window.console.log('framesInfo count: ' + framesInfo.length);" +
                                "   var str = JSON.stringify(framesInfo);" +
                                "   window.console.log('Str: ' + str);" +
                                "   return str;" +
                                "  } ";

                // Defines the function in the page's window so the next load can call it.
                webView.loadUrl(thisString);
                String iframeProcess =
                        "javascript:window. " + jsInterfaceName + ".processIFrames( window.getIframeTags() ); ";
                // Passes the JSON string to processIFrames on JsBridge, which parses it off the UI
                // thread.
                webView.loadUrl(iframeProcess);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A load-complete task with timeout 0 is scheduled only when a URL is known. LoadPageTask
     * always starts on its own thread.
     */
    public final void startPageTasks() {
        String url = getCurrentUrl();
        if (!url.equals("")) {
            scheduleLoadComplete(url, 0);
        }
        Thread loadThread = new Thread(new LoadPageTask(this));
        loadThread.start();
    }

    public boolean isJavaScriptEnabled() {
        return BrowserCallbacks.instance.isJavaScriptEnabled();
    }

    public boolean isPopupsAllowed() {
        return BrowserCallbacks.instance.isPopupsAllowed();
    }

    public void openDownloads() {
        BrowserCallbacks.instance.openDownloads();
    }

    /**
     * capture only starts a ClearCacheTask thread.
     */
    public static void captureThumbnailOf(BrowserFragment browserFragment) {
        browserFragment.thumbnailsFeature.capture();
    }

    /**
     * Everything below applies only when the system WebView is in use; with another engine the
     * call just clears firstLoad.
     */
    public void setupWebView(Session customSession, boolean defaultAgent) {
        if (BrowserConfig.useSystemWebView) {
            // The tag key is a string resource id. A WebView that already has a holder reuses it,
            // so clients installed by an earlier fragment are re-attached to this one.
            if (webView.getTag(R.string.webBrowser) == null) {
                clientHolder = new ClientHolder();
                webView.setTag(R.string.webBrowser, clientHolder);
            } else {
                clientHolder = (ClientHolder) webView.getTag(R.string.webBrowser);
            }

            boolean hasInterface = false;
            // An existing bridge is pointed at this fragment and activity; hasInterface then stops
            // the interface from being removed and added again below.
            if (clientHolder.jsBridge != null) {
                clientHolder.jsBridge.attach((BrowserCallbacks) getActivity(), this);
                hasInterface = true;
            }

            WebView webView = this.webView;
            WebViewClient existingClient;
            try {
                // WebViewCompat reads the current client where the WebView build supports it;
                // otherwise, or on any exception, the value stays null for the fallback.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_CLIENT)) {
                    existingClient = WebViewCompat.getWebViewClient(webView);
                } else {
                    existingClient = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                existingClient = null;
            }
            if (existingClient == null) {
                // Fall back to reading the client from the WebView internals
                try {
                    Field f;
                    // Walks the WebView's private fields mProvider, then mContentsClientAdapter,
                    // then mWebViewClient. If any field is missing the exception is printed and
                    // the client stays null.
                    f = WebView.class.getDeclaredField("mProvider");
                    f.setAccessible(true);
                    Object webViewProvider = f.get(webView);
                    f = webViewProvider.getClass().getDeclaredField("mContentsClientAdapter");
                    f.setAccessible(true);
                    Object contentsClientAdapter = f.get(webViewProvider);
                    f = contentsClientAdapter.getClass().getDeclaredField("mWebViewClient");
                    f.setAccessible(true);
                    existingClient = (WebViewClient) f.get(contentsClientAdapter);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // With no client found by either route, onPageStarted and onPageFinished fall back to
            // scheduled load-complete checks.
            if (existingClient == null) {
                webViewClientUnavailable = true;
            }

            // If our PageWebViewClient is already installed it is only re-attached. Otherwise the
            // found client is saved as the original and our client wraps it. Without this check
            // the holder's original could point at a PageWebViewClient whose forwarding reads the
            // same holder, so it would call itself without end.
            if ((existingClient != null) && (existingClient instanceof PageWebViewClient)) {
                if (clientHolder.pageClient != null) {
                    clientHolder.pageClient.attach((BrowserCallbacks) getActivity(), this);
                }
            } else {
                // May be null, and every forwarding method checks for that before calling through.
                clientHolder.originalPageClient = existingClient;
                clientHolder.pageClient = new PageWebViewClient((BrowserCallbacks) getActivity(), this);
                webView.setWebViewClient(clientHolder.pageClient);
            }

            // The download listener is created once per holder; later setups only point it at the
            // current fragment.
            if (clientHolder.downloadHandler == null) {
                clientHolder.downloadHandler = new DownloadHandler((BrowserCallbacks) getActivity(), this);
                webView.setDownloadListener(clientHolder.downloadHandler);
            } else {
                clientHolder.downloadHandler.attach((BrowserCallbacks) getActivity(), this);
            }

            WebChromeClient existingChromeClient;
            try {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_CHROME_CLIENT)) {
                    // Same two-step lookup as for the page client, ending at the mWebChromeClient
                    // field.
                    existingChromeClient = WebViewCompat.getWebChromeClient(webView);
                } else {
                    existingChromeClient = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                existingChromeClient = null;
            }
            if (existingChromeClient == null) {
                // Fall back to reading the client from the WebView internals
                try {
                    Field f;
                    f = WebView.class.getDeclaredField("mProvider");
                    f.setAccessible(true);
                    Object webViewProvider = f.get(webView);
                    f = webViewProvider.getClass().getDeclaredField("mContentsClientAdapter");
                    f.setAccessible(true);
                    Object contentsClientAdapter = f.get(webViewProvider);
                    f = contentsClientAdapter.getClass().getDeclaredField("mWebChromeClient");
                    f.setAccessible(true);
                    existingChromeClient = (WebChromeClient) f.get(contentsClientAdapter);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Same wrap-once rule as the page client: only a client that is not already a
            // PageChromeClient is saved as the original and wrapped.
            if ((existingChromeClient != null) && (existingChromeClient instanceof PageChromeClient)) {
                if (clientHolder.chromeClient != null) {
                    clientHolder.chromeClient.attach((BrowserCallbacks) getActivity(), this);
                }
            } else {
                clientHolder.originalChromeClient = existingChromeClient;
                clientHolder.chromeClient = new PageChromeClient((BrowserCallbacks) getActivity(), this);
                webView.setWebChromeClient(clientHolder.chromeClient);
            }

            // Settings are applied before the JavaScript interface is added, and onPageStarted
            // applies them again on every navigation.
            applyWebSettings(webView);

            // Removes any interface under the same name before adding the new bridge. An interface
            // added this way becomes visible to page scripts after the next page load.
            if (!hasInterface) {
                webView.removeJavascriptInterface(jsInterfaceName);
                clientHolder.jsBridge = new JsBridge((BrowserCallbacks) getActivity(), this);
                this.webView.addJavascriptInterface(clientHolder.jsBridge, jsInterfaceName);
            }

            // Without this registration, long presses on the WebView would never reach
            // onCreateContextMenu.
            registerForContextMenu(webView);

            Settings settings = BrowserComponents.instance.engine.getSettings();

            // Captures the WebView's user agent once, before any desktop agent has been applied,
            // so later calls can restore it. It is kept in a static field on BrowserComponents.
            if (BrowserComponents.defaultUserAgent == null) {
                BrowserComponents.defaultUserAgent = webView.getSettings().getUserAgentString();
            }

            // The global desktop flag is read up front but only used when no per-session entry
            // applies.
            boolean desktopMode = BrowserCallbacks.instance.isDesktopMode();
            boolean loadPage = false;
            Session session2 = customSession;
            if (session2 == null) {
                session2 = BrowserComponents.instance.getSessionManager().getSelectedSession();
            }

            HashMap<String, UrlUtils.DesktopModeEntry> agentMap;
            agentMap = BrowserCallbacks.instance.getDesktopModeMap();
            Boolean defaultDesktopMode = null;
            // A stored per-session entry is used only when defaultAgent is false and the map has
            // the session's id. For example, a session whose entry says desktop gets
            // BrowserConfig.desktopUserAgent; if the WebView already has that agent, loadPage
            // stays false and no reload happens.
            if ((defaultAgent == false) && (session2 != null) && agentMap.containsKey(session2.getId())) {
                defaultDesktopMode = agentMap.get(session2.getId()).desktopMode;
            }

            // A per-session choice always wins over the global flag and is not written back to the
            // map.
            if (defaultDesktopMode != null) {
                if (defaultDesktopMode == true) {
                    String userAgent;

                    userAgent = BrowserConfig.desktopUserAgent;
                    if (webView.getSettings().getUserAgentString().equals(userAgent)) {
                    } else {
                        webView.getSettings().setUserAgentString(userAgent);
                        loadPage = true;
                    }
                } else {
                    if (webView.getSettings().getUserAgentString().equals(BrowserComponents.defaultUserAgent)) {
                    } else {
                        webView.getSettings().setUserAgentString(BrowserComponents.defaultUserAgent);
                        loadPage = true;
                    }
                }
            } else {
                // The global path acts only when the flag changed since the last apply. For
                // example, with lastDesktopMode false and desktop mode now on, the engine settings
                // and the WebView both get the desktop agent, the page reloads, a true entry is
                // saved for the session, and lastDesktopMode becomes true; the next call with the
                // same flag skips this block.
                if (lastDesktopMode != desktopMode) {
                    String userAgent;
                    if (desktopMode) {
                        userAgent = BrowserConfig.desktopUserAgent;
                        settings.setUserAgentString(userAgent);
                        if (webView.getSettings().getUserAgentString().equals(userAgent)) {
                        } else {
                            webView.getSettings().setUserAgentString(userAgent);
                            loadPage = true;
                        }
                    } else {
                        settings.setUserAgentString("");
                        if (webView.getSettings().getUserAgentString().equals(BrowserComponents.defaultUserAgent)) {
                        } else {
                            webView.getSettings().setUserAgentString(BrowserComponents.defaultUserAgent);
                            loadPage = true;
                        }
                    }

                    // Needs a non-null session, since saveDesktopMode reads its id.
                    saveDesktopMode(session2, desktopMode);
                    lastDesktopMode = BrowserCallbacks.instance.isDesktopMode();
                }
            }

            // The scale and viewport follow the agent string actually set, not the flags: a
            // desktop agent gets initial scale 110 with wide viewport off, a mobile one gets 100
            // with wide viewport on.
            if (isDesktopUserAgent()) {
                webView.setInitialScale(110);
                webView.getSettings().setUseWideViewPort(false);
            } else {
                webView.setInitialScale(100);
                webView.getSettings().setUseWideViewPort(true);
            }

            // Stopping, clearing the cache and reloading makes the page fetch again under the new
            // user agent rather than showing copies fetched under the old one.
            if (loadPage) {
                webView.stopLoading();
                webView.clearCache(true);
                webView.reload();
            }

            // Later calls only resume the WebView's timers and the WebView itself, then return
            // before the state restore below.
            if (!firstLoad) {
                webView.resumeTimers();
                webView.onResume();
                return;
            }

            // Restoring the cache is keyed by the browser Session that owns the engine session; if
            // none is found, the lookup throws and the catch skips the restore.
            Session session = BrowserComponents.findSession(((SystemEngineView) engineView).getSession$browser_engine_system_release());

            try {
                // loadCachedState returns null when no cache file exists, and that null is still
                // handed to SaveSessionStateTask on the UI thread.
                Bundle cachedState = loadCachedState(session.getId());
                getActivity().runOnUiThread(new SaveSessionStateTask(this, cachedState));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Reached on the first system-WebView setup and on every non-system call, since later
        // system-WebView calls return early.
        firstLoad = false;
    }

    /**
     * Returns true when there is no WebView yet. Otherwise any agent containing "Mobile" or
     * "Android" counts as mobile, so only an agent lacking both is treated as desktop.
     */
    public boolean isDesktopUserAgent() {
        if (webView == null) {
            return true;
        }
        String userAgent = webView.getSettings().getUserAgentString();
        return !userAgent.contains("Mobile") && !userAgent.contains("Android");
    }

    /**
     * Rebuilds the map from scratch, keeping only entries for sessions that still exist, then puts
     * an entry for the given session. For example, a map with entries for A, B and C and open
     * sessions A and C becomes A and C plus the given session's entry.
     */
    public void saveDesktopMode(Session session, boolean isDesktopMode) {

        List<Session> sessions = BrowserComponents.instance.getSessionManager().getSessions();
        HashMap<String, UrlUtils.DesktopModeEntry> agent;

        agent = BrowserCallbacks.instance.getDesktopModeMap();
        HashMap<String, UrlUtils.DesktopModeEntry> newAgent = new HashMap<String, UrlUtils.DesktopModeEntry>();

        // Pruning here drops entries for closed sessions, so the stored map does not grow with
        // every tab ever opened.
        for (Session exSession : sessions) {
            if (agent.containsKey(exSession.getId())) {
                newAgent.put(exSession.getId(), agent.get(exSession.getId()));
            }
        }

        boolean desktopModeForSession = isDesktopMode;

        // Replaces any earlier entry for this session.
        newAgent.put(session.getId(), new UrlUtils.DesktopModeEntry(session.getId(), desktopModeForSession));

        BrowserCallbacks.instance.setDesktopModeMap(newAgent);
    }

    public void blockUrl(String url, String referer, boolean isForLink) {
        BrowserCallbacks.instance.blockUrl(url, referer, isForLink);
    }

    public void handleDownload(DownloadState downloadState, String defaultFileName) {
        downloadState.getUrl();
    }

    public void handleImageUrl(String imageUrl) {
        BrowserCallbacks.instance.handleImageUrl(imageUrl);
    }

    /**
     * Runs on every setupWebView and every page start, so changes in the callbacks' image,
     * JavaScript, popup and cookie switches reach the WebView on the next navigation.
     */
    public final void applyWebSettings(WebView webView) {
        blockNetworkImages = BrowserCallbacks.instance.isImageBlockingEnabled();
        webView.getSettings().setBlockNetworkImage(blockNetworkImages);

        // Allow hitting links
        webView.setClickable(true);
        // Allow zooming
        webView.getSettings().setBuiltInZoomControls(true);

        // Enable Javascript
        webView.getSettings().setJavaScriptEnabled(isJavaScriptEnabled());
        boolean allowPopupsFromWebpage = isPopupsAllowed();
        // Multiple-window support is always on so that onCreateWindow gets called; only automatic
        // window opening by scripts follows the popup setting.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(allowPopupsFromWebpage);

        // The callbacks refresh their settings before the cookie switches are read below.
        BrowserCallbacks.instance.refreshSettings();

        boolean acceptCookies = BrowserCallbacks.instance.isCookiesEnabled();
        boolean acceptThird = BrowserCallbacks.instance.isThirdPartyCookiesEnabled();
        CookieSettings.ensureInitialized();
        CookieManager.getInstance().setAcceptCookie(acceptCookies);
        try {
            CookieSettings.ensureInitialized();
            // Third-party cookies are accepted only when both switches are on; for example,
            // cookies off with third-party on still gives false. An exception here is printed and
            // the remaining settings still apply.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, acceptCookies && acceptThird);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Zooming
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
    }

    /**
     * Never returns null: a missing WebView or a WebView with no URL both give an empty string.
     */
    public final String getCurrentUrl() {
        String url = null;
        if (webView != null) {
            url = webView.getUrl();
        }
        if (url == null) {
            url = "";
        }
        return url;
    }

    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View v,
                                    android.view.ContextMenu.ContextMenuInfo menuInfo) {
        // The hit test describes the element under the last touch, and its type decides which
        // items the menu gets.
        WebView.HitTestResult result = webView.getHitTestResult();
        // One listener serves every item and carries this hit result, so clicks come back to
        // handleContextMenuItem with it.
        ContextMenuItemListener listener = new ContextMenuItemListener(this, result);

        //the following steps are need to handle
        //links that open in new window (type=7), and
        //images that are links that open in new window (type=8)
        contextLinkUrl = null;
        contextImageUrl = null;
        // Image hits store the image URL and show it as the menu title. For an image inside a
        // link, the hit result's extra is the image, not the link.
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            contextImageUrl = result.getExtra();
            menu.setHeaderTitle(result.getExtra());

            if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                HashMap<String, String> hrefMap = new HashMap<>();
                // For an image link, requestFocusNodeHref asks the WebView to send the link into
                // the message data under "url". MessageHandler then stores it into contextLinkUrl,
                // so the link arrives after the menu is built.
                Message newMsg = messageHandler.obtainMessage(BrowserConfig.focusNodeHrefMessage, 99, 0, hrefMap);
                webView.requestFocusNodeHref(newMsg);
                menu.add(0, saveLinkMenuId, 0, getString(app.shared.core.res.R.string.SaveLinkAs)).setOnMenuItemClickListener(listener);
            }

            menu.add(0, saveImageMenuId, 0, getString(app.shared.core.res.R.string.saveImage)).setOnMenuItemClickListener(listener);

            // In this branch, only an image link can pass the type test, and only when the
            // get-files option is enabled.
            if (DownloadConfig.getFilesOptionEnabled && (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                    result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                menu.add(0, getFilesMenuId, 0, getString(app.shared.core.res.R.string.getFilesFromLink)).setOnMenuItemClickListener(listener);
            }

            if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                menu.add(0, openLinkInNewWindowMenuId, 0, getString(app.shared.core.res.R.string.openLinkInNewWindow)).setOnMenuItemClickListener(listener);
            }

            menu.add(0, openImageInNewWindowMenuId, 0, getString(app.shared.core.res.R.string.openLinkInNewWindow) + " (" + getString(app.shared.core.res.R.string.Image) + ")").setOnMenuItemClickListener(listener);
            if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                menu.add(0, shareLinkMenuId, 0, getString(app.shared.core.res.R.string.shareLink)).setOnMenuItemClickListener(listener);
            }

            menu.add(0, shareImageMenuId, 0, getString(app.shared.core.res.R.string.shareImageLink)).setOnMenuItemClickListener(listener);

        } else if (result.getType() == WebView.HitTestResult.ANCHOR_TYPE || result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            contextLinkUrl = result.getExtra();
            menu.setHeaderTitle(result.getExtra());
            menu.add(0, saveLinkMenuId, 0, getString(app.shared.core.res.R.string.SaveLinkAs)).setOnMenuItemClickListener(listener);

            if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                    result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                menu.add(0, getFilesMenuId, 0, getString(app.shared.core.res.R.string.getFilesFromLink)).setOnMenuItemClickListener(listener);
            }

            menu.add(0, openLinkInNewWindowMenuId, 0, getString(app.shared.core.res.R.string.openLinkInNewWindow)).setOnMenuItemClickListener(listener);
        } else if (result.getType() == WebView.HitTestResult.UNKNOWN_TYPE &&
                (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                        result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
            menu.add(0, getFilesMenuId, 0, getString(app.shared.core.res.R.string.getFilesFromLink)).setOnMenuItemClickListener(listener);
        }

        // These shared items follow the type-specific ones. For example, an image link ends up
        // with save link, save image, optional get files, open link, open image, share link, share
        // image, bookmark link, bookmark image, block link and block image.
        if ((result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
            menu.add(0, bookmarkLinkMenuId, 0, getString(app.shared.core.res.R.string.addLinksToBookmarks)).setOnMenuItemClickListener(listener).setIcon(R.drawable.ic_menu_bookmark_add);
        }

        if ((result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
                result.getType() == WebView.HitTestResult.IMAGE_TYPE)) {
            menu.add(0, bookmarkImageMenuId, 0, getString(app.shared.core.res.R.string.addImageToBookmarks)).setOnMenuItemClickListener(listener);
        }

        if ((result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
            menu.add(0, blockLinkMenuId, 0, getString(app.shared.core.res.R.string.BlockLink)).setOnMenuItemClickListener(listener);
        }

        if ((result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
                result.getType() == WebView.HitTestResult.IMAGE_TYPE)) {
            menu.add(0, blockImageMenuId, 0, getString(app.shared.core.res.R.string.BlockImage)).setOnMenuItemClickListener(listener);
        }

        // A long press in a text field adds no items and calls UrlUtils.showSettings instead.
        if (result.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE) {
            UrlUtils.showSettings((Context) getActivity());
        }
    }

    /**
     * Dispatches on the item id and acts on the URLs saved when the menu was built, not on the
     * passed hit result.
     */
    public final void handleContextMenuItem(WebView.HitTestResult result, MenuItem item) {
        if (item.getItemId() == saveImageMenuId) {
            // The download gets the current page as referer, plus the WebView's current user agent
            // and page title.
            if (contextImageUrl != null && UrlUtils.isValidUrl(getActivity(), contextImageUrl, false)) {
                BrowserCallbacks.instance.startDownload(contextImageUrl, false, "", getCurrentUrl(), webView.getSettings().getUserAgentString(), webView.getTitle(), null);
            } else {
                DialogUtils.showAlert(getActivity(), getActivity().getString(app.shared.core.res.R.string.couldNotDetectUrl));
            }
        } else if (item.getItemId() == saveLinkMenuId) {
            if (contextLinkUrl != null && UrlUtils.isValidUrl(getActivity(), contextLinkUrl, false)) {
                BrowserCallbacks.instance.startDownload(contextLinkUrl, false, "", getCurrentUrl(), webView.getSettings().getUserAgentString(), webView.getTitle(), null);
            } else {
                // With no usable link, it falls back to saving the current page itself, with the
                // second argument set to true.
                if (UrlUtils.isValidUrl(getActivity(), getCurrentUrl(), false)) {
                    BrowserCallbacks.instance.startDownload(getCurrentUrl(), true, "", getCurrentUrl(), webView.getSettings().getUserAgentString(), webView.getTitle(), null);
                } else {
                    DialogUtils.showAlert(getActivity(), getActivity().getString(app.shared.core.res.R.string.couldNotDetectUrl));
                }
            }
        } else if (item.getItemId() == copyLinkMenuId || item.getItemId() == copyImageMenuId) {
            // Copy is refused when either saved URL is a YouTube URL. The copy runs later on the
            // UI thread, but the toast is shown right away.
            if (!UrlUtils.isYouTubeUrl(contextLinkUrl) && !UrlUtils.isYouTubeUrl(contextImageUrl)) {
                if (item.getItemId() == copyLinkMenuId) {
                    getActivity().runOnUiThread(new CopyTextAction(this, contextLinkUrl));
                } else if (item.getItemId() == copyImageMenuId) {
                    getActivity().runOnUiThread(new CopyTextAction(this, contextImageUrl));
                }
                // The early return skips the refusal alert that follows.
                DialogUtils.showToast(getActivity(), getActivity().getString(app.shared.core.res.R.string.textCopiedToClipboard));
                return;
            }
            DialogUtils.showAlert(getActivity(), getActivity().getString(app.shared.core.res.R.string.DownloadingYouTubeNotAllowed));
        } else if (item.getItemId() == shareLinkMenuId) {
            if (!UrlUtils.isYouTubeUrl(contextLinkUrl) && !UrlUtils.isYouTubeUrl(contextImageUrl)) {
                // Sharing a link only requires it to be non-null, while sharing an image also
                // requires a valid URL.
                if (contextLinkUrl != null) {
                    FileUtils.share(getActivity(), contextLinkUrl, ShareUtils.getMimeType(contextLinkUrl));
                    return;
                }
                DialogUtils.showToast(getActivity(), getString(app.shared.core.res.R.string.failureShareLink));
                return;
            }
            DialogUtils.showAlert(getActivity(), getActivity().getString(app.shared.core.res.R.string.DownloadingYouTubeNotAllowed));
        } else if (item.getItemId() == shareImageMenuId) {
            if (!UrlUtils.isYouTubeUrl(contextLinkUrl) && !UrlUtils.isYouTubeUrl(contextImageUrl)) {
                if (contextImageUrl != null && UrlUtils.isValidUrl(getActivity(), contextImageUrl, false)) {
                    FileUtils.share(getActivity(), contextImageUrl, ShareUtils.getMimeType(contextImageUrl));
                    return;
                }
                DialogUtils.showToast(getActivity(), getString(app.shared.core.res.R.string.failureShareImage));
                return;
            }
            DialogUtils.showAlert(getActivity(), getActivity().getString(app.shared.core.res.R.string.DownloadingYouTubeNotAllowed));
        } else if (item.getItemId() == bookmarkLinkMenuId) {
            if (contextLinkUrl != null && UrlUtils.isValidUrl(getActivity(), contextLinkUrl, false)) {
                Uri uri = Uri.parse(contextLinkUrl);
                String host = uri.getHost();
                String iconName = host == null ? "" : (uri.getPort() > 0 ? host + ":" + uri.getPort() : host).hashCode() + ".png";
                BrowserCallbacks.instance.addBookmark(getTitleFor(contextLinkUrl, "Link"), contextLinkUrl, iconName, null, 1, false);
            } else {
                DialogUtils.showToast(getActivity(), getString(app.shared.core.res.R.string.failureBookmarkLink));
            }
        } else if (item.getItemId() == bookmarkImageMenuId) {
            if (contextImageUrl != null && UrlUtils.isValidUrl(getActivity(), contextImageUrl, false)) {
                Uri uri = Uri.parse(contextImageUrl);
                String host = uri.getHost();
                String iconName = host == null ? "" : (uri.getPort() > 0 ? host + ":" + uri.getPort() : host).hashCode() + ".png";
                BrowserCallbacks.instance.addBookmark(getTitleFor(contextImageUrl, "Image"), contextImageUrl, iconName, null, 1, false);
            } else {
                DialogUtils.showToast(getActivity(), getString(app.shared.core.res.R.string.failureBookmarkImage));
            }
        } else if (item.getItemId() == blockLinkMenuId) {
            // The link URL is passed as both URL and referer, with the link flag set; the host and
            // port computed above are not passed on.
            if (contextLinkUrl != null && UrlUtils.isValidUrl(getActivity(), contextLinkUrl, false)) {
                Uri uri = Uri.parse(contextLinkUrl);
                String host = uri.getHost();
                if (uri.getPort() > 0) {
                    String hostWithPort = host + ":" + uri.getPort();
                }
                String url = contextLinkUrl;
                BrowserCallbacks.instance.blockUrl(url, url, true);
            } else {
                DialogUtils.showToast(getActivity(), getString(app.shared.core.res.R.string.CouldNotBlockLink));
            }
        } else if (item.getItemId() == blockImageMenuId) {
            if (contextImageUrl != null && UrlUtils.isValidUrl(getActivity(), contextImageUrl, false)) {
                Uri uri = Uri.parse(contextImageUrl);
                String host = uri.getHost();
                if (uri.getPort() > 0) {
                    String hostWithPort = host + ":" + uri.getPort();
                }
                String url = contextImageUrl;
                BrowserCallbacks.instance.blockUrl(url, url, true);
            } else {
                DialogUtils.showToast(getActivity(), getString(app.shared.core.res.R.string.CouldNotBlockImage));
            }
        } else if (item.getItemId() == getFilesMenuId) {
            // Builds a DownloadState for the link with the Downloads directory, the current page
            // as referer and the current session's id, then hands it to downloadLinkedFiles. This
            // needs a current session.
            if (contextLinkUrl != null && UrlUtils.isValidUrl(getActivity(), contextLinkUrl, false)) {
                DownloadState state = new DownloadState(contextLinkUrl, "", "", Long.valueOf(0L), "",
                        Environment.DIRECTORY_DOWNLOADS, getCurrentUrl(), false, -1L, getCurrentSession().getId());
                BrowserCallbacks.instance.downloadLinkedFiles(state);
            } else {
                DialogUtils.showToast(getActivity(), getString(app.shared.core.res.R.string.failureGetURLPath));
            }
        } else if (item.getItemId() == openLinkInNewWindowMenuId) {
            openInNewWindow(contextLinkUrl, getCurrentUrl());
        } else if (item.getItemId() == openImageInNewWindowMenuId) {
            openInNewWindow(contextImageUrl, getCurrentUrl());
        } else if (item.getItemId() == settingsMenuId) {
            UrlUtils.showSettings((Context) getActivity());
        }
    }

    /**
     * A non-static inner class, so every entry keeps a reference to the fragment that created it.
     */
    public class DownloadEntry {
        public String title;
        public final boolean isPopupBlocked;
        public final String url;
        public final String mimeType;

        public DownloadEntry(String title, long fileLength, boolean isPopupBlocked, String url, String mimeType) {
            this.title = title;
            this.isPopupBlocked = isPopupBlocked;
            this.url = url;
            this.mimeType = mimeType;
        }
    }

    public void addBookmark(String url, String title, String filename, Bitmap favicon, int saveOption, boolean isUrlOnFile) {
        BrowserCallbacks.instance.addBookmark(url, title, filename, favicon, saveOption, isUrlOnFile);
    }

    public void addMediaUrl(String url, String referer, boolean isAudio) {
        BrowserCallbacks.instance.addMediaUrl(url, referer, isAudio);
    }

    public void handleUrl(String extra) {
        BrowserCallbacks.instance.handleUrl(extra);
    }

    /**
     * A static nested Handler that reaches the fragment through a strong field; handleMessage is
     * synchronized on the handler.
     */
    private static class MessageHandler extends Handler {
        public final BrowserFragment fragment;

        public MessageHandler(BrowserCallbacks activity, BrowserFragment browserFragment) {
            new WeakReference<>(activity);
            fragment = browserFragment;
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            Bundle msgData = msg.getData();

            Integer type = (Integer) msgData.get("message_type");
            // Only a message carrying a "url" value changes state; a focus-node message without
            // one leaves contextLinkUrl as it was.
            if (msg.what == BrowserConfig.focusNodeHrefMessage) {
                String url = (String) msgData.get("url");
                if (url != null) {
                    fragment.contextLinkUrl = url;
                }
            } else if (msg.what == BrowserConfig.openWindowMessage) {
                String url = (String) msgData.get("url");
                if (url != null) {
                    BrowserFragment.openInNewWindowOf(fragment, url, null);
                }
            }
        }
    }

    /**
     * The bundle is written by SaveSessionTask on a new thread for each call; onPageFinished calls
     * this on every completed page.
     */
    public void saveSessionState(Bundle savedInstanceState) {
        Thread cacheStateThread = new Thread(new SaveSessionTask(this, savedInstanceState));
        cacheStateThread.start();
    }

    /**
     * Reads from filesDir/sessionCache/<sessionId>.dat and returns null when the folder or the
     * file is missing. For example, session "s1" reads sessionCache/s1.dat.
     */
    public final Bundle loadCachedState(String sessionId) {
        File cacheFile = new File(getActivity().getFilesDir() + "/sessionCache");
        if (cacheFile.exists() == false) {
            return null;
        }
        // The session id becomes part of the file name as is.
        cacheFile = new File(cacheFile, sessionId + ".dat");
        if ((cacheFile.exists() == false)) {
            return null;
        }

        byte[] data = FileUtils.readBytes(cacheFile.getPath());
        Parcel p = Parcel.obtain();
        // The bytes must be a marshalled Parcel with a Bundle at its start; the position is reset
        // to 0 before reading, because unmarshall leaves it at the end.
        p.unmarshall(data, 0, data.length);
        p.setDataPosition(0);

        return p.readBundle();
    }

    /**
     * Maps the engine view's engine session back to its browser Session; the result can be null
     * when no session matches.
     */
    public Session getCurrentSession() {
        return BrowserComponents.findSession(((SystemEngineView) engineView).getSession$browser_engine_system_release());
    }

    /**
     * Each call starts a separate LoadCompleteTask thread, so repeated calls run side by side.
     */
    public final void scheduleLoadComplete(String message, int timeout) {
        Thread timeoutThread = new Thread(new LoadCompleteTask(this, timeout, message));
        timeoutThread.start();
    }

    /**
     * Falls back to the given default when the stored title is null, empty or has no dot. For
     * example, "photo" gives "Image" while "photo.jpg" is kept.
     */
    public final String getTitleFor(String url, String defaultName) {
        String name = BrowserCallbacks.instance.findTitle(url);
        if (name == null || name.equals("") || (name.contains(".") == false)) {
            name = defaultName;
        }
        return name;
    }

    /**
     * The WebView calls these JavaScript interface methods on its own background thread, so each
     * one posts its UI work with runOnUiThread. Weak references keep the bridge, which the WebView
     * holds, from keeping the fragment and activity alive.
     */
    public static class JsBridge {
        public WeakReference<BrowserCallbacks> activityRef = null;
        public WeakReference<BrowserFragment> fragmentRef = null;

        public JsBridge(BrowserCallbacks activity, BrowserFragment fragment) {
            attach(activity, fragment);
        }

        public void attach(BrowserCallbacks activity, BrowserFragment fragment) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @JavascriptInterface
        public void processHTML(final String html) {
            // The HTML is stored before the task is posted so ProcessHtmlTask can read it from the
            // fragment.
            fragmentRef.get().pageHtml = html;

            try {
                activityRef.get().runOnUiThread(new ProcessHtmlTask(this));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void processClick(final String html) {
            // Unlike processHTML, nothing catches a failure here, so a cleared activity reference
            // throws on the bridge thread.
            activityRef.get().runOnUiThread(new ProcessClickTask(this, html));
        }

        @JavascriptInterface
        public void processIFrames(final String html) {
            // The JSON is parsed on the bridge thread and only the finished table is handed on,
            // through the task posted next.
            fragmentRef.get().iframeInfo = BrowserFragment.parseIframeInfoOf(fragmentRef.get(), html);
            activityRef.get().runOnUiThread(new ProcessIframesTask(this));
        }
    }

    /**
     * Expects a JSON array of two-element arrays, source then HTML. A later entry with the same
     * source overwrites an earlier one. Any parse or cast error stops the loop and keeps the
     * entries added so far.
     */
    public final Hashtable<String, String> parseIframeInfo(String html) {
        Hashtable<String, String> retrunTable = new Hashtable<String, String>();

        if (html != null) {
            try {
                JSONArray jArr = new JSONArray(html);

                for (int i = 0; i < jArr.length(); i++) {
                    JSONArray iframeInfo = (JSONArray) jArr.get(i);

                    // A JSON null, or a value that is not a string, fails the cast and ends
                    // parsing through the catch.
                    retrunTable.put((String) iframeInfo.get(0), (String) iframeInfo.get(1));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return retrunTable;
    }

    /**
     * The flag is set before the script is injected, so by the time sendPageResources runs it
     * knows whether this fetch was manual.
     */
    public void requestPageHtml(boolean isManual) {
        if (webView != null) {
            fetchHtmlOnLoad = isManual;
            try {
                // Sends innerHTML of the html element, so the html tag itself is not part of the
                // text received.
                String jsString =
                        "javascript:window. " + jsInterfaceName +
                                ".processHTML(document.getElementsByTagName('html')[0].innerHTML);";

                webView.loadUrl(jsString);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Keeps the wrappers this class installed next to the clients they replaced; the originals
     * receive the callbacks the wrappers forward.
     */
    public static class ClientHolder {
        public PageWebViewClient pageClient;
        public WebViewClient originalPageClient;
        public PageChromeClient chromeClient;
        public WebChromeClient originalChromeClient;
        public DownloadHandler downloadHandler;
        public JsBridge jsBridge;
    }

    /**
     * Static with weak references so the WebView holding it does not keep the fragment alive.
     * Every callback assumes fragmentRef still resolves.
     */
    public static class PageWebViewClient extends WebViewClient {
        public WeakReference<BrowserCallbacks> activityRef = null;
        public WeakReference<BrowserFragment> fragmentRef = null;
        /**
         * Consulted in onReceivedSslError: a certificate CName mapped to a list containing the
         * current primary error lets the request proceed without a dialog.
         */
        public HashMap<String, ArrayList<Integer>> errorCount = new HashMap<String, ArrayList<Integer>>();

        public PageWebViewClient(BrowserCallbacks activity, BrowserFragment fragment) {
            attach(activity, fragment);
        }

        /**
         * Static accessors for task classes that need this client's references.
         */
        public static WeakReference clientFragmentRef(PageWebViewClient client) {
            return client.fragmentRef;
        }

        public static WeakReference clientActivityRef(PageWebViewClient client) {
            return client.activityRef;
        }

        public void attach(BrowserCallbacks activity, BrowserFragment fragment) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Returning true cancels the navigation, so a blocked URL never reaches the original
            // client.
            if (BrowserConfig.contentBlockingEnabled && BrowserCallbacks.instance.findBlockedUrl(url) != null) {
                return true;
            }

            // Unblocked navigations defer to the replaced client when there was one, so its
            // routing rules still apply.
            if (fragmentRef.get().clientHolder.originalPageClient != null) {
                return fragmentRef.get().clientHolder.originalPageClient.shouldOverrideUrlLoading(webView, url);
            } else {
                return super.shouldOverrideUrlLoading(webView, url);
            }
        }

        @RequiresApi(api = 24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // This variant shows the blocked URL in an alert when verbose debugging is on, then
            // cancels the navigation.
            if (BrowserConfig.contentBlockingEnabled) {
                String url = request.getUrl().toString();
                if (BrowserCallbacks.instance.findBlockedUrl(url) != null) {
                    if (DebugFlags.verbose) {
                        DialogUtils.showAlert(activityRef.get(), "Block Url: " + url);
                    }
                    return true;
                }
            }

            if (fragmentRef.get().clientHolder.originalPageClient != null) {
                return fragmentRef.get().clientHolder.originalPageClient.shouldOverrideUrlLoading(webView, request);
            } else {
                return super.shouldOverrideUrlLoading(webView, request);
            }
        }

        // Returns an empty response for URLs on the block list
        public WebResourceResponse interceptBlocked(String finalUrl) {
            // The match is recorded in the fragment's blockedUrls before the empty response is
            // built.
            String blockedUrl = BrowserCallbacks.instance.findBlockedUrl(finalUrl);
            WebResourceResponse response;

            if (blockedUrl != null) {
                fragmentRef.get().blockedUrls.put(blockedUrl, blockedUrl);
                // A non-null response stops the WebView from fetching the resource, and this one
                // has an empty MIME type, empty encoding and no data.
                response = new WebResourceResponse("", "", null);
            } else {
                response = null;
            }

            return response;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (BrowserConfig.contentBlockingEnabled) {
                WebResourceResponse response = interceptBlocked(url);
                if (response != null) {
                    return response;
                }
            }

            if (fragmentRef.get().clientHolder.originalPageClient != null) {
                return fragmentRef.get().clientHolder.originalPageClient.shouldInterceptRequest(view, url);
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The resource is recorded before the block check, so blocked resources still appear
            // in the resource tables. The WebView calls this on a background thread.
            BrowserFragment.onResourceRequestOf(fragmentRef.get(), view, request);
            if (BrowserConfig.contentBlockingEnabled) {
                String finalUrl = request.getUrl().toString();
                WebResourceResponse response = interceptBlocked(finalUrl);
                if (response != null) {
                    return response;
                }
            }

            if (fragmentRef.get().clientHolder.originalPageClient != null) {
                return fragmentRef.get().clientHolder.originalPageClient.shouldInterceptRequest(view, request);
            } else {
                return super.shouldInterceptRequest(view, request);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Passes a null referer and does not forward to the original client.
            BrowserFragment.onLoadResourceOf(fragmentRef.get(), view, url, null);
        }

        @Override
        @RequiresApi(api = 23)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors are only passed to the original client; without one they are ignored here.
            if (fragmentRef.get().clientHolder.originalPageClient != null) {
                fragmentRef.get().clientHolder.originalPageClient.onReceivedError(view, request, error);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (fragmentRef.get().clientHolder.originalPageClient != null) {
                fragmentRef.get().clientHolder.originalPageClient.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            if (fragmentRef.get().clientHolder.originalPageClient != null) {
                fragmentRef.get().clientHolder.originalPageClient.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            if (fragmentRef.get().clientHolder.originalPageClient != null) {
                fragmentRef.get().clientHolder.originalPageClient.onReceivedLoginRequest(view, realm, account, args);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // For a blocked URL the rest is skipped: no state save, no original callback, no
            // thumbnail.
            if (BrowserFragment.handleBlockedUrlOf(fragmentRef.get(), view, url)) {
                return;
            }

            // The WebView's state is saved into a fresh bundle on this thread, then written out on
            // a background thread.
            Bundle sessionStateBundle = new Bundle();
            view.saveState(sessionStateBundle);
            fragmentRef.get().saveSessionState(sessionStateBundle);

            if (fragmentRef.get().clientHolder.originalPageClient != null) {
                fragmentRef.get().clientHolder.originalPageClient.onPageFinished(view, url);
            }
            // Used when the original client could not be found, scheduling a load-complete task
            // with timeout 500.
            if (webViewClientUnavailable == true) {
                BrowserFragment.scheduleLoadCompleteOf(fragmentRef.get(), url, 500);
            }

            // The thumbnail task starts before the page-finished thread.
            BrowserFragment.captureThumbnailOf(fragmentRef.get());
            Thread finishedThread = new Thread(new PageFinishedTask(this, 0));
            finishedThread.start();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Per-page lists are cleared before the block check so the new page starts with no
            // allowed hosts and no recorded blocks.
            BrowserFragment.allowedHostsOf(fragmentRef.get()).clear();
            fragmentRef.get().blockedUrls.clear();

            if (BrowserFragment.handleBlockedUrlOf(fragmentRef.get(), view, url)) {
                return;
            }

            // Settings are applied again for every new page, then the original client is told
            // about the start.
            BrowserFragment.applyWebSettingsOf(fragmentRef.get(), view);

            if (fragmentRef.get().clientHolder.originalPageClient != null) {
                fragmentRef.get().clientHolder.originalPageClient.onPageStarted(view, url, favicon);
            }
            if (webViewClientUnavailable == true) {
                BrowserFragment.scheduleLoadCompleteOf(fragmentRef.get(), url, 500);
            }

            // Falls back to the URL when the page has no title yet.
            String title = view.getTitle();
            if (title == null) {
                title = url;
            }

            Thread startedThread = new Thread(new PageStartedTask(this, url, title));
            startedThread.start();

            // Clears the resource tables after PageStartedTask has already been started on its
            // thread.
            BrowserFragment.clearResourcesOf(fragmentRef.get());

            try {
                Activity activity = fragmentRef.get().getActivity();
                // The UI task is posted only while the fragment is attached; any exception is
                // printed.
                if (activity != null) {
                    activity.runOnUiThread(new PageStartedUiTask(this));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                                       final SslError error) {
            // Only a CName that is already listed, together with this exact primary error,
            // proceeds silently. For example, an entry for a name that lists
            // SslError.SSL_UNTRUSTED lets a later untrusted error for that name through. A listed
            // CName with a different error takes neither branch.
            if (errorCount.containsKey(error.getCertificate().getIssuedTo().getCName())) {
                if (errorCount.get(error.getCertificate().getIssuedTo().getCName()).contains(error.getPrimaryError())) {
                    handler.proceed();
                }
            } else {
                // Leave the page and let the user decide whether to proceed
                fragmentRef.get().webView.stopLoading();
                // The page is replaced with about:blank before the dialog appears, so nothing from
                // the failing site stays on screen.
                fragmentRef.get().webView.loadUrl("about:blank");

                String notice = activityRef.get().getResources().getString(R.string.mozac_browser_errorpages_security_ssl_message);
                // The list tags are removed from the resource string so the message shows as plain
                // lines in the dialog; the patterns contain no regex special characters.
                notice = notice.replaceAll("<ul>", "");
                notice = notice.replaceAll("<li>", "");
                notice = notice.replaceAll("</ul>", "");
                notice = notice.replaceAll("</li>", "");
                notice = notice.trim();

                SpannableString span2 = new SpannableString(error.toString());
                SpannableString span3 = new SpannableString(notice + "\n\n" + span2 + "\n\n"
                        + activityRef.get().getResources().getString(R.string.SSLErrorProceed));

                // The message joins the notice, the SslError text and the proceed question.
                // Proceed hands the error to SslErrorProceedListener; Cancel has no listener, so
                // the page stays on about:blank.
                DialogUtils.showDialog(
                        activityRef.get().getResources().getString(R.string.error),
                        span3,
                        activityRef.get(),
                        "Proceed",
                        new SslErrorProceedListener(this, error),
                        "Cancel",
                        null,
                        false,
                        -1);
            }
        }
    }

    /**
     * An inner class whose start and stop do nothing, so the wrapper lifecycle leaves it idle;
     * capture is called directly after each finished page.
     */
    public class EngineBrowserThumbnails implements LifecycleAwareFeature {

        public final BrowserStore store;
        public final EngineView engineView;

        public EngineBrowserThumbnails(
                Context context,
                EngineView engineView,
                BrowserStore store
        ) {
            this.store = store;
            this.engineView = engineView;
        }

        @Override
        public void start() {

        }

        @Override
        public void stop() {

        }

        /**
         * Each capture starts a separate ClearCacheTask thread.
         */
        public void capture() {
            Thread clearCacheMapThread = new Thread(new ClearCacheTask(this));
            clearCacheMapThread.start();
        }
    }

    /**
     * Handles popups itself and forwards every other callback to the saved original chrome client.
     * Without an original it returns false or null, leaving the WebView's default behavior in
     * place.
     */
    public static class PageChromeClient extends WebChromeClient {
        public WeakReference<BrowserCallbacks> activityRef = null;
        public WeakReference<BrowserFragment> fragmentRef = null;

        public PageChromeClient(BrowserCallbacks activity, BrowserFragment fragment) {
            attach(activity, fragment);
        }

        public void attach(BrowserCallbacks activity, BrowserFragment fragment) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Static accessors let CreateWindowTask and the dialog listeners reach this client's
         * private logic and references.
         */
        public static boolean isThirdPartyFor(final PageChromeClient webClient, final String url) {
            return webClient.isThirdParty(url);
        }

        public static WeakReference activityRefOf(final PageChromeClient webClient) {
            return webClient.activityRef;
        }

        public static void showPopupChoiceFor(final PageChromeClient webClient, String url) {
            webClient.showPopupChoice(url);
        }

        public static WeakReference fragmentRefOf(final PageChromeClient webClient) {
            return webClient.fragmentRef;
        }

        public static boolean matchesAllowedHost(final PageChromeClient webClient, final String url) {
            boolean matches;
            ArrayList<String> hosts = BrowserFragment.allowedHostsOf(webClient.fragmentRef.get());

            for (String host : hosts) {
                // Containment in either direction also lets a short URL match a longer host
                // string.
                if (url.contains(host) || host.contains(url)) {
                    matches = true;
                    return matches;
                }
            }
            matches = false;
            return matches;
        }

        public static void openWindowFor(final PageChromeClient webClient, final Message resultMsg) {
            webClient.openWindow(resultMsg);
        }

        @Override
        public void onCloseWindow(WebView window) {
        }

        /**
         * Returns true at once, which tells the WebView a window will be supplied through
         * resultMsg later; CreateWindowTask decides on its own thread. The hit test is taken now,
         * while it still describes the element that was tapped.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            final WebView.HitTestResult result = view.getHitTestResult();
            try {
                Thread createWindowThread = new Thread(new CreateWindowTask(this, result, resultMsg));
                createWindowThread.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return true;
        }

        @Override
        public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
            // Without an original client this returns false, meaning no file chooser is shown by
            // this app.
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                return fragmentRef.get().clientHolder.originalChromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }
            return false;
        }

        public enum PopupChoice {Block, Allow, Prompt}

        // True when the url's host is unrelated to the current page's host
        public final boolean isThirdParty(final String url) {
            // Hosts count as related when either contains the other. For example,
            // "cdn.example.com" against page host "example.com" is first-party, while "other.net"
            // is third-party.
            try {
                String hostName = UrlUtils.getHost(url, 0);
                final String allowedHost = UrlUtils.getHost(BrowserFragment.pageUrlOf(fragmentRef.get()), 0);

                boolean foundMatch = hostName.contains(allowedHost);
                foundMatch = foundMatch || (allowedHost.contains(hostName));

                return !foundMatch;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Any failure while parsing either host treats the URL as third-party.
            return true;
        }

        public final void openWindow(final Message resultMsg) {
            try {
                // Constructs a view and adds it to the layout, so this must run on the UI thread.
                WebView newWebView = new WebView(activityRef.get());
                BrowserFragment.altWebViewLayoutOf(fragmentRef.get()).addView(newWebView);
                newWebView.setWebViewClient(new PopupWebViewClient(this));

                // Handing the new WebView to the transport and sending the message completes the
                // window request that onCreateWindow accepted.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public final void showPopupChoice(final String url) {
            String hostName;
            // The alert dialog theme is resolved so the views built below match the dialog's
            // styling.
            AlertDialog ad = new AlertDialog.Builder(activityRef.get()).create();
            ad.setTitle(R.string.BlockSite);

            TypedValue typedValue = new TypedValue();
            activityRef.get().getTheme().resolveAttribute(android.R.attr.alertDialogTheme, typedValue, false);
            try {
                hostName = UrlUtils.getHost(url, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
                // No dialog is shown when the host cannot be parsed.
                return;
            }

            String message = "The page is trying to open a new window. Do you want to continue?";
            message += "\n\n" + url;

            final CheckBox remember = new CheckBox(new ContextThemeWrapper(activityRef.get(), typedValue.data));
            remember.setPadding(10, 0, 10, 0);
            // The checkbox starts from the static default, so its state is shared across every
            // page.
            remember.setChecked(allowPopupsByDefault);

            LinearLayout nameParent = new LinearLayout(new ContextThemeWrapper(activityRef.get(), typedValue.data));

            nameParent.setOrientation(LinearLayout.VERTICAL);

            if (message != null) {
                TextView nameLabel = new TextView(new ContextThemeWrapper(activityRef.get(), typedValue.data));
                nameLabel.setPadding(20, 20, 20, 20);
                nameLabel.setText(message);
                nameLabel.setSingleLine(false);
                nameLabel.setMaxLines(5);
                nameParent.addView(nameLabel);
            }

            LinearLayout linearLayout3 = new LinearLayout(new ContextThemeWrapper(activityRef.get(), typedValue.data));
            linearLayout3.setGravity(Gravity.RIGHT);
            linearLayout3.setOrientation(LinearLayout.HORIZONTAL);

            TextView textViewRemember = new TextView(activityRef.get());
            textViewRemember.setText("Remember choice for this link");
            textViewRemember.setPadding(20, 20, 20, 20);
            textViewRemember.setEnabled(true);
            textViewRemember.setVisibility(View.VISIBLE);
            linearLayout3.addView(textViewRemember);
            linearLayout3.addView(remember);
            nameParent.addView(linearLayout3);

            ad.setView(nameParent);

            // Allow gets the URL, checkbox and host; Block gets the checkbox and host only.
            // Cancelling, including a tap outside, goes to PopupCancelListener.
            ad.setButton(DialogInterface.BUTTON_POSITIVE, "Allow", new AllowPopupListener(this, url, remember, hostName));
            ad.setButton(DialogInterface.BUTTON_NEGATIVE, "Block", new BlockSiteButtonListener(this, remember, hostName));
            ad.setOnCancelListener(new PopupCancelListener(this, ad));
            ad.setCanceledOnTouchOutside(true);
            ad.show();
        }

        /**
         * The callbacks from here on only forward to the original chrome client when one exists;
         * otherwise each does nothing or returns its default.
         */
        @Override
        public void getVisitedHistory(ValueCallback<String[]> callback) {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                fragmentRef.get().clientHolder.originalChromeClient.getVisitedHistory(callback);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                fragmentRef.get().clientHolder.originalChromeClient.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                fragmentRef.get().clientHolder.originalChromeClient.onConsoleMessage(message, lineNumber, sourceID);
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                return fragmentRef.get().clientHolder.originalChromeClient.onConsoleMessage(consoleMessage);
            }
            return false;
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                fragmentRef.get().clientHolder.originalChromeClient.onGeolocationPermissionsHidePrompt();
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                fragmentRef.get().clientHolder.originalChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        }

        @Override
        public void onHideCustomView() {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                fragmentRef.get().clientHolder.originalChromeClient.onHideCustomView();
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning false for JavaScript dialogs lets the WebView use its default handling
            // when no original client is present.
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                return fragmentRef.get().clientHolder.originalChromeClient.onJsAlert(view, url, message, result);
            }
            return false;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                return fragmentRef.get().clientHolder.originalChromeClient.onJsBeforeUnload(view, url, message, result);
            }
            return false;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                return fragmentRef.get().clientHolder.originalChromeClient.onJsConfirm(view, url, message, result);
            }
            return false;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                return fragmentRef.get().clientHolder.originalChromeClient.onJsPrompt(view, url, message, defaultValue, result);
            }
            return false;
        }

        @Override
        public boolean onJsTimeout() {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                return fragmentRef.get().clientHolder.originalChromeClient.onJsTimeout();
            }
            return false;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                fragmentRef.get().clientHolder.originalChromeClient.onPermissionRequest(request);
            }
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                fragmentRef.get().clientHolder.originalChromeClient.onPermissionRequestCanceled(request);
            }
        }

        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                fragmentRef.get().clientHolder.originalChromeClient.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                fragmentRef.get().clientHolder.originalChromeClient.onReceivedIcon(view, icon);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                fragmentRef.get().clientHolder.originalChromeClient.onReceivedTitle(view, title);
            }
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                fragmentRef.get().clientHolder.originalChromeClient.onReceivedTouchIconUrl(view, url, precomposed);
            }
        }

        @Override
        public void onRequestFocus(WebView view) {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                fragmentRef.get().clientHolder.originalChromeClient.onRequestFocus(view);
            }
        }

        @Nullable
        @Override
        public View getVideoLoadingProgressView() {
            // A null result means the WebView draws no custom loading view for video.
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                return fragmentRef.get().clientHolder.originalChromeClient.getVideoLoadingProgressView();
            }
            return null;
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                fragmentRef.get().clientHolder.originalChromeClient.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
            }
        }

        @Override
        @Nullable
        public Bitmap getDefaultVideoPoster() {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                return fragmentRef.get().clientHolder.originalChromeClient.getDefaultVideoPoster();
            }
            return null;
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                fragmentRef.get().clientHolder.originalChromeClient.onShowCustomView(view, requestedOrientation, callback);
            }
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if (fragmentRef.get().clientHolder.originalChromeClient != null) {
                fragmentRef.get().clientHolder.originalChromeClient.onShowCustomView(view, callback);
            }
        }
    }

    /**
     * The field holds the fragment, not a WebView, through a weak reference.
     */
    public static class DownloadHandler implements DownloadListener {
        public WeakReference<BrowserFragment> downloadWebView = null;

        public DownloadHandler(BrowserCallbacks activity, BrowserFragment fragment) {
            attach(activity, fragment);
        }

        public void attach(BrowserCallbacks activity, BrowserFragment fragment) {
            WeakReference<BrowserCallbacks> activityRef = new WeakReference<>(activity);
            this.downloadWebView = new WeakReference<>(fragment);
        }

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            // The user agent passed in is replaced with the WebView's current one, so downloads
            // use the desktop agent whenever it is set.
            userAgent = downloadWebView.get().webView.getSettings().getUserAgentString();
            String referer = BrowserFragment.currentUrlOf(downloadWebView.get());

            // Content disposition, MIME type and length are not passed on; the current page URL is
            // the referer.
            BrowserCallbacks.instance.startDownload(url, false, "", referer, userAgent, null, null);
        }
    }

    /**
     * More static helpers used by nested clients and tasks to call fragment methods.
     */
    public static String pageUrlOf(BrowserFragment browserFragment) {
        return browserFragment.getCurrentUrl();
    }

    public static void onResourceRequestOf(BrowserFragment browserFragment, WebView view, WebResourceRequest request) {
        browserFragment.onResourceRequest(view, request);
    }

    public static void onLoadResourceOf(BrowserFragment browserFragment, WebView view, String url, String referer) {
        browserFragment.onLoadResource(view, url, referer);
    }

    public static boolean handleBlockedUrlOf(BrowserFragment browserFragment, WebView view, String url) {
        return browserFragment.handleBlockedUrl(view, url);
    }

    public static void applyWebSettingsOf(BrowserFragment browserFragment, WebView view) {
        browserFragment.applyWebSettings(view);
    }

    public static void scheduleLoadCompleteOf(BrowserFragment browserFragment, String url, int timeout) {
        browserFragment.scheduleLoadComplete(url, timeout);
    }

    public static void cacheSessionStateOf(BrowserFragment browserFragment, String url, Bundle savedInstanceState) {
        browserFragment.cacheSessionState(url, savedInstanceState);
    }

    public static Hashtable parseIframeInfoOf(BrowserFragment browserFragment, String html) {
        return browserFragment.parseIframeInfo(html);
    }

    /**
     * Returns the value it stored so callers can use it inside an expression.
     */
    public static boolean setFetchHtmlOnLoad(BrowserFragment browserFragment, boolean fetchHtml) {
        browserFragment.fetchHtmlOnLoad = fetchHtml;
        return fetchHtml;
    }

    public static void addResourceOf(BrowserFragment browserFragment, String url, String referer) {
        browserFragment.addResource(url, referer);
    }

    public static void handleContextMenuItemOf(BrowserFragment browserFragment, WebView.HitTestResult result, MenuItem item) {
        browserFragment.handleContextMenuItem(result, item);
    }

    public static void startSessionTaskOf(BrowserFragment browserFragment, int type, String sessionId, Session session, boolean backForwardStack) {
        browserFragment.startSessionTask(type, sessionId, session, backForwardStack);
    }

    /**
     * SessionCacheTask runs the caching on its own thread.
     */
    public final void cacheSessionState(final String url, final Bundle savedInstaceState) {
        new Thread(new SessionCacheTask(this, url, savedInstaceState)).start();
    }

    public final void onLoadResource(final WebView view, final String url, final String referer) {
        // Resource scanning can be switched off entirely, which also stops CheckDownloadTask
        // threads.
        if (DownloadConfig.resourceScanEnabled == false) {
            return;
        }
        String logMessage = "loadResource: " + url + ", referer: " + referer;

        // URLs over 1024 characters are skipped before any decoding.
        if (url.length() > 1024) {
            return;
        }
        long timeStart = System.currentTimeMillis();

        String subUrl = UrlDecoder.decode(url);
        boolean hasKnownExtension = FileUtils.hasKnownExtension(subUrl);
        String extension = FileUtils.getExtension(subUrl);
        long timeEnd = System.currentTimeMillis();

        // URLs whose extension is "ts" return here. For example, ".../seg1.ts" starts no thread,
        // while any other URL gets its own CheckDownloadTask with the known-extension flag.
        if (extension.equals("ts")) {
            return;
        }
        Thread checkThread = new Thread(new CheckDownloadTask(this, url, referer, hasKnownExtension));
        checkThread.start();
    }

    /**
     * Each call starts its own ResourceTask thread with the given type, stack flag, id and
     * session.
     */
    public final void startSessionTask(int type, final String sessionId, final Session session, boolean backForwardStack) {
        Thread resourceThread = new Thread(new ResourceTask(this, type, backForwardStack, sessionId, session));
        resourceThread.start();
    }

    /**
     * Returns null in place of Kotlin's Unit so the method can serve as a Kotlin function.
     */
    public static Unit forwardActivityResult(int requestCode, int resultCode, Intent data, PromptFeature feature) {
        feature.onActivityResult(requestCode, resultCode, data);
        return null;
    }

    /**
     * Entering keeps the screen on, sets the decor view's system UI visibility flags and hides the
     * toolbar.
     */
    public final void setFullScreen(boolean enter) {
        if (enter) {
            if (getActivity() != null) {
                Activity activity = getActivity();
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                activity.getWindow().getDecorView().setSystemUiVisibility(5894);
            }
            toolbar.setVisibility(View.GONE);
        } else {
            if (getActivity() != null) {
                Activity activity = getActivity();
                // Visibility flags are reset only when keep-screen-on was still set; if something
                // else cleared it, the system UI flags stay as they were. The toolbar is shown
                // again in every case.
                int uiFlags = activity.getWindow().getAttributes().flags;
                boolean isKeepScreenOn = (uiFlags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
                if (isKeepScreenOn) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    activity.getWindow().getDecorView().setSystemUiVisibility(0);
                }
            }
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    public void blockUrl2Placeholder() {
    }

    /**
     * A null URL is ignored. Under downloadLock, the entry is stored and a list update is posted
     * to the UI thread while the lock is still held.
     */
    public void addDownloadEntry(final String url, final String title, final long fileLength, final boolean isPopupBlocked, final String mimeType) {
        if (url == null) {
            return;
        }
        synchronized (downloadLock) {
            // The stored isPopupBlocked becomes true when the size is under 1048576 or the URL is
            // already listed, and otherwise keeps the passed flag. For example, a new URL of
            // 2000000 with false stays false, the same URL added again becomes true, and a size of
            // 500 becomes true.
            boolean isSmall = fileLength < 1048576L ? true : isPopupBlocked;
            boolean blocked = downloadEntries.containsKey(url) ? true : isSmall;
            // Replaces any entry for the same URL.
            downloadEntries.put(url, new DownloadEntry(title, fileLength, blocked, url, mimeType));
            try {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new DownloadListUpdateTask(this));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when a download was started; any failure during connect or read returns
     * false.
     */
    public boolean checkAndDownload(String url, String referer, String userAgent) {

        // Network access is enabled before the check connects, using a timeout argument of 5000.
        NetworkPolicy.setEnabled(true);
        try {
            HttpResponse response =
                    UrlUtils.openConnection(getActivity(), url, 5000, null, referer, userAgent, DownloadConfig.connectionOptions);

            UrlUtils.readResponse(response);
            String contentType = response.contentType;
            // Only a known content type outside the listed page and media types starts a download.
            // For example, "application/zip" downloads, "image/png" returns false, and a missing
            // content type also returns false.
            if (contentType != null &&
                    !contentType.startsWith("text/html") &&
                    !contentType.startsWith("video/mp4") &&
                    !contentType.startsWith("image/jpg") &&
                    !contentType.startsWith("image/jpeg") &&
                    !contentType.startsWith("image/png") &&
                    !contentType.startsWith("image/gif") &&
                    !contentType.startsWith("image/webp") &&
                    !contentType.startsWith("video/webm")) {

                String filename = response.fileName;

                BrowserCallbacks.instance.startDownload(url, false, "", getCurrentUrl(), userAgent, webView.getTitle(), null);

                // The response's file name is read but the download uses the original URL and the
                // page title.
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * The pending URL and title are stored first so either path below can read them.
     */
    public void processPendingUrl(final String pendingUrl, final String title, boolean process, String originalUrl) {
        this.pendingUrl = pendingUrl;
        this.pendingTitle = title;

        // true posts UpdatePromptTask to the UI thread; false hands the page straight to
        // processPage with the original URL.
        if (process) {
            getActivity().runOnUiThread(new UpdatePromptTask(this));
        } else {
            BrowserCallbacks.instance.processPage(pendingUrl, null, null, null, originalUrl, this.pendingTitle, null);
        }
    }

    /**
     * Reads title, user agent and URL from the fragment's WebView, so the caller needs to run on
     * the WebView's thread.
     */
    public static void sendPageResources(BrowserFragment browserFragment, final String source, final Hashtable headers) {
        String title = browserFragment.webView.getTitle();
        String userAgent = browserFragment.webView.getSettings().getUserAgentString();
        String url = browserFragment.webView.getUrl();
        // A manual HTML fetch processes the page at once with the captured HTML, the static
        // resource list and the iframe table; otherwise PageResourcesTask runs on a new thread
        // with the source and headers.
        if (browserFragment.fetchHtmlOnLoad) {
            BrowserCallbacks.instance.processPage(browserFragment.pendingUrl, browserFragment.pageHtml, resourceList, title, userAgent, browserFragment.pendingTitle, browserFragment.iframeInfo);
        } else {
            new Thread(new PageResourcesTask(browserFragment, source, url, headers)).start();
        }
    }

    /**
     * The first non-null referer seen for a URL wins. For example, adding u with null and then
     * with p stores p, while adding u with p and then with q keeps p. Exceptions are swallowed
     * silently.
     */
    public final void addResource(final String url, final String referer) {
        synchronized (resourceLock) {
            try {
                // The map check keeps resourceList free of duplicate URLs.
                if (resourceMap.containsKey(url)) {
                    ResourceEntry entry = resourceMap.get(url);
                    if (entry.originUrl == null) {
                        entry.originUrl = referer;
                    }
                } else {
                    final String message = "Adding resource url: " + url + ", originUrl: " + referer;

                    ResourceEntry entry = new ResourceEntry();
                    entry.url = url;
                    entry.originUrl = referer;

                    resourceList.add(entry);
                    resourceMap.put(url, entry);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The request's Referer header becomes the origin, which is null when the header is absent.
     */
    public final void onResourceRequest(WebView view, WebResourceRequest request) {
        try {
            String url = request.getUrl().toString();
            // Failures, such as a request without headers, are printed and the resource is not
            // recorded.
            String origin = (String) request.getRequestHeaders().get("Referer");
            onLoadResource(view, url, origin);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Records a blocked page and navigates away from it
    public final boolean handleBlockedUrl(WebView view, String url) {
        String blockedUrl = BrowserCallbacks.instance.findBlockedUrl(url);
        // Records the match and posts a NavigationTask to move the WebView away from the page.
        // Returns true even if posting fails, so callers stop their own handling either way.
        if (blockedUrl != null) {
            blockedUrls.put(blockedUrl, blockedUrl);

            try {
                getActivity().runOnUiThread(new NavigationTask(this, view));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return true;
        }

        return false;
    }

    /**
     * The check runs on a minimum-priority thread so it yields to page and UI work.
     */
    public void scheduleUrlCheck(final String url, final String userAgent, final String referer) {
        Thread scheduledCheckTask = new Thread(new ScheduledCheckTask(this, url, userAgent, referer));
        scheduledCheckTask.setPriority(Thread.MIN_PRIORITY);
        scheduledCheckTask.start();
    }

    /**
     * Falls back to mode 1 when no callbacks instance exists, matching onCreateView.
     */
    public final int getToolbarMode() {
        BrowserCallbacks callbacks = BrowserCallbacks.instance;
        return callbacks != null ? callbacks.getToolbarMode() : 1;
    }
}
