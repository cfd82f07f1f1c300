/*
 * Background step shared by two settings screens, chosen by kind from the constructor used. Kind 0
 * comes from ThreadSeekBarListener. It reads Playback.getIndex and the saved concurrent-download
 * count, then posts a ThreadSeekUpdateRunnable to the main thread to update the label and
 * preferences. Kind 1 comes from NetworkSettingsFragment.SummaryTask and calls
 * applyNetworkSummaries with the stored policy, key and three preferences. The fields are Object
 * so both kinds can share them.
 */
package app.ui2;

import app.network2.BindPolicy;
import app.settings.Settings2;
import app.thread.MainThread;
import app.ui.NetworkSettingsFragment;
import playback.Playback;

import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;

import java.util.ArrayList;

public final class PreferenceUpdateRunnable
             implements Runnable
{
    public final int kind;
    /**
     * In kind 0, text holds the bar that moved, bar the main thread bar, preference the secondary
     * bar, preference2 the main label and view the secondary label.
     */
    public final Object source;
    public final Object holder;
    public final Object text;
    public final Object bar;
    public final Object preference;
    public final Object preference2;
    public final Object view;

    /**
     * The parameter order is text, bar, preference2, preference, view, so the fifth argument goes
     * to preference2 and the sixth to preference. ThreadSeekBarListener passes its arguments in
     * that order.
     */
    public PreferenceUpdateRunnable(ThreadSeekBarListener source,
                                    Playback holder,
                                    SeekBar text,
                                    SeekBar bar,
                                    TextView preference2,
                                    SeekBar preference,
                                    TextView view)
    {
        this.kind = 0;
        this.source = source;
        this.holder = holder;
        this.text = text;
        this.preference2 = preference2;
        this.preference = preference;
        this.view = view;
        this.bar = bar;
    }

    /**
     * In kind 1, text holds the key string, and preference, preference2 and view become pref,
     * windowPref and threadPref in run.
     */
    public PreferenceUpdateRunnable(NetworkSettingsFragment.SummaryTask source,
                                    BindPolicy holder,
                                    String text,
                                    ArrayList bar,
                                    Preference preference,
                                    Preference preference2,
                                    Preference view)
    {
        this.kind = 1;
        this.source = source;
        this.holder = holder;
        this.text = text;
        this.bar = bar;
        this.preference = preference;
        this.preference2 = preference2;
        this.view = view;
    }


    @Override
    public final void run()
    {
        int kind = this.kind;

        SeekBar threadBar;
        int max;
        SeekBar threadsBar;
        TextView threadsLabel;
        ThreadSeekBarListener tsbl;

        switch (kind)
        {
            case 0 -> {
                tsbl = (ThreadSeekBarListener) source;
                Playback download = (Playback) holder;
                SeekBar sb = (SeekBar) text;
                threadBar = (SeekBar) bar;
                TextView threadLabel = (TextView) preference2;
                threadsBar = (SeekBar) preference;
                threadsLabel = (TextView) view;

                // This value becomes currentValue in ThreadSeekUpdateRunnable, which compares it
                // with lastProgress to decide whether the thread count changed.
                max = download.getIndex();

                // Read here, on the executor thread running this task. It is later compared with
                // lastProgress for the concurrency bar.
                int savedValue = Settings2.getNumConcurrDownloads();

                // The label changes are posted to the main thread, because Android views may only
                // be touched there.
                MainThread.post2(
                      new ThreadSeekUpdateRunnable(
                            tsbl, sb, threadBar, threadLabel, max,
                            download, savedValue, threadsBar, threadsLabel));
            }
            default -> {
                NetworkSettingsFragment.SummaryTask task = (NetworkSettingsFragment.SummaryTask) source;
                BindPolicy policy = (BindPolicy) holder;
                String key = (String) text;
                Preference pref = (Preference) preference;
                Preference windowPref = (Preference) preference2;
                Preference threadPref = (Preference) view;

                // Any exception from applyNetworkSummaries is caught and discarded, so a failure
                // leaves no trace.
                try {
                    NetworkSettingsFragment.applyNetworkSummaries(task.outer,
                                            policy, key, pref,
                                            windowPref, threadPref);
                } catch (Exception e) {
                }
            }
        }
    }
}
