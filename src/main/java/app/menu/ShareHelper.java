/*
 * Static actions for menu items: launchTask starts PreferenceActionTask on a new thread,
 * openBrowser fires an ACTION_VIEW intent, and shareApp offers an email with a store link to this
 * app.
 */
package app.menu;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import app.ui2.PreferenceActionTask;
import toast.ToastHelper;

import com.soltevo.android.tdmpro.R;

import kotlinx.coroutines.e0_2;

public final class ShareHelper {
    public static void launchTask(FragmentActivity act) {
        new Thread(new PreferenceActionTask(act, 1)).start();
    }

    public static void openBrowser(FragmentActivity act) {
        Uri url = Uri.parse("");
        Intent i = new Intent(Intent.ACTION_VIEW, url);
        act.startActivity(i);
    }

    public static void shareApp(FragmentActivity act) {
        // The body is e0_2.k, a colon and newline, then the store details URL with this package
        // name as id, then a newline.
        String main = e0_2.k + ":\n" + "https://play.google.com/store/apps/details?id=" + act.getPackageName() + "\n";
        String subject = act.getString(R.string.check_out_this_android_app);
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, main);
        // The type message/rfc822 limits the chooser to apps that handle email.
        email.setType("message/rfc822");
        try {
            Intent chooser = Intent.createChooser(email, act.getString(R.string.chooseEmailClient));
            act.startActivity(chooser);
        } catch (Exception e) {
            ToastHelper.showTopLong(act, act.getString(R.string.noApplicationFound));
        }
    }
}
