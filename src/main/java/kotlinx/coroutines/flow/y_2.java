package kotlinx.coroutines.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * A collector that has failed: it throws its exception on every emit.
 */
public final class y_2 implements FlowCollector<Object> {

    public final Throwable e;

    public y_2(Throwable e) {
        this.e = e;
    }

    @Override
    public Object emit(Object value, Continuation<? super Unit> continuation) {
        // A RuntimeException is rethrown as is. A checked exception or an Error is wrapped in
        // IllegalStateException, since emit declares no checked exceptions.
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        throw new IllegalStateException(e);
    }
}
