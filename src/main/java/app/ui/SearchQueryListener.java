/*
 * Tracks the history screen's search text. Typing only stores the query, and the list is refreshed
 * only when the query is submitted, after the keyboard is hidden.
 */
package app.ui;

import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;

import com.soltevo.android.td.main.HistoryActivity;

public final class SearchQueryListener implements SearchView.OnQueryTextListener {
    public final HistoryActivity activity;

    public SearchQueryListener(HistoryActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onQueryTextChange(String query) {
        // An unchanged query returns early; both paths report the event as handled.
        if (this.activity.searchQuery.equals(query))
            return true;

        this.activity.searchQuery = query;

        return true;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        //Hide keyboard
        ((InputMethodManager) this.activity.getSystemService("input_method")).hideSoftInputFromWindow(this.activity.searchView.getWindowToken(), 0);
        this.activity.refreshList(false);
        return true;
    }

}
