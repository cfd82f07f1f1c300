/*
 * Hosts the browser screen. It inflates one of four layouts, chosen by the activity's toolbar
 * position, and wires the engine view, toolbar, awesome bar and a set of view-bound features to
 * the shared Components singleton. It then reacts to downloads, context-menu requests and back
 * presses. Jobs that leave the UI thread, such as storing thumbnails and extracting media links,
 * go through one background executor, and their results come back through runOnUiThread tasks or
 * the MessageHandler. onViewCreated has to run before most other methods, because it fills
 * engineView, browserToolbar, components and the feature wrappers those methods read. A back press
 * is tried against in-page history first, then against the wrapped features, then against the
 * parent tab.
 */
package com.soltevo.android.tbmozac.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.soltevo.android.tbmozac.features.FindInPage;
import com.soltevo.android.tbmozac.features.OkyWindowFeature;
import com.soltevo.android.tdmpro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

import app.ActivityResultForwarder;
import app.ContextMenuCallback;
import app.FullScreenCallback;
import app.MainActivity;
import app.MediaFoundTask;
import app.NavigationAction;
import app.PendingDownloadTask;
import app.RefreshAction;
import app.RequestAnchorUrl;
import app.ResumeTask;
import app.ShowMenuPopup;
import app.ShowMessageTask;
import app.TrackingIndicatorClickListener;
import base.BaseActivity;
import core.Components;
import core.HistoryStorage;
import input.KeyboardHelper;
import links.LinkExtractor;
import model.LinkItem;
import mozilla.components.browser.engine.system.SystemEngineSession;
import mozilla.components.browser.session.Session;
import mozilla.components.browser.state.action.ContentAction;
import mozilla.components.browser.state.state.BrowserState;
import mozilla.components.browser.state.state.TabSessionState;
import mozilla.components.browser.state.store.BrowserStore;
import mozilla.components.browser.thumbnails.BrowserThumbnails;
import mozilla.components.browser.toolbar.BrowserToolbar;
import mozilla.components.browser.toolbar.behavior.BrowserToolbarBottomBehavior;
import mozilla.components.concept.awesomebar.AwesomeBar;
import mozilla.components.concept.engine.EngineSession;
import mozilla.components.concept.engine.EngineView;
import mozilla.components.feature.awesomebar.AwesomeBarFeature;
import mozilla.components.feature.findinpage.view.FindInPageBar;
import mozilla.components.feature.prompts.PromptFeature;
import mozilla.components.feature.session.FullScreenFeature;
import mozilla.components.feature.session.SessionFeature;
import mozilla.components.feature.tabs.toolbar.TabsToolbarFeature;
import mozilla.components.support.base.feature.LifecycleAwareFeature;
import mozilla.components.support.base.feature.UserInteractionHandler;
import mozilla.components.support.base.feature.ViewBoundFeatureWrapper;
import net.HttpHelper;
import net.HttpResponse;
import net.ThreadPolicyHelper;
import prompts.PermissionsCallback;
import settings.AppSettings;
import tabs.ShowTabsCallback;
import tasks.PauseTask;
import threads.UiThreadPoster;
import util.ToastUtils;
import web.OkyChromeClient;
import web.OkyDownloadListener;
import web.OkyWebViewClient;

/**
 * Registers itself as the engine view's render listener in onViewCreated and serves as the
 * back-press handler for the hosting activity. Most view and feature fields stay null until
 * onViewCreated has run with a non-null engine.
 */
