/*
 * Playback seek bar. Each progress change queues a task on the activity's executor built from the
 * bar and the label. Releasing the bar seeks the Playback to a position scaled from the bar's
 * fraction.
 */
package app.ui2;

import app.menu.BaseActivity;
import config.AppConfig;
import playback.Playback;

import android.widget.SeekBar;
import android.widget.TextView;

public final class SpeedSeekBarListener
            implements SeekBar.OnSeekBarChangeListener
{
    public final BaseActivity context;
    public final TextView label;
    public final Playback download;

    public SpeedSeekBarListener(BaseActivity context, TextView label, Playback download)
    {
        this.context = context;
        this.label = label;
        this.download = download;
    }


    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        this.context.executor.execute(
           new androidx.browser.trusted.d_2(seekBar, this.label, 19));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar)
    {
    }


    @Override
    public final void onStopTrackingTouch(SeekBar seekBar)
    {
        // The bar's fraction: for example, progress 50 of max 100 gives 0.5.
        double progr = seekBar.getProgress() * 1.0 / seekBar.getMax();

        boolean debugMode = AppConfig.debugMode;
        long multiplier = 5242880L; // 5 * 1024 * 1024

        // The fraction is scaled to 5 MiB, so 0.5 × 5,242,880 gives a seek to 2,621,440. A full
        // bar seeks to 5,242,880.
        this.download.seek((long) (progr * multiplier));
    }
}
