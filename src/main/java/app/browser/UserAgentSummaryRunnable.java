/*
 * When run, resolves the label for a user-agent setting and shows it as the preference summary.
 * getEntryForValue receives the stored index together with the listUserAgentValues and
 * listUserAgentArray resources.
 */
package app.browser;

import android.app.Activity;

import androidx.preference.Preference;

import app.util2.DownloadManager;

import com.soltevo.android.tdmpro.R;

    public final class UserAgentSummaryRunnable implements Runnable {
        public final Activity activity;
        public final int index;
        public final Preference preference;

        public UserAgentSummaryRunnable(SettingsActivity activity, int i, Preference preference) {
            this.activity = activity;
            this.index = i;
            this.preference = preference;
        }

        @Override // java.lang.Runnable
        public final void run() {
            String resolveArrayEntry = DownloadManager.getEntryForValue(this.activity, this.index, R.array.listUserAgentValues, R.array.listUserAgentArray);
            // A null result leaves the preference's current summary untouched.
            if (resolveArrayEntry != null) {
                this.preference.setSummary(resolveArrayEntry);
            }
        }
    }
