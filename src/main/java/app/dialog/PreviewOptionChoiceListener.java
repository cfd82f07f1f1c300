/*
 * Saves each preview checkbox toggle straight to the default shared preferences, then reloads the
 * results so the change shows at once. It writes into the same boolean array the dialog was built
 * with, so that array mirrors the visible checks. It may then queue an UpdateStateRunnable on the
 * activity's executor.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.list.FileResultAdapter;

/**
 * Stores a toggled preview option and refreshes the results.
 */
public final class PreviewOptionChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

    public final UrlGrabberActivity activity;
    public final boolean[] mSelections;

    public PreviewOptionChoiceListener(UrlGrabberActivity activity, boolean[] mSelections) {
        this.activity = activity;
        this.mSelections = mSelections;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Keeps the shared selections array and the list view's check state in step with the
        // toggle.
        mSelections[which] = isChecked;
        ((AlertDialog) dialog).getListView().setItemChecked(which, isChecked);
        UrlGrabberActivity a = activity;
        // Indexes 0 to 4 map to five preference keys in the order PreviewOptionsDialogRunnable
        // fills the array; any other index saves nothing but still triggers the reload below.
        if (which == 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("enableImagePreviewPref", isChecked);
            editor.apply();
        } else if (which == 1) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("enableImageSizePref", isChecked);
            editor.apply();
        } else if (which == 2) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("enableVideoPreviewPref", isChecked);
            editor.apply();
        } else if (which == 3) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("enableVideoSizePref", isChecked);
            editor.apply();
        } else if (which == 4) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("enableVideoPreviewLargeOnlyPref", isChecked);
            editor.apply();
        }

        // The flag is raised before the reload and lowered here only when an adapter with an image
        // loader exists; otherwise it stays raised.
        UrlGrabberActivity.refreshOnResume = true;
        a.loadResultsAsync();
        FileResultAdapter ra = a.resultAdapter;
        if (ra != null && ra.imageLoader != null && UrlGrabberActivity.refreshOnResume) {
            UrlGrabberActivity.refreshOnResume = false;
            a.executor.execute(new UpdateStateRunnable(a));
        }
    }
}
