// Stands in for Mozilla Android Components 47.0.0 (concept-engine): page prompts (alert, confirm, text input).
package mozilla.components.concept.engine.prompt

/** A dialog a page asks for; exactly one of the callbacks ends it. */
sealed class PromptRequest {
    /**
     * Unlike the library's prompts, these carry no title.
     */
    abstract val message: String
    abstract val onDismiss: () -> Unit

    data class Alert(override val message: String, override val onDismiss: () -> Unit) : PromptRequest()
    data class Confirm(override val message: String, val onConfirm: () -> Unit, override val onDismiss: () -> Unit) : PromptRequest()
    data class TextPrompt(override val message: String, val inputValue: String, val onConfirm: (String) -> Unit, override val onDismiss: () -> Unit) : PromptRequest()
}
