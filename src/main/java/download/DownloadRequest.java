/*
 * Describes one command for the download queue: an Action, request-wide options and a list of
 * DownloadItem targets. Each new request starts with a speed limit derived from the stored
 * maxSpeedDownloadPref preference. The Builder copies the request limit into any item whose own
 * limit is zero as items are added.
 */
package download;

import config.AppConfig;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import app.prefs.PreferenceReader;
import app.settings.Settings2;

public final class DownloadRequest implements Serializable {

    public enum Action {
        ACTION_URL,
        ACTION_INIT,
        ACTION_NEXT,
        ACTION_RESUME,
        ACTION_START,
        ACTION_START_QUEUE,
        ACTION_PAUSE,
        ACTION_CANCEL,
        ACTION_PAUSEALL,
        ACTION_CANCELALL,
        ACTION_REMOVE,
        ACTION_STOP_SERVICE,
        ACTION_MAX_SPEED,
        ACTION_RESET,
        ACTION_MODE,
        ACTION_MAX_DOWNLOADERS,
        ACTION_SET_URL,
        ACTION_RESET_DOWNLOADERS,
        ACTION_SET_DIR,
        ACTION_SET_FILENAME,
        ACTION_SET_START_NOW,
        ACTION_DELETE,
        ACTION_RESTART,
        ACTION_DELETE_ALL,
        ACTION_ENQUEUE,
        ACTION_SHUTDOWN_SERVICE
    }

    public Action action;
    public final LinkedList<DownloadItem> items;
    public String cookie;
    public String referrer;
    public boolean resetFlag;
    public boolean queueFlag;
    public long speedLimit;
    public String directory;
    public boolean restart;
    public boolean startNow;
    public boolean removeFile;
    public boolean forceFlag;
    public boolean skipFlag;
    public boolean useProxy;

    public DownloadRequest() {
        this.items = new LinkedList<>();
        double d = ((PreferenceReader) Settings2.settings).preferences.getInt("maxSpeedDownloadPref", 1000) / 1000.0d;
        // unused read; only loads AppConfig
        boolean enabled = AppConfig.enabled;
        // The preference is read in thousandths of a 5242880 base, so the default 1000 gives
        // 5242880 and 500 gives 2621440. The cast truncates any fraction.
        this.speedLimit = (long) (d * 5242880.0d);
        this.resetFlag = false;
    }

    @Override
    public String toString() {
        // action must be set before this is called, since toString is called on it directly and a
        // null action throws NullPointerException.
        String action2 = this.action.toString();
        if (this.items == null) {
            return action2;
        }
        return action2 + ", " + this.items;
    }

    public static final class Builder {
        public final DownloadRequest request;

        public Builder() {
            this.request = new DownloadRequest();
        }

        /**
         * Only items still at zero are updated. Items added earlier through items() already hold
         * the previous request limit, so this must run before items() for the new limit to reach
         * them. The controller's restart and setSpeedLimit follow that order.
         */
        public void speedLimit(long limit) {
            DownloadRequest req = this.request;
            req.speedLimit = limit;
            Iterator it = req.items.iterator();
            while (it.hasNext()) {
                DownloadItem item = (DownloadItem) it.next();
                if (item.speedLimit == 0) {
                    item.speedLimit = this.request.speedLimit;
                }
            }
        }

        /**
         * Items with a nonzero limit keep it. The same item objects are appended, so later changes
         * to them also show in the request.
         */
        public void items(LinkedList linkedList) {
            Iterator it = linkedList.iterator();
            while (it.hasNext()) {
                DownloadItem item = (DownloadItem) it.next();
                if (item.speedLimit == 0) {
                    item.speedLimit = this.request.speedLimit;
                }
            }
            this.request.items.addAll(linkedList);
        }
    }

}
