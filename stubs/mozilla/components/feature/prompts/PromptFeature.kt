// Stands in for Mozilla Android Components 47.0.0 (feature-prompts): page alert/confirm/prompt dialogs.
package mozilla.components.feature.prompts

import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import mozilla.components.browser.state.action.ContentAction
import mozilla.components.browser.state.selector.findCustomTabOrSelectedTab
import mozilla.components.browser.state.store.BrowserStore
import mozilla.components.concept.engine.prompt.PromptRequest
import mozilla.components.support.base.feature.LifecycleAwareFeature

/** Shows the prompt request of the selected tab as a dialog and answers it with the user's choice. */
class PromptFeature(
    private val fragment: Fragment,
    private val store: BrowserStore,
    private val customTabId: String? = null,
    private val fragmentManager: FragmentManager,
    private val onNeedToRequestPermissions: (Array<String>) -> Unit
) : LifecycleAwareFeature {
    private var unsubscribe: (() -> Unit)? = null
    private var shown: PromptRequest? = null

    override fun start() {
        unsubscribe = store.observeManually { state ->
            val tab = state.findCustomTabOrSelectedTab(customTabId) ?: return@observeManually
            val request = tab.content.promptRequest ?: return@observeManually
            if (request !== shown) show(tab.id, request)
        }
    }

    override fun stop() {
        unsubscribe?.invoke()
        unsubscribe = null
    }

    /** This stand-in starts no activity for a result, so there is nothing to deliver. */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) = Unit

    /**
     * Builds a plain AlertDialog for Alert, Confirm and TextPrompt requests. fragmentManager and
     * onNeedToRequestPermissions are never used. The library's PromptFeature instead shows its own
     * dialog fragments through the fragment manager and asks for permissions through that callback
     * for file prompts.
     */
    private fun show(tabId: String, request: PromptRequest) {
        val context = fragment.context ?: return
        shown = request
        var answered = false
        fun done(answer: () -> Unit) {
            if (answered) return
            answered = true
            store.dispatch(ContentAction.ConsumePromptRequestAction(tabId))
            answer()
        }
        val builder = AlertDialog.Builder(context).setMessage(request.message)
        when (request) {
            is PromptRequest.Alert -> builder.setPositiveButton(android.R.string.ok) { _, _ -> done(request.onDismiss) }
            is PromptRequest.Confirm -> builder
                .setPositiveButton(android.R.string.ok) { _, _ -> done(request.onConfirm) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> done(request.onDismiss) }
            is PromptRequest.TextPrompt -> {
                val input = EditText(context)
                input.setText(request.inputValue)
                builder.setView(input)
                    .setPositiveButton(android.R.string.ok) { _, _ -> done { request.onConfirm(input.text.toString()) } }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> done(request.onDismiss) }
            }
        }
        builder.setOnDismissListener { done(request.onDismiss) }.show()
    }
}
