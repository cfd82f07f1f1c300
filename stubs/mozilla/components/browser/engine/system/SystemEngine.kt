// Stands in for Mozilla Android Components 47.0.0 (browser-engine-system): the engine over android.webkit.WebView.
package mozilla.components.browser.engine.system

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.os.Parcel
import android.util.AttributeSet
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import mozilla.components.browser.errorpages.ErrorType
import mozilla.components.concept.engine.DefaultSettings
import mozilla.components.concept.engine.Engine
import mozilla.components.concept.engine.EngineSession
import mozilla.components.concept.engine.EngineSessionState
import mozilla.components.concept.engine.EngineView
import mozilla.components.concept.engine.Settings
import mozilla.components.concept.engine.prompt.PromptRequest
import mozilla.components.concept.engine.request.RequestInterceptor
import mozilla.components.concept.engine.selection.SelectionActionDelegate
import mozilla.components.concept.engine.window.WindowRequest
import org.json.JSONObject

/** The engine: every session owns a WebView. [settings] are the defaults of new sessions. */
class SystemEngine @JvmOverloads constructor(private val context: Context, override val settings: Settings = DefaultSettings()) : Engine {
    /**
     * The private flag and contextId are both ignored here; the library's system engine throws
     * UnsupportedOperationException when a contextId is given.
     */
    override fun createSession(private: Boolean, contextId: String?): EngineSession = SystemEngineSession(context, settings)
    override fun createView(context: Context, attrs: AttributeSet?): EngineView = SystemEngineView(context, attrs)
    override fun createSessionState(json: JSONObject): EngineSessionState = SystemEngineSessionState.fromJSON(json)
}

/** The WebView of a session. */
open class NestedWebView(context: Context) : WebView(context)

/** A WebView state bundle. */
class SystemEngineSessionState(val bundle: Bundle?) : EngineSessionState {
    override fun toJSON(): JSONObject {
        val json = JSONObject()
        if (bundle != null) {
            val parcel = Parcel.obtain()
            try {
                parcel.writeBundle(bundle)
                json.put("bundle", Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP))
            } finally {
                parcel.recycle()
            }
        }
        return json
    }

    companion object {
        fun fromJSON(json: JSONObject): SystemEngineSessionState {
            val data = json.optString("bundle")
            if (data.isEmpty()) return SystemEngineSessionState(null)
            val bytes = Base64.decode(data, Base64.NO_WRAP)
            val parcel = Parcel.obtain()
            return try {
                parcel.unmarshall(bytes, 0, bytes.size)
                parcel.setDataPosition(0)
                SystemEngineSessionState(parcel.readBundle(SystemEngineSessionState::class.java.classLoader))
            } finally {
                parcel.recycle()
            }
        }
    }
}

/**
 * A session over its [webView]. The clients set on the WebView report to the session observers;
 * they work through the WebView given to each callback, so they keep working when the clients are
 * moved to a new WebView.
 */
class SystemEngineSession(private val context: Context, private val defaultSettings: Settings? = null) : EngineSession() {
    var webView: WebView = NestedWebView(context)
    private var fullScreenCallback: WebChromeClient.CustomViewCallback? = null
    private var fullScreenView: View? = null

