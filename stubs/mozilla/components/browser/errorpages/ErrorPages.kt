// Stands in for Mozilla Android Components 47.0.0 (browser-errorpages): HTML error pages built from raw resources.
package mozilla.components.browser.errorpages

import android.content.Context
import android.text.TextUtils

/** Kinds of load errors, each with the title and message its page shows. */
enum class ErrorType(val title: String, val message: String) {
    UNKNOWN("Unable to load the page", "An unknown error stopped the page from loading."),
    ERROR_SECURITY_SSL("Secure connection failed", "The page could not be shown because the authenticity of the received data could not be verified."),
    ERROR_SECURITY_BAD_CERT("Secure connection failed", "The certificate of the site is not valid."),
    ERROR_NET_INTERRUPT("The connection was interrupted", "The connection to the server was reset while the page was loading."),
    ERROR_NET_TIMEOUT("The connection has timed out", "The server took too long to respond."),
    ERROR_CONNECTION_REFUSED("Unable to connect", "The server refused the connection."),
    ERROR_UNKNOWN_HOST("Server not found", "The address could not be resolved. Check it for typing errors."),
    ERROR_MALFORMED_URI("The address isn't valid", "The URL is not valid and cannot be loaded."),
    ERROR_UNKNOWN_PROTOCOL("The address wasn't understood", "The address uses a protocol that the browser does not know."),
    ERROR_FILE_NOT_FOUND("File not found", "The file could not be found."),
    ERROR_FILE_ACCESS_DENIED("Access denied", "The file cannot be read."),
    ERROR_PROXY_CONNECTION_REFUSED("The proxy server is refusing connections", "Check the proxy settings."),
    ERROR_UNKNOWN_PROXY_HOST("Unable to find the proxy server", "Check the proxy settings."),
    ERROR_REDIRECT_LOOP("The page isn't redirecting properly", "The server is redirecting the request in a way that will never complete.")
}

/**
 * Builds an error page: the HTML resource with its placeholders %pageTitle%, %messageShort%,
 * %messageLong%, %url% and %button% filled in, and %css% replaced by the CSS resource.
 */
object ErrorPages {
    fun createErrorPage(context: Context, errorType: ErrorType, uri: String? = null, htmlResource: Int, cssResource: Int): String {
        val html = readRaw(context, htmlResource)
        val css = readRaw(context, cssResource)
        val url = TextUtils.htmlEncode(uri ?: "")
        // Titles, messages and the button label are fixed English text in this stub; the library
        // takes them from its string resources, so its pages follow the app's language.
        return html
            .replace("%pageTitle%", TextUtils.htmlEncode(errorType.title))
            .replace("%messageShort%", TextUtils.htmlEncode(errorType.title))
            .replace("%messageLong%", TextUtils.htmlEncode(errorType.message))
            .replace("%url%", url)
            .replace("%button%", "Try again")
            .replace("%css%", css)
    }

    private fun readRaw(context: Context, id: Int): String =
        context.resources.openRawResource(id).bufferedReader().use { it.readText() }
}
