// Stands in for Mozilla Android Components 47.0.0 (browser-state): a download a page asked for.
package mozilla.components.browser.state.state.content

import android.os.Environment

data class DownloadState(
    val url: String,
    val fileName: String? = null,
    val contentType: String? = null,
    val contentLength: Long? = null,
    val userAgent: String? = null,
    val destinationDirectory: String = Environment.DIRECTORY_DOWNLOADS,
    val referrerUrl: String? = null,
    val skipConfirmation: Boolean = false,
    val id: Long = java.util.Random().nextLong(),
    val sessionId: String? = null
)
