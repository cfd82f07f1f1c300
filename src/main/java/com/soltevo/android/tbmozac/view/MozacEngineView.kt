/*
 * Hosts a SystemEngineView inside a FrameLayout and shows its own NestedWebView for each rendered
 * session. It wraps that WebView's clients with blocking clients and adds a JavaScript bridge.
 * render drives the flow: it reads a saved state file for the session and detaches the session's
 * WebView from any other MozacEngineView. It then lets systemEngineView render, replaces the
 * WebView unless it carries the TAG_WEBVIEW flag, and calls setupWebView and setupJSInterface
 * before notifying the listener and reloading the previous URL. Two static maps keyed by WebView
 * carry the resource registry and JsBridge across views, and destroyWebView drops both entries
 * when a WebView is torn down.
 */
package com.soltevo.android.tbmozac.view

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcel
import android.util.AttributeSet
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import app.browser3.AppContext
import com.soltevo.android.tdmpro.R
import com.soltevo.android.utils.activity.OkyApplication
import app.config.AppConfig
import app.fileops.StorageFile
import history.AppServices
import app.network.WebCookieStore
import app.prefs.PreferenceReader
import app.settings2.PreferenceStore
import app.video.StartupTask
import app.util2.DownloadManager
import webview.BlockingWebChromeClient
import app.browser4.BlockingWebViewClient
import app.browser4.DownloadHandler
import app.browser4.JsBridge
import app.browser4.ResourceRegistry
import app.browser4.WebViewClientAccess

import java.io.File

import kotlinx.coroutines.e0_2

import mozilla.components.browser.engine.system.NestedWebView
import mozilla.components.browser.engine.system.SystemEngineSession
import mozilla.components.browser.engine.system.SystemEngineView
import mozilla.components.browser.session.Session
import mozilla.components.concept.engine.EngineSession
import mozilla.components.concept.engine.EngineView
import mozilla.components.concept.engine.selection.SelectionActionDelegate

/**
 * A View implementation of [EngineView] backed by a [NestedWebView].
 */
@Suppress("SetterBackingFieldAssignment")
class MozacEngineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs, 0), EngineView, View.OnLongClickListener, BlockingWebViewClient.RenderGoneListener {

    /**
     * Called at the end of render, after the WebView is attached and the JavaScript interface is
     * set up.
     */
    interface OnRenderedListener {
        fun onRendered()
    }

    /**
     * Target of most EngineView calls. render passes the session to it first, then removes its
     * children so this FrameLayout holds the WebView directly.
     */
    val systemEngineView: SystemEngineView = SystemEngineView(context, attrs, 0)

    /**
     * Takes the delegate's value once at construction. Later assignments change only this field
     * and are not forwarded to systemEngineView.
     */
    override var selectionActionDelegate: SelectionActionDelegate? = systemEngineView.selectionActionDelegate

    private var onRenderedListener: OnRenderedListener? = null
    /**
     * Blocking client installed on the current WebView by setupWebView. It is null until then, so
     * both listener setters have no effect before the first render.
     */
    private var pageClient: BlockingWebViewClient? = null
    /**
     * Client found on the WebView before wrapping. It is handed to BlockingWebViewClient as its
     * fallback.
     */
    private var defaultWebViewClient: WebViewClient? = null
    private var defaultChromeClient: WebChromeClient? = null
    /**
     * Set only when setupWebView wraps a chrome client. If the WebView already had a
     * BlockingWebChromeClient, this keeps its earlier value.
     */
    var webChromeClient: BlockingWebChromeClient? = null
    var webjsinterface: JsBridge? = null
    var session: SystemEngineSession? = null
    /**
     * Mirrors session.webView after render. It is null before the first render, which the settings
     * code handles with safe calls.
     */
    var webView: WebView? = null
    var clickedUrls: ArrayList<String> = ArrayList()
    /**
     * render replaces this with the registry stored for the rendered WebView, if one exists, so a
     * WebView keeps its resource data across views.
     */
    var okyWebResources: ResourceRegistry? = ResourceRegistry(this)

