// Stands in for Mozilla Android Components 47.0.0 (support-base): feature lifecycle helpers and logging.
package mozilla.components.support.base.feature

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** A feature that is started and stopped with the lifecycle of its host. */
interface LifecycleAwareFeature {
    fun start()
    fun stop()
}

/** A feature or view that can consume back and home presses. */
interface UserInteractionHandler {
    fun onBackPressed(): Boolean
    fun onHomePressed(): Boolean
}

/**
 * Holds a feature bound to a lifecycle and a view: starts it on ON_START, stops it on ON_STOP and
 * drops it when the lifecycle is destroyed or the view is detached.
 */
class ViewBoundFeatureWrapper<T : LifecycleAwareFeature>() {
    private var feature: T? = null
    private var owner: LifecycleOwner? = null
    private var view: View? = null
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> feature?.start()
            Lifecycle.Event.ON_STOP -> feature?.stop()
            Lifecycle.Event.ON_DESTROY -> clear()
            else -> Unit
        }
    }
    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = Unit
        override fun onViewDetachedFromWindow(v: View) = clear()
    }

    @Synchronized
    fun set(feature: T, owner: LifecycleOwner, view: View): ViewBoundFeatureWrapper<T> {
        if (this.feature != null) clear()
        this.feature = feature
        this.owner = owner
        this.view = view
        owner.lifecycle.addObserver(lifecycleObserver)
        view.addOnAttachStateChangeListener(attachListener)
        return this
    }

    @Synchronized
    fun get(): T? = feature

    @Synchronized
    fun clear() {
        val current = feature ?: return
        if (owner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) current.stop()
        owner?.lifecycle?.removeObserver(lifecycleObserver)
        view?.removeOnAttachStateChangeListener(attachListener)
        feature = null
        owner = null
        view = null
    }

    @Synchronized
    fun withFeature(block: (T) -> Unit) {
        feature?.let(block)
    }

    /** Asks the feature to handle a back press when it is a [UserInteractionHandler]. */
    @Synchronized
    fun onBackPressed(): Boolean = (feature as? UserInteractionHandler)?.onBackPressed() ?: false
}
