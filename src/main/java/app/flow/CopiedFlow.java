package app.flow;

import channels.BufferOverflow;
import coroutines.CoroutineContext;
import kotlinx.coroutines.flow.Flow;

/**
 * Flow whose input and output element types are the same; copies keep the same source flow.
 */
public final class CopiedFlow<T> extends DownloadQueue<T, T> {

    /**
     * The caller's flow is kept as the source, unchanged.
     */
    public CopiedFlow(Flow<? extends T> flow, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        super(flow, context, capacity, onBufferOverflow);
    }

    @Override
    public final ByteRange<T> copyWith(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
       // Only the context and buffering change; the source flow is reused.
       return new CopiedFlow<>(flow, context, capacity, onBufferOverflow);
    }
}
