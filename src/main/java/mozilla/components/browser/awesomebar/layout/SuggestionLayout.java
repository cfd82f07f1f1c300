package mozilla.components.browser.awesomebar.layout;

import android.view.View;

import androidx.annotation.LayoutRes;

import mozilla.components.browser.awesomebar.BrowserAwesomeBar;
import mozilla.components.concept.awesomebar.AwesomeBar;

/**
 * A suggestion layout is responsible for providing an Android layout used to render suggestions.
 */
public interface SuggestionLayout {

    /**
     * Returns a layout resource used for rendering the given suggestion.
     *
     * @param suggestion the suggestion for which to return a layout
     */
    @LayoutRes
    int getLayoutResource(AwesomeBar.Suggestion suggestion);

    /**
     * Creates a view holder for the suggestion with the given view.
     *
     * @param parent the BrowserAwesomeBar this holder is bound to
     * @param view the root view of a suggestion view
     * @param layout the layout resource that used to inflate this view
     */
    SuggestionViewHolder createViewHolder(BrowserAwesomeBar parent, View view, @LayoutRes int layout);
}
