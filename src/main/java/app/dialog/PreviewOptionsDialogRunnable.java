/*
 * Builds a multi-choice dialog whose checks start from the stored preview settings and whose
 * toggles PreviewOptionChoiceListener saves as they happen.
 */
package app.dialog;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.dialog2.DialogHelper;
import app.preview.PreviewSettings;

/**
 * Shows the multi-choice dialog for the image and video preview options.
 */
public final class PreviewOptionsDialogRunnable implements Runnable {

    public final UrlGrabberActivity activity;

    public PreviewOptionsDialogRunnable(UrlGrabberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final UrlGrabberActivity a = activity;
        final CharSequence[] items = a.createSortLabels();
        MaterialAlertDialogBuilder orderDialog = new MaterialAlertDialogBuilder(a);
        orderDialog.setTitle(a.getThumbnailMenuTitle());
        // Indexes 0 to 4 are filled below, so createSortLabels must return at least five labels or
        // an ArrayIndexOutOfBoundsException is thrown.
        final boolean[] mSelections = new boolean[items.length];
        mSelections[0] = PreviewSettings.isImagePreviewEnabled(a);
        mSelections[1] = PreviewSettings.isImageSizeEnabled(a);
        mSelections[2] = PreviewSettings.isVideoPreviewEnabled(a);
        mSelections[3] = PreviewSettings.isVideoSizeEnabled(a);
        // The large-only option defaults to true when the key has never been saved.
        boolean enableVideoPreviewLargeOnly = PreferenceManager.getDefaultSharedPreferences(a)
                .getBoolean("enableVideoPreviewLargeOnlyPref", true);
        mSelections[4] = enableVideoPreviewLargeOnly;
        orderDialog.setMultiChoiceItems(items, mSelections, new PreviewOptionChoiceListener(a, mSelections));
        // Every toggle is already saved, so OK needs no work beyond the dialog's default closing
        // on a button press.
        orderDialog.setPositiveButton("OK", new NoOpClickListener());
        AlertDialog newOrderDialog = orderDialog.create();
        DialogHelper.applyDialogSize(a.hostActivity, newOrderDialog);
        newOrderDialog.show();
    }
}
