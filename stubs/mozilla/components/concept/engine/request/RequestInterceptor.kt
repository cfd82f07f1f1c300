// Stands in for Mozilla Android Components 47.0.0 (concept-engine): request interception, prompts, windows, selection.
package mozilla.components.concept.engine.request

import mozilla.components.browser.errorpages.ErrorType
import mozilla.components.concept.engine.EngineSession

/** Looks at loads and load errors of a session and may replace what is shown. */
interface RequestInterceptor {
    sealed class InterceptionResponse {
        data class Content(val data: String, val mimeType: String = "text/html", val encoding: String = "UTF-8") : InterceptionResponse()
        data class Url(val url: String) : InterceptionResponse()
    }

    sealed class ErrorResponse {
        data class Content(val data: String, val url: String? = null, val mimeType: String = "text/html", val encoding: String = "UTF-8") : ErrorResponse()
    }

    fun onLoadRequest(engineSession: EngineSession, uri: String, hasUserGesture: Boolean, isSameDomain: Boolean): InterceptionResponse?
    fun onErrorRequest(session: EngineSession, errorType: ErrorType, uri: String?): ErrorResponse?
    fun interceptsAppInitiatedRequests(): Boolean
}
