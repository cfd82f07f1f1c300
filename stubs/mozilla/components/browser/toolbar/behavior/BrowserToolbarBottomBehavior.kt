// Stands in for Mozilla Android Components 47.0.0 (browser-toolbar): hides a bottom toolbar while the page scrolls down.
package mozilla.components.browser.toolbar.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import mozilla.components.browser.toolbar.BrowserToolbar

/** Moves the toolbar down by the scrolled distance (up to its height) and back up on scrolling up. */
class BrowserToolbarBottomBehavior(context: Context?, attrs: AttributeSet?) : CoordinatorLayout.Behavior<BrowserToolbar>(context, attrs) {
    override fun onStartNestedScroll(layout: CoordinatorLayout, child: BrowserToolbar, directTargetChild: View, target: View, axes: Int, type: Int) =
        axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0

    /**
     * Stops mid-way; the library snaps it fully shown or hidden.
     */
    override fun onNestedPreScroll(layout: CoordinatorLayout, child: BrowserToolbar, target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        child.translationY = (child.translationY + dy).coerceIn(0f, child.height.toFloat())
    }
}
