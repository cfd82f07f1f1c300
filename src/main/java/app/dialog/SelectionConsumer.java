/*
 * Handles file type dialog clicks. It stores the clicked item's text as the default filter,
 * applies that filter with the checked state, rebuilds the search label and starts a new search,
 * in that order.
 */
package app.dialog;

import java.util.function.BiConsumer;

public final class SelectionConsumer implements BiConsumer<Integer, Boolean>
{
    public final UrlGrabberActivity activity;
    public final CharSequence[] items;

    public SelectionConsumer(UrlGrabberActivity activity, CharSequence[] items)
    {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void accept(Integer number, Boolean bool)
    {
        UrlGrabberActivity _this=activity;
        UrlGrabberActivity.defaultFilter = items[number]+"";
        _this.applyFilter(items[number]+"", bool);
        _this.buildSearchLabel();
        _this.startNewSearch();
    }
}
