/*
 * Hosts a browser screen made of an engine view, a toolbar, an awesome bar and a find-in-page bar,
 * with one of four layouts chosen by the toolbar layout mode. onViewCreated looks up the views,
 * makes sure an engine exists, adds the toolbar actions and binds the session, toolbar, prompt,
 * window, fullscreen, find-in-page and thumbnail features to the view, then opens a blank tab if
 * none exist. Back presses first close a blocked page whose last two history entries repeat, then
 * ask the features in list order, then fall back to the parent tab. Page extraction runs in two
 * steps: loadUrl records the pending URL and posts HtmlProcessingTask, and submitPage hands the
 * content and collected resources to the host activity. The nullable view and service fields are
 * filled only in onViewCreated, and most methods dereference them with !!, so those methods need
 * that setup to have run.
 */
package com.soltevo.android.tbmozac.main

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.VectorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.soltevo.android.tbmozac.features.MozacFindInPage
import com.soltevo.android.tbmozac.features.MozacWindowFeature
import com.soltevo.android.tbmozac.view.MozacEngineView
import com.soltevo.android.tbmozac.view.MozacToolbar
import com.soltevo.android.tdmpro.R
import app.browser.DomainBlockActivity
import app.browser.ViewClickListener
import app.browser2.DeferredAction
import app.browser3.ActivityResultAction
import app.browser3.AppContext
import app.browser3.BlockToolbarAction
import app.browser3.BrowserAction
import app.browser3.BrowserCallback
import app.browser3.DelayedUiTask
import app.browser3.HtmlProcessingTask
import app.browser3.MenuToolbarAction
import app.browser3.OpenInNewTabTask
import app.browser4.BlockingWebViewClient
import app.browser4.BrowserEvents
import app.browser4.JsBridge
import app.thread.MainThread
import app.video.MaintenanceTask
import app.util.UtilBase
import history.ActivityHistoryStorage
import history.AppServices
import app.settings2.PreferenceStore
import mozilla.components.browser.session.Session
import mozilla.components.browser.state.action.ContentAction
import mozilla.components.browser.state.state.BrowserState
import mozilla.components.browser.state.store.BrowserStore
import mozilla.components.browser.thumbnails.BrowserThumbnails
import mozilla.components.browser.toolbar.BrowserToolbar
import mozilla.components.browser.toolbar.behavior.BrowserToolbarBottomBehavior
import mozilla.components.concept.awesomebar.AwesomeBar
import mozilla.components.concept.engine.EngineSession
import mozilla.components.concept.engine.EngineView
import mozilla.components.feature.awesomebar.AwesomeBarFeature
import mozilla.components.feature.findinpage.view.FindInPageBar
import mozilla.components.feature.prompts.PromptFeature
import mozilla.components.feature.session.FullScreenFeature
import mozilla.components.feature.session.SessionFeature
import mozilla.components.feature.tabs.toolbar.TabsToolbarFeature
import mozilla.components.support.base.feature.LifecycleAwareFeature
import mozilla.components.support.base.feature.UserInteractionHandler
import mozilla.components.support.base.feature.ViewBoundFeatureWrapper
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Hashtable

