/*
 * Deferred dialog display. When run, it passes the stored text, Spannable message, activity and
 * okListener to DialogHelper.showSpannableDialog. The button label is R.string.gotIt, and both
 * trailing flags are true.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Spannable;

import app.dialog2.DialogHelper;

import com.soltevo.android.tdmpro.R;

public final class GotItRunnable
             implements Runnable
{
    public final String text;
    public final Spannable message;
    public final Activity activity;
    public final DialogInterface.OnClickListener okListener;

    public GotItRunnable(String text, Spannable message, Activity activity, DialogInterface.OnClickListener okListener)
    {
        this.text = text;
        this.message = message;
        this.activity = activity;
        this.okListener = okListener;
    }

    @Override
    public final void run()
    {
        // The label is looked up when the task runs, not at construction, so it reflects the
        // activity's resources at that moment.
        String gotText = this.activity.getString(R.string.gotIt);

        DialogHelper.showSpannableDialog(
                    this.text, this.message,
                    this.activity, gotText,
                    this.okListener, true,
                    true);
    }
}
