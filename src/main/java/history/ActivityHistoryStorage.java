/*
 * Adapts the browser engine's history storage interface to the app's own history. Page title
 * observations are saved through the hosting activity on a background executor, and suggestions
 * come from the activity's search. Every other operation returns at once with null, nothing or a
 * new empty list and never uses its continuation, so deletes, visit queries and maintenance have
 * no effect here. Because both working paths cast the activity, it must be a BaseBrowserActivity
 * for recording and an AppContext for suggestions.
 */
package history;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import app.browser3.AppContext;
import app.browser.BaseBrowserActivity;
import kotlin.coroutines.Continuation;
import app.util.UtilBase.NamedExecutor;
import search.SearchItem;

import mozilla.components.concept.storage.HistoryAutocompleteResult;
import mozilla.components.concept.storage.HistoryStorage;
import mozilla.components.concept.storage.PageObservation;
import mozilla.components.concept.storage.PageVisit;
import mozilla.components.concept.storage.SearchResult;
import mozilla.components.concept.storage.TopFrecentSiteInfo;
import mozilla.components.concept.storage.VisitInfo;
import mozilla.components.concept.storage.VisitType;

public final class ActivityHistoryStorage implements HistoryStorage {
    /**
     * Stored as a Context but cast where used; each cast fails with ClassCastException if the
     * object is not of that type.
     */
    public final Context activity;
    /**
     * Runs history saves off the caller's thread, so recordObservation returns without waiting for
     * the save.
     */
    public final NamedExecutor historyExecutor = new NamedExecutor(2, "HistoryExec");

    @Override
    public final void cleanup() {
    }

    @Override
    public final Object deleteEverything(Continuation<? super Unit> continuation) {
        // Returns at once without deleting anything; the continuation is not used.
        return null;
    }

    @Override
    public final Object deleteVisit(String url, long timestamp, Continuation<? super Unit> continuation) {
        return null;
    }

    @Override
    public final Object deleteVisitsBetween(long startTime, long endTime, Continuation<? super Unit> continuation) {
        return null;
    }

    @Override
    public final Object deleteVisitsFor(String url, Continuation<? super Unit> continuation) {
        return null;
    }

    @Override
    public final Object deleteVisitsSince(long since, Continuation<? super Unit> continuation) {
        return null;
    }

    @Override
    public final HistoryAutocompleteResult getAutocompleteSuggestion(String query) {
        // No inline autocomplete is offered; every query gets null.
        return null;
    }

    @Override
    public final Object getDetailedVisits(long start, long end, List<? extends VisitType> excludeTypes,
            Continuation<? super List<VisitInfo>> continuation) {
        return null;
    }

    @Override
    public final Object getVisited(List<String> uris, Continuation<? super List<Boolean>> continuation) {
        // Returns a new empty list whatever the size of uris.
        return new ArrayList<>();
    }

    @Override
    public final Object getVisitsPaginated(long offset, long count, List<? extends VisitType> excludeTypes,
            Continuation<? super List<VisitInfo>> continuation) {
        // Empty whatever the offset, count and excluded types.
        return new ArrayList<>();
    }

    @Override
    public final Object prune(Continuation<? super Unit> continuation) {
        // Pruning, maintenance and warm-up are no-ops that return null at once.
        return null;
    }

    @Override
    public final Object recordVisit(String uri, PageVisit pageVisit, Continuation<? super Unit> continuation) {
        return null;
    }

    @Override
    public final Object runMaintenance(Continuation<? super Unit> continuation) {
        return null;
    }

    @Override
    public final Object warmUp(Continuation<? super Unit> continuation) {
        return null;
    }

    public ActivityHistoryStorage(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final Object getVisited(Continuation<? super List<String>> continuation) {
        // Returns a new empty list, so no visited URLs are reported.
        return new ArrayList<>();
    }

    @Override
    public final Object recordObservation(String uri, PageObservation pageObservation, Continuation<? super Unit> continuation) {
        // A null title is replaced with an empty string, so neither the save nor the log line
        // receives null.
        final String url = uri;
        String title = pageObservation.getTitle();
        if (title == null) {
            title = "";
        }
        final String pageTitle = title;
        // The private check is taken when the observation arrives, before the task is queued,
        // so a session selected later does not decide it.
        final boolean isPrivate = AppServices.instance.getSessionManager().getSelectedSession().getPrivate();
        // Only a non-private observation is saved and logged; a private one still queues a task,
        // but the task does nothing.
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                if (!isPrivate) {
                    ((BaseBrowserActivity) activity).saveHistoryEntry(url, pageTitle);
                    Log.println(4, "Title", "Title changed: " + pageTitle + ": " + url);
                }
            }
        };
        NamedExecutor namedExecutor = this.historyExecutor;
        // Returns null right after handing the task to the executor, without waiting for it to
        // run.
        namedExecutor.execute(runnable);
        return null;
    }

    @Override
    public final Object getTopFrecentSites(int numItems, Continuation<? super List<TopFrecentSiteInfo>> continuation) {
        // No top sites are reported; the list is always new and empty.
        return new ArrayList<>();
    }

    @Override
    public final List<SearchResult> getSuggestions(String query, int limit) {
        // Passes limit and query, in that order, to the activity's search. Each SearchItem is
        // copied, in order, into a SearchResult with its id, url and title and a fixed score of 1.
        // An empty match list gives an empty result.
        ArrayList arrayList = ((AppContext) this.activity).findSuggestions(limit, query);
        ArrayList<SearchResult> arrayList2 = new ArrayList<>();
        for (int index = 0; index < arrayList.size(); index++) {
            SearchItem searchItem = (SearchItem) arrayList.get(index);
            arrayList2.add(new SearchResult(searchItem.id, searchItem.url, 1, searchItem.title));
        }
        return arrayList2;
    }
}