open class MozacBrowserFragment : Fragment(), UserInteractionHandler,
    BlockingWebViewClient.BrowserHost, JsBridge.JsBridgeCallback,
    BrowserEvents.Listener,
    MozacEngineView.OnRenderedListener {
    @JvmField val lock = Any()
    /**
     * Read by submitPage: the page results reach the host activity only while this is true.
     */
    @JvmField var loading = false
    /**
     * Runs the thumbnail store update queued by captureThumbnail and the maintenance task queued
     * in onPause.
     */
    @JvmField val browserExecutor = UtilBase.NamedExecutor(1, "BrowserExec")
    /**
     * Written by BrowserMessageHandler on URL-changed messages; a message without a URL leaves the
     * old value.
     */
    @JvmField var currentUrl: String? = null
    @JvmField var pendingUrl: String? = null
    val featureLock = Any()

    /**
     * Its start and stop do nothing, so binding it to the view has no effect on capture; a
     * thumbnail is taken only when captureThumbnail is called, which onPause does.
     */
    open inner class EngineBrowserThumbnails(
        context: Context,
        engineView: MozacEngineView,
        store: BrowserStore
    ) : LifecycleAwareFeature {

        val browserStore = store
        val engineView: EngineView = engineView

        init {
            BrowserThumbnails(context, engineView, store)
        }

        override fun start() {
        }

        override fun stop() {
        }

        // Reads the WebView's drawing cache into a bitmap on the calling thread, then on
        // browserExecutor finds the tab showing this view's engine session and stores the bitmap
        // as that tab's thumbnail.
        fun captureThumbnail() {
            val webView = (engineView as MozacEngineView).webView
            var thumbnail: Bitmap? = null
            if (null != webView) {
                try {
                    // The drawing cache must be turned on before drawingCache returns a bitmap; if
                    // it stays null, thumbnail stays null and the method returns below.
                    webView.isDrawingCacheEnabled = true
                    val drawingCache = webView.drawingCache
                    if (null != drawingCache) {
                        thumbnail = Bitmap.createBitmap(drawingCache)
                        webView.isDrawingCacheEnabled = false
                    }
                } catch (e: Exception) {
                }
            }
            // No WebView, no cache, or an exception while reading all end here, and nothing is
            // dispatched.
            if (null == thumbnail) {
                return
            }
            // A non-null copy that the runnable below can capture without further null checks.
            val thumbnailFinal: Bitmap = thumbnail

            val r: Runnable = object : Runnable {
                override fun run() {

                    // Runs on browserExecutor; any failure while matching the tab or dispatching
                    // is dropped, so a missed thumbnail is silent.
                    try {
                        if (null != browserStore) {
                            val session = (engineView as MozacEngineView).session
                            val browserState = browserStore.state as BrowserState
                            var sessionStateId: String? = null
                            // The last match wins. A tab counts only if its engine session is this
                            // view's session and its content has finished loading. For example, if
                            // the matching tab is still loading, sessionStateId stays null and no
                            // thumbnail is stored.
                            for (t in browserState.tabs) {
                                if (t != null && t.engineState.engineSession == session && !t.content.loading) {
                                    sessionStateId = t.id
                                }
                            }
                            if (sessionStateId != null) {
                                browserStore.dispatch(
                                    ContentAction.UpdateThumbnailAction(sessionStateId, thumbnailFinal)
                                )
                            }
                        }
                    } catch (e: Exception) {
                    }
                }

            }
            browserExecutor.execute(r)
        }


    }


    /**
     * Set in onViewCreated from AppServices; onPause, onBackPressed and
     * onPictureInPictureModeChanged dereference it with !!.
     */
    var components: AppServices? = null
    @JvmField var toolbarView: MozacToolbar? = null
    /**
     * Set only when a session manager exists; onPause calls it through a safe call, so a missing
     * value skips the capture.
     */
    @JvmField var thumbnails: EngineBrowserThumbnails? = null
    /**
     * Taken from the toolbar's tracking-protection indicator in onViewCreated; the cast there
     * fails if that image is not a VectorDrawable.
     */
    @JvmField var trackingIcon: VectorDrawable? = null
    @JvmField var browserToolbar: BrowserToolbar? = null
    @JvmField var engineView: MozacEngineView? = null
    @JvmField var altWebView: RelativeLayout? = null
    /**
     * Created in onViewCreated only when an engine is available.
     */
    @JvmField var messageHandler: BrowserMessageHandler? = null
    var awesomeBar: AwesomeBar? = null
    var awesomeBarFeature: AwesomeBarFeature? = null
    var findInPageBar: FindInPageBar? = null
    /**
     * Each wrapper ties its feature to this fragment's lifecycle and the root view passed to set,
     * so the feature starts and stops with the fragment and is released with the view.
     */
    val thumbnailsFeature = ViewBoundFeatureWrapper<EngineBrowserThumbnails>()
    val sessionFeature = ViewBoundFeatureWrapper<SessionFeature>()
    val toolbarFeature = ViewBoundFeatureWrapper<MozacToolbar>()
    val promptFeature = ViewBoundFeatureWrapper<PromptFeature>()
    val fullScreenFeature = ViewBoundFeatureWrapper<FullScreenFeature>()
    @JvmField val findInPageFeature = ViewBoundFeatureWrapper<MozacFindInPage>()
    val windowFeatureWrapper = ViewBoundFeatureWrapper<MozacWindowFeature>()
    /**
     * Written by loadUrl and passed on to the host activity by submitPage.
     */
    var pendingPageUrl: String? = null


    /**
     * loadUrl resets it to null; submitPage passes it on as it stands.
     */
    var pendingCookies: String? = null
    inner class EmptyHolder {
        init {
            throw NullPointerException()
        }
    }


    /**
     * A Handler created with no looper argument uses the looper of the thread that builds it, and
     * onViewCreated builds it on the UI thread. The activity is held weakly and the fragment
     * strongly. Only the two message codes below are acted on, and both read the "url" entry of
     * the message bundle.
     */
    class BrowserMessageHandler(
        activity: AppContext?,
        fragment: MozacBrowserFragment
    ) : Handler() {
        private val activity: WeakReference<AppContext?>
        val fragment: MozacBrowserFragment

        init {
            this.activity = WeakReference(activity)
            this.fragment = fragment
        }

        @Synchronized
        override fun handleMessage(msg: Message) {
            val data = msg.data
            val messageType = data["message_type"] as Int?
            if (msg.what == MESSAGE_URL_CHANGED) {
                // A URL-changed message without a url string leaves currentUrl unchanged.
                val url = data["url"] as String?
                if (null != url) {
                    fragment.currentUrl = url
                }
            } else if (msg.what == MESSAGE_JS_OPEN_WINDOW) {
                // The URL from a JS open-window message goes to showToast, which posts
                // OpenInNewTabTask on the UI thread.
                val url = data["url"] as String?
                if (url != null) {
                    fragment.showToast(url)

                }
            }
        }

        companion object {
            /**
             * Compared with msg.what; a message with any other code is ignored.
             */
            private val MESSAGE_URL_CHANGED = 10001
            private val MESSAGE_JS_OPEN_WINDOW = 10002
        }
    }


    /**
     * Returns null when the fragment is detached; a safe-call cast is not used, so an attached
     * activity that is not an AppContext throws ClassCastException.
     */
    fun getHostActivity(): AppContext? {
        return activity as AppContext?
    }

    override fun onActivityResult(requestCode : Int, resultCode : Int, data : Intent?) {
        // withFeature acts only when the wrapper holds a feature, so a result that arrives before
        // onViewCreated binds the prompt feature is dropped.
        promptFeature.withFeature(ActivityResultAction(requestCode, resultCode, data))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Mode 0 gives the top toolbar, 1 the hidden top, 2 the bottom and 3 the hidden bottom.
        // Any other value returns null, so the fragment gets no view and onViewCreated is not
        // called.
        val layoutMode = PreferenceStore.getToolbarLayoutMode()
        if (layoutMode == 0) {
            return inflater.inflate(R.layout.browser_fragment_top, container, false)
        }
        if (layoutMode == 1) {
            return inflater.inflate(R.layout.browser_fragment_top_hidden, container, false)
        }
        if (layoutMode == 2) {
            return inflater.inflate(R.layout.browser_fragment_bottom, container, false)
        }
        return if (layoutMode == 3) inflater.inflate(
            R.layout.browser_fragment_bottom_hidden,
            container,
            false
        ) else null
    }

    /**
     * The order here is the order in which onBackPressed asks the features, starting with
     * fullscreen. Property initializers run top to bottom, so the wrappers above already exist.
     * Moved above them, the entries would be null and the loop would skip them.
     */
    val features =
        ArrayList<ViewBoundFeatureWrapper<*>?>(
            mutableListOf(
                fullScreenFeature,
                findInPageFeature,
                toolbarFeature,
                sessionFeature
            )
        )

    /**
     * The suppression lets the code reach library members that are not public, such as the
     * toolbar's display part used in onViewCreated. Returning true tells the caller the press was
     * consumed.
     */
    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    override fun onBackPressed(): Boolean {

        if (engineView != null && engineView!!.webView != null) {

            val backUrl = engineView!!.webView!!.url
            // A non-null key from DomainBlockActivity.findBlockedKey for the current URL enables
            // the close-tab path below.
            val blockedKey = DomainBlockActivity.findBlockedKey(backUrl)
            val backForwardList = engineView!!.webView!!.copyBackForwardList()
            if (blockedKey != null) {
                // The condition needs more than two history entries and equal URLs in the last
                // two. For example, history [a, b, b] has size 3, and items 2 and 1 match, so the
                // tab is closed. With [b, b] only, nothing happens here.
                if (backForwardList.size > 2 && backForwardList.getItemAtIndex(backForwardList.size - 1).url == backForwardList.getItemAtIndex(
                        backForwardList.size - 2
                    ).url
                ) {
                    // The parent is selected before the current tab is removed, so the parent
                    // becomes the visible tab. If the parent lookup fails, the !! throws inside
                    // the try, and the tab is still removed.
                    val currentSession =
                        components!!.sessionManager.selectedSession!!
                    if (currentSession.parentId != null) {
                        try {
                            val session = components!!.sessionManager
                                .findSessionById(currentSession.parentId!!)
                            components!!.sessionManager.select(session!!)
                        } catch (e: Exception) {
                        }
                    }
                    components!!.tabsUseCases.removeTab(currentSession)
                    return true
                }

            }

            var handled = false
            for (feature in features) {
                // Once a feature has handled the press, the remaining ones are not asked.
                if (feature != null &&
                    (handled || feature.onBackPressed())
                ) {
                    handled = true
                }
            }
            if (!handled) {
                val currentSession =
                    components!!.sessionManager.selectedSession
                if (currentSession != null && currentSession.id
                        .equals(null, ignoreCase = true)
                ) {
                    components!!.tabsUseCases.removeTab(currentSession)
                    activity!!.finish()
                    return handled
                }
                // Without handling by any feature, a child tab returns to its parent and is
                // closed. If the parent can no longer be found, the method falls through and
                // reports false.
                if (currentSession != null && currentSession.hasParentSession) {
                    val session = components!!.sessionManager
                        .findSessionById(currentSession.parentId!!)
                    if (session != null) {
                        components!!.sessionManager.select(session)
                        components!!.tabsUseCases.removeTab(currentSession)
                        return true
                    }
                }
            }
            return handled
        }
        // Without an engine view or WebView, the press is reported as handled, so nothing else
        // acts on it.
        return true
    }

    /**
     * A page has been rendered in the engine view: its WebView gets the page context menu, the JS
     * bridge reports extracted pages here, and the page client reports to this fragment.
     */
    override fun onRendered() {
        val view = engineView ?: return
        // Registration makes a long press on the WebView call onCreateContextMenu below.
        view.webView?.let { registerForContextMenu(it) }
        view.webjsinterface?.callback = this
        view.setOnRenderedListener(this)
    }

    /**
     * Home presses are never consumed here.
     */
    override fun onHomePressed(): Boolean {
        return false
    }


    override fun onDestroy() {
        // Undoes the context-menu registration made in onRendered; engineView must have been set
        // in onViewCreated.
        engineView!!.webView?.let { unregisterForContextMenu(it) }
        super.onDestroy()
    }

    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The services are first looked up without a context, and again with the activity only if
        // that returns null. If the engine is still null after initEngine, none of the setup below
        // runs.
        components = AppServices.getInstance()
        awesomeBar = view.findViewById<AwesomeBar>(R.id.awesomeBar)
        browserToolbar = view.findViewById<BrowserToolbar>(R.id.toolbar)

        engineView = view.findViewById<MozacEngineView>(R.id.engineView)
        findInPageBar = view.findViewById<FindInPageBar>(R.id.findInPageBar)
        altWebView = view.findViewById<RelativeLayout>(R.id.alt_webview)

        if (components == null) {
            components = AppServices.getInstance(activity)
        }
        if (components!!.engine == null) {
            components!!.initEngine()
        }
        if (components!!.engine != null) {

            // Set before the features are bound, so the first render wires the WebView through
            // onRendered.
            engineView!!.setOnRenderedListener(this)
            messageHandler = BrowserMessageHandler(
                activity as AppContext?, this
            )
            val layoutMode = PreferenceStore.getToolbarLayoutMode()
            // Modes 1 and 3 are the hidden layouts, but only mode 3 gets
            // BrowserToolbarBottomBehavior, which moves the bottom toolbar with scrolling; mode 1
            // changes nothing here.
            if (layoutMode == 1 || layoutMode == 3) {
                val params = browserToolbar!!.layoutParams
                if (params is CoordinatorLayout.LayoutParams) {
                    if (layoutMode == 3) {
                        (params as CoordinatorLayout.LayoutParams).behavior =
                            BrowserToolbarBottomBehavior(activity, null)
                    }
                }
            }
            browserToolbar!!.requestLayout()
            // display is the toolbar's internal display part, reached through the suppression
            // above. Its root view holds the tracking-protection indicator, and the !! fails if
            // that id is not found.
            val protectionIndicatorView =
                browserToolbar!!.display.rootView.findViewById<ImageView>(
                    R.id.mozac_browser_toolbar_tracking_protection_indicator
                )!!
            trackingIcon = protectionIndicatorView.getDrawable() as VectorDrawable
            protectionIndicatorView.setOnClickListener(ViewClickListener(this, 1))

            browserToolbar!!.addNavigationAction(
                MenuToolbarAction(
                    this
                )
            )
            browserToolbar!!.addBrowserAction(
                SaveFileToolbarAction(
                    this
                )
            )

            val blockAction = BlockToolbarAction(this)
            browserToolbar!!.addBrowserAction(blockAction
            )


            // The toolbar background view is given its drawable, a DARKEN tint mode and made
            // visible, in that order.
            browserToolbar!!.findViewById<View>(R.id.mozac_browser_toolbar_background)!!.setBackgroundResource(
                R.drawable.toolbar_origin_view_background
            )
            browserToolbar!!.findViewById<View>(R.id.mozac_browser_toolbar_background)!!
                .setBackgroundTintMode(PorterDuff.Mode.DARKEN)
            browserToolbar!!.findViewById<View>(R.id.mozac_browser_toolbar_background)!!
                .setVisibility(View.VISIBLE)
            // Every feature is bound only when a session manager exists; otherwise the toolbar
            // shows without features.
            if (components?.sessionManager != null) {
                // SessionFeature shows the selected session in engineView and follows changes of
                // selection.
                sessionFeature?.set(
                    SessionFeature(
                        components!!.sessionManager,
                        components!!.sessionUseCases,
                        engineView!!,
                        null
                    ), this, view
                )
                // Kept in a field as well as in its wrapper.
                toolbarView = MozacToolbar(this, requireContext(), browserToolbar!!)
                toolbarFeature?.set(
                    toolbarView as MozacToolbar,
                    this, view
                )
                // The fragment is passed as owner so prompt results come back through
                // onActivityResult; the permission-request callback does nothing.
                promptFeature?.set(
                    PromptFeature(
                        this,
                        components!!.browserStore,
                        null,
                        fragmentManager = requireFragmentManager(),
                        onNeedToRequestPermissions = { }
                    ), this, view
                )

                windowFeatureWrapper?.set(
                    MozacWindowFeature(components!!.browserStore, components!!.tabsUseCases),
                    this, view
                )
                fullScreenFeature?.set(
                    FullScreenFeature(
                        components!!.sessionManager,
                        components!!.sessionUseCases,
                        null,
                        BrowserCallback(this, 0),
                        BrowserCallback(this, 1)
                    ), this, view
                )
                findInPageFeature?.set(
                    MozacFindInPage(
                        findInPageBar,
                        engineView
                    ), this, view
                )
                // Suggestions come from open tabs, where picking one selects that tab, and from
                // history.
                awesomeBarFeature = AwesomeBarFeature(awesomeBar!!, browserToolbar!!, engineView!!, null, null, null)
                awesomeBarFeature!!.addSessionProvider(
                    resources,
                    components!!.browserStore,
                    components!!.tabsUseCases.selectTab
                )

                // The history storage is created on first use from the activity held by the
                // services object and is kept there for later calls.
                if (components!!.historyStorage == null) {
                    components!!.historyStorage = ActivityHistoryStorage(components!!.activity)
                }
                awesomeBarFeature!!.addHistoryProvider(
                    components!!.historyStorage!!,
                    android.support.v4.media.a_2(),
                    null
                )
                // Construction adds a tabs button to the toolbar; no reference to the feature is
                // kept.
                TabsToolbarFeature(
                    browserToolbar!!,
                    components!!.sessionManager,
                    null,
                    DeferredAction(this, 1)
                )

                // Kept in a field so onPause can call captureThumbnail directly.
                thumbnails =
                    EngineBrowserThumbnails(
                        requireContext(),
                        engineView!!,
                        components!!.browserStore
                    )
                thumbnailsFeature?.set(
                    thumbnails as EngineBrowserThumbnails,
                    this, view
                )


                // With no sessions, a blank tab is added and selected without loading, and the
                // toolbar URL is set from it after 1000 ms. Otherwise the toolbar actions are
                // refreshed.
                if (components!!.sessionManager.sessions.size == 0) {
                    val session: Session = components!!.tabsUseCases.addTab(
                        "", selectTab = true, startLoading = false, null,
                        EngineSession.LoadUrlFlags.none(), null, null
                    )
                    MainThread.postDelayed({
                        updateToolbar(session)
                    }, 1000)
                } else {
                    browserToolbar!!.invalidateActions()
                }
            }
        }
    }

    override fun onResume()  {
        super.onResume()
        val r=DelayedUiTask(this)
        // A new thread is started for DelayedUiTask on every resume.
        Thread(r).start()
        return
    }
    override fun onPause()  {
        // The capture runs first, while the WebView still shows the page.
        thumbnails?.captureThumbnail()
        if (components!!.sessionManager != null) {
            // The selected session leaves fullscreen whenever the fragment pauses.
            components!!.sessionUseCases.exitFullscreen.invoke(components!!.sessionManager.selectedSession)
            val maintenance=MaintenanceTask(4)
            browserExecutor.execute(maintenance)
            try {
                val jsInterface = engineView!!.webjsinterface
                if (jsInterface != null) {
                    jsInterface.engineView.webView
                }
            } catch (e: Exception) {
            }
        }
        super.onPause()
        return
    }

    /**
     * Both branches end by setting the toolbar visibility, so browserToolbar must already be set.
     */
    fun setFullScreen(fullScreen: Boolean) {
        if (fullScreen) { // Hide browser components and show fullscreen
            if (activity != null) {
                // Keeps the screen on and hides the status and navigation bars in sticky immersive
                // mode, laying the content out under them.
                activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                activity?.window?.decorView?.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) // hide nav bar
            }
            browserToolbar!!.visibility = View.GONE

        } else { // Show browser components and hide fullscreen
            if (activity != null) {
                val attrs = activity?.window?.getAttributes()
                // The keep-screen-on flag serves as the marker of fullscreen: the system UI is
                // reset only when that flag is set, so a window that was never made fullscreen
                // keeps its UI flags.
                if ((attrs!!.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    activity?.window?.decorView?.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_VISIBLE // show nav bar
                }
            }
            browserToolbar!!.visibility = View.VISIBLE
        }
    }

    /**
     * Acts only on leaving picture-in-picture while the selected session is in fullscreen;
     * entering picture-in-picture does nothing here. The back press goes to the features first,
     * and fullScreenFeature is first in the list.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        val session = components!!.sessionManager.selectedSession
        val fullscreen = session?.fullScreenMode == true
        if (!isInPictureInPictureMode && fullscreen) {
            onBackPressed()
            setFullScreen(false)
        }
    }

    private fun updateToolbar( el: Session) {

        // A null toolbar skips the update; the URL is copied once and does not track later
        // changes.
        browserToolbar?.url = el!!.url


    }

    /**
     * Runs HtmlProcessingTask on the UI thread after recording the URL; the activity must be
     * attached, or the !! throws.
     */
    override fun loadUrl(
        url: String?, cookies: String?
    ) {
        if (cookies == null && null != engineView!!.webView) {
            engineView!!.webView!!.settings.userAgentString
        }
        pendingPageUrl = url
        // Cleared on every call, so submitPage passes null cookies for this page.
        pendingCookies = null
        activity!!.runOnUiThread(
            HtmlProcessingTask(this)
        )
    }

    /**
     * Title and user agent are read from the WebView, and WebView methods are meant to be called
     * on the UI thread.
     */
    fun submitPage(
        content: String?,
        headers: Hashtable<String, String>?
    ) {
        val title = engineView!!.webView!!.title
        val userAgent = engineView!!.webView!!.settings.userAgentString
        engineView!!.webView!!.url
        if (loading) {
            getHostActivity()!!.showResults(
                pendingPageUrl,
                content,
                ArrayList(
                    engineView!!.okyWebResources!!.resources.values
                ),
                title,
                userAgent,
                pendingCookies,
                headers
            )
        } else {
            loading = false
        }
    }

    /**
     * Posts OpenInNewTabTask with the string on the UI thread; it does nothing when detached or
     * given null.
     */
    fun showToast(s: String?) {

        if (activity != null && s != null) {
            activity!!.runOnUiThread(
                OpenInNewTabTask(s)
            )
        }
    }

    override fun onCreateContextMenu(
        menu: ContextMenu, view: View,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        // Without a WebView no menu is built. The hit-test result is read here on the UI thread,
        // and the menu is built right away on the same thread.
        val webView: WebView = engineView!!.webView ?: return
        val result: WebView.HitTestResult = webView.hitTestResult
        BrowserAction(this, view, result, menu, 0).run()
    }

    companion object {
        @JvmField
        var fullScreenActive = false

        // Draws the drawable tinted gray with the given number at its bottom right corner.
        @JvmStatic
        fun drawCountBitmap(fragment: MozacBrowserFragment, drawable: VectorDrawable, count: Int): Bitmap {
            // The color filter is set on the passed drawable itself, so the gray tint stays on it
            // after this call.
            drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY)
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth, drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.draw(canvas)
            val paint = Paint()
            paint.textAlign = Paint.Align.RIGHT
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            paint.textSize = fragment.resources.getDimensionPixelSize(R.dimen.font_size).toFloat()
            val text = "" + count
            paint.color = Color.CYAN
            paint.style = Paint.Style.FILL
            // The text is right-aligned at x equal to the width, with its baseline on the bottom
            // edge. For a 24 by 24 drawable and count 7, "7" ends at x 24 on baseline y 24, so any
            // part below the baseline falls outside the bitmap.
            canvas.drawText(
                text, 0, text.length,
                drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat(), paint
            )
            return bitmap
        }
    }

}
