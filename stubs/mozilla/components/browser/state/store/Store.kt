// Stands in for Mozilla Android Components 47.0.0 (browser-state): the store of tabs and its selectors.
package mozilla.components.browser.state.store

import android.os.Handler
import android.os.Looper
import mozilla.components.browser.state.action.BrowserAction
import mozilla.components.browser.state.action.ContentAction
import mozilla.components.browser.state.action.EngineAction
import mozilla.components.browser.state.action.TabListAction
import mozilla.components.browser.state.state.BrowserState
import mozilla.components.browser.state.state.ContentState
import mozilla.components.browser.state.state.TabSessionState
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the [BrowserState]; [dispatch] reduces an action into a new state on the calling thread
 * and tells observers on the main thread.
 */
class BrowserStore(initialState: BrowserState = BrowserState()) {
    @Volatile
    var state: BrowserState = initialState
        private set
    private val observers = CopyOnWriteArrayList<(BrowserState) -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Calls [observer] with the current state now and after every change; the result unsubscribes. */
    fun observeManually(observer: (BrowserState) -> Unit): () -> Unit {
        observers.add(observer)
        notify(observer)
        return { observers.remove(observer) }
    }

    fun dispatch(action: BrowserAction) {
        // The library's store reduces each action on its own dispatcher thread, and its dispatch
        // returns a Job. Here the reduction runs synchronously under this lock before dispatch
        // returns.
        synchronized(this) { state = reduce(state, action) }
        observers.forEach { notify(it) }
    }

    private fun notify(observer: (BrowserState) -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) observer(state)
        else mainHandler.post { if (observers.contains(observer)) observer(state) }
    }

    private fun reduce(state: BrowserState, action: BrowserAction): BrowserState = when (action) {
        is TabListAction.AddTabAction -> state.copy(
            tabs = state.tabs + action.tab,
            selectedTabId = if (action.select || state.selectedTabId == null) action.tab.id else state.selectedTabId
        )
        is TabListAction.SelectTabAction -> state.copy(selectedTabId = action.tabId)
        is TabListAction.RemoveTabAction -> {
            val tabs = state.tabs.filter { it.id != action.tabId }
            state.copy(tabs = tabs, selectedTabId = if (state.selectedTabId == action.tabId) tabs.lastOrNull()?.id else state.selectedTabId)
        }
        is TabListAction.RemoveAllTabsAction -> BrowserState()
        is TabListAction.RestoreAction -> state.copy(tabs = state.tabs + action.tabs, selectedTabId = action.selectedTabId ?: state.selectedTabId)
        is EngineAction.LinkEngineSessionAction -> state.updateTab(action.sessionId) { it.copy(engineState = it.engineState.copy(engineSession = action.engineSession)) }
        is ContentAction -> reduceContent(state, action)
    }

    private fun reduceContent(state: BrowserState, action: ContentAction): BrowserState = when (action) {
        is ContentAction.UpdateUrlAction -> state.updateContent(action.sessionId) { it.copy(url = action.url) }
        is ContentAction.UpdateTitleAction -> state.updateContent(action.sessionId) { it.copy(title = action.title) }
        is ContentAction.UpdateProgressAction -> state.updateContent(action.sessionId) { it.copy(progress = action.progress) }
        is ContentAction.UpdateLoadingStateAction -> state.updateContent(action.sessionId) { it.copy(loading = action.loading) }
        is ContentAction.UpdateNavigationStateAction -> state.updateContent(action.sessionId) { it.copy(canGoBack = action.canGoBack, canGoForward = action.canGoForward) }
        is ContentAction.UpdateSecurityInfoAction -> state.updateContent(action.sessionId) { it.copy(securityInfo = action.secure) }
        is ContentAction.UpdateDesktopModeAction -> state.updateContent(action.sessionId) { it.copy(desktopMode = action.enabled) }
        is ContentAction.FullScreenChangedAction -> state.updateContent(action.sessionId) { it.copy(fullScreen = action.fullScreenEnabled) }
        is ContentAction.UpdateThumbnailAction -> state.updateContent(action.sessionId) { it.copy(thumbnail = action.thumbnail) }
        is ContentAction.UpdatePromptRequestAction -> state.updateContent(action.sessionId) { it.copy(promptRequest = action.promptRequest) }
        is ContentAction.ConsumePromptRequestAction -> state.updateContent(action.sessionId) { it.copy(promptRequest = null) }
        is ContentAction.UpdateWindowRequestAction -> state.updateContent(action.sessionId) { it.copy(windowRequest = action.windowRequest) }
        is ContentAction.ConsumeWindowRequestAction -> state.updateContent(action.sessionId) { it.copy(windowRequest = null) }
    }

    private fun BrowserState.updateTab(id: String, update: (TabSessionState) -> TabSessionState) =
        copy(tabs = tabs.map { if (it.id == id) update(it) else it })

    private fun BrowserState.updateContent(id: String, update: (ContentState) -> ContentState) =
        updateTab(id) { it.copy(content = update(it.content)) }
}
