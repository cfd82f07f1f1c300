// Stands in for Mozilla Android Components 47.0.0 (browser-toolbar): the display part (actions, indicators, URL, menu).
package mozilla.components.browser.toolbar.display

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import mozilla.components.browser.menu.BrowserMenuBuilder
import mozilla.components.browser.toolbar.BrowserToolbar
import mozilla.components.concept.toolbar.Toolbar

/**
 * One row: navigation actions, then the URL box (the app's "mozac_browser_toolbar_background"
 * view behind the security and tracking-protection indicators, a separator and the URL), then
 * browser actions and the menu button; a progress bar runs along the bottom.
 */
class DisplayToolbar internal constructor(private val context: Context, private val toolbar: BrowserToolbar) {
    enum class Indicators { SECURITY, TRACKING_PROTECTION }

    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), context.resources.displayMetrics).toInt()

    @get:JvmName("getRootView\$browser_toolbar_release")
    val rootView: View = FrameLayout(context)
    private val navigationActions = LinearLayout(context)
    private val browserActions = LinearLayout(context)
    private val securityIndicator = ImageView(context)
    private val trackingProtectionIndicator = ImageView(context)
    private val separator = View(context)
    private val urlView = TextView(context)
    private val menuButton = TextView(context)
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val actions = mutableListOf<Pair<Toolbar.Action, View>>()

    init {
        val row = LinearLayout(context)
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(dp(4), dp(4), dp(4), dp(4))
        row.addView(navigationActions)

        val urlBox = FrameLayout(context)
        val background = View(context)
        // In the library this id is part of the toolbar's own resources. This stub takes it from
        // the app, so the background view gets id 0 when the app declares no such id.
        background.id = BrowserToolbar.appResource(context, "mozac_browser_toolbar_background", "id")
        background.setBackgroundColor(Color.rgb(0x42, 0x41, 0x4D))
        urlBox.addView(background, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val urlRow = LinearLayout(context)
        urlRow.gravity = Gravity.CENTER_VERTICAL
        urlRow.setPadding(dp(8), 0, dp(8), 0)
        // The lock image is fixed here, so it looks the same on secure and insecure pages. The
        // library's toolbar changes this icon to follow the site's security state.
        securityIndicator.setImageResource(android.R.drawable.ic_lock_lock)
        urlRow.addView(securityIndicator, LinearLayout.LayoutParams(dp(20), dp(20)))
        trackingProtectionIndicator.id = BrowserToolbar.appResource(context, "mozac_browser_toolbar_tracking_protection_indicator", "id")
        // The library shows its own tracking-protection icons for each protection state. This stub
        // shows only a drawable the app itself defines under this name, and the view stays empty
        // when there is none.
        BrowserToolbar.appResource(context, "mozac_ic_tracking_protection", "drawable").takeIf { it != 0 }?.let { trackingProtectionIndicator.setImageResource(it) }
        urlRow.addView(trackingProtectionIndicator, LinearLayout.LayoutParams(dp(24), dp(24)).apply { leftMargin = dp(4) })
        separator.setBackgroundColor(Color.GRAY)
        urlRow.addView(separator, LinearLayout.LayoutParams(dp(1), dp(20)).apply { leftMargin = dp(6); rightMargin = dp(6) })
        urlView.setTextColor(Color.WHITE)
        urlView.setHintTextColor(Color.LTGRAY)
        urlView.textSize = 15f
        urlView.maxLines = 1
        urlView.ellipsize = TextUtils.TruncateAt.END
        urlRow.addView(urlView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        urlBox.addView(urlRow, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)))
        urlBox.setOnClickListener { toolbar.editMode() }
        row.addView(urlBox, LinearLayout.LayoutParams(0, dp(40), 1f).apply { leftMargin = dp(4); rightMargin = dp(4) })

        browserActions.gravity = Gravity.CENTER_VERTICAL
        row.addView(browserActions)
        menuButton.text = "\u22EE"
        menuButton.textSize = 22f
        menuButton.setTextColor(Color.WHITE)
        menuButton.gravity = Gravity.CENTER
        menuButton.contentDescription = "Menu"
        menuButton.visibility = View.GONE
        menuButton.setOnClickListener { menuBuilder?.build(context)?.show(menuButton) }
        row.addView(menuButton, LinearLayout.LayoutParams(dp(36), dp(40)))

        (rootView as FrameLayout).addView(row, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)))
        progressBar.visibility = View.GONE
        (rootView as FrameLayout).addView(progressBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.BOTTOM))
        trackingProtectionIndicator.visibility = View.GONE
        separator.visibility = View.GONE
    }

    var url: CharSequence
        get() = urlView.text
        internal set(value) {
            urlView.text = value
        }

    var hint: String
        get() = urlView.hint?.toString() ?: ""
        set(value) {
            urlView.hint = value
        }

    var indicators: List<Indicators> = listOf(Indicators.SECURITY)
        set(value) {
            field = value
            securityIndicator.visibility = if (Indicators.SECURITY in value) View.VISIBLE else View.GONE
            trackingProtectionIndicator.visibility = if (Indicators.TRACKING_PROTECTION in value) View.VISIBLE else View.GONE
        }

    var displayIndicatorSeparator: Boolean = false
        set(value) {
            field = value
            separator.visibility = if (value) View.VISIBLE else View.GONE
        }

    var menuBuilder: BrowserMenuBuilder? = null
        set(value) {
            field = value
            menuButton.visibility = if (value != null) View.VISIBLE else View.GONE
        }

    internal fun displayProgress(progress: Int) {
        progressBar.progress = progress
        progressBar.visibility = if (progress in 1..99) View.VISIBLE else View.GONE
    }

    internal fun addNavigationAction(action: Toolbar.Action) = addAction(navigationActions, action)
    internal fun addBrowserAction(action: Toolbar.Action) = addAction(browserActions, action)

    private fun addAction(container: LinearLayout, action: Toolbar.Action) {
        val view = action.createView(container)
        container.addView(view, LinearLayout.LayoutParams(dp(36), dp(36)).apply { leftMargin = dp(2); rightMargin = dp(2) })
        actions.add(action to view)
        update(action, view)
    }

    internal fun invalidateActions() = actions.forEach { (action, view) -> update(action, view) }

    private fun update(action: Toolbar.Action, view: View) {
        view.visibility = if (action.visible()) View.VISIBLE else View.GONE
        action.bind(view)
    }
}
