// Stands in for Mozilla Android Components 47.0.0 (concept-toolbar): the toolbar contract and its actions.
package mozilla.components.concept.toolbar

import android.view.View
import android.view.ViewGroup

/** A URL toolbar: shows a URL, lets the user edit it and hosts action buttons. */
interface Toolbar {
    var url: CharSequence

    /** A button on the toolbar. */
    interface Action {
        val visible: () -> Boolean get() = { true }
        fun createView(parent: ViewGroup): View
        fun bind(view: View)
    }

    interface OnEditListener {
        fun onTextChanged(text: String) = Unit
        fun onStartEditing() = Unit
        fun onStopEditing() = Unit
    }

    fun displayProgress(progress: Int)
    fun onBackPressed(): Boolean
    fun setOnUrlCommitListener(listener: (String) -> Boolean)
    fun setAutocompleteListener(filter: (String, AutocompleteDelegate) -> Unit)
    fun setOnEditListener(listener: OnEditListener)
    fun addBrowserAction(action: Action)
    fun addNavigationAction(action: Action)
    fun invalidateActions()
    fun displayMode()
    fun editMode()
}

/** Receives the result of an autocomplete query for the text typed so far. */
interface AutocompleteDelegate {
    fun applyAutocompleteResult(result: AutocompleteResult)
    fun noAutocompleteResult(input: String)
}

data class AutocompleteResult(val input: String, val text: String, val url: String, val source: String, val totalItems: Int)
