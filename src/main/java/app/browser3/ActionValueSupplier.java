/*
 * Returns a Boolean or runs a browser action each time invoke is called, chosen by the kind number
 * given at construction. Kinds 0, 12, 14 and 15 always answer true. Kinds 1 through 8 and 10
 * answer from the shared AppServices state, mostly the selected session. Kinds 9, 11, 13 and any
 * other number perform an action and return null. Every call reads AppServices.instance afresh, so
 * answers follow whichever session is selected at that moment.
 */
package app.browser3;

import java.util.HashMap;

import app.tasks.NullSessionRequest;
import history.AppServices;
import kotlin.jvm.functions.Function0;
import mozilla.components.concept.engine.EngineSession;
import mozilla.components.feature.pwa.WebAppUseCases;

public final class ActionValueSupplier implements Function0<Boolean> {
    /**
     * Fixed at construction; picks the switch branch on every invoke.
     */
    public final int kind;

    public ActionValueSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Boolean invoke() {
        boolean z = true;
        switch (this.kind) {
            case 0:
                return true;
            case 1:
                AppServices appServices = AppServices.instance;
                if (appServices.webAppUseCases == null) {
                    // Created on first use and cached on AppServices, so later calls reuse the
                    // same WebAppUseCases.
                    appServices.webAppUseCases = new WebAppUseCases(appServices.activity, appServices.getSessionManager(), null, z);
                }
                return appServices.webAppUseCases.isPinningSupported();
            case 2:
                // Kinds 2 through 8 share one test: true exactly when some session is selected.
                if (AppServices.instance.getSessionManager().getSelectedSession() != null) {
                    return true;
                }
                return false;
            case 3:
                if (AppServices.instance.getSessionManager().getSelectedSession() != null) {
                    return true;
                }
                return false;
            case 4:
                if (AppServices.instance.getSessionManager().getSelectedSession() != null) {
                    return true;
                }
                return false;
            case 5:
                if (AppServices.instance.getSessionManager().getSelectedSession() != null) {
                    return true;
                }
                return false;
            case 6:
                if (AppServices.instance.getSessionManager().getSelectedSession() != null) {
                    return true;
                }
                return false;
            case 7:
                if (AppServices.instance.getSessionManager().getSelectedSession() != null) {
                    return true;
                }
                return false;
            case 8:
                if (AppServices.instance.getSessionManager().getSelectedSession() != null) {
                    return true;
                }
                return false;
            case 9:
                n1.g_2.w(n1.g_2.b(), null, new NullSessionRequest(null), 3);
                return null;
            case 10:
                // False when no session is selected or the selected one cannot go forward; the
                // null check runs first, so getCanGoForward is never called on null.
                if (AppServices.instance.getSessionManager().getSelectedSession() == null || !AppServices.instance.getSessionManager().getSelectedSession().getCanGoForward()) {
                    return false;
                }
                return true;
            case 11:
                AppServices.instance.getSessionUseCases().getGoForward().invoke(AppServices.instance.getSessionManager().getSelectedSession());
                return null;
            case 12:
                return true;
            case 13:
                // Reloads the selected session by loading its own URL again, with no load flags
                // and an empty map.
                AppServices.instance.getSessionUseCases().getLoadUrl().invoke(AppServices.instance.getSessionManager().getSelectedSession().getUrl(), EngineSession.LoadUrlFlags.Companion.none(), new HashMap());
                return null;
            case 14:
                return true;
            case 15:
                return true;
            default:
                // Any kind not listed, 16 for example, stops loading in the selected session.
                AppServices.instance.getSessionUseCases().getStopLoading().invoke(AppServices.instance.getSessionManager().getSelectedSession());
                return null;
        }
    }
}
