package app.tasks;

import history.AppServices;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import mozilla.components.feature.pwa.WebAppUseCases;

/**
 * The "Add to Home screen" job, launched as a coroutine: pins a shortcut to the selected tab's
 * page through WebAppUseCases, which is made on first use and kept on AppServices.
 */
public final class NullSessionRequest implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

    /** The callers pass null: the coroutine is started by the launcher, which supplies its own continuation. */
    public NullSessionRequest(Continuation<? super Unit> completion) {
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        AppServices appServices = AppServices.instance;
        // Built on the first run only and kept on AppServices, so every later run reuses the same
        // WebAppUseCases.
        if (appServices.webAppUseCases == null) {
            appServices.webAppUseCases = new WebAppUseCases(appServices.context, appServices.getSessionManager(), null, true);
        }
        // The caller's continuation goes straight to the suspend call, so its result or suspension
        // is returned unchanged.
        return appServices.webAppUseCases.addToHomescreen(continuation);
    }
}
