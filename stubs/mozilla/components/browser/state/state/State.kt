// Stands in for Mozilla Android Components 47.0.0 (browser-state): the state of the tabs held by BrowserStore.
package mozilla.components.browser.state.state

import android.graphics.Bitmap
import mozilla.components.concept.engine.EngineSession
import mozilla.components.concept.engine.prompt.PromptRequest
import mozilla.components.concept.engine.window.WindowRequest

/** All tabs and which one is selected. */
data class BrowserState(
    val tabs: List<TabSessionState> = emptyList(),
    val selectedTabId: String? = null
)

/** The state any session (tab) has. */
interface SessionState {
    val id: String
    val content: ContentState
    val engineState: EngineState
}

data class TabSessionState(
    override val id: String,
    override val content: ContentState,
    val parentId: String? = null,
    val contextId: String? = null,
    override val engineState: EngineState = EngineState()
) : SessionState

/** What a tab shows. */
data class ContentState(
    val url: String,
    val private: Boolean = false,
    val title: String = "",
    val progress: Int = 0,
    val loading: Boolean = false,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val desktopMode: Boolean = false,
    val fullScreen: Boolean = false,
    val securityInfo: Boolean = false,
    val thumbnail: Bitmap? = null,
    val promptRequest: PromptRequest? = null,
    val windowRequest: WindowRequest? = null
)

/** The engine session rendering a tab, once one was created. */
data class EngineState(val engineSession: EngineSession? = null)
