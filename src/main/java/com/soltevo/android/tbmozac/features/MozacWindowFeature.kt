/*
 * Wraps the tabs library's WindowFeature, built from the given store and tab use cases, as a
 * lifecycle-aware feature whose start and stop pass straight through to it.
 */
package com.soltevo.android.tbmozac.features

import mozilla.components.browser.state.store.BrowserStore
import mozilla.components.feature.tabs.TabsUseCases
import mozilla.components.feature.tabs.WindowFeature
import mozilla.components.support.base.feature.LifecycleAwareFeature

class MozacWindowFeature(store: BrowserStore, tabsUseCases: TabsUseCases) :
    LifecycleAwareFeature {
    val windowFeature: WindowFeature = WindowFeature(store, tabsUseCases)
    override fun start() {
        // An exception from starting the wrapped feature is caught and dropped here, so start
        // never throws to its caller.
        try {
            windowFeature.start()
        } catch (e: Exception) {
        }
    }

    override fun stop() {
        windowFeature.stop()
    }

}
