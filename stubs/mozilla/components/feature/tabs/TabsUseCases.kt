// Stands in for Mozilla Android Components 47.0.0 (feature-tabs): adding, selecting and removing tabs, and page window requests.
package mozilla.components.feature.tabs

import mozilla.components.browser.session.Session
import mozilla.components.browser.session.SessionManager
import mozilla.components.browser.state.action.ContentAction
import mozilla.components.browser.state.store.BrowserStore
import mozilla.components.concept.engine.EngineSession
import mozilla.components.concept.engine.EngineSession.LoadUrlFlags
import mozilla.components.concept.engine.window.WindowRequest
import mozilla.components.support.base.feature.LifecycleAwareFeature

class TabsUseCases(val store: BrowserStore, val sessionManager: SessionManager) {
    class SelectTabUseCase internal constructor(private val sessionManager: SessionManager) {
        operator fun invoke(session: Session) = sessionManager.select(session)
        operator fun invoke(tabId: String) {
            sessionManager.findSessionById(tabId)?.let { sessionManager.select(it) }
        }
    }

    class RemoveTabUseCase internal constructor(private val sessionManager: SessionManager) {
        operator fun invoke(session: Session) = sessionManager.remove(session)
        operator fun invoke(tabId: String) {
            sessionManager.findSessionById(tabId)?.let { sessionManager.remove(it) }
        }
    }

    class AddNewTabUseCase internal constructor(private val sessionManager: SessionManager) {
        operator fun invoke(
            url: String = "about:blank",
            selectTab: Boolean = true,
            startLoading: Boolean = true,
            parentId: String? = null,
            flags: LoadUrlFlags = LoadUrlFlags.none(),
            contextId: String? = null,
            engineSession: EngineSession? = null
        ): Session = addTab(sessionManager, Session(url, false, contextId), selectTab, startLoading, parentId, flags, engineSession)
    }

    class AddNewPrivateTabUseCase internal constructor(private val sessionManager: SessionManager) {
        operator fun invoke(
            url: String = "about:blank",
            selectTab: Boolean = true,
            startLoading: Boolean = true,
            parentId: String? = null,
            flags: LoadUrlFlags = LoadUrlFlags.none(),
            engineSession: EngineSession? = null
        ): Session = addTab(sessionManager, Session(url, true), selectTab, startLoading, parentId, flags, engineSession)
    }

    class RemoveAllTabsOfTypeUseCase internal constructor(private val sessionManager: SessionManager) {
        operator fun invoke(private: Boolean) {
            sessionManager.sessions.filter { it.private == private }.forEach { sessionManager.remove(it) }
        }
    }

    val selectTab = SelectTabUseCase(sessionManager)
    val removeTab = RemoveTabUseCase(sessionManager)
    val addTab = AddNewTabUseCase(sessionManager)
    val addPrivateTab = AddNewPrivateTabUseCase(sessionManager)
    val removeAllTabsOfType = RemoveAllTabsOfTypeUseCase(sessionManager)

    private companion object {
        // flags is never used, so the flags given to addTab or addPrivateTab have no effect. The
        // library's add use cases pass them to loadUrl when startLoading is set. Here the load
        // comes only from creating the engine session.
        fun addTab(sessionManager: SessionManager, session: Session, select: Boolean, startLoading: Boolean, parentId: String?, flags: LoadUrlFlags, engineSession: EngineSession?): Session {
            val parent = parentId?.let { sessionManager.findSessionById(it) }
            sessionManager.add(session, select, engineSession, parent)
            if (startLoading && engineSession == null && session.url.isNotBlank()) {
                // creating the engine session loads the session URL
                sessionManager.getOrCreateEngineSession(session)
            }
            return session
        }
    }
}

/** Opens the windows pages ask for as new tabs (child of the asking tab) and closes tabs that ask to close. */
class WindowFeature(private val store: BrowserStore, private val tabsUseCases: TabsUseCases) : LifecycleAwareFeature {
    private var unsubscribe: (() -> Unit)? = null

    override fun start() {
        unsubscribe = store.observeManually { state ->
            state.tabs.filter { it.content.windowRequest != null }.forEach { tab ->
                val request = tab.content.windowRequest
                store.dispatch(ContentAction.ConsumeWindowRequestAction(tab.id))
                when (request) {
                    is WindowRequest.Open -> tabsUseCases.addTab("", true, false, tab.id, LoadUrlFlags.none(), tab.contextId, request.engineSession)
                    is WindowRequest.Close -> tabsUseCases.removeTab(tab.id)
                    null -> Unit
                }
            }
        }
    }

    override fun stop() {
        unsubscribe?.invoke()
        unsubscribe = null
    }
}
