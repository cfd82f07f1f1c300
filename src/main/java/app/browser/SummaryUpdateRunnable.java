/*
 * Task that sets a summary string, fixed at construction, on a given preference when it runs.
 */
package app.browser;

import androidx.preference.Preference;

    public final class SummaryUpdateRunnable implements Runnable {
        public final Preference preference;
        public final String summary;

        public SummaryUpdateRunnable(Preference preference, String str) {
            this.preference = preference;
            this.summary = str;
        }

        @Override // java.lang.Runnable
        public final void run() {
            this.preference.setSummary(this.summary);
        }
    }
