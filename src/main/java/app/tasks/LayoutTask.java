/*
 * Attaches the queue screen's ad view. Id 0 hands the layout to the activity's attachAdView under
 * adViewLock; any other id adds activity.adView to the layout directly.
 */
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
			synchronized (activity.adViewLock) {
				activity.attachAdView(layout);
			}
			break;
		default:
			// Wrap-content size; rules 14 and 12 are RelativeLayout's CENTER_HORIZONTAL and
			// ALIGN_PARENT_BOTTOM, so the view sits centered along the layout's bottom edge.
			RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(
					-2, -2);
			localLayoutParams2.addRule(14);
			localLayoutParams2.addRule(12, this.layout.getId());
			localRelativeLayout = this.layout;
			localRelativeLayout.addView(activity.adView, localLayoutParams2);
		}
	}
}
