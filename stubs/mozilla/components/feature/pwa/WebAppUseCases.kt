// Stands in for Mozilla Android Components 47.0.0 (feature-pwa): adding the current page to the home screen.
package mozilla.components.feature.pwa

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import mozilla.components.browser.session.SessionManager

/** Pins a home-screen shortcut that opens the selected tab's URL. [httpClient] is not used by this stand-in. */
class WebAppUseCases(
    private val applicationContext: Context,
    private val sessionManager: SessionManager,
    httpClient: Any?,
    private val supportWebApps: Boolean = true
) {
    fun isPinningSupported(): Boolean = ShortcutManagerCompat.isRequestPinShortcutSupported(applicationContext)

    suspend fun addToHomescreen() {
        val session = sessionManager.selectedSession ?: return
        if (!isPinningSupported()) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(session.url)).setPackage(applicationContext.packageName)
        val shortcut = ShortcutInfoCompat.Builder(applicationContext, session.url)
            .setShortLabel(session.title.ifEmpty { session.url })
            .setIcon(IconCompat.createWithResource(applicationContext, applicationContext.applicationInfo.icon))
            .setIntent(intent)
            .build()
        ShortcutManagerCompat.requestPinShortcut(applicationContext, shortcut, null)
    }
}
