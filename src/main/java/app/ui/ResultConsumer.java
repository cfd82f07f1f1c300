/*
 * Forwards a callback result to one of three owners chosen by resultType. Type 0 passes an Integer
 * thread count to the prompt activity. Type 1, and every other value, ask a network settings
 * fragment to schedule an update.
 */
package app.ui;

import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {

    public final int resultType;
    /**
     * Its runtime type must match resultType, or the cast in accept throws ClassCastException.
     */
    public final Object owner;


    public ResultConsumer(Object entry, int type){
        this.resultType = type;
        this.owner = entry;
    }

    @Override // java.util.function.Consumer
    public void accept(Object obj) {
        int i = this.resultType;
        Object outer = this.owner;
        switch (i) {
            case 0:
                ((DownloadPromptActivity) outer).updateThreadsText(((Integer) obj));
                return;
            case 1:
                ((NetworkSettingsFragment) outer).scheduleNetworkUpdate();

                return;
            default:
                ((MultiNetCheckRunnable) outer).fragment.scheduleNetworkUpdate();




        }
    }
}
