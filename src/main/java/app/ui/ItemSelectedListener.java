/*
 * Passes each new selection position to a background task on the owner's executor, so the
 * selection callback returns at once. Clearing the selection does nothing.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

public final class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final DownloadPromptActivity owner;
    public ItemSelectedListener(DownloadPromptActivity owner) { this.owner = owner; }
    @Override public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) { owner.executor.runTask(new androidx.core.content.res.a_2(this, position, 2)); }
    @Override public final void onNothingSelected(AdapterView<?> parent) { }
}
