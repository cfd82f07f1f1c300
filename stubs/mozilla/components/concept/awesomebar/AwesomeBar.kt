// Stands in for Mozilla Android Components 47.0.0 (concept-awesomebar): the suggestion list contract.
package mozilla.components.concept.awesomebar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ListView

/** A view showing suggestions from its providers for the text typed in the toolbar. */
abstract class AwesomeBar(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : ListView(context, attrs, defStyleAttr) {
    data class Suggestion(
        val provider: SuggestionProvider,
        val id: String = java.util.UUID.randomUUID().toString(),
        val title: String? = null,
        val description: String? = null,
        val score: Int = 0,
        val onSuggestionClicked: (() -> Unit)? = null
    )

    /** Answers a query; called on a worker thread. */
    interface SuggestionProvider {
        val id: String
        /**
         * Blocking in this stub, where the library declares it suspend.
         */
        fun onInputChanged(text: String): List<Suggestion>
    }

    abstract fun addProviders(vararg providers: SuggestionProvider)
    open fun onInputStarted() = Unit
    abstract fun onInputChanged(text: String)
    open fun onInputCancelled() = Unit
    abstract fun setOnStopListener(listener: () -> Unit)
    fun asView(): View = this
}
