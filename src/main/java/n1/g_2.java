package n1;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/** Coroutine launching for Java callers. */
public final class g_2 {

    private g_2() {
    }

    /** A scope whose coroutines run on the main thread. */
    public static CoroutineScope b() {
        // MainScope combines a SupervisorJob with Dispatchers.Main, so one failed child does not
        // cancel the others.
        return CoroutineScopeKt.MainScope();
    }

    /**
     * Launches the suspending block in the scope. Bit 1 of mask means the context was left out
     * (an empty context is used); the block always starts at once.
     */
    public static Job w(CoroutineScope scope, CoroutineContext context, Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ?> block, int mask) {
        // With bit 1 set, the passed context is ignored even if it is non-null.
        if ((mask & 1) != 0) {
            context = EmptyCoroutineContext.INSTANCE;
        }
        // DEFAULT schedules the block at once; the returned Job can cancel it.
        return BuildersKt.launch(scope, context, CoroutineStart.DEFAULT, block);
    }
}
