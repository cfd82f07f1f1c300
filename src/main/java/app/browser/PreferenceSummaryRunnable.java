/*
 * Stores a preference and a summary string, and sets that summary on the preference when run, so
 * the update can be queued as a task instead of done inline.
 */
package app.browser;

import androidx.preference.Preference;

    public final class PreferenceSummaryRunnable implements Runnable {
        public final Preference preference;
        public final String summary;

        public PreferenceSummaryRunnable(Preference preference, String str) {
            this.preference = preference;
            this.summary = str;
        }

        @Override // java.lang.Runnable
        public final void run() {
            this.preference.setSummary(this.summary);
        }
    }
