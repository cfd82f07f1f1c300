// Stands in for Mozilla Android Components 47.0.0 (browser-state): selectors over BrowserState.
@file:JvmName("SelectorsKt")
package mozilla.components.browser.state.selector

import mozilla.components.browser.state.state.BrowserState
import mozilla.components.browser.state.state.SessionState
import mozilla.components.browser.state.state.TabSessionState

val BrowserState.selectedTab: TabSessionState? get() = tabs.firstOrNull { it.id == selectedTabId }

fun BrowserState.findTab(tabId: String): TabSessionState? = tabs.firstOrNull { it.id == tabId }

/** This stand-in has no custom tabs: the tab with [customTabId], or else the selected tab. */
fun BrowserState.findCustomTabOrSelectedTab(customTabId: String? = null): SessionState? =
    if (customTabId != null) findTab(customTabId) else selectedTab
