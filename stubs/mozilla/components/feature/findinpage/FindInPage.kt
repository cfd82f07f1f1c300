// Stands in for Mozilla Android Components 47.0.0 (feature-findinpage): find in page over the session's WebView.
package mozilla.components.feature.findinpage

import mozilla.components.browser.state.store.BrowserStore
import mozilla.components.concept.engine.EngineSession
import mozilla.components.concept.engine.EngineView
import mozilla.components.browser.state.state.SessionState
import mozilla.components.feature.findinpage.view.FindInPageView
import mozilla.components.support.base.feature.LifecycleAwareFeature
import mozilla.components.support.base.feature.UserInteractionHandler

/**
 * Connects [view] to the engine session of the bound tab: the typed text is searched with
 * findAll, next/previous step through the matches and the match count is shown; closing clears
 * the matches and calls [onClose].
 */
class FindInPageFeature(
    private val store: BrowserStore,
    private val view: FindInPageView,
    private val engineView: EngineView,
    private val onClose: (() -> Unit)? = null
) : LifecycleAwareFeature, UserInteractionHandler {
    private var engineSession: EngineSession? = null
    /**
     * Match results come from an EngineSession.Observer registered on the bound engine session and
     * are posted to the view. The library's feature does not do this: its presenter watches the
     * tab's find results in the BrowserStore and shows the latest one.
     */
    private val resultObserver = object : EngineSession.Observer {
        override fun onFindResult(activeMatchOrdinal: Int, numberOfMatches: Int, isDoneCounting: Boolean) {
            view.asView().post { view.displayResult(activeMatchOrdinal, numberOfMatches) }
        }
    }

    override fun start() {
        view.listener = object : FindInPageView.Listener {
            override fun onFindAll(query: String) {
                engineSession?.findAll(query)
            }

            override fun onNextResult() {
                engineSession?.findNext(true)
            }

            override fun onPreviousResult() {
                engineSession?.findNext(false)
            }

            override fun onClearMatches() {
                engineSession?.clearFindMatches()
            }

            override fun onClose() = unbind()
        }
    }

    override fun stop() {
        view.listener = null
    }

    fun bind(session: SessionState?) {
        engineSession?.unregister(resultObserver)
        engineSession = session?.let { s -> store.state.tabs.firstOrNull { it.id == s.id }?.engineState?.engineSession ?: s.engineState.engineSession }
        engineSession?.register(resultObserver)
        view.clear()
        view.focus()
    }

    fun unbind() {
        engineSession?.clearFindMatches()
        engineSession?.unregister(resultObserver)
        engineSession = null
        view.clear()
        onClose?.invoke()
    }

    override fun onBackPressed(): Boolean {
        if (engineSession == null) return false
        unbind()
        return true
    }

    override fun onHomePressed() = false
}
