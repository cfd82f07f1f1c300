// Stands in for Mozilla Android Components 47.0.0 (browser-menu): the menu items (text, switch, divider, button row).
package mozilla.components.browser.menu.item

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import mozilla.components.browser.menu.BrowserMenu
import mozilla.components.browser.menu.BrowserMenu.Companion.NO_ID
import mozilla.components.browser.menu.BrowserMenuItem

private fun BrowserMenu.row(imageResource: Int, tint: Int, label: String, textColor: Int): LinearLayout {
    val row = LinearLayout(context)
    row.gravity = Gravity.CENTER_VERTICAL
    row.setPadding(dp(16), dp(10), dp(16), dp(10))
    val icon = ImageView(context)
    icon.setImageResource(imageResource)
    if (tint != NO_ID) icon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, tint))
    row.addView(icon, LinearLayout.LayoutParams(dp(24), dp(24)))
    val text = TextView(context)
    text.text = label
    text.textSize = 15f
    text.setTextColor(if (textColor != NO_ID) ContextCompat.getColor(context, textColor) else Color.WHITE)
    text.setPadding(dp(16), 0, 0, 0)
    row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    return row
}

/** An icon and a label; a tap closes the menu and calls [listener]. */
class BrowserMenuImageText(
    private val label: String,
    private val imageResource: Int,
    private val iconTintColorResource: Int = NO_ID,
    private val textColorResource: Int = NO_ID,
    private val listener: () -> Unit = {}
) : BrowserMenuItem {
    override var visible: () -> Boolean = { true }

    override fun createView(menu: BrowserMenu, parent: ViewGroup): View =
        menu.row(imageResource, iconTintColorResource, label, textColorResource).apply {
            setOnClickListener { menu.dismiss(); listener() }
        }
}

/** An icon, a label and a switch showing [initialState]; toggling calls [listener] with the new state. */
class BrowserMenuImageSwitch(
    private val imageResource: Int,
    private val label: String,
    private val initialState: () -> Boolean = { false },
    private val listener: (Boolean) -> Unit
) : BrowserMenuItem {
    override var visible: () -> Boolean = { true }

    override fun createView(menu: BrowserMenu, parent: ViewGroup): View {
        val row = menu.row(imageResource, NO_ID, label, NO_ID)
        val switch = Switch(menu.context)
        switch.isChecked = initialState()
        switch.setOnCheckedChangeListener { _, checked -> menu.dismiss(); listener(checked) }
        row.addView(switch)
        row.setOnClickListener { switch.toggle() }
        return row
    }
}

/** A plain label. */
class SimpleBrowserMenuItem(
    private val label: String,
    private val textSize: Float = NO_ID.toFloat(),
    private val textColorResource: Int = NO_ID,
    private val listener: (() -> Unit)? = null
) : BrowserMenuItem {
    override var visible: () -> Boolean = { true }

    override fun createView(menu: BrowserMenu, parent: ViewGroup): View = TextView(menu.context).apply {
        text = label
        if (this@SimpleBrowserMenuItem.textSize != NO_ID.toFloat()) this.textSize = this@SimpleBrowserMenuItem.textSize
        setTextColor(if (textColorResource != NO_ID) ContextCompat.getColor(context, textColorResource) else Color.WHITE)
        setPadding(menu.dp(16), menu.dp(12), menu.dp(16), menu.dp(12))
        if (listener != null) setOnClickListener { menu.dismiss(); listener.invoke() }
    }
}

/** A thin line between groups of items. */
class BrowserMenuDivider : BrowserMenuItem {
    override var visible: () -> Boolean = { true }

    override fun createView(menu: BrowserMenu, parent: ViewGroup): View = View(menu.context).apply {
        setBackgroundColor(Color.GRAY)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply { topMargin = menu.dp(4); bottomMargin = menu.dp(4) }
    }
}

/** A row of icon buttons; a disabled button is dimmed and ignores taps. */
class BrowserMenuItemToolbar(private val items: List<Button>) : BrowserMenuItem {
    override var visible: () -> Boolean = { true }

    class Button(
        val imageResource: Int,
        val contentDescription: String,
        val iconTintColorResource: Int = NO_ID,
        val isEnabled: () -> Boolean = { true },
        val listener: () -> Unit
    )

    override fun createView(menu: BrowserMenu, parent: ViewGroup): View {
        val row = LinearLayout(menu.context)
        row.setPadding(0, menu.dp(4), 0, menu.dp(4))
        items.forEach { button ->
            val view = ImageView(menu.context)
            view.setImageResource(button.imageResource)
            view.contentDescription = button.contentDescription
            view.scaleType = ImageView.ScaleType.CENTER
            if (button.iconTintColorResource != NO_ID) {
                view.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(menu.context, button.iconTintColorResource))
            }
            val enabled = button.isEnabled()
            view.isEnabled = enabled
            view.alpha = if (enabled) 1f else 0.4f
            view.setOnClickListener { menu.dismiss(); button.listener() }
            row.addView(view, LinearLayout.LayoutParams(0, menu.dp(48), 1f))
        }
        return row
    }
}
