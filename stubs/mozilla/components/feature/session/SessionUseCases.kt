// Stands in for Mozilla Android Components 47.0.0 (feature-session): use cases acting on the selected (or a given) session.
package mozilla.components.feature.session

import mozilla.components.browser.session.Session
import mozilla.components.browser.session.SessionManager
import mozilla.components.browser.state.store.BrowserStore
import mozilla.components.concept.engine.EngineSession.LoadUrlFlags

/**
 * Offers only load, reload, stop, back, forward, desktop site and exit full screen. The library's
 * SessionUseCases has more use cases, such as loadData.
 */
class SessionUseCases @JvmOverloads constructor(
    val store: BrowserStore,
    val sessionManager: SessionManager,
    onNoSession: (String) -> Session = { url -> Session(url).also { sessionManager.add(it, selected = true) } }
) {
    interface LoadUrlUseCase {
        fun invoke(url: String, flags: LoadUrlFlags = LoadUrlFlags.none(), additionalHeaders: Map<String, String>? = null)
    }

    /** Loads a URL in the selected session, or in a new one when none exists. */
    class DefaultLoadUrlUseCase internal constructor(private val sessionManager: SessionManager, private val onNoSession: (String) -> Session) : LoadUrlUseCase {
        override fun invoke(url: String, flags: LoadUrlFlags, additionalHeaders: Map<String, String>?) =
            invoke(url, sessionManager.selectedSession, flags, additionalHeaders)

        operator fun invoke(url: String, session: Session? = sessionManager.selectedSession, flags: LoadUrlFlags = LoadUrlFlags.none(), additionalHeaders: Map<String, String>? = null) {
            val target = session ?: onNoSession(url)
            // a new engine session already loads the session URL; load only what it does not
            val fresh = sessionManager.getEngineSession(target) == null
            val engineSession = sessionManager.getOrCreateEngineSession(target)
            // Skips loadUrl when the engine session was just created for the same URL and no
            // headers are given. The library's load use case calls loadUrl on the engine session
            // every time.
            if (!fresh || target.url != url || additionalHeaders != null) engineSession.loadUrl(url, null, flags, additionalHeaders)
        }
    }

    class ReloadUrlUseCase internal constructor(private val sessionManager: SessionManager) {
        operator fun invoke(session: Session? = sessionManager.selectedSession, flags: LoadUrlFlags = LoadUrlFlags.none()) {
            if (session != null) sessionManager.getOrCreateEngineSession(session).reload(flags)
        }
    }

    class StopLoadingUseCase internal constructor(private val sessionManager: SessionManager) {
        operator fun invoke(session: Session? = sessionManager.selectedSession) {
            if (session != null) sessionManager.getEngineSession(session)?.stopLoading()
        }
    }

    class GoBackUseCase internal constructor(private val sessionManager: SessionManager) {
        operator fun invoke(session: Session? = sessionManager.selectedSession) {
            if (session != null) sessionManager.getEngineSession(session)?.goBack()
        }
    }

    class GoForwardUseCase internal constructor(private val sessionManager: SessionManager) {
        operator fun invoke(session: Session? = sessionManager.selectedSession) {
            if (session != null) sessionManager.getEngineSession(session)?.goForward()
        }
    }

    class RequestDesktopSiteUseCase internal constructor(private val sessionManager: SessionManager) {
        operator fun invoke(enable: Boolean, session: Session? = sessionManager.selectedSession) {
            if (session != null) sessionManager.getOrCreateEngineSession(session).toggleDesktopMode(enable, reload = true)
        }
    }

    class ExitFullScreenUseCase internal constructor(private val sessionManager: SessionManager) {
        operator fun invoke(session: Session? = sessionManager.selectedSession) {
            if (session != null && session.fullScreenMode) sessionManager.getEngineSession(session)?.exitFullScreenMode()
        }
    }

    val loadUrl = DefaultLoadUrlUseCase(sessionManager, onNoSession)
    val reload = ReloadUrlUseCase(sessionManager)
    val stopLoading = StopLoadingUseCase(sessionManager)
    val goBack = GoBackUseCase(sessionManager)
    val goForward = GoForwardUseCase(sessionManager)
    val requestDesktopSite = RequestDesktopSiteUseCase(sessionManager)
    val exitFullscreen = ExitFullScreenUseCase(sessionManager)
}
