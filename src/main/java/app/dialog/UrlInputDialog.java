/*
 * Shows a dialog that asks for a web page URL, prefilled with url and with an optional checkbox
 * for adding new links to the list. On OK it passes the entered text and the checkbox state to the
 * callback, and Cancel only dismisses. The dialog is created from the builder first and then
 * configured through AlertDialog setters.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;

import app.dialog2.DialogHelper;

import java.util.function.BiConsumer;

public final class UrlInputDialog implements Runnable
{
    public final Activity activity;
    public final String url;
    public final boolean showAddToList;
    public final BiConsumer<String, Boolean> callback;

    /**
     * The callback must be a ResultConsumer; in its mode 0 it splits the text into URLs and
     * schedules a refresh.
     */
    public UrlInputDialog(Activity activity,String url,boolean showAddToList,ResultConsumer callback)
    {
        this.activity = activity;
        this.url = url;
        this.showAddToList = showAddToList;
        this.callback = callback;
    }

    @Override
    public final void run()
    {
        AlertDialog.Builder alert = new MaterialAlertDialogBuilder(activity);
        final AlertDialog dialog = alert.create();
        dialog.setTitle(activity.getResources().getString(R.string.enterWebpageUrl));

        dialog.setIcon(R.drawable.ic_menu_getall);
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        input.setText(url);
        // The checkbox is always created so the OK handler can read it, but it is added to the
        // layout only when showAddToList is set; when hidden it stays unchecked and reports false.
        final CheckBox check = new CheckBox(activity);
        LinearLayout linearLayout=new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The padding is 48 raw pixels on each side, not density-independent units.
        linearLayout.setPadding(48,48,48,48);
        linearLayout.addView(input);
        if (showAddToList)
        {
            check.setText(R.string.AddNewLinksToList);
            linearLayout.addView(check);
        }
        dialog.setView(linearLayout);
        input.setHint(activity.getResources().getString(R.string.enterWebpageUrl));
        input.setEnabled(true);
        input.setVisibility(View.VISIBLE);

        // Single-line mode stops the enter key from adding line breaks.
        input.setSingleLine(true);
        input.clearFocus();

        // The text is read when OK is clicked, so every edit made before that is included.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                callback.accept(input.getText().toString(),check.isChecked());
            }
        });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int which)
            {
                dialog.dismiss();
            }
        });
        DialogHelper.applyDialogSize(activity, dialog);
        dialog.show();
    }
}
