/*
 * Runs a continuation under a different coroutine context: getContext reports the given context,
 * while resumeWith passes each result straight to the wrapped continuation. For debug stack
 * walking it names the delegate as the caller frame only when the delegate is itself a stack
 * frame, and it offers no stack trace element of its own.
 */
package app.flow;

import coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

public final class ContinuationWrapper<T> implements Continuation<T>, CoroutineStackFrame {

    public final Continuation<T> delegate;
    public final CoroutineContext context;

    public ContinuationWrapper(Continuation<? super T> continuation, CoroutineContext context) {
        delegate = (Continuation<T>) continuation;
        this.context = context;
    }

    @Override
    public CoroutineStackFrame getCallerFrame() {
        Continuation<T> delegate = this.delegate;
        return (delegate instanceof CoroutineStackFrame) ? (CoroutineStackFrame) delegate : null;
    }

    @Override
    public StackTraceElement getStackTraceElement() {
        return null;
    }

    @Override
    public CoroutineContext getContext() {
        return context;
    }

    @Override
    public void resumeWith(Object result) {
        delegate.resumeWith(result);
    }
}
