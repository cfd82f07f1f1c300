package app.notification;

/** Cancels a notification the app posted. */
public interface NotificationCanceller
{
    /**
     * id is the one the notification was posted under.
     */
    void cancelNotification(int id);
}
