// Stands in for Mozilla Android Components 47.0.0 (feature-tabs): the tab counter button of the toolbar.
package mozilla.components.feature.tabs.toolbar

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import mozilla.components.browser.session.SessionManager
import mozilla.components.browser.toolbar.BrowserToolbar
import mozilla.components.concept.toolbar.Toolbar

/** Adds a button showing the number of tabs (of the selected tab's kind) that calls [showTabs]. */
class TabsToolbarFeature(
    toolbar: BrowserToolbar,
    private val sessionManager: SessionManager,
    sessionId: String? = null,
    private val showTabs: () -> Unit
) {
    init {
        // No counter is added whenever sessionId is given. The library's TabsToolbarFeature leaves
        // the counter out only when sessionId names a custom tab session.
        if (sessionId == null) toolbar.addBrowserAction(TabCounterAction())
    }

    private inner class TabCounterAction : Toolbar.Action {
        override val visible: () -> Boolean = { true }

        override fun createView(parent: ViewGroup): View {
            val density = parent.resources.displayMetrics.density
            val counter = TextView(parent.context)
            counter.gravity = Gravity.CENTER
            counter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            counter.typeface = Typeface.DEFAULT_BOLD
            counter.setTextColor(Color.WHITE)
            counter.background = GradientDrawable().apply {
                setStroke((2 * density).toInt(), Color.WHITE)
                cornerRadius = 4 * density
            }
            counter.minWidth = (24 * density).toInt()
            counter.minHeight = (24 * density).toInt()
            counter.contentDescription = "Tabs"
            counter.setOnClickListener { showTabs() }
            var unsubscribe: (() -> Unit)? = null
            counter.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    unsubscribe = sessionManager.store.observeManually { bind(counter) }
                }

                override fun onViewDetachedFromWindow(v: View) {
                    unsubscribe?.invoke()
                }
            })
            return counter
        }

        override fun bind(view: View) {
            val private = sessionManager.selectedSession?.private ?: false
            (view as TextView).text = sessionManager.sessions.count { it.private == private }.toString()
        }
    }
}