    override fun canScrollVerticallyDown() = systemEngineView.canScrollVerticallyDown()
    override fun canScrollVerticallyUp() = systemEngineView.canScrollVerticallyUp()
    override fun captureThumbnail(onFinish: (Bitmap?) -> Unit) = systemEngineView.captureThumbnail(onFinish)
    override fun clearSelection() = systemEngineView.clearSelection()
    /**
     * Setup this view to render a specific session.
     *
     * Only one session can be rendered at a given time: calling this method with another session
     * will remove the session that was previously rendered (and that is not rendered anymore).
     */
    override fun render(session: EngineSession) {
        // A null result skips the state-file read, and the reload at the end then uses the default
        // engine session.
        val systemEngineSession = AppServices.sessionFor(session)
        var savedWebViewState: Bundle? = null
        if (systemEngineSession != null) {
            // Load the WebView state saved for this session, if any
            val id = systemEngineSession.id
            // State files live under the sessionCache folder, one per session id, named id.dat.
            val cacheDir = File("${e0_2.E}/sessionCache")
            if (cacheDir.exists()) {
                val stateFile = File(cacheDir, "$id.dat")
                if (stateFile.exists()) {
                    savedWebViewState = try {
                        val path = stateFile.path
                        val data: ByteArray? = try {
                            val storageFile = StorageFile(path)
                            val stream = storageFile.openInputStream()
                            // The whole file is read into bytes. The loop copies each chunk at the
                            // running offset until read returns 0 or -1, and an empty file gives a
                            // zero-length array and skips the loop.
                            val size = storageFile.length().toInt()
                            val buffer = ByteArray(size)
                            val bytes = ByteArray(size)
                            if (size > 0) {
                                var offset = 0
                                while (true) {
                                    val read = stream.read(buffer)
                                    if (read <= 0) {
                                        break
                                    }
                                    System.arraycopy(buffer, 0, bytes, offset, read)
                                    offset += read
                                }
                            }
                            stream?.close()
                            bytes
                        } catch (ex: Exception) {
                            // Any read failure yields null. The !! below then throws into the
                            // outer catch, so savedWebViewState ends up null.
                            null
                        }
                        // The bytes hold a marshalled Parcel. After unmarshall, the position must
                        // be rewound to 0 so readBundle reads from the start.
                        val parcel = Parcel.obtain()
                        parcel.unmarshall(data!!, 0, data.size)
                        parcel.setDataPosition(0)
                        parcel.readBundle()
                    } catch (ex: Exception) {
                        null
                    }
                }
            }
        }
        // Clears whatever WebView this view showed before, so only one session is shown at a time.
        removeAllViews()

        session as SystemEngineSession
        this.session = session
        // TAG_WEBVIEW is true only on a WebView this class created, and such a view is kept as is.
        // Other WebViews are replaced below, and a null tag counts as not kept.
        val keepExistingView = session.webView.getTag(R.id.TAG_WEBVIEW) as Boolean?
        var urlToLoad = session.webView.url
        // A WebView can have only one parent, so it is taken off any other MozacEngineView before
        // being added here.
        val parent = session.webView.parent
        if ((parent is MozacEngineView)) {
            parent.removeView(session.webView)
        }
        if (keepExistingView != true) {
            // A WebView about to be replaced stops loading before it is destroyed below.
            session.webView.stopLoading()
        }
        systemEngineView.render(session)
        // Removes whatever systemEngineView attached during render, leaving the WebView free to be
        // added to this FrameLayout.
        systemEngineView.removeAllViews()

        if (keepExistingView != true) {
            // The new WebView is flagged with TAG_WEBVIEW so the next render of this session keeps
            // it. It copies the plain tag and both clients of the old WebView before that one is
            // destroyed.
            val webView = NestedWebView(context)
            webView.setTag(R.id.TAG_WEBVIEW, true)
            val previousWebView = session.webView
            webView.tag = previousWebView.tag
            webView.webViewClient = WebViewClientAccess.getWebViewClient(previousWebView)
            webView.webChromeClient = WebViewClientAccess.getChromeClient(previousWebView)
            val destroyedWebView = session.webView
            session.webView = webView

            // session.webView already points to the replacement, so the old WebView's map entries
            // are dropped and it is destroyed without affecting the session.
            destroyWebView(destroyedWebView)
        }
        webView = session.webView
        // setupWebView runs before addView and before the state restore, so the clients and
        // settings are in place first.
        setupWebView(keepExistingView)
        this.addView(session.webView)
        if (keepExistingView != true && savedWebViewState != null) {
            val webView = webView
            try {
                // State is restored only into a WebView whose back-forward list is empty, so
                // existing history is never overwritten. Failures are ignored.
                if (webView!!.copyBackForwardList().size <= 0) {
                    webView.clearHistory()
                    webView.restoreState(savedWebViewState)
                }
            } catch (ex: Exception) {
            }
        }
        setupJSInterface(keepExistingView)
        onRenderedListener?.onRendered()

        //Reload the previous URL unless the rendered WebView already shows it
        if (urlToLoad == null || urlToLoad == webView!!.url) {
            // For example, if the restored WebView already shows the old URL, urlToLoad becomes
            // null and nothing reloads. If the restore left a different URL or none, the old URL
            // loads again.
            urlToLoad = null
        }

        if (urlToLoad != null) {
            // With no session found at the start, the default engine session loads the URL;
            // otherwise that session's engine session does.
            if (systemEngineSession == null)
                AppServices.instance.sessionManager()
                    .getOrCreateEngineSession().loadUrl(urlToLoad)
            else
                AppServices.instance.sessionManager()
                    .getOrCreateEngineSession(systemEngineSession).loadUrl(urlToLoad)
        }
        //Save/retrieve resources cache
        val currentWeb = webView
        // A registry already stored for this WebView takes precedence over the current one. Either
        // way, the map then points this WebView at okyWebResources, so later renders find it.
        if (currentWeb != null && webResourcesMap.containsKey(currentWeb)) {
            okyWebResources = webResourcesMap[webView!!]
        }
        val resultWeb = webView
        val resources = okyWebResources
        if (resultWeb != null && resources != null) {
            webResourcesMap[resultWeb] = resources
        }
    }
    /**
     * Casts the context, so this view must be created with an AppContext.
     */
    val parentActivity: AppContext
        get() = context as AppContext

