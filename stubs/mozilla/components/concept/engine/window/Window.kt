// Stands in for Mozilla Android Components 47.0.0 (concept-engine): window open/close requests and the selection delegate type.
package mozilla.components.concept.engine.window

import mozilla.components.concept.engine.EngineSession

/** A page asked to open a new window (already holding its engine session) or to close its own. */
sealed class WindowRequest {
    data class Open(val engineSession: EngineSession) : WindowRequest()
    object Close : WindowRequest()
}
