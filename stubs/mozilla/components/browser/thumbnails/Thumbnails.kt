// Stands in for Mozilla Android Components 47.0.0 (browser-thumbnails): tab thumbnails in the store and on disk.
package mozilla.components.browser.thumbnails

import android.content.Context
import android.graphics.Bitmap
import mozilla.components.browser.state.action.ContentAction
import mozilla.components.browser.state.selector.selectedTab
import mozilla.components.browser.state.store.BrowserStore
import mozilla.components.browser.thumbnails.storage.ThumbnailStorage
import mozilla.components.concept.engine.EngineView
import mozilla.components.support.base.feature.LifecycleAwareFeature

/** While started, captures the selected tab when it has finished loading and stores the picture. */
class BrowserThumbnails(private val context: Context, private val engineView: EngineView, private val store: BrowserStore) : LifecycleAwareFeature {
    private var unsubscribe: (() -> Unit)? = null
    private var captured: String? = null

    override fun start() {
        unsubscribe = store.observeManually { state ->
            val tab = state.selectedTab ?: return@observeManually
            val key = tab.id + tab.content.url
            if (tab.content.loading || tab.content.progress < 100 || key == captured) return@observeManually
            captured = key
            engineView.captureThumbnail { bitmap ->
                if (bitmap != null) store.dispatch(ContentAction.UpdateThumbnailAction(tab.id, bitmap))
            }
        }
    }

    override fun stop() {
        unsubscribe?.invoke()
        unsubscribe = null
    }
}

/** Reads a tab's thumbnail from the store, keeping a copy on disk for later runs. */
class ThumbnailsUseCases(private val store: BrowserStore, private val thumbnailStorage: ThumbnailStorage) {
    fun loadThumbnail(sessionIdOrUrl: String): Bitmap? {
        val inStore = store.state.tabs.firstOrNull { it.id == sessionIdOrUrl }?.content?.thumbnail
        if (inStore != null) {
            thumbnailStorage.saveThumbnail(sessionIdOrUrl, inStore)
            return inStore
        }
        return thumbnailStorage.loadThumbnail(sessionIdOrUrl)
    }
}
