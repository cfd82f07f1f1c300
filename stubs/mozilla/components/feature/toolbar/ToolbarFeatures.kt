// Stands in for Mozilla Android Components 47.0.0 (feature-toolbar): toolbar presenter/interactor and autocomplete.
package mozilla.components.feature.toolbar

import android.util.Patterns
import mozilla.components.browser.state.selector.findCustomTabOrSelectedTab
import mozilla.components.browser.state.store.BrowserStore
import mozilla.components.concept.engine.Engine
import mozilla.components.concept.storage.HistoryStorage
import mozilla.components.concept.toolbar.AutocompleteResult
import mozilla.components.concept.toolbar.Toolbar
import mozilla.components.feature.session.SessionUseCases
import mozilla.components.support.base.feature.LifecycleAwareFeature
import mozilla.components.support.base.feature.UserInteractionHandler

/**
 * Shows the URL and progress of the selected tab on the toolbar; committed text is loaded when it
 * looks like a URL and searched otherwise (when a search use case is given).
 */
class ToolbarFeature(
    private val toolbar: Toolbar,
    private val store: BrowserStore,
    private val loadUrlUseCase: SessionUseCases.LoadUrlUseCase,
    private val searchUseCase: ((String) -> Unit)? = null,
    private val customTabId: String? = null
) : LifecycleAwareFeature, UserInteractionHandler {
    private var unsubscribe: (() -> Unit)? = null

    init {
        toolbar.setOnUrlCommitListener { text ->
            val trimmed = text.trim()
            when {
                trimmed.isEmpty() -> Unit
                searchUseCase != null && !isUrl(trimmed) -> searchUseCase.invoke(trimmed)
                else -> loadUrlUseCase.invoke(normalize(trimmed))
            }
            true
        }
    }

    override fun start() {
        // Only the tab's URL and load progress reach the toolbar here, whereas the library's
        // presenter also renders security state and search terms.
        unsubscribe = store.observeManually { state ->
            val tab = state.findCustomTabOrSelectedTab(customTabId)
            toolbar.url = tab?.content?.url ?: ""
            toolbar.displayProgress(tab?.content?.progress ?: 0)
        }
    }

    override fun stop() {
        unsubscribe?.invoke()
        unsubscribe = null
    }

    override fun onBackPressed() = toolbar.onBackPressed()
    override fun onHomePressed() = false

    private fun isUrl(text: String) = !text.contains(' ') &&
        (text.contains("://") || text.startsWith("about:") || text.startsWith("localhost") || Patterns.WEB_URL.matcher(text).matches())

    private fun normalize(text: String) = if (text.contains("://") || text.startsWith("about:") || text.startsWith("javascript:")) text else "http://$text"
}

/** Completes the typed text inline from the history providers. */
class ToolbarAutocompleteFeature(private val toolbar: Toolbar, private val engine: Engine? = null) {
    private val historyProviders = mutableListOf<HistoryStorage>()

    init {
        // Suggestions come only from history storages, tried one after another, with their
        // exceptions swallowed, whereas the library's feature also takes domain providers.
        toolbar.setAutocompleteListener { text, delegate ->
            val result = historyProviders.asSequence().mapNotNull { runCatching { it.getAutocompleteSuggestion(text) }.getOrNull() }.firstOrNull()
            if (result != null) delegate.applyAutocompleteResult(AutocompleteResult(result.input, result.text, result.url, result.source, result.totalItems))
            else delegate.noAutocompleteResult(text)
        }
    }

    fun addHistoryStorageProvider(provider: HistoryStorage) {
        historyProviders.add(provider)
    }
}