public class BrowserFragment extends Fragment implements UserInteractionHandler, OkyWebViewClient.Listener,
        OkyChromeClient.Listener, OkyDownloadListener.Callback, BrowserEngineView.OnRenderedListener {

    /**
     * Static, so every instance of the fragment and any other class see the same flag.
     */
    public static boolean sHandlingBackPress = false;

    /**
     * Built in onViewCreated from the awesome bar, toolbar and engine view, and given session and
     * history providers there.
     */
    public AwesomeBarFeature awesomeBarFeature;
    public AwesomeBar awesomeBar;
    public BrowserToolbar browserToolbar;
    /**
     * Looked up by id in onViewCreated. Downloads, context menus, back presses and media
     * collection all reach the underlying WebView through this view.
     */
    public BrowserEngineView engineView;
    public RelativeLayout altWebViewLayout;

    /**
     * Taken from Components.instance in onViewCreated, which creates that singleton if it is still
     * missing.
     */
    public Components components;
    /**
     * Holds the same Toolbar feature that toolbarFeatureWrapper binds, so it can be reached
     * directly without going through the wrapper.
     */
    public Toolbar toolbarFeature;

    /**
     * Taken from the toolbar's tracking-protection indicator in onViewCreated. It is the kind of
     * drawable that drawBadgeIcon accepts.
     */
    public VectorDrawable trackingProtectionIcon;

    public final Object lock = new Object();
    /**
     * Read by collectMediaLinks to choose between showing the resources at once and scanning them
     * on the background executor.
     */
    public boolean resolverBusy = false;
    /**
     * Shared by the thumbnail dispatch, media-link extraction and PauseTask, so those jobs queue
     * on the same executor in the order they are submitted.
     */
    public UiThreadPoster.SerialExecutor backgroundExecutor = new UiThreadPoster.SerialExecutor(1);
    /**
     * Written by setPendingDownload before PendingDownloadTask is posted, and passed to
     * showMediaLinks by collectMediaLinks.
     */
    public String pendingUrl = null;
    public String pendingUserAgent = null;

    /**
     * Reset to null each time a context menu is built, then filled from the hit-test extra or by
     * MessageHandler's 10001 case.
     */
    public String linkUrlForMenu = null;
    /**
     * Set only for image hit types while the context menu is being built.
     */
    public String imageUrlForMenu = null;

    public FindInPageBar findInPageBar = null;

    /**
     * Created in onViewCreated on the thread that runs it, so its messages are handled there.
     */
    public MessageHandler messageHandler;

    /**
     * Static, so one value is shared by every instance of the fragment.
     */
    public static boolean sPrivateMode = false;

    /**
     * Each wrapper ties its feature to this fragment's lifecycle and view once set is called in
     * onViewCreated. Before that, the wrapper holds no feature.
     */
    public ViewBoundFeatureWrapper<EngineBrowserThumbnails> thumbnailsWrapper = new ViewBoundFeatureWrapper<>();
    public ViewBoundFeatureWrapper<SessionFeature> sessionFeatureWrapper = new ViewBoundFeatureWrapper<>();
    public ViewBoundFeatureWrapper<Toolbar> toolbarFeatureWrapper = new ViewBoundFeatureWrapper<>();
    public ViewBoundFeatureWrapper<PromptFeature> promptFeatureWrapper = new ViewBoundFeatureWrapper<>();
    public ViewBoundFeatureWrapper<FullScreenFeature> fullScreenWrapper = new ViewBoundFeatureWrapper<>();
    public ViewBoundFeatureWrapper<FindInPage> findInPageWrapper = new ViewBoundFeatureWrapper<>();
    public ViewBoundFeatureWrapper<OkyWindowFeature> okyWindowWrapper = new ViewBoundFeatureWrapper<>();
    /**
     * Only these four wrappers are asked about back presses, and in this order. Fullscreen is
     * asked first, then find-in-page, toolbar and session, and the first one that handles the
     * press stops the rest from being asked.
     */
    public ArrayList<ViewBoundFeatureWrapper> featureWrappers = new ArrayList<>(Arrays.asList(
            new ViewBoundFeatureWrapper[]{fullScreenWrapper, findInPageWrapper, toolbarFeatureWrapper, sessionFeatureWrapper}));


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result to whatever PromptFeature is bound, so a file or permission prompt that
        // started an activity can finish.
        promptFeatureWrapper.withFeature(new ActivityResultForwarder(requestCode, resultCode, data));
    }

    /**
     * layoutInDisplayCutoutMode exists only from API 28. On older devices the method does nothing.
     * The value is written into the window's current attributes object.
     */
    public static void setCutoutMode(BrowserFragment browserFragment, Integer cutoutMode) {
        if (Build.VERSION.SDK_INT >= 28) {
            browserFragment.requireActivity().getWindow().getAttributes().layoutInDisplayCutoutMode = cutoutMode;
        }
    }

    /**
     * Keeps the store and engine view so that captureThumbnail can snapshot the web view and
     * attach the picture to the matching tab. The BrowserThumbnails built in the constructor is
     * not kept in any field. start and stop do nothing.
     */
    public class EngineBrowserThumbnails implements LifecycleAwareFeature {
        public final BrowserStore store;
        public final EngineView engineView;

        public EngineBrowserThumbnails(Context context, BrowserEngineView browserEngineView, BrowserStore store) {
            new BrowserThumbnails(context, browserEngineView, store);
            this.store = store;
            this.engineView = browserEngineView;
        }

        /**
         * Copies the web view's drawing cache on the calling thread, because the view must be read
         * there, then looks for the matching tab on the background executor. The snapshot goes to
         * the tab whose engine session is this view's session and whose content is not loading. If
         * several tabs match, the last one found wins. Any exception during capture or dispatch is
         * swallowed, so a failure simply leaves the old thumbnail.
         */
        public void captureThumbnail() {
            Bitmap bitmap = null;
            View webview = ((BrowserEngineView)engineView).getWebView();
            if( webview != null )
            {
                try
                {
                    // The drawing cache has to be enabled before getDrawingCache can return a
                    // bitmap.
                    webview.setDrawingCacheEnabled(true);
                    Bitmap drawingCache = webview.getDrawingCache();
                    if (drawingCache != null)
                    {
                        // Makes an independent copy before the cache is disabled, because
                        // disabling the cache may release the bitmap it returned.
                        bitmap = Bitmap.createBitmap(drawingCache);
                        webview.setDrawingCacheEnabled(false);
                    }
                }
                catch( Exception e ){}
            }
            // No web view, no cache or an exception while copying all end here without dispatching
            // anything.
            if (bitmap == null)
                return;
            // A final copy of the reference, so the anonymous Runnable can capture it.
            final Bitmap snapshot = bitmap;

            // Scanning the store and dispatching happen off the UI thread, on the shared executor.
            backgroundExecutor.execute(new Runnable() {
                public void run() {
                    try {
                        if (store != null) {
                            SystemEngineSession engineSession = ((BrowserEngineView) engineView).getSession();
                            BrowserState state = store.getState();
                            Iterator tabs = state.getTabs().iterator();
                            String currentSessionId = null;
                            while (tabs.hasNext()) {
                                Object currentTab = tabs.next();
                                TabSessionState sessionState = (TabSessionState) currentTab;
                                if (sessionState != null) {
                                    EngineSession session = sessionState.getEngineState().getEngineSession();
                                    // Compares object identity: only the tab that owns this exact
                                    // session object matches.
                                    if (session == engineSession) {
                                        // A tab that is still loading gets no id, so no thumbnail
                                        // is dispatched while its page is incomplete.
                                        if (sessionState.getContent().getLoading() == false)
                                            currentSessionId = sessionState.getId();
                                    }
                                }
                            }
                            // When no tab matches, or every match was loading, no action is
                            // dispatched.
                            if (currentSessionId != null) {
                                ContentAction.UpdateThumbnailAction action = new ContentAction.UpdateThumbnailAction(currentSessionId, snapshot);
                                store.dispatch(action);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }
    }

    /**
     * Static, so it holds no hidden reference to an outer instance. It keeps the fragment
     * explicitly instead, and ignores the MainActivity argument.
     */
    public static final class MessageHandler extends Handler {
        public final BrowserFragment fragment;

        public MessageHandler(MainActivity ok, BrowserFragment browserFragment) {
            this.fragment = browserFragment;
        }

        /**
         * Synchronized on the handler, so two calls to handleMessage cannot overlap.
         */
        @Override
        public synchronized void handleMessage(Message msg) {
            Bundle data = msg.getData();

            Integer message_type = (Integer) data.get("message_type");

            // 10001: link URL for the context menu, 10002: message to show
            if (msg.what == 10001) {
                // Both message kinds carry their text under the "url" key.
                String urlForMenu = (String) data.get("url");
                // A null value leaves the previously stored link URL in place.
                if (urlForMenu != null) {
                    this.fragment.linkUrlForMenu = urlForMenu;
                }
            }
           else if (msg.what == 10002) {
               String message = (String) data.get("url");
               // showMessage posts the text to the UI thread, so this works from whatever thread
               // the handler runs on.
               if( message != null )
                   fragment.showMessage(message);
            }
        }
    }

    /**
     * Opens the file URL with the given referrer and suggested name, and reads only the response's
     * content type before closing it. It returns true and starts the download when a content type
     * is present and begins with none of the listed prefixes. For example, "application/zip"
     * starts a download, while "video/mp4" or "text/html; charset=utf-8" returns false. A missing
     * content type or any exception also returns false, which leaves the request to the caller's
     * default handling.
     */
    public boolean tryInterceptDownload(String filepath, String referrer, String suggestedFilename){
        // The request is made on the calling thread, so network access is allowed for that thread
        // first.
        ThreadPolicyHelper.allowNetwork();
        try {
            boolean isMedia = false;
            // The response is closed straight away because only its headers are used.
            HttpResponse res = HttpHelper.open(getActivity(), filepath, 5000, referrer, suggestedFilename, true);
            HttpHelper.close(res);
            if(res.contentType != null){
                if (!res.contentType.startsWith("text/html") && !res.contentType.startsWith("video/mp4") && !res.contentType.startsWith("image/jpg") &&
                        !res.contentType.startsWith("image/jpeg") && !res.contentType.startsWith("image/png") && !res.contentType.startsWith("image/gif") && !res.contentType.startsWith("image/webp") &&
                        !res.contentType.startsWith("video/webm") ) {
                    isMedia = true;
                }
            }
            // The download is started from the intercepted filepath.
            if (isMedia == true) {
                ((MainActivity) BaseActivity.instance).startDownload(filepath,"",engineView.getCurrentUrl(), suggestedFilename, engineView.getWebView().getTitle(), false, engineView.getCookies(filepath));
                return true;
            }
            else
                return false;
        }
        catch(Exception e){
            // Any failure, including a failed connection or a null response, is treated as "not
            // intercepted".
            return false;
        }
    }

    /**
     * Turning fullscreen on keeps the screen awake and hides the system bars in sticky immersive
     * mode. Turning it off undoes both, but only when the keep-screen-on flag is still set, so a
     * window that never entered fullscreen keeps its system UI as it is. The toolbar is hidden or
     * shown even when no activity is attached.
     */
    public void setFullScreenMode(boolean enable){
        if(enable) {
            if (getActivity() != null) {
                Window win = getActivity().getWindow();
                win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                int uiflags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                win.getDecorView().setSystemUiVisibility(uiflags);
            }
            browserToolbar.setVisibility(View.GONE);
        }else{
            if (getActivity() != null) {
                // Masks the window flags down to the keep-screen-on bit. A non-zero result means
                // fullscreen was turned on earlier.
                int isKeepScreenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON & getActivity().getWindow().getAttributes().flags;
                if (isKeepScreenOn != 0) {
                    Activity activity = getActivity();
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    View window = activity.getWindow().getDecorView();
                    window.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
            browserToolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prefers the name taken from the URL, but only when it is non-empty and contains a dot.
     * Otherwise it uses the caller's suggestion. For example, ".../clip.mp4" gives "clip.mp4",
     * while ".../watch" gives the suggested name.
     */
    public String resolveFileName(String url, String suggestedFilename){
        String filename = ((MainActivity) BaseActivity.instance).getFileNameFromUrl(url);
        if(filename != null && !filename.equals("") && filename.contains("."))
            return filename;
        else
            return suggestedFilename;
    }

    /**
     * Records the URL and lets PendingDownloadTask act on it on the UI thread. getActivity must be
     * non-null when this is called.
     */
    public void setPendingDownload(String url, String userAgent){
        // When no user agent is given, the web view's own user-agent string is used for the local
        // value.
        if( userAgent == null && engineView.getWebView() != null)
            userAgent = engineView.getWebView().getSettings().getUserAgentString();
        pendingUrl = url;
        pendingUserAgent = null;
        getActivity().runOnUiThread(new PendingDownloadTask(this));
    }

    /**
     * Reads the title, user agent and referrer from the web view on the calling thread, because
     * WebView must be used from the UI thread. When resolverBusy is set, the resources gathered so
     * far are shown at once. Otherwise the links are extracted on the background executor, and the
     * first link that looks like media records a pending resource for the page and posts
     * MediaFoundTask.
     */
    public void collectMediaLinks(String pageUrl, final Hashtable<String, String> extraHeaders ){
        final String title = engineView.getWebView().getTitle();
        String tempUserAgent = null;
        if( engineView.getWebView() != null )
            tempUserAgent = engineView.getWebView().getSettings().getUserAgentString();
        final String userAgent = tempUserAgent;
        final String referrer = engineView.getWebView().getUrl();
        if(resolverBusy) {
            ((MainActivity) BaseActivity.instance).showMediaLinks(pendingUrl, pageUrl, new ArrayList(engineView.getOkyWebResources().resources.values()), title, userAgent, pendingUserAgent, extraHeaders);
        }
        else{
            resolverBusy = false;
            final String url = pageUrl;
            // Extraction runs on the shared executor, behind any thumbnail job already queued.
            backgroundExecutor.execute( new Runnable() {
                public void run() {
                    try {
                        LinkExtractor config = new LinkExtractor(false, null, false, false);
                        Hashtable linkItems = new Hashtable<>();
                        // Extracts from the page URL with the referrer, the copied resources and
                        // the caller's extra headers. linkItems starts empty for each run.
                        ArrayList<LinkItem> megaLinks = config.extract(url, false, referrer, new ArrayList(engineView.getOkyWebResources().resources.values()), linkItems, extraHeaders);
                        String video_filter = getActivity().getString(R.string.video_filter);
                        for( int i=0; i<megaLinks.size(); i++ ){
                            LinkItem item = megaLinks.get(i);

                            boolean isMedia = false;
                            if(item.url.contains(".mp4") || item.url.contains(".mkv") || item.url.contains(".3gp") || item.url.contains(".webm") )
                                isMedia = true;
                            else if( item.url.contains(".m3u8") || item.url.contains(".ogv") || item.url.contains(".mpg") || item.url.contains(".mpeg") )
                                isMedia = true;
                            else if( item.url.contains(".wmv") || item.url.contains(".avi") || item.url.contains(".asf") || item.url.contains(".flv") )
                                isMedia = true;
                            else if( item.url.contains(".ts") || item.url.contains(".m4s") || item.url.contains(".m4v")  )
                                isMedia = true;

                            // A link that matches no extension can still count as media through
                            // ToastUtils.isMediaUrl.
                            if(  isMedia || ToastUtils.isMediaUrl(item.url) ) {
                                // The pending map is written under resourcesLock.
                                synchronized (resourcesLock) {

                                    // Without a referrer there is no key for the pending map, so
                                    // the whole scan ends here.
                                    if (referrer == null)
                                        return;

                                    // Keyed by the referrer page URL. The same string is also
                                    // passed as both constructor arguments.
                                    engineView.getOkyWebResources().pending.put(referrer, new PendingResource(referrer, true, referrer));
                                    try {
                                        // After the fragment is detached, getActivity returns null
                                        // and no task is posted.
                                        if( getActivity() != null )
                                            getActivity().runOnUiThread(new MediaFoundTask(BrowserFragment.this));
                                    } catch (Exception e) {
                                    }
                                }
                                // Stops at the first media link, so each call posts at most one
                                // MediaFoundTask.
                                break;
                            }
                        }
                    }
                    catch (Exception e){
                    }
                }
            } );
        }
    }
    /**
     * Guards writes to the engine view's pending-resource map from the extraction job.
     */
    public Object resourcesLock = new Object();

    /**
     * The constructor keeps none of its arguments, so an instance carries no data of its own. Only
     * its presence in the pending map can be observed.
     */
    public final class PendingResource{
        public PendingResource(String a, boolean b, String c){

        }
    }

    /**
     * Either argument being null drops the message. Otherwise a toast task is posted to the UI
     * thread.
     */
    public void showMessage(final String msg){
        if (getActivity() != null && msg != null)
            getActivity().runOnUiThread(new ShowMessageTask(msg));
    }

    /**
     * Returns true when the press is consumed. With no activity instance or no web view, the press
     * is consumed without doing anything.
     */
    @Override
    public boolean onBackPressed() {
        Session selectedSession;
        Iterator it;
        if( ((MainActivity) BaseActivity.instance) == null )
            return true;
        if(engineView == null || engineView.getWebView() == null)
            return true;

        // The history check runs only when the activity reports an intercepted URL for the current
        // page.
        String engineViewUrl = ((MainActivity) BaseActivity.instance).getInterceptedUrl(engineView.getWebView().getUrl());
        WebBackForwardList webPageHistory = engineView.getWebView().copyBackForwardList();
        // the last two history entries are the same page: close this tab and go back to its parent
        if (engineViewUrl != null && webPageHistory.getSize() > 2) {
            // For example, with history [A, B, B] the size is 3, and entries 2 and 1 are both B,
            // so the tab is closed.
            WebHistoryItem webHistoryItem = webPageHistory.getItemAtIndex(webPageHistory.getSize() - 1);
            WebHistoryItem webHistoryItem2 = webPageHistory.getItemAtIndex(webPageHistory.getSize() - 2);
            String url = webHistoryItem.getUrl();
            String url2 = webHistoryItem2.getUrl();
            if (url.equals(url2)) {
                // If the parent cannot be found or selected, the exception is swallowed and the
                // tab is still removed.
                selectedSession = Components.instance.getSessionManager().getSelectedSession();
                String parentId = selectedSession.getParentId$browser_session_release();
                if(parentId != null) {
                    try {
                        Session newTab = Components.instance.getSessionManager().findSessionById(parentId);
                        Components.instance.getSessionManager().select(newTab);
                    }catch(Exception ex){}
                }
                Components.instance.getTabsUseCases().getRemoveTab().invoke(selectedSession);
                return true;
            }
        }

        // The loop keeps going after a feature handles the press, but the !handled check stops any
        // later feature from being asked.
        boolean handled = false;
        it = featureWrappers.iterator();
        while (it.hasNext()) {
            ViewBoundFeatureWrapper component = (ViewBoundFeatureWrapper) it.next();
            if (component != null && !handled && component.onBackPressed()) {
                handled = true;
            }
        }
        // Reached only when no wrapped feature used the press.
        if( handled == false ) {
            selectedSession = Components.instance.getSessionManager().getSelectedSession();
            if (selectedSession != null && selectedSession.getId().equals(null)) {
                Components.instance.getTabsUseCases().getRemoveTab().invoke(selectedSession);
                getActivity().finish();
                return handled;
            }
            // The parent tab is selected before the current tab is removed. When the parent id
            // finds no session, the method falls through and returns false.
            if (selectedSession != null && selectedSession.getHasParentSession()) {
                String parentId = selectedSession.getParentId$browser_session_release();
                Session parentPage = Components.instance.getSessionManager().findSessionById(parentId);
                if (parentPage != null) {
                    Components.instance.getSessionManager().select(parentPage);
                    Components.instance.getTabsUseCases().getRemoveTab().invoke(selectedSession);
                    return true;
                }
            }
            // false here lets the activity apply its default back behaviour.
            return handled;
        }
        return true;
    }

    @Override
    public boolean onHomePressed() {
        // Home presses are never consumed here.
        return false;
    }

    /**
     * Builds a popup menu from the web view's hit test and shows it in place of the platform menu.
     * The items depend on the hit type: image and image-in-link hits get image items, link hits
     * get link items, and both link kinds get bookmark and block items at the end. Clearing menu
     * at the end leaves the platform's own context menu with no items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // The hit test result and the menu are both handled here, on the calling (UI) thread.
        WebView.HitTestResult result = engineView.getWebView().getHitTestResult();

        // run is called directly, so the menu is built at once on this thread rather than posted.
        new Runnable() {
            public void run() {
                MenuBuilder menuBuilder = new MenuBuilder(getActivity());
                MenuPopupHelper menuHelper = new MenuPopupHelper(getActivity(), menuBuilder, v, false, R.attr.popupMenuStyle, 0);
                menuHelper.setForceShowIcon(true);

                // Cleared first, so a URL left over from an earlier menu cannot reach this one's
                // callback.
                linkUrlForMenu = null;
                imageUrlForMenu = null;

                // For an image inside a link, getExtra returns the image URL. The link URL is
                // requested separately through RequestAnchorUrl, and MessageHandler's 10001 case
                // stores an incoming link URL for the menu.
                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    imageUrlForMenu = result.getExtra();
                    if( result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE && getActivity() != null ) {
                        menuBuilder.add(0, menuIdSaveLink, 0, getString(R.string.SaveLinkAs)).setIcon(R.drawable.ic_save_file3);
                        getActivity().runOnUiThread(new RequestAnchorUrl(BrowserFragment.this));
                    }
                    menuBuilder.add(0, menuIdSaveImage, 0, getString(R.string.saveImage)).setIcon(R.drawable.ic_save_file3);

                    // Within this branch only the image-in-link type can pass this test, and the
                    // item is added only when AppSettings.getAllFromImageLinks is on.
                    if( AppSettings.getAllFromImageLinks && (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) ) {
                        menuBuilder.add(0, menuIdGetFilesFromLink, 0, getString(R.string.getFilesFromLink)).setIcon(R.drawable.ic_menu_getall);
                    }
                    if( result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE )
                        menuBuilder.add(0, menuIdOpenInNewWindow, 0, getString(R.string.openLinkInNewWindow)).setIcon(R.drawable.ic_menu_add);
                    // The label is the "open in new window" text followed by the image word in
                    // parentheses, which tells it apart from the link entry above.
                    menuBuilder.add(0, menuIdOpenImageInNewWindow, 0, getString(R.string.openLinkInNewWindow)+" ("+ getString(R.string.Image)+")" ).setIcon(R.drawable.ic_menu_add);
                    if( result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE )
                        menuBuilder.add(0, menuIdShareLink, 0, getString(R.string.shareLink)).setIcon(R.drawable.ic_menu_share);
                    menuBuilder.add(0, menuIdShareImageLink, 0, getString(R.string.shareImageLink)).setIcon(R.drawable.ic_menu_share);

                } else if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.ANCHOR_TYPE) {
                    // For link hits, getExtra holds the link URL itself, so no separate request is
                    // needed.
                    linkUrlForMenu = result.getExtra();
                    menuBuilder.add(0, menuIdSaveLink, 0, getString(R.string.SaveLinkAs)).setIcon(R.drawable.ic_save_file3);
                    // Within this branch only SRC_ANCHOR_TYPE can pass, and unlike the image
                    // branch the item is not tied to an app setting.
                    if( result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ) {
                        menuBuilder.add(0, menuIdGetFilesFromLink, 0, getString(R.string.getFilesFromLink)).setIcon(R.drawable.ic_menu_getall);
                    }
                    menuBuilder.add(0, menuIdOpenInNewWindow, 0, getString(R.string.openLinkInNewWindow)).setIcon(R.drawable.ic_menu_add);
                } else if (result.getType() == 0 && (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                    menuBuilder.add(0, menuIdGetFilesFromLink, 0,getString(R.string.getFilesFromLink)).setIcon(R.drawable.ic_menu_getall);

                }

                // These trailing items are added after the type-specific ones. For example, an
                // image-in-link hit gets link and image bookmark items, then link and image block
                // items, in that order.
                if( result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ){
                    menuBuilder.add(0, menuIdAddLinksToBookmarks, 0, getString(R.string.addLinksToBookmarks)).setIcon(R.drawable.ic_menu_bookmarks_add2);
                }
                if( result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.IMAGE_TYPE){
                    menuBuilder.add(0, menuIdAddImageToBookmarks, 0, getString(R.string.addImageToBookmarks)).setIcon(R.drawable.ic_menu_bookmarks_add2);
                }
                if( result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ){
                    menuBuilder.add(0, menuIdBlockLink, 0, getString(R.string.BlockLink)).setIcon(R.drawable.ic_menu_block2);
                }
                if( result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.IMAGE_TYPE){
                    menuBuilder.add(0, menuIdBlockImage, 0, getString(R.string.BlockImage)).setIcon(R.drawable.ic_menu_block2);
                }
                // An edit-text hit only brings up the keyboard and adds no items.
                if (result.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE) {
                    KeyboardHelper.showKeyboard(getActivity());
                } else if (result.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
                }
                // Item selection goes to ContextMenuCallback, which works with linkUrlForMenu and
                // imageUrlForMenu.
                menuBuilder.setCallback((new ContextMenuCallback(BrowserFragment.this)));

                final View menuAnchor = getActivity().findViewById(R.id.context_menu_anchor);
                // The popup is anchored to the browser toolbar and aligned to the right.
                menuHelper.setAnchorView(browserToolbar);

                menuHelper.setGravity(Gravity.RIGHT);

                // The popup is built here and shown through runOnUiThread.
                getActivity().runOnUiThread(new ShowMenuPopup(menuHelper) );
                // Runs after the popup task has been posted, so only the custom popup is seen.
                menu.clear();
            }
        }.run();
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment.
     */
    public BrowserFragment() {
    }

    /**
     * Tints the vector drawable gray, renders it into a new ARGB_8888 bitmap at its intrinsic
     * size, and draws the count as bold cyan text right-aligned at the bottom-right corner. For
     * example, a count of 12 draws "12" with its right edge at the bitmap width and its baseline
     * at the bitmap height. The passed drawable keeps the new color filter and bounds afterwards.
     */
    public static Bitmap drawBadgeIcon(BrowserFragment fragment, VectorDrawable bmp, int downloadCount) {

        bmp.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        bmp.setBounds(0, 0, bmp.getIntrinsicWidth(), bmp.getIntrinsicHeight());
        final Bitmap iconBitmap = Bitmap.createBitmap(bmp.getIntrinsicWidth(), bmp.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas iconCanvas = new Canvas(iconBitmap);
        bmp.draw(iconCanvas);

        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(fragment.getResources().getDimensionPixelSize(R.dimen.font_size));

        int padding = 0;
        String badgeStr = "";
        // Both branches set the same color and style, so a one-digit count and a longer one are
        // drawn the same way.
        if( downloadCount < 10 ) {
            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            badgeStr = "" + downloadCount;
        }else{
            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            badgeStr = "" + downloadCount;
        }
        iconCanvas.drawText(badgeStr, 0, badgeStr.length(), padding + iconBitmap.getWidth(), padding + iconBitmap.getHeight(), paint);
        return (iconBitmap);
    }

    /**
     * Picks a layout by toolbar position. When there is no activity instance, the position
     * defaults to 1. Any value outside 0 to 3 leaves layout null, so the fragment gets no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 0: top, 1: top (hiding), 2: bottom, 3: bottom (hiding)
        int popupLabel = 1;
        if(((MainActivity) BaseActivity.instance) != null )
            popupLabel = ((MainActivity) BaseActivity.instance).getToolbarPosition();
        View layout = null;
        if( popupLabel == 0 )
            layout = inflater.inflate(R.layout.browser_fragment_top, container, false);
        else if( popupLabel == 1 )
            layout = inflater.inflate(R.layout.browser_fragment_top_hidden, container, false);
        else if( popupLabel == 2 )
            layout = inflater.inflate(R.layout.browser_fragment_bottom, container, false);
        else if( popupLabel == 3 )
            layout = inflater.inflate(R.layout.browser_fragment_bottom_hidden, container, false);
        return layout;
    }

    /**
     * Looks up the views, makes sure the Components singleton exists, and then configures the
     * toolbar and binds the features. Everything after the view lookups is skipped when the engine
     * is null, and the features are bound only when a session manager exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        components = Components.instance;

        awesomeBar = (AwesomeBar) view.findViewById(R.id.awesomeBar);
        browserToolbar = (BrowserToolbar) view.findViewById(R.id.toolbar);

        engineView = (BrowserEngineView) view.findViewById(R.id.engineView);

        findInPageBar = (FindInPageBar) view.findViewById(R.id.findInPageBar);

        altWebViewLayout = (RelativeLayout) view.findViewById(R.id.alt_webview);

        // Null only when Components.instance was still missing at the first read above.
        if( components == null ) {
            FragmentActivity activity = getActivity();
            if (Components.instance == null) {
                // Double-checked locking on Components.class, so two callers racing here cannot
                // create two instances.
                synchronized (Components.class) {
                    if (Components.instance == null) {
                        Components.instance = new Components(activity);
                    }
                }
            }
            components = Components.instance;
        }
        Components components = this.components;
        if(components.engine != null ) {

            engineView.setOnRenderedListener(this);

            MainActivity activity = (MainActivity) getActivity();
            // The handler is built on the thread running onViewCreated, which is the main thread,
            // so its messages run there.
            messageHandler = new MessageHandler(activity, BrowserFragment.this);

            int popupLabel = 1;
            if (((MainActivity) BaseActivity.instance) != null)
                popupLabel = ((MainActivity) BaseActivity.instance).getToolbarPosition();

            // Positions 1 and 3 are the hiding layouts. Only position 3 gets the bottom scroll
            // behaviour here, and position 1 keeps whatever behaviour its layout declares.
            if (popupLabel == 1 || popupLabel == 3) {
                ViewGroup.LayoutParams lp = this.browserToolbar.getLayoutParams();
                if (lp instanceof CoordinatorLayout.LayoutParams) {
                    CoordinatorLayout.LayoutParams behaviour = (CoordinatorLayout.LayoutParams) lp;
                    if( popupLabel == 3 ) {
                        Activity activity2 = getActivity();
                        BrowserToolbarBottomBehavior browserToolbarBottomBehavior = new BrowserToolbarBottomBehavior(activity2, (AttributeSet) null);
                        behaviour.setBehavior(browserToolbarBottomBehavior);
                    }
                }
            }

            browserToolbar.requestLayout();

            // The tracking-protection indicator is found through the display's root view. Its
            // drawable is kept for badge drawing, and clicks on it go to
            // TrackingIndicatorClickListener.
            ImageView trackingIndicator = browserToolbar.getDisplay_2().getRootView$browser_toolbar_release().findViewById(R.id.mozac_browser_toolbar_tracking_protection_indicator);
            trackingProtectionIcon = (VectorDrawable) trackingIndicator.getDrawable();
            trackingIndicator.setOnClickListener(new TrackingIndicatorClickListener(this));

            browserToolbar.addNavigationAction(new NavigationAction(this));

            // The downloads action is added before refresh, and browser actions appear in the
            // order they are added.
            browserToolbar.addBrowserAction(new DownloadsAction(this));
            boolean refreshBtn = true;
            if (refreshBtn) {
                RefreshAction refreshButton = new RefreshAction(this);

                browserToolbar.addBrowserAction(refreshButton);
            }

            // The background view is looked up again for each call. It gets the app's drawable, a
            // DARKEN tint mode and is made visible.
            browserToolbar.findViewById(R.id.mozac_browser_toolbar_background).setBackgroundResource(R.drawable.toolbar_origin_view_background);
            browserToolbar.findViewById(R.id.mozac_browser_toolbar_background).setBackgroundTintMode(PorterDuff.Mode.DARKEN);
            browserToolbar.findViewById(R.id.mozac_browser_toolbar_background).setVisibility(View.VISIBLE);

            if (components.sessionManager != null) {

                // Connects the session manager and session use cases to engineView, so the
                // selected tab renders in it.
                sessionFeatureWrapper.set(new SessionFeature(Components.instance.getSessionManager(), Components.instance.getSessionUseCases(), engineView, null), this, view);
                // Kept in a field as well as in the wrapper.
                toolbarFeature = new Toolbar(this, requireContext(), browserToolbar);
                toolbarFeatureWrapper.set(toolbarFeature, this, view);
                promptFeatureWrapper.set(
                        new PromptFeature(this, Components.instance.getStore(), null,
                                requireFragmentManager(), null, null, null, PermissionsCallback.INSTANCE, 112, null), this, view);

                okyWindowWrapper.set(
                        new OkyWindowFeature(components.getStore(), components.getTabsUseCases()), this, view);

                // The two FullScreenCallback instances differ only in their second argument.
                fullScreenWrapper.set(
                        new FullScreenFeature(components.getSessionManager(), components.getSessionUseCases(), null, new FullScreenCallback(this, 0), new FullScreenCallback(this, 1)), this, view);

                findInPageWrapper.set(
                        new FindInPage(findInPageBar, engineView), this, view);

                // History suggestions need historyStorage, which is created on first use with the
                // Components activity and then shared through the singleton.
                awesomeBarFeature = new AwesomeBarFeature(awesomeBar, browserToolbar, engineView, null, null, null);
                awesomeBarFeature.addSessionProvider(getResources(), Components.instance.getStore(), Components.instance.getTabsUseCases().getSelectTab());
                if (Components.instance.historyStorage == null) {
                    Activity historyActivity = Components.instance.activity;
                    Components.instance.historyStorage = new HistoryStorage(historyActivity);
                }
                awesomeBarFeature.addHistoryProvider(Components.instance.historyStorage, Components.instance.getSessionUseCases().getLoadUrl(), null);

                TabsToolbarFeature tabsToolbar = new TabsToolbarFeature(browserToolbar, Components.instance.getSessionManager(), null, new ShowTabsCallback(this, 1));

                // Stored in a field so that onPause can take a snapshot without going through the
                // wrapper.
                thumbnailsFeature = new EngineBrowserThumbnails(requireContext(), engineView, Components.instance.getStore());
                thumbnailsWrapper.set(
                        thumbnailsFeature, this, view);

                // With no sessions at all, an empty selected tab is added, and
                // androidx.browser.trusted.d is posted with that tab and 10 after a 1000 delay.
                // When sessions already exist, the toolbar actions are only refreshed.
                if (Components.instance.getSessionManager().getSessions().size() == 0) {
                    Session tab2 = Components.instance.getTabsUseCases().getAddTab().invoke("", true, false, null, EngineSession.LoadUrlFlags.Companion.none(), null, null);
                    UiThreadPoster.postDelayed(new androidx.browser.trusted.d(this, tab2, 10), 1000);
                } else {
                    browserToolbar.invalidateActions();
                }
            }
        }
    }

    /**
     * The thumbnail is captured first, while the view still shows the page, and its dispatch is
     * queued before PauseTask on the same executor. Then the selected session leaves fullscreen.
     */
    @Override
    public void onPause() {
        if(thumbnailsFeature != null)
            thumbnailsFeature.captureThumbnail();

        if(components.sessionManager != null) {
            Components.instance.getSessionUseCases().getExitFullscreen().invoke(Components.instance.getSessionManager().getSelectedSession());
            backgroundExecutor.execute(new PauseTask(1) );

            try {
                OkyChromeClient feature = engineView.chromeClient;
                if(feature != null) {
                    // Touches the chrome client's engine view inside a try block, so an exception
                    // from it cannot stop the pause.
                    feature.engineView.getWebView();
                }
            }
            catch( Exception e ){}
        }
        // super.onPause runs last, after the thumbnail and fullscreen work.
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Skipped when the web view is already gone.
        if(engineView.getWebView() != null)
            unregisterForContextMenu(engineView.getWebView() );
        super.onDestroy();
    }

    /**
     * When the fragment leaves picture-in-picture while its session is still fullscreen, the back
     * press goes first to the fullscreen wrapper, which is first in featureWrappers. The normal UI
     * is then restored. Entering picture-in-picture changes nothing here.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        final Session session = components.getSessionManager().getSelectedSession();
        final boolean isFullScreenMode = session != null &&
                session.getFullScreenMode();

        if (!isInPictureInPictureMode && isFullScreenMode) {
            onBackPressed();
            setFullScreenMode(false);
        }
    }

    /**
     * Item ids passed to menuBuilder.add when the context menu is built. An id with no field here
     * is never added to the menu.
     */
    public int menuIdSaveImage = 1;
    public int menuIdSaveLink = 3;
    public int menuIdOpenInNewWindow = 8;
    public int menuIdSpare9 = 9;
    public int menuIdShareLink = 10;
    public int menuIdShareImageLink = 11;
    public int menuIdAddLinksToBookmarks = 12;
    public int menuIdAddImageToBookmarks = 13;
    public int menuIdGetFilesFromLink = 15;
    public int menuIdOpenImageInNewWindow = 16;
    public int menuIdSpare17 = 17;
    public int menuIdSpare18 = 18;
    public int menuIdBlockLink = 20;
    public int menuIdBlockImage = 21;

    /**
     * ResumeTask runs on a new plain thread, not on backgroundExecutor, so it can run alongside
     * queued executor jobs.
     */
    @Override
    public void onResume() {
        super.onResume();

        new Thread(new ResumeTask(this) ).start();
    }

    /**
     * Null until onViewCreated binds the features, which is why onPause checks it before
     * capturing.
     */
    public EngineBrowserThumbnails thumbnailsFeature;
}
