// Stands in for Mozilla Android Components 47.0.0 (feature-tabs): feeding a TabsTray from the store.
package mozilla.components.feature.tabs.tabstray

import mozilla.components.browser.state.state.BrowserState
import mozilla.components.browser.state.state.TabSessionState
import mozilla.components.browser.state.store.BrowserStore
import mozilla.components.browser.thumbnails.ThumbnailsUseCases
import mozilla.components.concept.tabstray.TabsTray
import mozilla.components.feature.tabs.TabsUseCases
import mozilla.components.support.base.feature.LifecycleAwareFeature

/** Shows the tabs that pass the filter; picking one selects it and closes the tray. */
class TabsFeature(
    private val tabsTray: TabsTray,
    private val store: BrowserStore,
    private val selectTabUseCase: TabsUseCases.SelectTabUseCase,
    private val removeTabUseCase: TabsUseCases.RemoveTabUseCase,
    private val thumbnailsUseCases: ThumbnailsUseCases,
    private var filter: (TabSessionState) -> Boolean = { true },
    private val closeTabsTray: () -> Unit
) : LifecycleAwareFeature {
    private var unsubscribe: (() -> Unit)? = null

    init {
        tabsTray.register(object : TabsTray.Observer {
            override fun onTabSelected(tab: TabsTray.Tab) {
                selectTabUseCase(tab.id)
                closeTabsTray()
            }

            override fun onTabClosed(tab: TabsTray.Tab) {
                removeTabUseCase(tab.id)
            }
        })
    }

    override fun start() {
        unsubscribe = store.observeManually { update(it) }
    }

    override fun stop() {
        unsubscribe?.invoke()
        unsubscribe = null
    }

    fun filterTabs(tabsFilter: (TabSessionState) -> Boolean) {
        filter = tabsFilter
        update(store.state)
    }

    // Pushes the whole filtered list to the tray on every store change and never closes the tray.
    // The library's presenter skips unchanged tab lists and calls closeTabsTray once the list
    // becomes empty.
    private fun update(state: BrowserState) {
        val tabs = state.tabs.filter(filter)
        tabsTray.updateTabs(TabsTray.Tabs(
            tabs.map { TabsTray.Tab(it.id, it.content.url, it.content.title, it.content.private, thumbnailsUseCases.loadThumbnail(it.id)) },
            tabs.indexOfFirst { it.id == state.selectedTabId }
        ))
    }
}
