package search;

import java.util.HashMap;

import history.AppServices;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import mozilla.components.concept.engine.EngineSession;

/** The toolbar's search use case: loads the search URL of the chosen engine for the typed text. */
public final class ToolbarSearchProvider implements Function1<String, Unit> {

    private static ToolbarSearchProvider instance;

    /**
     * Created once, under the class lock.
     */
    public static synchronized ToolbarSearchProvider getInstance() {
        if (instance == null) {
            instance = new ToolbarSearchProvider();
        }
        return instance;
    }

    @Override
    public Unit invoke(String text) {
        // AppServices must exist already; while instance is null this throws NullPointerException.
        AppServices services = AppServices.instance;
        // Loads through the selected tab with no load flags and no extra headers.
        services.getSessionUseCases().getLoadUrl().invoke(services.searchUrl(text), EngineSession.LoadUrlFlags.Companion.none(), new HashMap<String, String>());
        return Unit.INSTANCE;
    }
}
