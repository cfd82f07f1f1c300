/*
 * Reposts a download's notification with a given title and every alert argument off;
 * NotificationUpdater queues it after editing the row.
 */
package download.notification;

public final class NotificationRefresher implements Runnable {
    public final DownloadNotifier notifier;
    public final String titleText;
    public final boolean soundAlert = false;
    public final boolean vibrateAlert = false;
    public final boolean lightsAlert = false;
    public final boolean tickerAlert = false;
    public final boolean forceUpdate = false;
    public final boolean cancelPrevious = false;

    public NotificationRefresher(DownloadNotifier notifier, String titleText) {
        this.notifier = notifier;
        this.titleText = titleText;
    }

    @Override
    public final void run() {
        // All six flags are false, so argument order has no effect: the repost uses the _LOW
        // channel and appears only if the screen is interactive or the notification is
        // dismissable.
        this.notifier.showNotification(this.titleText, this.soundAlert, this.vibrateAlert, this.lightsAlert, this.tickerAlert, this.forceUpdate, this.cancelPrevious);
    }
}
