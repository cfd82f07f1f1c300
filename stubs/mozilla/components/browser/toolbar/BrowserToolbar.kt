// Stands in for Mozilla Android Components 47.0.0 (browser-toolbar): the URL toolbar with a display part and an edit part.
package mozilla.components.browser.toolbar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import mozilla.components.browser.toolbar.display.DisplayToolbar
import mozilla.components.browser.toolbar.edit.EditToolbar
import mozilla.components.concept.toolbar.AutocompleteDelegate
import mozilla.components.concept.toolbar.Toolbar

/**
 * Shows [display] (actions, indicators, URL, menu button) and, after a tap on the URL, [edit]
 * (a text field). Committing the text calls the URL-commit listener and returns to display mode.
 */
class BrowserToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr), Toolbar {

    /**
     * The library's autocomplete listener takes a suspending filter and runs it off the main
     * thread. This stub takes a plain function, and EditToolbar calls it directly on the UI thread
     * from its text watcher.
     */
    @get:JvmName("getDisplay_2")
    val display = DisplayToolbar(context, this)
    val edit = EditToolbar(context, this)
    private var urlCommitListener: ((String) -> Boolean)? = null
    internal var autocompleteFilter: ((String, AutocompleteDelegate) -> Unit)? = null
    internal var editListener: Toolbar.OnEditListener? = null
    private var editing = false

    init {
        setBackgroundColor(Color.rgb(0x2B, 0x2A, 0x33))
        addView(display.rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(edit.rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        edit.rootView.visibility = View.GONE
    }

    override var url: CharSequence = ""
        set(value) {
            field = value
            display.url = value
            if (!editing) edit.setText(value.toString())
        }

    override fun displayProgress(progress: Int) = display.displayProgress(progress)

    override fun onBackPressed(): Boolean {
        if (!editing) return false
        displayMode()
        return true
    }

    override fun setOnUrlCommitListener(listener: (String) -> Boolean) {
        urlCommitListener = listener
    }

    override fun setAutocompleteListener(filter: (String, AutocompleteDelegate) -> Unit) {
        autocompleteFilter = filter
    }

    override fun setOnEditListener(listener: Toolbar.OnEditListener) {
        editListener = listener
    }

    override fun addBrowserAction(action: Toolbar.Action) = display.addBrowserAction(action)
    override fun addNavigationAction(action: Toolbar.Action) = display.addNavigationAction(action)
    override fun invalidateActions() = display.invalidateActions()

    override fun editMode() {
        if (editing) return
        editing = true
        edit.setText(url.toString())
        display.rootView.visibility = View.GONE
        edit.rootView.visibility = View.VISIBLE
        edit.focus()
        inputMethodManager()?.showSoftInput(edit.urlView, 0)
        editListener?.onStartEditing()
    }

    override fun displayMode() {
        if (!editing) return
        editing = false
        inputMethodManager()?.hideSoftInputFromWindow(windowToken, 0)
        edit.rootView.visibility = View.GONE
        display.rootView.visibility = View.VISIBLE
        editListener?.onStopEditing()
    }

    internal fun onUrlCommitted(text: String) {
        if (urlCommitListener?.invoke(text) != false) displayMode()
    }

    private fun inputMethodManager() = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    companion object {
        /** Looks up an id or drawable the app defines for the toolbar parts; 0 when it has none. */
        internal fun appResource(context: Context, name: String, type: String) =
            context.resources.getIdentifier(name, type, context.packageName)
    }
}
