package app.async;

import coroutines.Continuation;
import coroutines.CoroutineContext;
import coroutines.EmptyContext;

/**
 * Continuation whose context is always EmptyContext.
 */
public abstract class RestrictedContinuation extends BaseContinuation
{
    public RestrictedContinuation(Continuation<Object> completion)
    {
        super(completion);
        // A null completion skips this check; any other completion must already run in
        // EmptyContext.
        if (completion != null && !(completion.getContext()==EmptyContext.INSTANCE))
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext".toString());
    }

    @Override
    public CoroutineContext getContext()
    {
        return EmptyContext.INSTANCE;
    }
}
