/*
 * Runnable that shows a single-choice list of the given language names, with the item at selected
 * checked; a pick goes to LanguageClickListener. The list order must match the positions
 * LanguageApplyTask maps (0 for en through 4 for pt).
 */
package app.menu;

import android.app.Activity;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import app.dialog2.DialogHelper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;

public final class LanguageDialog implements Runnable {
    public final Activity activity;
    public final CharSequence[] languages;
    public final int selected;

    public LanguageDialog(Activity activity, CharSequence[] languages, int selected) {
        this.activity = activity;
        this.languages = languages;
        this.selected = selected;
    }

    @Override
    public final void run() {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                this.activity, android.R.layout.simple_list_item_activated_1, this.languages);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.activity);
        builder.setTitle(this.activity.getString(R.string.Language));
        LanguageClickListener listener = new LanguageClickListener(this);
        builder.setSingleChoiceItems(adapter, this.selected, listener);
        AlertDialog dialog = builder.create();
        DialogHelper.applyDialogSize(this.activity, dialog);
        // The dialog is sized first but shown only if the activity is not finishing, so no window
        // is added to an activity that is going away.
        if (!this.activity.isFinishing()) {
            dialog.show();
        }
    }
}
