// Stands in for Mozilla Android Components 47.0.0 (concept-engine): engine, settings, sessions and views.
package mozilla.components.concept.engine

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import org.json.JSONObject
import mozilla.components.concept.engine.prompt.PromptRequest
import mozilla.components.concept.engine.request.RequestInterceptor
import mozilla.components.concept.engine.selection.SelectionActionDelegate
import mozilla.components.concept.engine.window.WindowRequest

/** A browser engine: creates sessions and the views that render them. */
interface Engine {
    val settings: Settings
    fun createSession(private: Boolean = false, contextId: String? = null): EngineSession
    fun createView(context: Context, attrs: AttributeSet? = null): EngineView
    fun createSessionState(json: JSONObject): EngineSessionState
}

/** Engine-wide settings, used as the defaults of new sessions. */
abstract class Settings {
    abstract var userAgentString: String?
    abstract var javascriptEnabled: Boolean
    abstract var requestInterceptor: RequestInterceptor?
}

class DefaultSettings @JvmOverloads constructor(
    override var userAgentString: String? = null,
    override var javascriptEnabled: Boolean = true,
    override var requestInterceptor: RequestInterceptor? = null
) : Settings()

/** The saved state of an engine session. */
interface EngineSessionState {
    fun toJSON(): JSONObject
}

/** One page-rendering session of an engine; observers hear about its changes. */
abstract class EngineSession {
    interface Observer {
        fun onLocationChange(url: String) = Unit
        fun onTitleChange(title: String) = Unit
        fun onProgress(progress: Int) = Unit
        fun onLoadingStateChange(loading: Boolean) = Unit
        fun onNavigationStateChange(canGoBack: Boolean? = null, canGoForward: Boolean? = null) = Unit
        fun onSecurityChange(secure: Boolean, host: String? = null) = Unit
        fun onFindResult(activeMatchOrdinal: Int, numberOfMatches: Int, isDoneCounting: Boolean) = Unit
        fun onFullScreenChange(enabled: Boolean) = Unit
        fun onMetaViewportFitChanged(layoutInDisplayCutoutMode: Int) = Unit
        fun onDesktopModeChange(enabled: Boolean) = Unit
        fun onPromptRequest(promptRequest: PromptRequest) = Unit
        fun onWindowRequest(windowRequest: WindowRequest) = Unit
    }

    /** Flags of a load request. */
    class LoadUrlFlags internal constructor(val value: Int) {
        fun contains(flag: Int) = value and flag == flag
        override fun equals(other: Any?) = other is LoadUrlFlags && other.value == value
        override fun hashCode() = value

        companion object {
            const val NONE = 0
            /**
             * This stub defines only NONE and BYPASS_CACHE. The library defines further load
             * flags, such as BYPASS_PROXY, which cannot be combined here.
             */
            const val BYPASS_CACHE = 1
            fun none() = LoadUrlFlags(NONE)
            fun select(vararg types: Int) = LoadUrlFlags(types.fold(0) { acc, t -> acc or t })
        }
    }

    private val observers = java.util.concurrent.CopyOnWriteArrayList<Observer>()

    /**
     * This stub registers observers only through a plain list. The library's observer registry can
     * also bind a registration to a lifecycle owner, which this stub does not offer.
     */
    fun register(observer: Observer) {
        observers.addIfAbsent(observer)
    }

    fun unregister(observer: Observer) {
        observers.remove(observer)
    }

    protected fun notifyObservers(block: Observer.() -> Unit) = observers.forEach(block)

    abstract fun loadUrl(url: String, parent: EngineSession? = null, flags: LoadUrlFlags = LoadUrlFlags.none(), additionalHeaders: Map<String, String>? = null)
    abstract fun loadData(data: String, mimeType: String = "text/html", encoding: String = "UTF-8")
    abstract fun stopLoading()
    abstract fun reload(flags: LoadUrlFlags = LoadUrlFlags.none())
    abstract fun goBack()
    abstract fun goForward()
    abstract fun toggleDesktopMode(enable: Boolean, reload: Boolean = false)
    abstract fun findAll(text: String)
    abstract fun findNext(forward: Boolean)
    abstract fun clearFindMatches()
    abstract fun exitFullScreenMode()
    abstract fun saveState(): EngineSessionState
    abstract fun restoreState(state: EngineSessionState): Boolean
    open fun close() = observers.clear()
}

/** A view that renders an [EngineSession]. */
interface EngineView {
    enum class InputResult(val value: Int) {
        INPUT_RESULT_UNHANDLED(0), INPUT_RESULT_HANDLED(1), INPUT_RESULT_HANDLED_CONTENT(2)
    }

    var selectionActionDelegate: SelectionActionDelegate?
    val inputResult: InputResult

    fun asView(): View = this as View
    fun render(session: EngineSession)
    fun release()
    fun onPause() = Unit
    fun onResume() = Unit
    fun onDestroy() = Unit
    fun canScrollVerticallyUp(): Boolean = true
    fun canScrollVerticallyDown(): Boolean = true
    fun captureThumbnail(onFinish: (Bitmap?) -> Unit)
    fun clearSelection() = Unit
    fun setVerticalClipping(clippingHeight: Int)
    fun setDynamicToolbarMaxHeight(height: Int)
}
