/*
 * Lets a suspending operation finish either before or after its caller decides to suspend, and
 * hands the result on to the wrapped continuation at most once. The volatile result field starts
 * as UNDECIDED. If resumeWith runs first, it stores the value there and getOrThrow returns it
 * directly. If getOrThrow runs first, it swaps in COROUTINE_SUSPENDED, and a later resumeWith
 * swaps that for RESUMED and passes the value to the delegate. Every state change goes through
 * compare-and-set on RESULT_UPDATER, so concurrent callers settle on one outcome.
 */
package coroutines;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.Result;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

public final class SafeContinuation<T> implements Continuation<T>, CoroutineStackFrame {
    /**
     * The updater finds the field by its name "result", so renaming or retyping that field makes
     * class initialization fail.
     */
    @Deprecated
    public static final AtomicReferenceFieldUpdater RESULT_UPDATER = AtomicReferenceFieldUpdater.newUpdater(SafeContinuation.class, Object.class, "result");
    /**
     * Gets the value only when getOrThrow has already suspended; it also supplies the context and
     * the caller frame.
     */
    public final Continuation<T> delegate;
    /**
     * Holds UNDECIDED, COROUTINE_SUSPENDED, RESUMED or the object given to resumeWith, and is
     * changed only through RESULT_UPDATER after construction.
     */
    private volatile Object result;

    public SafeContinuation(Continuation<? super T> continuation) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.UNDECIDED;
        this.delegate = (Continuation<T>) continuation;
        this.result = coroutineSingletons;
    }

    /**
     * Returns a stored value, throws the exception carried by a stored Result.Failure, or returns
     * COROUTINE_SUSPENDED to tell the caller that the result will reach the delegate later.
     */
    public final Object getOrThrow() throws Throwable {
        Object result = this.result;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.UNDECIDED;
        Object obj = CoroutineSingletons.COROUTINE_SUSPENDED;
        if (result == coroutineSingletons) {
            AtomicReferenceFieldUpdater atomicReferenceFieldUpdater = RESULT_UPDATER;
            // If resumeWith stores a value between the read above and this CAS, the CAS fails and
            // the loop takes that value instead of suspending.
            while (true) {
                if (atomicReferenceFieldUpdater.compareAndSet(this, coroutineSingletons, obj)) {
                    result = obj;
                    break;
                }
                Object obj2 = atomicReferenceFieldUpdater.get(this);
                if (obj2 != coroutineSingletons) {
                    result = obj2;
                    break;
                }
            }
        }
        CoroutineSingletons coroutineSingletons2 = CoroutineSingletons.RESUMED;
        Object obj3 = obj;
        // RESUMED means the delegate already has the value, so the caller still gets
        // COROUTINE_SUSPENDED. The same happens when the state was already COROUTINE_SUSPENDED.
        if (result != coroutineSingletons2) {
            if (result instanceof Result.Failure) {
                throw ((Result.Failure) result).exception;
            }
            obj3 = result;
        }
        return obj3;
    }

    @Override
    public final CoroutineStackFrame getCallerFrame() {
        // The delegate is exposed as the next frame only when it is itself a stack frame;
        // otherwise the frame chain ends here.
        Continuation<T> continuation = this.delegate;
        if (continuation instanceof CoroutineStackFrame) {
            return (CoroutineStackFrame) continuation;
        }
        return null;
    }

    @Override
    public final StackTraceElement getStackTraceElement() {
        return null;
    }

    @Override
    public final CoroutineContext getContext() {
        return this.delegate.getContext();
    }

    @Override
    public final void resumeWith(Object obj) {
        // Whenever a CAS loses to a concurrent change, the loop starts again from a fresh read, so
        // each call acts on a state it actually won.
        while (true) {
            Object obj2 = this.result;
            CoroutineSingletons coroutineSingletons = CoroutineSingletons.UNDECIDED;
            if (obj2 != coroutineSingletons) {
                CoroutineSingletons coroutineSingletons2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                if (obj2 != coroutineSingletons2) {
                    throw new IllegalStateException("Already resumed");
                }
                // getOrThrow has already returned COROUTINE_SUSPENDED, so the value must go to the
                // delegate. The CAS to RESUMED lets only one resume reach it.
                AtomicReferenceFieldUpdater atomicReferenceFieldUpdater = RESULT_UPDATER;
                CoroutineSingletons coroutineSingletons3 = CoroutineSingletons.RESUMED;
                while (true) {
                    if (atomicReferenceFieldUpdater.compareAndSet(this, coroutineSingletons2, coroutineSingletons3)) {
                        this.delegate.resumeWith(obj);
                        return;
                    }
                    if (atomicReferenceFieldUpdater.get(this) != coroutineSingletons2) {
                        break;
                    }
                }
                continue;
            }
            // Nobody is waiting yet, so the value is parked in the field for getOrThrow to return
            // and the delegate is not called.
            AtomicReferenceFieldUpdater atomicReferenceFieldUpdater2 = RESULT_UPDATER;
            while (true) {
                if (atomicReferenceFieldUpdater2.compareAndSet(this, coroutineSingletons, obj)) {
                    return;
                }
                if (atomicReferenceFieldUpdater2.get(this) != coroutineSingletons) {
                    break;
                }
            }
        }
    }

    @Override
    public final String toString() {
        return "SafeContinuation for " + this.delegate;
    }
}