    val currentSession: Session?
        get() = AppServices.sessionFor(session)

    /**
     * Empty string when no WebView is set or it has no URL.
     */
    val currentUrl: String
        get() = if (webView != null) webView?.url ?: "" else ""

    /**
     * The listener also becomes the page client's host when it implements BrowserHost; otherwise
     * the host is set to null.
     */
    fun setOnRenderedListener(listener: OnRenderedListener) {
        onRenderedListener = listener
        pageClient?.host = listener as? BlockingWebViewClient.BrowserHost
    }

    /**
     * Has no effect until setupWebView has set pageClient.
     */
    fun setOnPageStateChangeListener(listener: BlockingWebViewClient.PageStateListener) {
        pageClient?.pageStateListener = listener
    }

    /**
     * Chooses a desktop or mobile user agent for the session. A global preference value of 2 means
     * desktop, and a saved entry for this session id overrides it.
     */
    fun setupDefaults(session: Session) {
        val services = AppServices.instance;
        // The engine is created on the first call that finds it missing.
        if (services.engine == null) {
            services.initEngine();

        }
        val settings = services.engine!!.settings
        // The first WebView user agent seen is recorded as the default.
        if (services.defaultUserAgent == null) {
            services.defaultUserAgent = webView?.settings?.userAgentString
            // This runs only on the first call, while defaultUserAgent is still null. The host
            // takes the agent (AppContext.openUrlInNewTab hands it to setUserAgent); no tab opens.
            parentActivity.openUrlInNewTab(webView?.settings?.userAgentString)
        }
        var useDesktopUserAgent:Boolean = PreferenceStore.getUserAgent() == 2

        //Overriding engine settings for each caller session
        val sessions = PreferenceStore.loadSessions(OkyApplication.instance)
        if(sessions.containsKey(session.id))
            useDesktopUserAgent = sessions[session.id]!!.desktopMode;

        // In desktop mode, the engine agent is reset to the default when it lacks the "eliboM"
        // string. The session is switched to desktop when the WebView agent lacks that string too.
        if (useDesktopUserAgent) {
            val engineUserAgent = settings.userAgentString
            if (engineUserAgent != null && !engineUserAgent.contains(
                    "eliboM", false
                )
            ) {
                settings.userAgentString = services.defaultUserAgent
            }
            val webView = webView
            val webSettings = webView?.settings
            val userAgent = webSettings?.userAgentString

            if (webView != null && webSettings != null && userAgent != null && !userAgent.contains(
                    "eliboM",
                    false
                )
            ) {
                this.session?.toggleDesktopMode(true, true)
            }
        } else {
            // Mirror of the desktop branch with "Mobile" as the marker. The session is switched
            // out of desktop mode when the WebView agent lacks it.
            val engineUserAgent = settings.userAgentString
            if (engineUserAgent != null && !engineUserAgent.contains(
                    "Mobile",
                    false
                )
            ) {
                settings.userAgentString = services.defaultUserAgent
            }
            val webView = webView
            val webSettings = webView?.settings
            val userAgent = webSettings?.userAgentString
            if (webView != null && webSettings != null && userAgent != null && !userAgent.contains(
                    "Mobile",
                    false
                )
            ) {
                this.session?.toggleDesktopMode(false, true)
            }
        }
        // Every call starts a new plain thread running StartupTask with the session, 1 and the
        // desktop flag.
        Thread(StartupTask(session, 1, useDesktopUserAgent)).start();
        // desktopMode reads the WebView agent after the toggles above, so the viewport settings
        // follow the agent actually in use.
        if (desktopMode) {
            webView?.settings?.useWideViewPort = true
            webView?.settings?.loadWithOverviewMode = true
        } else {
            webView?.settings?.useWideViewPort = false
            webView?.settings?.loadWithOverviewMode = false
        }
        webView?.setInitialScale(210);

    }

