// Stands in for Mozilla Android Components 47.0.0 (concept-engine): text selection actions.
package mozilla.components.concept.engine.selection

/** Extra actions offered when the user selects text. */
interface SelectionActionDelegate {
    fun getAllActions(): Array<String>
    fun performAction(id: String, selectedText: String): Boolean
}
