// Stands in for Mozilla Android Components 47.0.0 (browser-awesomebar): the holder that binds a suggestion to a row view.
package mozilla.components.browser.awesomebar.layout

import android.view.View
import mozilla.components.concept.awesomebar.AwesomeBar

abstract class SuggestionViewHolder(val view: View) {
    abstract fun bind(suggestion: AwesomeBar.Suggestion, selectionListener: () -> Unit)
}
