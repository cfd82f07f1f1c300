/*
 * Preference click handler whose only effect is a short centred toast telling the user the
 * homepage is changed from the web browser menu. It returns true to mark the click as handled.
 */
package app.browser;

import android.app.Activity;

import androidx.preference.Preference;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.activity.OkyApplication;

import toast.ToastHelper;

    public final class HomepageHintClickListener implements Preference.OnPreferenceClickListener {
        public final Activity activity;

        public HomepageHintClickListener(SettingsActivity settingsActivity) {
            this.activity = settingsActivity;
        }

        @Override // androidx.preference.Preference.OnPreferenceClickListener
        public final boolean onPreferenceClick(Preference preference) {
            // The text is read through the application instance, while the toast is shown with the
            // stored settings activity as its context.
            String string = OkyApplication.instance.getString(R.string.UseWebBrowserMenuToChangeHomepage);
            ToastHelper.showCenterShort(this.activity, string);
            return true;
        }
    }