    init {
        setupWebView(webView)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(view: WebView) {
        view.settings.javaScriptEnabled = defaultSettings?.javascriptEnabled ?: true
        view.settings.domStorageEnabled = true
        defaultSettings?.userAgentString?.let { view.settings.userAgentString = it }
        view.webViewClient = SessionWebViewClient()
        view.webChromeClient = SessionChromeClient()
    }

    override fun loadUrl(url: String, parent: EngineSession?, flags: LoadUrlFlags, additionalHeaders: Map<String, String>?) {
        val interceptor = defaultSettings?.requestInterceptor
        if (interceptor != null && interceptor.interceptsAppInitiatedRequests()) {
            when (val response = interceptor.onLoadRequest(this, url, false, true)) {
                is RequestInterceptor.InterceptionResponse.Content -> return loadData(response.data, response.mimeType, response.encoding)
                is RequestInterceptor.InterceptionResponse.Url -> return webView.loadUrl(response.url)
                null -> Unit
            }
        }
        if (flags.contains(LoadUrlFlags.BYPASS_CACHE)) webView.clearCache(false)
        webView.loadUrl(url, additionalHeaders ?: emptyMap())
    }

    override fun loadData(data: String, mimeType: String, encoding: String) = webView.loadData(data, mimeType, encoding)
    override fun stopLoading() = webView.stopLoading()
    override fun reload(flags: LoadUrlFlags) = webView.reload()
    override fun goBack() = webView.goBack()
    override fun goForward() = webView.goForward()

    /** Switches the user agent between mobile and desktop by turning its "Mobile"/"Android" tokens around. */
    override fun toggleDesktopMode(enable: Boolean, reload: Boolean) {
        val settings = webView.settings
        val agent = settings.userAgentString ?: return
        settings.userAgentString = if (enable) agent.replace("Mobile", "eliboM").replace("Android", "diordnA")
        else agent.replace("eliboM", "Mobile").replace("diordnA", "Android")
        settings.useWideViewPort = enable
        notifyObservers { onDesktopModeChange(enable) }
        if (reload) webView.reload()
    }

    override fun findAll(text: String) {
        webView.setFindListener { ordinal, count, done -> notifyObservers { onFindResult(ordinal, count, done) } }
        webView.findAllAsync(text)
    }

    override fun findNext(forward: Boolean) = webView.findNext(forward)
    override fun clearFindMatches() = webView.clearMatches()

    override fun exitFullScreenMode() {
        fullScreenView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        fullScreenView = null
        fullScreenCallback?.onCustomViewHidden()
        fullScreenCallback = null
        notifyObservers { onFullScreenChange(false) }
    }

    override fun saveState(): EngineSessionState {
        val bundle = Bundle()
        return SystemEngineSessionState(if (webView.saveState(bundle) != null) bundle else null)
    }

    override fun restoreState(state: EngineSessionState): Boolean {
        val bundle = (state as? SystemEngineSessionState)?.bundle ?: return false
        return webView.restoreState(bundle) != null
    }

    override fun close() {
        super.close()
        webView.destroy()
    }

    private fun navigationChanged(view: WebView) {
        notifyObservers { onNavigationStateChange(view.canGoBack(), view.canGoForward()) }
    }

    private inner class SessionWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            notifyObservers {
                onLocationChange(url)
                onLoadingStateChange(true)
                onSecurityChange(url.startsWith("https:"), android.net.Uri.parse(url).host)
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            notifyObservers {
                onLocationChange(url)
                onProgress(100)
                onLoadingStateChange(false)
                view.title?.let { onTitleChange(it) }
            }
            navigationChanged(view)
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            notifyObservers { onLocationChange(url) }
            navigationChanged(view)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val interceptor = defaultSettings?.requestInterceptor ?: return false
            val url = request.url.toString()
            val sameDomain = android.net.Uri.parse(view.url ?: "").host == request.url.host
            return when (val response = interceptor.onLoadRequest(this@SystemEngineSession, url, request.hasGesture(), sameDomain)) {
                is RequestInterceptor.InterceptionResponse.Content -> { view.loadData(response.data, response.mimeType, response.encoding); true }
                is RequestInterceptor.InterceptionResponse.Url -> { view.loadUrl(response.url); true }
                null -> false
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) showErrorPage(view, errorTypeOf(error.errorCode), request.url.toString())
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            handler.cancel()
            showErrorPage(view, ErrorType.ERROR_SECURITY_SSL, error.url)
        }
    }

    private fun showErrorPage(view: WebView, type: ErrorType, url: String) {
        val response = defaultSettings?.requestInterceptor?.onErrorRequest(this, type, url)
        if (response is RequestInterceptor.ErrorResponse.Content) {
            view.loadDataWithBaseURL(response.url ?: url, response.data, response.mimeType, response.encoding, url)
        }
    }

