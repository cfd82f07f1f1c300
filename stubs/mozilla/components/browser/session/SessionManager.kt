// Stands in for Mozilla Android Components 47.0.0 (browser-session): the list of tabs, their engine sessions and selection.
package mozilla.components.browser.session

import mozilla.components.browser.state.action.ContentAction
import mozilla.components.browser.state.action.EngineAction
import mozilla.components.browser.state.action.TabListAction
import mozilla.components.browser.state.state.ContentState
import mozilla.components.browser.state.state.TabSessionState
import mozilla.components.browser.state.store.BrowserStore
import mozilla.components.concept.engine.Engine
import mozilla.components.concept.engine.EngineSession
import mozilla.components.concept.engine.EngineSessionState
import mozilla.components.concept.engine.prompt.PromptRequest
import mozilla.components.concept.engine.window.WindowRequest

/**
 * Owns the sessions (tabs) and their engine sessions; every change is mirrored into [store] as
 * tab-list, content and engine actions.
 */
class SessionManager @JvmOverloads constructor(val engine: Engine, val store: BrowserStore = BrowserStore()) {
    /** The sessions at one moment, with the saved engine state of each (restorable). */
    data class Snapshot(val sessions: List<Item>, val selectedSessionIndex: Int) {
        data class Item(val session: Session, val engineSessionState: EngineSessionState? = null)

        fun isEmpty() = sessions.isEmpty()
    }

    private val values = mutableListOf<Session>()
    private val engineSessions = HashMap<String, EngineSession>()
    private var selectedId: String? = null

    val sessions: List<Session> @Synchronized get() = values.toList()
    val size: Int @Synchronized get() = values.size
    val selectedSession: Session? @Synchronized get() = values.firstOrNull { it.id == selectedId }
    val selectedSessionOrThrow: Session get() = selectedSession ?: throw IllegalStateException("No selected session")

    @Synchronized
    fun findSessionById(id: String): Session? = values.firstOrNull { it.id == id }

    @JvmOverloads
    fun add(session: Session, selected: Boolean = false, engineSession: EngineSession? = null, parent: Session? = null) {
        synchronized(this) {
            if (parent != null) session.parentId = parent.id
            val index = if (parent != null) values.indexOf(parent) + 1 else values.size
            values.add(index.coerceIn(0, values.size), session)
            session.store = store
            if (selected || selectedId == null) selectedId = session.id
        }
        store.dispatch(TabListAction.AddTabAction(toTab(session), selected))
        if (engineSession != null) link(session, engineSession)
    }

    fun select(session: Session) {
        synchronized(this) {
            if (!values.contains(session)) throw IllegalArgumentException("Unknown session $session")
            selectedId = session.id
        }
        store.dispatch(TabListAction.SelectTabAction(session.id))
    }

    /** Removes the session and closes its engine session; the parent (or the last tab) gets selected. */
    fun remove(session: Session = selectedSessionOrThrow, selectParentIfExists: Boolean = false) {
        val engineSession: EngineSession?
        synchronized(this) {
            val index = values.indexOf(session)
            if (index < 0) return
            values.removeAt(index)
            engineSession = engineSessions.remove(session.id)
            if (selectedId == session.id) {
                val parent = session.parentId?.let { id -> values.firstOrNull { it.id == id } }
                selectedId = (if (selectParentIfExists && parent != null) parent else values.getOrNull(index.coerceAtMost(values.size - 1)))?.id
            }
            values.filter { it.parentId == session.id }.forEach { it.parentId = session.parentId }
        }
        session.store = null
        store.dispatch(TabListAction.RemoveTabAction(session.id))
        selectedId?.let { store.dispatch(TabListAction.SelectTabAction(it)) }
        engineSession?.close()
    }

    fun removeSessions() {
        val closing: List<EngineSession>
        synchronized(this) {
            values.forEach { it.store = null }
            values.clear()
            closing = engineSessions.values.toList()
            engineSessions.clear()
            selectedId = null
        }
        store.dispatch(TabListAction.RemoveAllTabsAction)
        closing.forEach { it.close() }
    }

    @Synchronized
    fun getEngineSession(session: Session = selectedSessionOrThrow): EngineSession? = engineSessions[session.id]

    /** Returns the engine session of [session], creating it (and loading the session URL) if needed. */
    fun getOrCreateEngineSession(session: Session = selectedSessionOrThrow): EngineSession {
        getEngineSession(session)?.let { return it }
        val engineSession = engine.createSession(session.private, session.contextId)
        link(session, engineSession)
        if (session.url.isNotBlank()) engineSession.loadUrl(session.url)
        return engineSession
    }

    private fun link(session: Session, engineSession: EngineSession) {
        synchronized(this) { engineSessions[session.id] = engineSession }
        engineSession.register(EngineObserver(session))
        store.dispatch(EngineAction.LinkEngineSessionAction(session.id, engineSession))
    }

    fun createSnapshot(): Snapshot {
        synchronized(this) {
            val items = values.filter { !it.private }.map { Snapshot.Item(it, engineSessions[it.id]?.saveState()) }
            val selected = items.indexOfFirst { it.session.id == selectedId }
            return Snapshot(items, if (selected < 0) items.size - 1 else selected)
        }
    }

    /** Adds the sessions of [snapshot], restoring the saved engine state where there is one. */
    @JvmOverloads
    fun restore(snapshot: Snapshot, updateSelection: Boolean = true) {
        snapshot.sessions.forEachIndexed { index, item ->
            val select = updateSelection && index == snapshot.selectedSessionIndex
            if (item.engineSessionState != null) {
                val engineSession = engine.createSession(item.session.private, item.session.contextId)
                if (engineSession.restoreState(item.engineSessionState)) add(item.session, select, engineSession)
                else add(item.session, select)
            } else add(item.session, select)
        }
    }

    private fun toTab(session: Session) = TabSessionState(
        session.id,
        ContentState(session.url, session.private, session.title, session.progress, session.loading,
            session.canGoBack, session.canGoForward, session.desktopMode, session.fullScreenMode),
        session.parentId, session.contextId
    )

    /** Copies what the engine reports into the session (and so into the store). */
    private inner class EngineObserver(val session: Session) : EngineSession.Observer {
        // The library's engine observer also handles many more engine events, such as downloads
        // and find-in-page results. Here only the events overridden below are copied into the
        // session or store.
        override fun onLocationChange(url: String) { session.url = url }
        override fun onTitleChange(title: String) { session.title = title }
        override fun onProgress(progress: Int) { session.progress = progress }
        override fun onLoadingStateChange(loading: Boolean) { session.loading = loading }
        override fun onNavigationStateChange(canGoBack: Boolean?, canGoForward: Boolean?) {
            canGoBack?.let { session.canGoBack = it }
            canGoForward?.let { session.canGoForward = it }
        }
        // The host is ignored because securityInfo is a plain Boolean here.
        override fun onSecurityChange(secure: Boolean, host: String?) { session.securityInfo = secure }
        override fun onDesktopModeChange(enabled: Boolean) { session.desktopMode = enabled }
        override fun onFullScreenChange(enabled: Boolean) { session.fullScreenMode = enabled }
        override fun onPromptRequest(promptRequest: PromptRequest) {
            store.dispatch(ContentAction.UpdatePromptRequestAction(session.id, promptRequest))
        }
        override fun onWindowRequest(windowRequest: WindowRequest) {
            store.dispatch(ContentAction.UpdateWindowRequestAction(session.id, windowRequest))
        }
    }
}
