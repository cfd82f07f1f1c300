/*
 * Subclass of q_2 built from a continuation and a context; K passes its cause to G and returns G's
 * result.
 */
package app.flow;

import coroutines.Continuation;
import coroutines.CoroutineContext;
import kotlinx.coroutines.internal.q_2;

public final class CancellableProducer<T> extends q_2<T> {

    public CancellableProducer(Continuation uCont, CoroutineContext context) {
        super(uCont, context);
    }

    @Override
    public final boolean K(Throwable cause) {
        return G(cause);
    }
}
