// Stands in for Mozilla Android Components 47.0.0 (browser-state): the actions BrowserStore reduces.
package mozilla.components.browser.state.action

import android.graphics.Bitmap
import mozilla.components.browser.state.state.TabSessionState
import mozilla.components.concept.engine.EngineSession
import mozilla.components.concept.engine.prompt.PromptRequest
import mozilla.components.concept.engine.window.WindowRequest

sealed class BrowserAction

sealed class TabListAction : BrowserAction() {
    data class AddTabAction(val tab: TabSessionState, val select: Boolean = false) : TabListAction()
    data class SelectTabAction(val tabId: String) : TabListAction()
    data class RemoveTabAction(val tabId: String) : TabListAction()
    object RemoveAllTabsAction : TabListAction()
    data class RestoreAction(val tabs: List<TabSessionState>, val selectedTabId: String?) : TabListAction()
}

sealed class ContentAction : BrowserAction() {
    data class UpdateUrlAction(val sessionId: String, val url: String) : ContentAction()
    data class UpdateTitleAction(val sessionId: String, val title: String) : ContentAction()
    data class UpdateProgressAction(val sessionId: String, val progress: Int) : ContentAction()
    data class UpdateLoadingStateAction(val sessionId: String, val loading: Boolean) : ContentAction()
    data class UpdateNavigationStateAction(val sessionId: String, val canGoBack: Boolean, val canGoForward: Boolean) : ContentAction()
    /**
     * Here this carries only a Boolean, while the library's action carries a SecurityInfoState
     * with the secure flag, host and issuer.
     */
    data class UpdateSecurityInfoAction(val sessionId: String, val secure: Boolean) : ContentAction()
    data class UpdateDesktopModeAction(val sessionId: String, val enabled: Boolean) : ContentAction()
    data class FullScreenChangedAction(val sessionId: String, val fullScreenEnabled: Boolean) : ContentAction()
    data class UpdateThumbnailAction(val sessionId: String, val thumbnail: Bitmap) : ContentAction()
    data class UpdatePromptRequestAction(val sessionId: String, val promptRequest: PromptRequest) : ContentAction()
    data class ConsumePromptRequestAction(val sessionId: String) : ContentAction()
    data class UpdateWindowRequestAction(val sessionId: String, val windowRequest: WindowRequest) : ContentAction()
    data class ConsumeWindowRequestAction(val sessionId: String) : ContentAction()
}

sealed class EngineAction : BrowserAction() {
    data class LinkEngineSessionAction(val sessionId: String, val engineSession: EngineSession?) : EngineAction()
}
