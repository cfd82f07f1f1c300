// Stands in for Mozilla Android Components 47.0.0 (browser-thumbnails): the disk store of thumbnails.
package mozilla.components.browser.thumbnails.storage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.util.concurrent.Executors

/** JPEG files under the cache directory, one per session id; written on a worker thread. */
class ThumbnailStorage(context: Context) {
    private val dir = File(context.cacheDir, "mozac_browser_thumbnails")
    private val writer = Executors.newSingleThreadExecutor()

    private fun fileOf(id: String) = File(dir, id.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".jpg")

    fun saveThumbnail(id: String, bitmap: Bitmap) {
        writer.execute {
            dir.mkdirs()
            fileOf(id).outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        }
    }

    fun loadThumbnail(id: String): Bitmap? = fileOf(id).takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }

    fun deleteThumbnail(id: String) {
        writer.execute { fileOf(id).delete() }
    }
}
