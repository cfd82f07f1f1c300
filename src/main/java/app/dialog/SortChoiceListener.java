/*
 * Records the chosen field and order, then runs a SortTask on the UI thread and closes the order
 * dialog.
 */
package app.dialog;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Applies the chosen ascending or descending order in UrlGrabberActivity.
 */
public final class SortChoiceListener implements DialogInterface.OnClickListener {

    public final UrlGrabberActivity owner;
    public final int position;
    public final ArrayList items;

    public SortChoiceListener(UrlGrabberActivity owner, int position, ArrayList items) {
        this.owner = owner;
        this.position = position;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        owner.selectedIndex = position;
        // Item 0 is the first label added by DialogActionListener, ascending; any other item sorts
        // descending.
        boolean asc = item == 0;
        // Stored statically so the next order dialog opens with this choice preselected.
        UrlGrabberActivity.selectedPosition = item;
        owner.runOnUiThread(new SortTask(owner, owner.selectedIndex, items, asc));
        dialog.cancel();
    }
}
