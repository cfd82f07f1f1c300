/*
 * Runnable that starts a download's segments under the task's lock. It clears byte-based progress,
 * and when segments exist it moves the task to state 10 with a notification request, zeroes the
 * percent and submits one worker job per non-null segment. Finally it clears pendingStart, which
 * applyState sets on entering state 2.
 */
package app.download;

public final class TaskStarter implements Runnable
{
    public final DownloadTask2 task;
    
    public TaskStarter(final DownloadTask2 task) {
        this.task = task;
    }
    
    @Override
    public final void run() {
        final DownloadTask2 task = this.task;
        synchronized (task) {
            task.status.byteProgress = false;
            if (task.segments != null) {
                task.status.setState(10, true);
                final SpeedTracker progress = task.progress;
                if (progress.percent != 0) {
                    progress.percent = 0;
                }
                for (int i = 0; i < task.segments.size(); ++i) {
                    if (task.segments.get(i) != null) {
                        DownloadTask2.worker.execute(new androidx.core.content.res.a_2(task, i, 3));
                    }
                }
            }
            task.options.pendingStart = false;
        }
    }
}
