/*
 * Resizes an AlertDialog once it is shown, comparing the dialog's decor view size with the display
 * size taken from the activity's window manager. The constructor fixes the activity, the dialog
 * and three ratios. onShow treats width greater than height as landscape. It changes a dimension
 * only when that dimension already crosses a fixed threshold of the screen size.
 */
package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AlertDialog;

/**
 * An OnShowListener that adjusts the dialog’s size
 * based on device orientation and dimensions.
 */
public final class DialogSizer implements DialogInterface.OnShowListener
{
    public final Activity activity;
    public final AlertDialog dialog;
    /**
     * Ratios are fractions of the screen size; a ratio of exactly 1 selects -1 (match parent)
     * instead of a pixel size.
     */
    public final double widthRatio;
    public final double heightRatio;
    public final double portraitHeightRatio;

    public DialogSizer(Activity activity,
                       AlertDialog dialog,
                       double widthRatio,
                       double heightRatio,
                       double portraitHeightRatio)
    {
        this.activity = activity;
        this.dialog = dialog;
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        this.portraitHeightRatio = portraitHeightRatio;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int decorWidth = dialog.getWindow().getDecorView().getWidth();
        int decorHeight = dialog.getWindow().getDecorView().getHeight();

        if (screenWidth > screenHeight) {
            // Landscape mode logic
            int finalWidth = decorWidth;
            int finalHeight = decorHeight;

            // Adjust width if it’s very large
            if (decorWidth >= screenWidth * 0.75) {
                // The 0.75 threshold is fixed, whatever the ratio. E.g. a 2000 px wide screen and
                // a 1600 px decor (at least 1500) with ratio 0.75 give width 1500; ratio 1 gives
                // -1.
                finalWidth = (widthRatio == 1)
                        ? -1
                        : (int)(screenWidth * widthRatio);
            }
            // Adjust height if it’s very large
            if (decorHeight >= screenHeight * 0.75) {
                finalHeight = (heightRatio == 1)
                        ? -1
                        : (int)(screenHeight * heightRatio);
            }
            // A dimension below its threshold keeps its measured size.
            dialog.getWindow().setLayout(finalWidth, finalHeight);
        } else {
            // Portrait mode logic
            if (decorHeight > screenHeight * 0.6) {
                // Reached only when the decor is taller than 60% of the screen, and width then
                // always becomes -1. E.g. a 2000 px screen height with ratio 0.6 sets the height
                // to 1200.
                if (portraitHeightRatio == 1) {
                    dialog.getWindow().setLayout(-1, -1); // full screen
                } else {
                    dialog.getWindow().setLayout(
                            -1,
                            (int)(screenHeight * portraitHeightRatio)
                    );
                }
            }
        }
    }
}
