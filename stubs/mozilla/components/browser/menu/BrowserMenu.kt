// Stands in for Mozilla Android Components 47.0.0 (browser-menu): a popup menu built from menu items.
package mozilla.components.browser.menu

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView

/** One entry of a [BrowserMenu]; only entries whose [visible] returns true are shown. */
interface BrowserMenuItem {
    val visible: () -> Boolean
    fun createView(menu: BrowserMenu, parent: ViewGroup): View
}

/** Builds a new [BrowserMenu] of [items] each time the menu opens, so visibility and state are read fresh. */
class BrowserMenuBuilder(val items: List<BrowserMenuItem>) {
    fun build(context: Context) = BrowserMenu(context, items)
}

/** A dark popup listing the visible items, dropped down from the anchor. */
class BrowserMenu internal constructor(val context: Context, private val items: List<BrowserMenuItem>) {
    private var popup: PopupWindow? = null

    internal fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), context.resources.displayMetrics).toInt()

    fun show(anchor: View): PopupWindow {
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        list.setPadding(0, dp(4), 0, dp(4))
        items.filter { it.visible() }.forEach { list.addView(it.createView(this, list)) }
        val scroll = ScrollView(context)
        scroll.addView(list)
        val window = PopupWindow(scroll, dp(260), ViewGroup.LayoutParams.WRAP_CONTENT, true)
        window.setBackgroundDrawable(ColorDrawable(Color.rgb(0x32, 0x32, 0x3A)))
        window.elevation = dp(8).toFloat()
        // This stub always drops the popup below the anchor; the library's menu takes an
        // orientation and can open upward instead.
        window.showAsDropDown(anchor)
        popup = window
        return window
    }

    fun dismiss() {
        popup?.dismiss()
        popup = null
    }

    companion object {
        const val NO_ID = -1
    }
}
