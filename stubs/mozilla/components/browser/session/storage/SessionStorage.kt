// Stands in for Mozilla Android Components 47.0.0 (browser-session): saving the tabs to a file and restoring them.
package mozilla.components.browser.session.storage

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import mozilla.components.browser.session.Session
import mozilla.components.browser.session.SessionManager
import mozilla.components.concept.engine.Engine
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Writes snapshots of the (non-private) tabs as JSON to one file and reads them back. */
class SessionStorage(context: Context, private val engine: Engine) {
    private val file = File(context.filesDir, "mozilla_components_session_storage.json")

    @Synchronized
    fun save(snapshot: SessionManager.Snapshot): Boolean = try {
        val sessions = JSONArray()
        snapshot.sessions.forEach { item ->
            val s = item.session
            sessions.put(JSONObject().put("id", s.id).put("url", s.url).put("title", s.title)
                .put("parentId", s.parentId).put("contextId", s.contextId).put("desktopMode", s.desktopMode)
                .put("engineSession", item.engineSessionState?.toJSON()))
        }
        val json = JSONObject().put("version", 1).put("selectedSessionIndex", snapshot.selectedSessionIndex).put("sessions", sessions)
        // The library writes through an AtomicFile. Here the JSON goes to a temp file that is
        // renamed over the old one, and the result of the rename is what save returns.
        val temp = File(file.path + ".tmp")
        temp.writeText(json.toString())
        temp.renameTo(file)
    } catch (e: Exception) {
        false
    }

    @Synchronized
    fun restore(): SessionManager.Snapshot? = try {
        if (!file.exists()) null else {
            val json = JSONObject(file.readText())
            val array = json.getJSONArray("sessions")
            val items = (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                val session = Session(o.getString("url"), false, o.optString("contextId").takeIf { o.has("contextId") && it.isNotEmpty() }, o.getString("id"))
                session.title = o.optString("title")
                session.parentId = o.optString("parentId").takeIf { o.has("parentId") && it.isNotEmpty() }
                session.desktopMode = o.optBoolean("desktopMode")
                SessionManager.Snapshot.Item(session, o.optJSONObject("engineSession")?.let { engine.createSessionState(it) })
            }
            SessionManager.Snapshot(items, json.optInt("selectedSessionIndex", items.size - 1))
        }
    } catch (e: Exception) {
        null
    }

    @Synchronized
    fun clear() {
        file.delete()
    }

    fun autoSave(sessionManager: SessionManager, interval: Long = 300, unit: TimeUnit = TimeUnit.SECONDS): AutoSave =
        AutoSave(sessionManager, this, unit.toMillis(interval))
}

/**
 * Saves snapshots through [SessionStorage]: at most once per interval while tabs change, and at
 * once when the app goes to the background. Snapshots are taken on the main thread and written on
 * a worker thread.
 */
class AutoSave(private val sessionManager: SessionManager, private val storage: SessionStorage, private val minimumIntervalMs: Long) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val writer = Executors.newSingleThreadExecutor()
    private var scheduled = false
    private var lastSave = 0L

    fun whenGoingToBackground(lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle): AutoSave {
        mainHandler.post {
            lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) triggerSave(false)
            })
        }
        return this
    }

    fun whenSessionsChange(): AutoSave {
        sessionManager.store.observeManually { triggerSave() }
        return this
    }

    @Synchronized
    fun triggerSave(delaySave: Boolean = true) {
        if (scheduled && delaySave) return
        scheduled = true
        val wait = if (delaySave) (lastSave + minimumIntervalMs - SystemClock.elapsedRealtime()).coerceAtLeast(0) else 0
        mainHandler.postDelayed({
            synchronized(this) { scheduled = false; lastSave = SystemClock.elapsedRealtime() }
            val snapshot = sessionManager.createSnapshot()
            writer.execute { storage.save(snapshot) }
        }, wait)
    }
}
