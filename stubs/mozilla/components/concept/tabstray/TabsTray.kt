// Stands in for Mozilla Android Components 47.0.0 (concept-tabstray): a view listing tabs.
package mozilla.components.concept.tabstray

import android.graphics.Bitmap

interface TabsTray {
    data class Tab(val id: String, val url: String, val title: String = "", val private: Boolean = false, val thumbnail: Bitmap? = null)
    data class Tabs(val list: List<Tab>, val selectedIndex: Int)

    interface Observer {
        fun onTabSelected(tab: Tab)
        fun onTabClosed(tab: Tab)
    }

    fun updateTabs(tabs: Tabs)
    fun register(observer: Observer)
}
