// Stands in for Mozilla Android Components 47.0.0 (support-base): the logger, writing to android.util.Log.
package mozilla.components.support.base.log

object Log {
    enum class Priority(val value: Int) {
        DEBUG(android.util.Log.DEBUG),
        INFO(android.util.Log.INFO),
        WARN(android.util.Log.WARN),
        ERROR(android.util.Log.ERROR)
    }

    fun log(priority: Priority = Priority.DEBUG, tag: String? = null, throwable: Throwable? = null, message: String? = null) {
        val text = listOfNotNull(message, throwable?.let { android.util.Log.getStackTraceString(it) }).joinToString("\n")
        // Writes straight to logcat, while the library's Log forwards only to added sinks.
        android.util.Log.println(priority.value, tag ?: "App", text)
    }
}
