/*
 * Listener shared by a main bar and a secondary bar. ThreadSeekUpdateRunnable saves their values
 * under numDownThreadsPref and numConcurrDownloadsPref. Each change stores progress+1 in
 * lastProgress and queues a PreferenceUpdateRunnable, which posts the label update and save to the
 * main thread. On the main bar, a non-zero position is refused when the Playback's state is not 1
 * and its length is Long.MAX_VALUE. Releasing the main bar queues a further task, reports the
 * 1-based value to onChange and may warn once about too many connections.
 */
package app.ui2;

import app.menu.BaseActivity;
import playback.Playback;

import android.widget.SeekBar;
import android.widget.TextView;

import com.soltevo.android.tdmpro.R;

import java.util.function.Consumer;

import toast.ToastHelper;

public final class ThreadSeekBarListener
            implements SeekBar.OnSeekBarChangeListener
{
    public final SeekBar bar;
    public final Playback download;
    public final BaseActivity context;
    public final TextView label;
    public final SeekBar secondaryBar;
    public final TextView secondaryLabel;
    public final Consumer onChange;
    /**
     * Cleared after the first refusal, so the unsupported-connections toast appears only once per
     * listener.
     */
    public boolean showWarning;
    /**
     * One more than the last bar position, so position 0 stores 1. It is -1 until the first change
     * and is read by ThreadSeekUpdateRunnable.
     */
    public int lastProgress;
    /**
     * Cleared after the first too-many-connections toast, so that toast appears only once per
     * listener.
     */
    public boolean warnTooMany;

    public ThreadSeekBarListener(SeekBar bar,
                                 Playback download,
                                 BaseActivity context,
                                 TextView label,
                                 SeekBar secondaryBar,
                                 TextView secondaryLabel,
                                 Consumer onChange)
    {
        this.bar = bar;
        this.download = download;
        this.context = context;
        this.label = label;
        this.secondaryBar = secondaryBar;
        this.secondaryLabel = secondaryLabel;
        this.onChange = onChange;
        this.showWarning = true;
        this.lastProgress = -1;
        this.warnTooMany = true;
    }


    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        final SeekBar bar = this.bar;
        final BaseActivity ctx = this.context;

        // Only a non-zero position on the main bar is checked. Position 0, a single connection, is
        // always accepted.
        if (seekBar == bar && progress != 0)
        {
            Playback download = this.download;
            download.reset();

            if (download.getState() != 1 && download.getLength() == Long.MAX_VALUE)
            {
                if (this.showWarning)
                    ToastHelper.showCenterShort(ctx,"Download does not support multiple connections");

                // Snapping back to 0 fires onProgressChanged again with progress 0. That call
                // skips this check and records lastProgress 1.
                seekBar.setProgress(0);
                this.showWarning = false;
                return;
            }
        }

        // For example, position 3 stores 4, which becomes the shown and saved value.
        this.lastProgress = progress + 1;

        ctx.executor.execute(
           new PreferenceUpdateRunnable(this, this.download, seekBar,
                                        this.bar, this.label,
                                        this.secondaryBar,
                                        this.secondaryLabel));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar)
    {
    }


    @Override
    public final void onStopTrackingTouch(SeekBar seekBar)
    {
        Playback download = this.download;

        if (seekBar == this.bar)
        {
            // The same unsupported condition as in onProgressChanged. Releasing the main bar then
            // does nothing further.
            if (download.getState() != 1
                && download.getLength() == Long.MAX_VALUE)
                return;
        }

        if (seekBar == this.bar)
        {
            BaseActivity ctx = this.context;
            ctx.executor.execute(new androidx.browser.trusted.d_2(this, download, 18));

            Consumer consumer = this.onChange;
            // onChange receives the 1-based value, so position 7 passes 8.
            if (consumer != null)
                consumer.accept(this.bar.getProgress() + 1);

            // lastProgress above 7 means at least 8 connections, which happens at position 7 or
            // higher.
            if (this.lastProgress > 7 && this.warnTooMany)
            {
                ToastHelper.showCenterShort(ctx, ctx.getString(R.string.TooManyConnections));
                this.warnTooMany = false;
            }
        }
    }
}
