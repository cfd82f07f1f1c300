// Stands in for Mozilla Android Components 47.0.0 (feature-session): showing the selected session and full screen.
package mozilla.components.feature.session

import mozilla.components.browser.session.SessionManager
import mozilla.components.browser.state.selector.selectedTab
import mozilla.components.browser.state.state.BrowserState
import mozilla.components.concept.engine.EngineView
import mozilla.components.support.base.feature.LifecycleAwareFeature
import mozilla.components.support.base.feature.UserInteractionHandler

/** Renders the selected session (or the one with [sessionId]) in [engineView]; back goes back in its history. */
class SessionFeature(
    private val sessionManager: SessionManager,
    private val goBackUseCase: SessionUseCases,
    private val engineView: EngineView,
    private val sessionId: String? = null
) : LifecycleAwareFeature, UserInteractionHandler {
    private var unsubscribe: (() -> Unit)? = null
    private var renderedId: String? = null

    override fun start() {
        renderedId = null
        unsubscribe = sessionManager.store.observeManually { state -> render(state) }
    }

    private fun render(state: BrowserState) {
        val id = sessionId ?: state.selectedTabId ?: return
        if (id == renderedId) return
        val session = sessionManager.findSessionById(id) ?: return
        renderedId = id
        engineView.render(sessionManager.getOrCreateEngineSession(session))
    }

    override fun stop() {
        unsubscribe?.invoke()
        unsubscribe = null
    }

    override fun onBackPressed(): Boolean {
        val session = (sessionId?.let { sessionManager.findSessionById(it) } ?: sessionManager.selectedSession) ?: return false
        if (!session.canGoBack) return false
        goBackUseCase.goBack(session)
        return true
    }

    override fun onHomePressed() = false
}

/** Reports full screen and viewport-fit changes of the selected session; back leaves full screen. */
class FullScreenFeature(
    private val sessionManager: SessionManager,
    private val sessionUseCases: SessionUseCases,
    private val sessionId: String? = null,
    private val viewportFitChanged: (Int) -> Unit = {},
    private val fullScreenChanged: (Boolean) -> Unit
) : LifecycleAwareFeature, UserInteractionHandler {
    private var unsubscribe: (() -> Unit)? = null
    private var fullScreen = false

    // Only full screen changes are reported here, and viewportFitChanged is never called. The
    // library's FullScreenFeature also watches the tab's display cutout mode and passes it to
    // viewportFitChanged.
    override fun start() {
        unsubscribe = sessionManager.store.observeManually { state ->
            val tab = sessionId?.let { id -> state.tabs.firstOrNull { it.id == id } } ?: state.selectedTab
            val enabled = tab?.content?.fullScreen ?: false
            if (enabled != fullScreen) {
                fullScreen = enabled
                fullScreenChanged(enabled)
            }
        }
    }

    override fun stop() {
        unsubscribe?.invoke()
        unsubscribe = null
    }

    override fun onBackPressed(): Boolean {
        val session = sessionManager.selectedSession ?: return false
        if (!session.fullScreenMode) return false
        sessionUseCases.exitFullscreen(session)
        return true
    }

    override fun onHomePressed() = false
}
