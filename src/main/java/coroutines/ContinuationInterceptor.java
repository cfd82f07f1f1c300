/*
 * Declares a coroutine context element that wraps continuations and later releases them, found in
 * a context through one shared Key.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;

public interface ContinuationInterceptor extends CoroutineContext.Element {
    int INITIAL_STATE = initialState();

    static int initialState() {
        return 0;
    }

    void releaseInterceptedContinuation(Continuation<?> continuation);

    <T> Continuation<T> interceptContinuation(Continuation<? super T> continuation);

    final class Key implements CoroutineContext.Key<ContinuationInterceptor> {
        /**
         * The single instance that callers pass as the lookup key for this element.
         */
        public static final ContinuationInterceptor.Key INSTANCE = new ContinuationInterceptor.Key();
    }
}
