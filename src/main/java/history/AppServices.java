package history;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import app.browser2.ErrorPageInterceptor;

import mozilla.components.browser.engine.system.SystemEngine;
import mozilla.components.browser.session.Session;
import mozilla.components.browser.session.SessionManager;
import mozilla.components.browser.session.storage.SessionStorage;
import mozilla.components.browser.state.store.BrowserStore;
import mozilla.components.browser.thumbnails.ThumbnailsUseCases;
import mozilla.components.browser.thumbnails.storage.ThumbnailStorage;
import mozilla.components.concept.engine.DefaultSettings;
import mozilla.components.concept.engine.Engine;
import mozilla.components.concept.engine.EngineSession;
import mozilla.components.concept.storage.HistoryStorage;
import mozilla.components.feature.pwa.WebAppUseCases;
import mozilla.components.feature.session.SessionUseCases;
import mozilla.components.feature.tabs.TabsUseCases;

/**
 * The browser's components: engine, store, session manager, use cases and storages. One instance,
 * made by getInstance(context) when the application starts; the parts are built on first use.
 */
public final class AppServices {

    /**
     * Null until getInstance(context) first runs; getInstance() and resolveSession give null
     * before then.
     */
    public static AppServices instance;

    /** Search URLs by the index of the searchEnginePref list; "%s" takes the query. */
    private static final String[] SEARCH_URLS = {
            "https://www.google.com/search?q=%s",
            "https://www.bing.com/search?q=%s",
            "https://duckduckgo.com/?q=%s",
            "https://search.yahoo.com/search?p=%s"
    };

    public final Context context;
    /** The browser screen, set when it starts; the history storage reads it. */
    public Activity activity;
    public Engine engine;
    public String defaultUserAgent;
    public HistoryStorage historyStorage;
    public WebAppUseCases webAppUseCases;
    public ThumbnailsUseCases thumbnailsUseCases;
    public SessionStorage sessionStorage;
    public WebView webView;
    public BrowserStore store;
    /**
     * 0 by default, which selects the first search URL.
     */
    public int searchEngine;

    private SessionManager sessionManager;
    private SessionUseCases sessionUseCases;
    private TabsUseCases tabsUseCases;
    private ThumbnailStorage thumbnailStorage;

    private AppServices(Context context) {
        // Only the application context is kept, so the single instance does not hold on to a
        // screen; a screen goes into activity instead.
        this.context = context.getApplicationContext();
    }

    public static AppServices getInstance() {
        return instance;
    }

    /** Returns the instance, creating it on first call; a browser screen passed in becomes its activity. */
    public static synchronized AppServices getInstance(Context context) {
        // Creation happens under the class lock, so two first calls cannot make two instances; the
        // context of later calls is used only for the activity check below.
        if (instance == null) {
            instance = new AppServices(context);
        }
        // Any later call with an Activity replaces the stored screen, even when the instance
        // already exists.
        if (context instanceof Activity) {
            instance.activity = (Activity) context;
        }
        return instance;
    }

    /** The tab whose engine session is the given one, or null. */
    public static Session resolveSession(EngineSession engineSession) {
        AppServices services = instance;
        if (services == null || engineSession == null) {
            return null;
        }
        SessionManager manager = services.getSessionManager();
        // Matches by identity of the engine session object and walks every tab, so the cost grows
        // with the tab count.
        for (Session session : manager.getSessions()) {
            if (manager.getEngineSession(session) == engineSession) {
                return session;
            }
        }
        return null;
    }

    public static Session sessionFor(EngineSession engineSession) {
        return resolveSession(engineSession);
    }

    /** The WebView engine; error pages go through ErrorPageInterceptor. */
    public synchronized void initEngine() {
        // Built once under the instance lock; later calls keep the first engine and its settings.
        if (engine == null) {
            engine = new SystemEngine(context, new DefaultSettings(null, true, new ErrorPageInterceptor()));
        }
    }

    /** Builds the session manager on first call and restores the tabs saved last time. */
    public synchronized SessionManager getSessionManager() {
        if (sessionManager == null) {
            // The engine must exist before the manager and the session storage, since both take
            // it.
            initEngine();
            // A store already made by getStore is reused, so the manager and the use cases share
            // one store.
            if (store == null) {
                store = new BrowserStore();
            }
            sessionManager = new SessionManager(engine, store);
            sessionStorage = new SessionStorage(context, engine);
            // Saved tabs are restored only when the manager is first built; a null snapshot,
            // meaning nothing was saved, leaves it empty.
            SessionManager.Snapshot snapshot = sessionStorage.restore();
            if (snapshot != null) {
                sessionManager.restore(snapshot);
            }
        }
        return sessionManager;
    }

    public SessionManager sessionManager() {
        return getSessionManager();
    }

    public synchronized BrowserStore getStore() {
        if (store == null) {
            store = new BrowserStore();
        }
        return store;
    }

    public BrowserStore getBrowserStore() {
        return getStore();
    }

    public synchronized SessionUseCases getSessionUseCases() {
        if (sessionUseCases == null) {
            // getStore and getSessionManager take the same lock already held here; Java locks are
            // reentrant, so this does not block.
            sessionUseCases = new SessionUseCases(getStore(), getSessionManager());
        }
        return sessionUseCases;
    }

    public synchronized TabsUseCases getTabsUseCases() {
        if (tabsUseCases == null) {
            tabsUseCases = new TabsUseCases(getStore(), getSessionManager());
        }
        return tabsUseCases;
    }

    public TabsUseCases tabsUseCases() {
        return getTabsUseCases();
    }

    public synchronized ThumbnailStorage getThumbnailStorage() {
        if (thumbnailStorage == null) {
            thumbnailStorage = new ThumbnailStorage(context);
        }
        return thumbnailStorage;
    }

    /** A WebView kept only to read the default user agent. */
    public void createWebView() {
        // Not synchronized; each call replaces the previous WebView.
        webView = new WebView(context);
    }

    public void setSearchEngine(int index) {
        // The index is not checked here; searchUrl falls back to the first URL when it is out of
        // range.
        searchEngine = index;
    }

    /** The search URL of the chosen engine for the query. */
    public String searchUrl(String query) {
        // An index outside 0..3, such as -1 or 4, uses the first template.
        String template = SEARCH_URLS[searchEngine >= 0 && searchEngine < SEARCH_URLS.length ? searchEngine : 0];
        // Uri.encode percent-encodes the query, so "a b&c" becomes "a%20b%26c". Every "%s" in the
        // template is replaced.
        return template.replace("%s", android.net.Uri.encode(query));
    }
}
