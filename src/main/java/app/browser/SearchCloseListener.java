package app.browser;

import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;

/**
 * Closing the search view with no query set hides the soft keyboard and reloads the list.
 */
public final class SearchCloseListener implements SearchView.OnCloseListener {
    public final BaseListActivity activity;
    public final SearchView searchView;

    public SearchCloseListener(BaseListActivity activity, SearchView searchView) {
        this.activity = activity;
        this.searchView = searchView;
    }

    @Override
    public final boolean onClose() {
        BaseListActivity self = activity;
        if (self.query == null || self.query.equals("")) {
            InputMethodManager imm = (InputMethodManager) self.getSystemService("input_method");
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            self.reload();
        }
        // Returning false lets the SearchView carry out its default close, clearing and collapsing
        // the field.
        return false;
    }
} // class