    /**
     * inDetached is render's keep flag. When it is true, a WebView created by this class is being
     * reused, so its zoom, window and dark settings are left unchanged.
     */
    fun setupWebView(inDetached: Boolean?) {
        // Null when no session is found, and setupDefaults is then skipped.
        val session = AppServices.sessionFor(this.session)
        //Saving old clients so we can call them
        val oldClient = WebViewClientAccess.getWebViewClient(webView)
        // If the client is already a BlockingWebViewClient, it is kept, so repeated calls never
        // wrap a wrapper; this view then reports through that client.
        if (oldClient != null && oldClient is BlockingWebViewClient) {
            // Already wrapped
            pageClient = oldClient
        } else {
            // Any other client, including null, becomes the fallback of a new
            // BlockingWebViewClient, which reports renderer loss to onRenderGone.
            defaultWebViewClient = oldClient
            pageClient = BlockingWebViewClient(this, defaultWebViewClient)
            pageClient!!.renderGoneListener = this
            webView?.setWebViewClient(pageClient!!)
        }
        // A new download handler bound to this view is set on every call.
        val downloader = DownloadHandler(this)
        webView?.setDownloadListener(downloader)
        val oldChromeClient = WebViewClientAccess.getChromeClient(webView)
        // Same rule as for the page client: an existing BlockingWebChromeClient is left in place
        // and not wrapped again.
        if (oldChromeClient != null && oldChromeClient is BlockingWebChromeClient) {
            // Already wrapped
        } else {
            defaultChromeClient = oldChromeClient
            webChromeClient = BlockingWebChromeClient(this, defaultChromeClient)
            webView?.setWebChromeClient(webChromeClient!!)
        }
        if (inDetached == null || inDetached == false) {
            webView?.isClickable = true;
            webView?.settings?.setSupportZoom(true);
            webView?.settings?.builtInZoomControls = true;
            webView?.settings?.displayZoomControls = false; //Should only work with builtIn true
            webView?.settings?.setSupportMultipleWindows(true);
            webView?.settings?.loadWithOverviewMode = true;

            // Force dark is switched off only where the WebView supports that feature.
            if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
                if (webView != null && webView!!.settings!=null) {
                    WebSettingsCompat.setForceDark(
                        webView!!.settings,
                        WebSettingsCompat.FORCE_DARK_OFF
                    );
                }
            }
        }


