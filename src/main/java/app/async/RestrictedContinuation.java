package app.async;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;

/**
 * Continuation whose context is always EmptyCoroutineContext.
 */
public abstract class RestrictedContinuation extends BaseContinuationImpl
{
    public RestrictedContinuation(Continuation<Object> completion)
    {
        super(completion);
        // A null completion skips this check; any other completion must already run in
        // EmptyCoroutineContext.
        if (completion != null && !(completion.getContext()==EmptyCoroutineContext.INSTANCE))
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext".toString());
    }

    @Override
    public CoroutineContext getContext()
    {
        return EmptyCoroutineContext.INSTANCE;
    }
}
