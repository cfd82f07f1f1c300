package app.dialog;

import androidx.appcompat.widget.SearchView;

/**
 * Updates the search query of UrlGrabberActivity while typing and starts a
 * new search on submit.
 */
public final class SearchQueryListener implements SearchView.OnQueryTextListener {

    public final UrlGrabberActivity activity;

    public SearchQueryListener(UrlGrabberActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        activity.startNewSearch();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An unchanged query returns early so that no refresh is done for it.
        if (UrlGrabberActivity.searchQuery.equals(newText)) return true;
        UrlGrabberActivity.searchQuery = newText;
        // Typing filters the current results, while only a submit starts a new search.
        activity.loadResultsAsync();
        return true;
    }
}
