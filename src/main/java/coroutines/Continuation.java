/*
 * Callback interface through which a coroutine receives its result and exposes its context.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;

public interface Continuation<T> {
    void resumeWith(Object result);

    CoroutineContext getContext();
}
