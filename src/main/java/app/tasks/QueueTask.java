/*
 * Runs one queue-screen step chosen by taskId: showing the ad area and attaching the ad, loading
 * and showing the EULA text, only showing the ad area, running the activity's pending tasks, or
 * checking stored version markers.
 */
package app.tasks;

import android.view.View;
import android.widget.RelativeLayout;

import license.EulaLoader;
import app.prefs.FirstRunChecker;
import com.soltevo.android.tdmpro.R;
import com.soltevo.android.tdmpro.main.TDMQueueActivity;
import eula.Eula;

public final class QueueTask implements Runnable {
	public final TDMQueueActivity activity;
	public final int taskId;

	public QueueTask(TDMQueueActivity tdmQueueActivity, int id) {
		this.taskId = id;
		this.activity = tdmQueueActivity;
	}

	public final void run() {
		switch (this.taskId) {
		case 0:
			RelativeLayout localRelativeLayout = (RelativeLayout) this.activity
					.findViewById(R.id.ad_layout);
			localRelativeLayout.setVisibility(View.VISIBLE);
			// The ad attachment goes to the activity's executor instead of running here, which is
			// why LayoutTask takes adViewLock.
			this.activity.executor.execute(new LayoutTask(this.activity, localRelativeLayout,
					0));
			break;
		case 1:
			Eula.loadEulaText(this.activity.hostActivity);
			EulaLoader.showEula(this.activity.hostActivity, this.activity.handler,true);
			break;
		case 2:
			((RelativeLayout) this.activity.findViewById(R.id.ad_layout))
					.setVisibility(View.VISIBLE);
			break;
		case 3:
			this.activity.runPendingTasks();
			break;
		default:
		    if ((!FirstRunChecker.checkVersion(this.activity.hostActivity, "v1.4")))
		    {
		      FirstRunChecker.checkVersion(this.activity.hostActivity, "v1.3");
		    }        
		}
	}
}