        // Preference-driven settings are applied on every call, even for a reused WebView.
        applyWebSettings();
        if (session != null)
            setupDefaults(session);


    }
    /**
     * Reads the image, JavaScript, popup and cookie preferences on each call and pushes them into
     * the current WebView and the global CookieManager.
     */
    fun applyWebSettings() {

        //Setting Image Support
        if (webView?.settings?.blockNetworkImage != (PreferenceStore.prefs as PreferenceReader).getBoolean("blockImagesPref", false)
        ) {
            // Written only when the current value differs from the preference.
            webView?.settings?.blockNetworkImage =
                (PreferenceStore.prefs as PreferenceReader).getBoolean("blockImagesPref", false)
        }

        //Setting JS Support
        webView?.settings?.javaScriptEnabled = (PreferenceStore.prefs as PreferenceReader).getBoolean("javasPref", AppConfig.trackingEnabled)


        //setting Blocking popups
        val noPopups: Boolean = (PreferenceStore.prefs as PreferenceReader).getBoolean("noPopupsPref", AppConfig.notificationsEnabled)
        // When popups are blocked, JavaScript may not open windows automatically.
        if (webView != null && webView?.settings != null) {
            webView?.settings?.setJavaScriptCanOpenWindowsAutomatically(!noPopups)
        }
        //Setting cookies
        val enableCookies: Boolean = (PreferenceStore.prefs as PreferenceReader).getBoolean("enableCookiesPref", true)
        // Third-party cookies are accepted only when both this preference and cookies in general
        // are on. For example, cookies off with third-party on still passes false.
        val enableThirdPartyCookies: Boolean = (PreferenceStore.prefs as PreferenceReader).getBoolean(
            "enableThirdPartyCookiesPref",
            AppConfig.loggingEnabled
        )
        val cookieStore: WebCookieStore = WebCookieStore.getInstance()
        cookieStore.ensureCookieHandler()
        // CookieManager is a process-wide singleton, so this setting affects all WebViews, not
        // just this one.
        CookieManager.getInstance()
            .setAcceptCookie(enableCookies)
        try {
            WebCookieStore.getInstance().ensureCookieHandler();
            // This setting applies per WebView, and any exception it throws is swallowed.
            CookieManager.getInstance().setAcceptThirdPartyCookies(
                webView,
                enableCookies && enableThirdPartyCookies
            );
        } catch (ex: Exception) {
        }


    }

    /**
     * Binds the bridge under the name tbjsinterface. A reused WebView takes its bridge from
     * jsInterfaceMap and points it at this view; otherwise a new JsBridge is registered and
     * recorded in the map.
     */
    private fun setupJSInterface(inDetached: Boolean?) {

        // Reuse the interface already registered for a detached WebView
        if (inDetached != null && inDetached == true) {
            // Without a map entry, webjsinterface keeps its current value.
            if (webView != null && jsInterfaceMap.containsKey(webView!!)) {
                webjsinterface = jsInterfaceMap[webView!!]
                webjsinterface!!.engineView = this
            }
        } else {
            //Replacing the JavaScript interface with a fresh one
            webView?.removeJavascriptInterface("tbjsinterface")
            webjsinterface = JsBridge(this)

            webView?.addJavascriptInterface(webjsinterface!!, "tbjsinterface")

            if (webView != null && webjsinterface != null) {
                jsInterfaceMap[webView!!] = webjsinterface!!
            }
        }
    }

    /**
     * True unless the WebView agent contains "Mobile" or "Android". With no WebView the check
     * short-circuits and it returns true.
     */
    val desktopMode: Boolean
        get() {
            val ua =  webView?.settings?.userAgentString
            if ((webView != null) && (ua!!.contains("Mobile", false) || ua.contains(
                    "Android", false
                ))
            ) {
                return false
            }
            return true

        }


    override fun setDynamicToolbarMaxHeight(height: Int) {
        systemEngineView.setDynamicToolbarMaxHeight(height)
    }

    override fun setVerticalClipping(clippingHeight: Int) = systemEngineView.setVerticalClipping(clippingHeight)

    override val inputResult get() = systemEngineView.inputResult

    override fun onLongClick(view: View?): Boolean = systemEngineView.onLongClick(view)

    override fun onPause() {
        systemEngineView.onPause()
    }

    override fun onResume() {
        systemEngineView.onResume()
    }

    override fun onDestroy() {
        // getChildAt(0) returns null when systemEngineView has no children. Nothing is removed
        // then.
        val child: View? = systemEngineView.getChildAt(0)
        (child?.parent as? SystemEngineView)?.removeView(child)
        systemEngineView.onDestroy()
    }

    /**
     * Releases the delegate, then removes the WebView from this FrameLayout without destroying it.
     */
    override fun release() {
        systemEngineView.release()
        removeAllViews()
    }



    /**
     * Returns the pageUrl of the registry entry for url, reading the map under the registry's
     * lock, or null when url has no entry.
     */
    fun getCachedValue(url: String): String? {
        val registry = okyWebResources
        val cached: Boolean? = if (registry != null) {
            synchronized(registry.lock) { registry.resources.containsKey(url) }
        } else null
        return if (cached!!) {
            val resources = okyWebResources!!
            val entry = synchronized(resources.lock) { resources.resources[url] }
            entry!!.pageUrl
        } else null
    }

    /**
     * Adds one hit for the url's host and one for blockedDomain, and a missing key starts at 1.
     * For example, host a with 2 hits and a new blocked domain b give a=3 and b=1; if both are the
     * same key it gets two hits. A null host, registry or counts skips the update, and exceptions
     * are swallowed.
     */
    fun recordBlockedDomain(blockedDomain: String, url: String) {
        try {
            val host = DownloadManager.getDomain(0, url) ?: return
            val regs = okyWebResources
            if(regs==null)
                return
            val counts = regs.counts
            if (counts != null) {
                var hitCount: Int?
                if (counts.containsKey(host)) {
                    hitCount = counts[host]
                    hitCount = hitCount?.plus(1)
                    counts[host] = hitCount
                } else {
                    counts[host] = 1
                }
                if (counts.containsKey(blockedDomain)) {
                    hitCount = counts[blockedDomain]
                    hitCount = hitCount?.plus(1)
                    counts[blockedDomain] = hitCount
                } else {
                    counts[blockedDomain] = 1
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Called by the blocking client when the WebView's renderer is gone. The WebView is blanked
     * and destroyed, then its tab is removed; if no session is found, the removal throws and is
     * ignored.
     */
    override fun onRenderGone(webView: WebView) {
        webView.stopLoading()
        webView.loadUrl("about:blank");
        destroyWebView(webView)
        try {
            val services = AppServices.instance
            val session = AppServices.sessionFor(this.session)
            services.tabsUseCases().removeTab(session!!)
        } catch (ex: Exception) {
        }
    }

    companion object {
        /**
         * Both maps are static and keyed by WebView. destroyWebView removes the entries of the
         * destroyed view.
         */
        val webResourcesMap = HashMap<WebView, ResourceRegistry>()
        val jsInterfaceMap = HashMap<WebView, JsBridge>()


        /**
         * The view is detached and removed from both maps before destroy, so no remaining
         * reference in this class points to the destroyed WebView.
         */
        fun destroyWebView(view: WebView) {
            (view.parent as? MozacEngineView)?.removeView(view)
            webResourcesMap.remove(view)
            jsInterfaceMap.remove(view)
            view.clearHistory();
            view.clearCache(true);
            view.removeAllViews();
            view.destroyDrawingCache();
            view.destroy();
        }
    }



}
