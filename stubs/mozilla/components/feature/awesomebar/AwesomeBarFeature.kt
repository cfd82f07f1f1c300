// Stands in for Mozilla Android Components 47.0.0 (feature-awesomebar): connects the toolbar's edit mode to the awesome bar.
package mozilla.components.feature.awesomebar

import android.content.res.Resources
import android.view.View
import mozilla.components.browser.state.store.BrowserStore
import mozilla.components.concept.awesomebar.AwesomeBar
import mozilla.components.concept.engine.Engine
import mozilla.components.concept.engine.EngineView
import mozilla.components.concept.storage.HistoryStorage
import mozilla.components.concept.toolbar.Toolbar
import mozilla.components.feature.session.SessionUseCases
import mozilla.components.feature.tabs.TabsUseCases

/**
 * While the toolbar is edited the awesome bar replaces the engine view and gets the typed text;
 * picking a suggestion ends editing. [icons] is not used by this stand-in.
 */
class AwesomeBarFeature(
    private val awesomeBar: AwesomeBar,
    private val toolbar: Toolbar,
    private val engineView: EngineView? = null,
    icons: Any? = null,
    private val onEditStart: (() -> Unit)? = null,
    private val onEditComplete: (() -> Unit)? = null
) {
    init {
        awesomeBar.asView().visibility = View.GONE
        toolbar.setOnEditListener(object : Toolbar.OnEditListener {
            override fun onStartEditing() {
                onEditStart?.invoke() ?: run {
                    awesomeBar.asView().visibility = View.VISIBLE
                    engineView?.asView()?.visibility = View.GONE
                }
                awesomeBar.onInputStarted()
            }

            override fun onTextChanged(text: String) = awesomeBar.onInputChanged(text)

            override fun onStopEditing() {
                onEditComplete?.invoke() ?: run {
                    awesomeBar.asView().visibility = View.GONE
                    engineView?.asView()?.visibility = View.VISIBLE
                }
                awesomeBar.onInputCancelled()
            }
        })
        awesomeBar.setOnStopListener { toolbar.displayMode() }
    }

    /** Suggests open tabs whose title or URL contains the text; picking one selects it. */
    fun addSessionProvider(resources: Resources, store: BrowserStore, selectTabUseCase: TabsUseCases.SelectTabUseCase): AwesomeBarFeature {
        awesomeBar.addProviders(object : AwesomeBar.SuggestionProvider {
            override val id = "session"
            override fun onInputChanged(text: String) = store.state.tabs
                .filter { text.isNotBlank() && (it.content.url.contains(text, true) || it.content.title.contains(text, true)) }
                .map { tab ->
                    AwesomeBar.Suggestion(this, tab.id, tab.content.title.ifEmpty { tab.content.url }, "Switch to tab: " + tab.content.url, 2) {
                        selectTabUseCase(tab.id)
                    }
                }
        })
        return this
    }

    /** Suggests history entries; picking one loads its URL. */
    fun addHistoryProvider(historyStorage: HistoryStorage, loadUrlUseCase: SessionUseCases.LoadUrlUseCase, engine: Engine? = null): AwesomeBarFeature {
        // engine is ignored here. The library's history provider uses it to open a speculative
        // connection for the top suggestion.
        awesomeBar.addProviders(object : AwesomeBar.SuggestionProvider {
            override val id = "history"
            override fun onInputChanged(text: String) =
                if (text.isBlank()) emptyList()
                else historyStorage.getSuggestions(text, 20).map { result ->
                    AwesomeBar.Suggestion(this, result.id, result.title?.ifEmpty { null } ?: result.url, result.url, result.score) {
                        loadUrlUseCase.invoke(result.url)
                    }
                }
        })
        return this
    }
}
