package app.flow;

import coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/**
 * A continuation that ignores the result it is resumed with.
 */
public final class EmptyContinuation implements Continuation<Object> {

    /**
     * Shared instance; it holds no state, so one is enough.
     */
    public static final EmptyContinuation INSTANCE = new EmptyContinuation();

    @Override
    public CoroutineContext getContext() {
        // Offers no context elements, so any lookup on it finds nothing.
        return EmptyCoroutineContext.INSTANCE;
    }

    @Override
    public void resumeWith(Object o) {
        // Do nothing
    }
}
