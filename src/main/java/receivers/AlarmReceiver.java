/*
 * On each alarm broadcast, hands a new AlarmTask to this receiver's executor. It does nothing if
 * the shared AlarmScheduler reports that a pass is already running.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.UtilBase;

public class AlarmReceiver extends BroadcastReceiver {

    public final UtilBase.NamedExecutor executor=new UtilBase.NamedExecutor(1,"AlarmExec");

    @Override
    public final void onReceive(Context c, Intent i) {
        if (!AlarmScheduler.getInstance().running){
            AlarmTask task=new AlarmTask(c);
            executor.execute(task);
        }
    }

}
