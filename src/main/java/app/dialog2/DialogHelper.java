package app.dialog2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.text.Spannable;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;

/**
 * Helpers to configure and show dialogs.
 */
public final class DialogHelper
{
    /**
     * Shows a dialog with a Title and a selectable, scrollable Message.
     *
     * @param title   The dialog title
     * @param message The text message
     * @param activity The activity context
     */
    @SuppressLint("ObsoleteSdkInt")
    public static void showMessageDialog(String title, String message, FragmentActivity activity)
    {
        // Build the standard MaterialAlertDialog
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity).create();
        dialog.setTitle(title);

        // Create a selectable TextView for the message
        TextView textView = new TextView(activity);
        textView.setTextIsSelectable(true);
        textView.setText(message);
        // Size is in scaled pixels.
        textView.setTextSize(10);

        // Create scroll view with a fixed 40px padding and attach the text view
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setPadding(40, 40, 40, 40);

        scrollView.addView(textView);
        dialog.setView(scrollView);

        // Configure dialog buttons. Only one button is used here.
        dialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                activity.getString(R.string.ok),
                new DismissClickListener()
        );

        // Adjust the dialog’s size based on orientation/device
        applyDialogSize(activity, dialog);

        // Show the dialog if activity isn’t finishing
        if (!activity.isFinishing()) {
            // Skipped while finishing, so the dialog is not shown on a window that is going away.
            dialog.show();
        }
    }

    /**
     * Shows a simple dialog with a Title, a Spannable message, and a single positive button.
     *
     * @param title       The dialog title
     * @param spannable   The text SpannableString
     * @param activity    The activity context
     * @param neutralText The label for the positive button
     * @param neutral     The OnClickListener for the positive button
     * @param cancelable  Whether the dialog can be dismissed
     * @param canceledOnTouchOutside Whether the dialog is dismissed when tapped outside
     * @return AlertDialog instance
     */
    public static AlertDialog showSpannableDialog(
            String title,
            Spannable spannable,
            Activity activity,
            String neutralText,
            DialogInterface.OnClickListener neutral,
            boolean cancelable,
            boolean canceledOnTouchOutside)
    {
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity).create();

        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

        TextView tv = new TextView(activity);
        tv.setText(spannable);

        ScrollView scrollView = new ScrollView(activity);

        // Fixed 40px padding
        scrollView.setPadding(40, 40, 40, 40);

        scrollView.addView(tv);

        dialog.setView(scrollView);
        // Despite the neutral names, this is the positive button.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, neutralText, neutral);

        // Adjust dialog size and ensure the activity isn’t finishing
        applyDialogSize(activity, dialog);
        if (!activity.isFinishing())
            dialog.show();

        // Returned even when it was never shown because the activity was finishing.
        return dialog;
    }

    /**
     * Shows a confirmation dialog with positive and negative buttons.
     *
     * @param title          The dialog title
     * @param spannable      The message (styled with Spannable)
     * @param activity       The activity context
     * @param positiveText   The label for positive button
     * @param positive       The OnClickListener for positive
     * @param negativeText   The label for negative button
     * @param negative       The OnClickListener for negative
     * @param cancelable     Whether the dialog can be dismissed
     * @param textSize       The text size in scaled pixels, ignored when not positive
     * @return AlertDialog instance
     */
    public static AlertDialog showConfirmDialog(
            String title,
            Spannable spannable,
            Activity activity,
            String positiveText,
            DialogInterface.OnClickListener positive,
            String negativeText,
            DialogInterface.OnClickListener negative,
            boolean cancelable,
            int textSize
    ) {
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity).create();

        dialog.setTitle(title);
        dialog.setCancelable(cancelable);

        TextView tv = new TextView(activity);
        tv.setText(spannable);

        if (textSize > 0) {
            // Adjust text size if provided
            tv.setTextSize(textSize);
        }

        // Create scroll view and attach the text view
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setPadding(40, 40, 40, 40);

        scrollView.addView(tv);
        dialog.setView(scrollView);

        // Add positive/negative buttons
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positive);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negative);

        // Pass 1.0 for width, -1 for the other ratios as defaults
        attachSizeListener(activity, dialog, 1.0, -1.0, -1.0);

        if (!activity.isFinishing()) {
            dialog.show();
        }

        return dialog;
    }

    /**
     * Displays a license dialog with a fixed message.
     */
    public static void showLicenseDialog(FragmentActivity activity, String url)
    {
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity).create();
        dialog.setTitle(url);

        // Load simple HTML or text into a WebView
        WebView webView = new WebView(activity);
        // The title shows the url, but the body is always this fixed text; the url is never
        // loaded.
        webView.loadData("No other licenses found", "text/html", "UTF-8");
        dialog.setView(webView);

        // Single “close” button
        dialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                activity.getString(R.string.ok),
                new CloseClickListener()
        );

        applyDialogSize(activity, dialog);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Applies a default size adjusting approach (75% width/height, 60% height in portrait).
     */
    public static void applyDialogSize(Activity activity, AlertDialog dialog) {
        attachSizeListener(activity, dialog, 0.75, 0.75, 0.6);
    }

    /**
     * Attaches our custom DialogSizer as an OnShowListener for orientation/size.
     */
    public static void attachSizeListener(
            Activity activity,
            AlertDialog dialog,
            double widthRatio,
            double heightRatio,
            double portraitHeightRatio
    ) {
        // Nothing is attached for a missing or finishing activity, so the dialog keeps its default
        // size.
        if (activity == null || activity.isFinishing()) return;

        // Fallback to defaults if provided ratios are invalid
        if (widthRatio <= 0) widthRatio = 0.75;
        if (heightRatio <= 0) heightRatio = 0.75;
        if (portraitHeightRatio <= 0) portraitHeightRatio = 0.6;

        // Replaces any OnShowListener already on the dialog.
        dialog.setOnShowListener(new DialogSizer(
                activity,
                dialog,
                widthRatio,
                heightRatio,
                portraitHeightRatio
        ));
    }
}
