/*
 * Main-thread step that shows ThreadSeekBarListener.lastProgress on the label of the bar that
 * moved. It saves the value to preferences when it differs from a reference value. For the thread
 * bar, saving also requires the Playback's state to be 1. For the concurrency bar, any difference
 * from savedValue is saved.
 */
package app.ui2;

import playback.Playback;

import android.widget.SeekBar;
import android.widget.TextView;

import app.settings.Settings2;
import config.AppConfig;
import app.prefs.PreferenceReader;

public final class ThreadSeekUpdateRunnable
             implements Runnable
{
    public final ThreadSeekBarListener owner;
    public final SeekBar bar;
    public final SeekBar threadBar;
    public final TextView label;
    public final int currentValue;
    public final Playback download;
    public final int savedValue;
    public final SeekBar concurrBar;
    public final TextView concurrLabel;

    public ThreadSeekUpdateRunnable(ThreadSeekBarListener owner, SeekBar bar,
                                    SeekBar threadBar, TextView label,
                                    int currentValue,
                                    Playback download,
                                    int savedValue,
                                    SeekBar concurrBar,
                                    TextView concurrLabel)
    {
        this.owner = owner;
        this.bar = bar;
        this.threadBar = threadBar;
        this.label = label;
        this.currentValue = currentValue;
        this.download = download;
        this.savedValue = savedValue;
        this.concurrBar = concurrBar;
        this.concurrLabel = concurrLabel;
    }

    @Override
    public final void run()
    {
        String mark;

        // bar is the SeekBar that changed. Comparing it by identity with threadBar or concurrBar
        // picks the label and preference key, and any other bar does nothing.
        if (this.bar == this.threadBar)
        {
            mark = this.owner.lastProgress + "";
            this.label.setText(mark);

            // currentValue comes from Playback.getIndex, so an unchanged thread count skips the
            // save.
            if (this.owner.lastProgress != this.currentValue)
            {
                if (download.getState() == 1)
                {
                    // putInt followed by save stores the new count under numDownThreadsPref, as
                    // long as the Playback's state is 1.
                    int value = this.owner.lastProgress;
                    ((PreferenceReader) Settings2.settings).editor
                       .putInt("numDownThreadsPref", value);
                    ((PreferenceReader) Settings2.settings).save();

                    int num = Settings2.getNumConcurrDownloads();
                    boolean debugMode = AppConfig.debugMode;
                    int newMapIndex = 16 / value;
                }
                boolean debugMode = AppConfig.debugMode;
                int mapIndex = 16 / this.owner.lastProgress;
            }
        }
        else if (this.bar == this.concurrBar)
        {
            mark = this.owner.lastProgress + "";

            this.concurrLabel.setText(mark);

            // If the value equals the count read in PreferenceUpdateRunnable, the method returns
            // early without rewriting the preference.
            if (this.owner.lastProgress == this.savedValue)
                return;

            boolean debugMode = AppConfig.debugMode;
            int value = this.owner.lastProgress;
            int mapIndex = 16 / value;
            ((PreferenceReader) Settings2.settings).editor
               .putInt("numConcurrDownloadsPref", value);
            ((PreferenceReader) Settings2.settings).save();
            // The preference is saved before this read, so the read happens after the concurrency
            // count has been stored.
            int num = Settings2.getNumDownThreads();
        }
    }
}
