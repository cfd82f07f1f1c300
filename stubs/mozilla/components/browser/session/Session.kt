// Stands in for Mozilla Android Components 47.0.0 (browser-session): a tab, kept in sync with BrowserStore.
package mozilla.components.browser.session

import mozilla.components.browser.state.action.BrowserAction
import mozilla.components.browser.state.action.ContentAction
import mozilla.components.browser.state.store.BrowserStore
import java.util.UUID

/** One tab. Changes to its properties are dispatched to the store of its [SessionManager]. */
class Session @JvmOverloads constructor(
    initialUrl: String,
    val private: Boolean = false,
    val contextId: String? = null,
    val id: String = UUID.randomUUID().toString()
) {
    internal var store: BrowserStore? = null

    private fun dispatch(action: BrowserAction) {
        store?.dispatch(action)
    }

    var parentId: String? = null
    val hasParentSession: Boolean get() = parentId != null

    var url: String = initialUrl
        set(value) { field = value; dispatch(ContentAction.UpdateUrlAction(id, value)) }
    var title: String = ""
        set(value) { field = value; dispatch(ContentAction.UpdateTitleAction(id, value)) }
    var progress: Int = 0
        set(value) { field = value; dispatch(ContentAction.UpdateProgressAction(id, value)) }
    var loading: Boolean = false
        set(value) { field = value; dispatch(ContentAction.UpdateLoadingStateAction(id, value)) }
    var canGoBack: Boolean = false
        set(value) { field = value; dispatch(ContentAction.UpdateNavigationStateAction(id, value, canGoForward)) }
    var canGoForward: Boolean = false
        set(value) { field = value; dispatch(ContentAction.UpdateNavigationStateAction(id, canGoBack, value)) }
    /**
     * This is a plain Boolean here, while the library keeps a SecurityInfo with a secure flag,
     * host and issuer.
     */
    var securityInfo: Boolean = false
        set(value) { field = value; dispatch(ContentAction.UpdateSecurityInfoAction(id, value)) }
    var desktopMode: Boolean = false
        set(value) { field = value; dispatch(ContentAction.UpdateDesktopModeAction(id, value)) }
    var fullScreenMode: Boolean = false
        set(value) { field = value; dispatch(ContentAction.FullScreenChangedAction(id, value)) }

    override fun equals(other: Any?) = other is Session && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = "Session($id, $url)"
}
