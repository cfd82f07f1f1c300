package app.tasks;

import android.widget.RelativeLayout;

import com.soltevo.android.tdmpro.main.TDMQueueActivity;

public final class LayoutTask implements Runnable {
	public final TDMQueueActivity activity;
	public final RelativeLayout layout;
	public final int taskId;

	public LayoutTask(TDMQueueActivity tdmQueueActivity, RelativeLayout la, int id) {
		this.taskId = id;
		this.activity = tdmQueueActivity;
		this.layout = la;
	}

	public final void run() {
		final RelativeLayout localRelativeLayout;
		switch (taskId) {
		case 0:
			localRelativeLayout = this.layout;
			// Attaching holds adViewLock so it does not overlap other users of the ad view.
			synchronized (activity.adViewLock) {
				activity.attachAdView(layout);
			}
			break;
		default:
			// -2 is WRAP_CONTENT for both width and height.
			RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(
					-2, -2);
			// Rule 14 is CENTER_HORIZONTAL. The banner layout wraps the banner and is itself at the
			// bottom of the screen; aligning the banner to its bottom too would stretch it to the
			// whole screen (a wrap_content RelativeLayout can't have a child aligned to its bottom).
			localLayoutParams2.addRule(14);
			localRelativeLayout = this.layout;
			localRelativeLayout.addView(activity.adView, localLayoutParams2);
		}
	}
}
