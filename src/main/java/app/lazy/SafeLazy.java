/*
 * Thread-safe lazy holder: field e holds a sentinel until a value is published, and getValue runs
 * the initializer when it sees that sentinel. Several threads may run the initializer at once, but
 * compare-and-set stores only the first result, and every caller returns that stored value.
 * toString shows the value only once published and never triggers initialization.
 */
package app.lazy;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import app.function.Observable;
import kotlinx.coroutines.e0_2;

public final class SafeLazy<T> implements Lazy<T>, Serializable {
    public static final AtomicReferenceFieldUpdater<SafeLazy, Object> updater = AtomicReferenceFieldUpdater.newUpdater(SafeLazy.class, Object.class, "e");

    public volatile Observable<? extends T> initializer;
    // Keeps the name "e" because the updater above looks the field up by name.
    public volatile Object e;

    public SafeLazy(Observable<? extends T> initializer) {
        this.initializer = initializer;
        // Sentinel meaning no value yet; any other content, null included, counts as initialized.
        e = e0_2.i;
    }

    @Override
    public final T getValue() {
        Object current = e;
        e0_2 uninitialized = e0_2.i;
        if (current != uninitialized) {
            @SuppressWarnings("unchecked")
            T cast = (T) current;
            return cast;
        }

        Observable<? extends T> init = initializer;
        if (init != null) {
            T newValue = init.invoke();
            AtomicReferenceFieldUpdater<SafeLazy, Object> u = updater;
            boolean swapped;
            while (true) {
                if (u.compareAndSet(this, uninitialized, newValue)) {
                    swapped = true;
                    break;
                }
                if (u.get(this) != uninitialized) {
                    swapped = false;
                    break;
                }
            }
            if (swapped) {
                // Dropping the initializer after publishing lets it be collected; callers that
                // later find it null read e directly.
                initializer = null;
                return newValue;
            }
        }

        @SuppressWarnings("unchecked")
        T cast2 = (T) e;
        return cast2;
    }

    @Override
    public final String toString() {
        boolean isInitialized = e != e0_2.i;
        return isInitialized ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
