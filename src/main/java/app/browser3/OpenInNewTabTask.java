/*
 * Opens a URL in a new tab. It first adds an empty tab that is selected but not loading, with the
 * current tab as parent and the same context id. It then loads the URL into that new session with
 * no flags and no extra headers.
 */
package app.browser3;

import java.util.HashMap;

import history.AppServices;

import mozilla.components.browser.session.Session;
import mozilla.components.concept.engine.EngineSession;
import mozilla.components.feature.session.SessionUseCases;
import mozilla.components.feature.tabs.TabsUseCases;

public final class OpenInNewTabTask implements Runnable
{
    public final String url;

    public OpenInNewTabTask(String url)
    {
        this.url = url;
    }

    @Override
    public final void run()
    {
        TabsUseCases.AddNewTabUseCase addTab = AppServices.instance.getTabsUseCases().getAddTab();
        // A session must be selected; its id and context id are read without a null check.
        String id = AppServices.instance.getSessionManager().getSelectedSession().getId();
        EngineSession.LoadUrlFlags none = EngineSession.LoadUrlFlags.Companion.none();
        Session invoke = addTab.invoke("", true, false, id, none, AppServices.instance.getSessionManager().getSelectedSession().getContextId(), null);
        SessionUseCases.DefaultLoadUrlUseCase loadUrl = AppServices.instance.getSessionUseCases().getLoadUrl();
        SessionUseCases.DefaultLoadUrlUseCase defaultLoadUrlUseCase = loadUrl;
        EngineSession.LoadUrlFlags none2 = EngineSession.LoadUrlFlags.Companion.none();
        HashMap<String, String> hashMap = new HashMap<>();

        // Loading into the session returned by addTab, not the selected one, targets the new tab.
        defaultLoadUrlUseCase.invoke(this.url, invoke, none2, hashMap);
    }
}
