package app.flow;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

/**
 * A flow that can produce a variant with another context, capacity and overflow policy.
 */
public interface BufferedFlow<T> extends Flow<T> {
    /**
     * Returns a flow using the given context, buffer capacity and overflow policy.
     */
    Flow<T> buffer(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow);
}
