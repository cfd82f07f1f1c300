package android.support.v4.media;

import java.util.Map;

import history.AppServices;
import mozilla.components.concept.engine.EngineSession;
import mozilla.components.feature.session.SessionUseCases;

/** Loads a URL in the selected tab (the awesome bar's history suggestions). */
public final class a_2 implements SessionUseCases.LoadUrlUseCase {

    /** A builder that starts with s, for the caller to append to. */
    public static StringBuilder i(String s) {
        return new StringBuilder(s);
    }

    /** The two strings joined. */
    public static String l(String a, String b) {
        return a + b;
    }

    @Override
    public void invoke(String url, EngineSession.LoadUrlFlags flags, Map<String, String> additionalHeaders) {
        // This goes through the shared session use cases at call time, so AppServices.instance
        // must be set before invoke or this throws.
        AppServices.instance.getSessionUseCases().getLoadUrl().invoke(url, flags, additionalHeaders);
    }
}