    private fun errorTypeOf(code: Int): ErrorType = when (code) {
        WebViewClient.ERROR_HOST_LOOKUP -> ErrorType.ERROR_UNKNOWN_HOST
        WebViewClient.ERROR_CONNECT -> ErrorType.ERROR_CONNECTION_REFUSED
        WebViewClient.ERROR_TIMEOUT -> ErrorType.ERROR_NET_TIMEOUT
        WebViewClient.ERROR_IO -> ErrorType.ERROR_NET_INTERRUPT
        WebViewClient.ERROR_REDIRECT_LOOP -> ErrorType.ERROR_REDIRECT_LOOP
        WebViewClient.ERROR_UNSUPPORTED_SCHEME -> ErrorType.ERROR_UNKNOWN_PROTOCOL
        WebViewClient.ERROR_BAD_URL -> ErrorType.ERROR_MALFORMED_URI
        WebViewClient.ERROR_FILE_NOT_FOUND -> ErrorType.ERROR_FILE_NOT_FOUND
        WebViewClient.ERROR_FILE -> ErrorType.ERROR_FILE_ACCESS_DENIED
        WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> ErrorType.ERROR_SECURITY_SSL
        WebViewClient.ERROR_PROXY_AUTHENTICATION -> ErrorType.ERROR_PROXY_CONNECTION_REFUSED
        else -> ErrorType.UNKNOWN
    }

    private inner class SessionChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            notifyObservers { onProgress(newProgress) }
        }

        override fun onReceivedTitle(view: WebView, title: String?) {
            notifyObservers { onTitleChange(title ?: "") }
            navigationChanged(view)
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            val parent = webView.parent as? ViewGroup
            if (parent == null) {
                callback.onCustomViewHidden()
                return
            }
            parent.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            fullScreenView = view
            fullScreenCallback = callback
            notifyObservers { onFullScreenChange(true) }
        }

        override fun onHideCustomView() = exitFullScreenMode()

        override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
            notifyObservers { onPromptRequest(PromptRequest.Alert(message ?: "", { result.confirm() })) }
            return true
        }

        override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
            notifyObservers { onPromptRequest(PromptRequest.Confirm(message ?: "", { result.confirm() }, { result.cancel() })) }
            return true
        }

        override fun onJsPrompt(view: WebView, url: String?, message: String?, defaultValue: String?, result: JsPromptResult): Boolean {
            notifyObservers { onPromptRequest(PromptRequest.TextPrompt(message ?: "", defaultValue ?: "", { result.confirm(it) }, { result.cancel() })) }
            return true
        }

        /** The new window gets a session of its own, handed on as a window request. */
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            val session = SystemEngineSession(context, defaultSettings)
            (resultMsg.obj as WebView.WebViewTransport).webView = session.webView
            resultMsg.sendToTarget()
            notifyObservers { onWindowRequest(WindowRequest.Open(session)) }
            return true
        }

        override fun onCloseWindow(window: WebView) {
            notifyObservers { onWindowRequest(WindowRequest.Close) }
        }
    }
}

/** A FrameLayout showing the WebView of the session it renders. */
class SystemEngineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr), EngineView, View.OnLongClickListener {

    @get:JvmName("getSession\$browser_engine_system_release")
    var session: SystemEngineSession? = null
        private set

    override var selectionActionDelegate: SelectionActionDelegate? = null
    override val inputResult: EngineView.InputResult get() = EngineView.InputResult.INPUT_RESULT_UNHANDLED

    override fun render(session: EngineSession) {
        val systemSession = session as SystemEngineSession
        removeAllViews()
        (systemSession.webView.parent as? ViewGroup)?.removeView(systemSession.webView)
        addView(systemSession.webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        this.session = systemSession
    }

    override fun release() {
        session = null
        removeAllViews()
    }

    override fun onPause() {
        session?.webView?.onPause()
    }

    override fun onResume() {
        session?.webView?.onResume()
    }

    /** The WebView belongs to the session (closing the session destroys it), so it is only let go here. */
    override fun onDestroy() = release()

    override fun canScrollVerticallyUp() = session?.webView?.canScrollVertically(-1) ?: false
    override fun canScrollVerticallyDown() = session?.webView?.canScrollVertically(1) ?: false

    override fun captureThumbnail(onFinish: (Bitmap?) -> Unit) {
        val view = session?.webView
        if (view == null || view.width <= 0 || view.height <= 0) return onFinish(null)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.RGB_565)
        view.draw(android.graphics.Canvas(bitmap))
        onFinish(bitmap)
    }

    override fun clearSelection() {
        session?.webView?.clearFocus()
    }

    override fun setVerticalClipping(clippingHeight: Int) {
        session?.webView?.translationY = clippingHeight.toFloat()
    }

    override fun setDynamicToolbarMaxHeight(height: Int) {
        setPadding(0, 0, 0, height)
    }

    /** Long presses are left to the WebView's own context menu. */
    override fun onLongClick(view: View?): Boolean = false
}
