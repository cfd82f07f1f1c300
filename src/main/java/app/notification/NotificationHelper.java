/*
 * Manages the app's notification channels and builds the ongoing notification for a Service. The
 * service channel's id and the titles are built from e0_2.j. cancelNotification removes a
 * notification by id through the application context.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.soltevo.android.utils.activity.OkyApplication;

import kotlinx.coroutines.e0_2;

import app.notification.NotificationCanceller;

public class NotificationHelper implements NotificationCanceller{

    /**
     * Set to the current time in milliseconds, as text, each time deleteHighChannels runs, even if
     * deleting failed.
     */
    public static String lastChannelTime = "";

    /**
     * Vibration pattern: no initial delay, then 400 ms of vibration.
     */
    public static final long [] VIBRATE_PATTERN = new long [] { 0, 400} ;

    static {
        new NotificationCompat.BigPictureStyle() ;
    }
    public static final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle() ;

    public static void deleteHighChannels(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE) ;
            for (NotificationChannel nc : nm.getNotificationChannels()) {
                String id = nc.getId();
                String d = (String) nc.getName();
                // Channels are matched by id substring, so any channel whose id contains _HIGH
                // anywhere is deleted. Any error ends the loop silently.
                if (id.contains("_HIGH")) {
                    nm.deleteNotificationChannel(id);
                }
            }
        }
        catch (Exception ignored) { }
        lastChannelTime=""+System.currentTimeMillis() ;
    }

    public static Notification buildServiceNotification(Service service, Class<?> activityClass, int smallIcon, int largeIcon, String text) {
        Notification notification = null;
        Intent notificationIntent = new Intent(service, activityClass);
        // The fixed request code 10000 with FLAG_UPDATE_CURRENT makes repeated calls reuse one
        // PendingIntent and refresh its intent. FLAG_IMMUTABLE is required for PendingIntents on
        // Android 12 and later.
        PendingIntent contentIntent = PendingIntent.getActivity(service,
                10000,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = e0_2.j + "_SERVICE_CHANNEL" ;
        NotificationChannel serviceChannel = new NotificationChannel(channelId, e0_2.j + " Service ", NotificationManager.IMPORTANCE_DEFAULT);
        // A null sound keeps the channel silent. Once a channel exists, recreating it with the
        // same id does not change its sound or importance.
        serviceChannel.setSound(null, null);

        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE) ;
        nm.createNotificationChannel( serviceChannel ) ;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, channelId) ;
        builder.setContentIntent(contentIntent)  ;
        builder.setContentTitle(e0_2.j + " Service");
        builder.setContentText(text);
        builder.setSmallIcon(smallIcon);
        builder.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), largeIcon));
        notification = builder.build();
        notification.tickerText = text;
        // The ongoing flag keeps the notification from being swiped away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;


        return notification;
    }

    @Override
    public final void cancelNotification( int who ) {
        NotificationManager nm = (NotificationManager) OkyApplication.instance.getSystemService( Context.NOTIFICATION_SERVICE ) ;
        nm.cancel( who ) ;
    }
}
