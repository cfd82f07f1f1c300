/*
 * Shows a multi-choice file type dialog in which item 0 works as a select-all toggle. The listener
 * keeps item 0 and the other items consistent and forwards every click to a callback. The same
 * checked array is given to the dialog and updated in place by the listener, so it holds the final
 * selection when the dialog closes.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.menu.BaseActivity;
import app.dialog2.DialogHelper;

import java.util.function.BiConsumer;

public final class FileTypeDialog implements Runnable
{
    public final Activity activity;
    public final CharSequence[] items;
    public final boolean[] checked;
    public final BiConsumer<Integer, Boolean> callback;

    /**
     * A SelectionConsumer is stored as a plain BiConsumer. items and checked must have the same
     * length, with index 0 as the "all" entry.
     */
    public FileTypeDialog(BaseActivity activity, CharSequence[] items, boolean[] checked, SelectionConsumer callback)
    {
        this.activity = activity;
        this.items = items;
        this.checked = checked;
        this.callback = callback;
    }

    @Override
    public final void run()
    {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle("File Type");

        DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which, boolean isChecked)
            {
                // Toggling item 0 copies its new state to every other item, both in the array and
                // in the visible list.
                if (which == 0)
                {
                    for (int i = 1; i < checked.length; i++)
                    {
                        checked[i] = isChecked;
                        ((AlertDialog) dialog).getListView().setItemChecked(i, isChecked);
                    }
                }
                else
                {
                    // The variable ends true if any other item is unchecked, so item 0 is checked
                    // only when items 1 to n-1 all are; e.g. with three items and item 2 off, item
                    // 0 is cleared.
                    boolean allotherschecked = false;

                    for (int i = 1; i < checked.length; i++)
                    {
                        if (!checked[i])
                            allotherschecked = true;
                    }
                    checked[0] = !allotherschecked;
                    ((AlertDialog) dialog).getListView().setItemChecked(0, !allotherschecked);
                }
                // The callback fires once per click with the clicked index only, not for the items
                // changed by the select-all sync.
                callback.accept(which, isChecked);
            }
        };

        builder.setMultiChoiceItems(items, checked, listener);
        // OK has an empty handler and only closes the dialog, since every selection was already
        // delivered by the listener.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
            }
        });
        AlertDialog dialog = builder.create();
        DialogHelper.applyDialogSize(activity, dialog);
        dialog.show();
    }
}
