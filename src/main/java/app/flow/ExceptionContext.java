/*
 * Pairs a stored failure with a coroutine context, and the wrapped context alone answers every
 * CoroutineContext operation. The cause is therefore invisible to get and fold. plus and minusKey
 * return the wrapped context's results, which no longer carry this wrapper or its cause.
 */
package app.flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * Context that keeps a failure and delegates everything else to another context.
 */
public final class ExceptionContext implements CoroutineContext {

    public final Throwable cause;
    public final CoroutineContext context;

    /**
     * Takes the context first and the exception second.
     */
    public ExceptionContext(CoroutineContext context, Throwable exception) {
        this.cause = exception;
        this.context = context;
    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return context.fold(initial, operation);
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return context.get(key);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return context.minusKey(key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext o) {
        return context.plus(o);
    }
}
