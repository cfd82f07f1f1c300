/*
 * Multi-choice dialog listener whose onClick does nothing, so ticking or unticking an item
 * triggers no extra action.
 */
package app.browser.toolbar;

import android.content.DialogInterface;

public final class NoOpMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int i, boolean z) {
    }
}
