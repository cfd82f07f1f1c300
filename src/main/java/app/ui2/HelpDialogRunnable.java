/*
 * Shows the instructions dialog, titled with the app name and the installed versionName. Its
 * message is the instructions string with two bracketed placeholders replaced. The OK button
 * closes it through HelpCloseClickListener. A second button, labelled from the More and help
 * strings, calls DownloadManager.openHelp. Touching outside the dialog does not close it.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Spannable;
import android.text.SpannableString;

import app.dialog2.DialogHelper;
import app.menu.BaseActivity;
import app.util2.DownloadManager;
import registry.ActivityRegistry;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.activity.OkyApplication;

import kotlinx.coroutines.e0_2;

public final class HelpDialogRunnable
             implements Runnable
{
    public final Activity activity;

    public HelpDialogRunnable(BaseActivity activity)
    {
        this.activity = activity;
    }


    @Override
    public final void run()
    {
        DialogInterface.OnClickListener onClickGoMore = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                DownloadManager.openHelp(activity);
            }
        };

        DialogInterface.OnClickListener onClickClose = new HelpCloseClickListener();

        OkyApplication application = OkyApplication.instance;
        PackageInfo info = null;
        try {
            // Reads the app's own package info to obtain versionName for the title.
            info = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        String ver =
           activity.getString(R.string.app_name) +
           " " + info.versionName;

        Class<?> appClass = ActivityRegistry.helpActivity;
        String message = this.activity.getString(R.string.instructionsText);
        // replaceAll treats its first argument as a regex, so the brackets and dots are escaped to
        // match the placeholder literally. Its replacement string is also interpreted, so a $ or
        // backslash in the inserted value would be treated specially.
        message = message.replaceAll("\\[OkyUtilsConfig.APP_NAME\\]", e0_2.k);
        message = message.replaceAll("\\[OkyUtilsConfig.APP_SHORTNAME\\]", e0_2.j);

        Spannable spannable = new SpannableString(message);
        String more = activity.getString(R.string.More) + " " + activity.getString(R.string.help);

        // showConfirmDialog returns the dialog it shows, and setCanceledOnTouchOutside(false) is
        // applied to that returned dialog.
        DialogHelper.showConfirmDialog(
           ver, spannable,
           this.activity, activity.getString(R.string.ok),
           onClickClose, more,
           onClickGoMore, true, -1)
               .setCanceledOnTouchOutside(false);
    }
}
