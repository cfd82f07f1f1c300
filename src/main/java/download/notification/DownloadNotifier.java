/*
 * Builds and posts the Android status-bar notification for one download, with a custom RemoteViews
 * row showing file name, progress bar, size, time, speed and a file-type icon. notifyStatus turns
 * a state change into a title prefix and alert flags, then passes them to showNotification on the
 * notifier stored in the task's scheduler. showNotification picks the id, icon, lockscreen
 * visibility and a low- or high-importance channel, then either reuses the cached Notification or
 * builds a new one and posts it. postStartedNotification takes a progress snapshot and posts a
 * NotificationUpdater, which edits the shared remoteViews and queues a NotificationRefresher on
 * the executor to repost. remoteViews, notification and speedShown carry state between these
 * calls, and resetViews clears them for a fresh run.
 */
package download.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.activity.OkyApplication;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

import kotlinx.coroutines.e0_2;

import app.fileops.FileActions;
import app.notification.NotificationHelper;
import config.AppConfig;
import app.util2.DownloadManager;
import app.download.NamePatterns;
import app.download.DownloadTask2;
import app.file.FileUtils;
import app.file.ManagedFile;
import icons.IconHelper;
import di.ServiceLocator;
import mimetype.MimeTypes;
import app.preferences.Preferences;
import app.prefs.PreferenceReader;
import app.receiver.ScreenStateReceiver;
import registry.ActivityRegistry;
import app.notification.NotificationCanceller;
import app.settings.Settings2;
import app.thread.MainThread;
import app.thumbnail.MediaThumbs;
import app.download.ui.DownloadUi;
import app.util.UtilBase.NamedExecutor;

public final class DownloadNotifier {

    /**
     * Task whose request, status, progress and info feed every text and every state check below.
     */
    public final DownloadTask2 download;
    /**
     * Custom notification body, created lazily in showNotification, reused across posts and edited
     * in place by resetViews and NotificationUpdater; it stays null while showRemoteViews is off.
     */
    public RemoteViews remoteViews;
    /**
     * Id for notify and cancel: 2000 for one shared entry, or request.index when multiNotifPref is
     * on, so each download gets its own entry.
     */
    public int notificationId;
    /**
     * Last posted notification, kept only after a post with no alert; null makes the next
     * showNotification build a new one.
     */
    public Notification notification;
    /**
     * Executor on which NotificationUpdater queues each NotificationRefresher repost.
     */
    public final NamedExecutor executor = new NamedExecutor(1, "NotifExec");
    /**
     * Set once the speed text has been written for a started download; resetViews clears it.
     */
    public boolean speedShown = false;

    public DownloadNotifier(DownloadTask2 task) {
        this.download = task;
    }

    /**
     * Prepares for a new run: clearing the cached notification forces the next post to rebuild. If
     * a row exists it shows the name, an empty bar, the current size and blank time and speed; if
     * it doesn't, only the two fields are reset.
     */
    public final void resetViews() {
        speedShown = false;
        this.notification = null;
        if (this.remoteViews != null) {
            DownloadTask2 task = this.download;
            this.remoteViews.setTextViewText(R.id.FILE_NAME, task.request.fileName);
            // Max 0 with progress 0 and not indeterminate draws an empty bar.
            this.remoteViews.setProgressBar(R.id.FILE_PROGRESS, 0, 0, false);
            String sizeText = task.getProgressText();
            // A null size text leaves the previous size on the row.
            if (sizeText != null) {
                this.remoteViews.setTextViewText(R.id.FILE_SIZE, sizeText);
            }
            this.remoteViews.setTextViewText(R.id.FILE_TIME, "");
            this.remoteViews.setTextViewText(R.id.FILE_SPEED, "");
        }
    }

    /**
     * Turns the task's current state into a localized title prefix and alert flags. Unlisted
     * states get an empty prefix and no alerts. previousState matters only for state 3. The post
     * goes through task.scheduler, which must hold a DownloadNotifier and need not be this
     * instance.
     */
    public final void notifyStatus(DownloadTask2 task, int previousState) {
        // Each branch appends a status word and ": " to the singular download noun, giving a
        // prefix such as noun + " " + finished + ": ".
        String str = OkyApplication.instance.getString(R.string.DownloadNounSingular) + " ";
        String noun = "";
        if (task.status.state == 2) {
            noun = str + OkyApplication.instance.getString(R.string.queued) + ": ";
        } else if (task.status.state == 3) {
            noun = str + OkyApplication.instance.getString(R.string.started) + ": ";
        } else if (task.status.state == 6 || task.status.state == 11) {
            // For states 6 and 11, needsAuth wins. Then a SocketTimeoutException or
            // SocketException uses the detail from DownloadUi.buildStatusDetail, and any other
            // error uses the generic failed word.
            noun = task.info.needsAuth ? str + OkyApplication.instance.getString(R.string.needsAuth) + ": " :
                    ((!(task.status.error instanceof SocketTimeoutException)) && (!(task.status.error instanceof SocketException))) ?
                            str + OkyApplication.instance.getString(R.string.failed) + ": " :
                            str + DownloadUi.buildStatusDetail(task) + ": ";
        } else if (task.status.state == 8) {
            noun = str + OkyApplication.instance.getString(R.string.resumed) + ": ";
        } else if (task.status.state == 5) {
            noun = str + OkyApplication.instance.getString(R.string.finished) + ": ";
        } else if (task.status.state == 7) {
            noun = str + OkyApplication.instance.getString(R.string.canceled) + ": ";
        } else if (task.status.state == 10) {
            noun = str + OkyApplication.instance.getString(R.string.canceling) + ": ";
        } else if (task.status.state == 4) {
            noun = str + OkyApplication.instance.getString(R.string.paused) + ": ";
        }

        // All flags start false, so states other than 3, 6 and 5 request no alert.
        boolean soundFlag = false;
        boolean vibrateFlag = false;
        boolean lightsFlag = false;
        boolean tickerFlag = false;
        boolean forceUpdate = false;

        // Started, failed and finished downloads replace the notification; alerts also need the matching preference
        if (task.status.state == 3) {
            soundFlag = true;
            if (Preferences.isNotifyStarted() && !task.status.quiet) {
                // Alerts fire on the first start (count 0 or below) or from the third start on.
                // For example, startCount 2 sets no vibrate, lights or ticker, while startCount 3
                // sets all three.
                int retries = task.status.startCount;
                if (retries > 0) {
                    boolean configEnabled = AppConfig.enabled;
                }
                if (retries <= 0 || retries > 2) {
                    vibrateFlag = true;
                    lightsFlag = true;
                    tickerFlag = true;
                }
            }
        } else if (task.status.state == 6) {
            soundFlag = true;
            if (Preferences.isNotifyFailed() && !task.status.quiet) {
                vibrateFlag = true;
                lightsFlag = true;
                tickerFlag = true;
            }
        } else if (task.status.state == 5) {
            soundFlag = true;
            // Finished alerts ignore status.quiet, unlike started and failed.
            if (Preferences.isNotifyFinished()) {
                vibrateFlag = true;
                lightsFlag = true;
                tickerFlag = true;
            }
        }

        // Uses the same preference tests as the alerts, but a started download forces only on the
        // transition into state 3, so repeated started updates do not force the alerting channel.
        if ((task.status.state == 5 && Preferences.isNotifyFinished())
                || (task.status.state == 6 && Preferences.isNotifyFailed() && !task.status.quiet)
                || (task.status.state == 3 && previousState != 3 && Preferences.isNotifyStarted() && !task.status.quiet)) {
            forceUpdate = true;
        }

        DownloadNotifier updater = (DownloadNotifier) task.scheduler;
        // Arguments bind by position to (title, insistent, replace, sound, light, lights, force).
        // insistent is false, soundFlag fills replace, tickerFlag fills sound, vibrateFlag fills
        // light, lightsFlag fills lights and forceUpdate fills force.
        updater.showNotification(noun, false, soundFlag, tickerFlag, vibrateFlag, lightsFlag, forceUpdate);
    }

    /**
     * Posts, updates or cancels this download's notification. Each alert needs its argument, its
     * own preference and the per-state notify preference for states 5, 6 or 3. The result is
     * cached only when no alert fired, so a later silent update can reuse it.
     */
    public final void showNotification(String title, boolean insistent, boolean replace, boolean sound, boolean light, boolean lights, boolean force) {
        if (download.status.state != 3 && download.status.state != 6 && download.status.state != 11
                && download.status.state != 5 && download.status.state != 7 && download.status.state != 8
                && download.status.state != 4) {
            return;
        }
        Class<?> mainActivityClass = ActivityRegistry.mainActivity;
        // Defaults to the shared id 2000 and is overridden per download below when multiNotifPref
        // is set.
        this.notificationId = 2000;
        if (((PreferenceReader) Settings2.settings).getBoolean("multiNotifPref", ActivityRegistry.defaultMulti)) {
            this.notificationId = download.request.index;
        }
        // Starts from multiNotifPref. It is then forced to false for states 3 and 2 and to true
        // for 5, 6, 11 and 7; states 4 and 8 keep the preference value.
        boolean dismissable = ((PreferenceReader) Settings2.settings).getBoolean("multiNotifPref", ActivityRegistry.defaultMulti);
        int state2 = download.status.state;
        if (state2 == 3 || download.status.state == 2) {
            dismissable = false;
        } else if (download.status.state == 5 || download.status.state == 6 || download.status.state == 11 || download.status.state == 7) {
            dismissable = true;
        }

        boolean canPlaySound, canVibrate;
        boolean canShowLights = false;

        // Sound, vibration and lights each need their argument, their own preference (default off)
        // and the notify preference matching state 5, 6 or 3; every other state gets no alert.
        if (sound && ((PreferenceReader) Settings2.settings).getBoolean("soundNotifPref", false)
                && ((download.status.state == 5 && Preferences.isNotifyFinished())
                || (download.status.state == 6 && Preferences.isNotifyFailed())
                || (download.status.state == 3 && Preferences.isNotifyStarted()))) {
            canPlaySound = true;
        } else {
            canPlaySound = false;
        }

        if (light && ((PreferenceReader) Settings2.settings).getBoolean("vibrationNotifPref", false)
                && ((download.status.state == 5 && Preferences.isNotifyFinished())
                || (download.status.state == 6 && Preferences.isNotifyFailed())
                || (download.status.state == 3 && Preferences.isNotifyStarted()))) {
            canVibrate = true;
        } else {
            canVibrate = false;
        }

        // ARGB light colour: -16776961 is Color.BLUE, used for finished; red (-65536, Color.RED)
        // marks failure and green (-16711936, Color.GREEN) marks started.
        int lightColor = -16776961;
        if (lights && ((PreferenceReader) Settings2.settings).getBoolean("lightsNotifPref", false)
                && ((download.status.state == 5 && Preferences.isNotifyFinished())
                || (download.status.state == 6 && Preferences.isNotifyFailed())
                || (download.status.state == 3 && Preferences.isNotifyStarted()))) {
            if (download.status.state == 5) {
                canShowLights = true;
                lightColor = -16776961;
            } else if (download.status.state == 6) {
                canShowLights = true;
                lightColor = -65536;
            } else if (download.status.state == 3) {
                canShowLights = true;
                lightColor = -16711936;
            } else {
                canShowLights = lights;
                lightColor = -16776961;
            }
        }

        int dlState = download.status.state;
        // With the screen off, posting goes ahead only when replace, dismissable, insistent or
        // some alert asks for it; otherwise this update is dropped.
        boolean shouldNotify = ScreenStateReceiver.isScreenInteractive(OkyApplication.instance) || replace || dismissable || insistent || canPlaySound || canVibrate || canShowLights;
        if (!shouldNotify) {
            return;
        }

        Intent downloadsIntent = new Intent(OkyApplication.instance, ActivityRegistry.mainActivity);
        new Intent(OkyApplication.instance, ActivityRegistry.mainActivity);
        // In the notifPref branch below, setFlags replaces this flag.
        downloadsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        boolean showOnTop = download.request.showActivity;
        // Failed states (6 and 11) append the error code to the prefix and file name.
        String fullText = title + download.request.fileName;
        if (download.status.state == 6 || download.status.state == 11) {
            fullText = fullText + ", Error: " + download.status.errorCode;
        }

        // Canceled downloads (7), or paused ones (4) that cannot resume, have their notification
        // removed. A paused download that can resume posts nothing and leaves the current entry.
        // Every other state builds and posts.
        if (download.status.state == 7 || (download.status.state == 4 && !download.status.canResume)) {
            ((NotificationCanceller) ServiceLocator.getInstance().get(NotificationCanceller.class)).cancelNotification(this.notificationId);
        } else if (download.status.state != 4 || !download.status.canResume) {
            boolean warningShown = MaxConcurrentWarning.warningShown;
            int silent = download.status.state;
            boolean quiet = download.status.quiet;

            // Stock download icon for states 3, 4 and 8, the error icon for 6 and 11, and the done
            // icon for 5.
            int smallIcon = android.R.drawable.stat_sys_download;
            if (silent == 3) {
                smallIcon = android.R.drawable.stat_sys_download;
            } else if (silent == 6 || silent == 11) {
                smallIcon = android.R.drawable.stat_notify_error;
            } else if (silent == 5) {
                smallIcon = android.R.drawable.stat_sys_download_done;
            }

            // notifPref (default on) gates the whole post path; when it is off nothing is posted
            // or cached.
            if (((PreferenceReader) Settings2.settings).getBoolean("notifPref", true)) {
                if (ActivityRegistry.showRemoteViews) {
                    // The row is rebuilt on first use and on resume (state 8). It starts with an
                    // indeterminate bar of max 100 until real progress arrives.
                    if (this.remoteViews == null || download.status.state == 8) {
                        this.remoteViews = new RemoteViews(OkyApplication.instance.getPackageName(), R.layout.download_notif_row);
                        this.remoteViews.setProgressBar(R.id.FILE_PROGRESS, 100, 0, true);
                        this.remoteViews.setTextViewText(R.id.FILE_NAME, download.request.fileName);
                        this.remoteViews.setTextViewText(R.id.FILE_SPEED, "");
                        boolean configEnabled = AppConfig.enabled;
                        // While preallocation is on, the size field shows the allocating-space
                        // text until a later update overwrites it.
                        if (((PreferenceReader) Settings2.settings).getBoolean("preallocateFileSizePref", false)) {
                            this.remoteViews.setTextViewText(R.id.FILE_SIZE, OkyApplication.instance.getString(R.string.AllocatingSpace));
                        }

                        Pattern pattern = NamePatterns.FILE_NAME;
                        String ext = ManagedFile.extensionOf(download.request.fileName);
                        MimeTypes.getInstance().getMimeType(ext);
                        // Falls back to the "_blank" mime icon when the extension has none. A
                        // scaling failure leaves the type icon unset.
                        Bitmap defaultIcon = MediaThumbs.loadMimeIcon(OkyApplication.instance, ext);
                        if (defaultIcon == null) {
                            defaultIcon = MediaThumbs.loadMimeIcon(OkyApplication.instance, "_blank");
                        }
                        if (defaultIcon != null) {
                            try {
                                Bitmap scaled = FileActions.scaleBitmap(defaultIcon);
                                if (this.remoteViews != null) {
                                    this.remoteViews.setImageViewBitmap(R.id.FILE_TYPE, scaled);
                                }
                            } catch (Exception ignored) {}
                        }
                    }

                    this.remoteViews.setViewVisibility(R.id.FILE_PROGRESS, View.VISIBLE);
                    // The percent text is refreshed on every post, whatever the state.
                    this.remoteViews.setTextViewText(R.id.FILE_PERCENT, download.progress.getProgressText());

                    // Finished: the bar is filled and then hidden, the size shows downloadedBytes
                    // (Long.MAX_VALUE shown as "Inf"), and the speed field holds the Complete
                    // label.
                    if (download.status.state == 5) {
                        this.remoteViews.setProgressBar(R.id.FILE_PROGRESS, 100, 100, false);
                        this.remoteViews.setViewVisibility(R.id.FILE_PROGRESS, View.INVISIBLE);
                        String totalSize = DownloadManager.formatSize(2, download.info.downloadedBytes);
                        if (download.info.downloadedBytes == Long.MAX_VALUE) {
                            totalSize = "Inf";
                        }
                        this.remoteViews.setTextViewText(R.id.FILE_NAME, download.request.fileName);
                        this.remoteViews.setTextViewText(R.id.FILE_SIZE, totalSize);
                        this.remoteViews.setTextViewText(R.id.FILE_TIME, "");
                        this.remoteViews.setTextViewText(R.id.FILE_SPEED, OkyApplication.instance.getString(R.string.Complete));
                        boolean configEnabled = AppConfig.enabled;
                        if (Integer.parseInt(((PreferenceReader) Settings2.settings).getString("notificationOpenPref", "1")) != 1) {
                            Class<?> cls = ActivityRegistry.mainActivity;
                        }
                        Pattern pattern = NamePatterns.FILE_NAME;
                        MimeTypes.getInstance().getMimeType(ManagedFile.extensionOf(download.request.fileName));
                        // For image files with both thumbnail switches on, the file's own
                        // thumbnail replaces the type icon; load or scale errors keep the mime
                        // icon.
                        if (ActivityRegistry.thumbnailsEnabled && ((PreferenceReader) Settings2.settings).getBoolean("enableThumbnailsNotifPref", false) && FileUtils.isImage(download.request.fileName)) {
                            try {
                                Bitmap clipped = IconHelper.blankIcon.loadFromDisk(download.request.getFilePath(), true);
                                if (clipped != null) {
                                    clipped = FileActions.scaleBitmap(clipped);
                                    this.remoteViews.setImageViewBitmap(R.id.FILE_TYPE, clipped);
                                }
                            } catch (Exception ignored) {}
                        }
                    } else if (download.status.state != 6 && download.status.state != 11) {
                        if (download.status.state == 3) {
                            this.remoteViews.setTextViewText(R.id.FILE_SPEED, DownloadUi.buildDownloadStatus(download).name);
                            if (!speedShown) {
                                speedShown = true;
                            }
                        }
                    } else {
                        // A failed row keeps the bar at the last percent and shows the failed word
                        // in the speed field.
                        this.remoteViews.setTextViewText(R.id.FILE_SPEED, OkyApplication.instance.getString(R.string.failed));
                        this.remoteViews.setProgressBar(R.id.FILE_PROGRESS, 100, download.progress.percent, false);
                    }
                }

                // showActivity opens the main activity in a new task that clears the old one;
                // otherwise an existing instance is brought to the front.
                if (showOnTop) {
                    downloadsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    downloadsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }

                // The request code is the Intent's hashCode. FLAG_IMMUTABLE provides the
                // mutability flag that Android 12 and later require.
                PendingIntent contentIntent = PendingIntent.getActivity(OkyApplication.instance, downloadsIntent.hashCode(), downloadsIntent, PendingIntent.FLAG_IMMUTABLE);

                RemoteViews views = this.remoteViews;
                Class<?> mainActivity = ActivityRegistry.mainActivity;
                // The channel id and name share one prefix; the _LOW or _HIGH suffix is added
                // further down.
                String baseChannel = e0_2.j.concat("_DOWNLOADS");
                String channelDesc = e0_2.j.concat(" Downloads");
                // Lockscreen visibility: mode 2 is public, 3 is secret, and any other value is
                // private.
                int mode = Preferences.getNotifLockscreenVisibility();
                int visibility;
                if (mode == 2) {
                    visibility = Notification.VISIBILITY_PUBLIC;
                } else if (mode == 3) {
                    visibility = Notification.VISIBILITY_SECRET;
                } else {
                    visibility = Notification.VISIBILITY_PRIVATE;
                }

                Context ctx = OkyApplication.instance;
                int id = this.notificationId;
                Notification existingNotif = this.notification;
                NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                // replace removes the notification posted under this id before it is built and
                // posted again below.
                if (replace) {
                    manager.cancel(id);
                }

                // A notification on the wrong channel for the current alert settings has to be rebuilt
                boolean channelChanged = false;
                // For example, a cached notification on a _LOW channel must be rebuilt when any
                // alert is now due, and one on a _HIGH channel must be rebuilt unless all three
                // alerts are due.
                if (existingNotif != null) {
                    String channelId = existingNotif.getChannelId();
                    if (channelId != null) {
                        if (channelId.endsWith("_LOW") && (canPlaySound || canVibrate || canShowLights)) channelChanged = true;
                        else if (channelId.endsWith("_HIGH") && (!canPlaySound || !canVibrate || !canShowLights)) channelChanged = true;
                    }
                }

                String selectedChannel;
                // The low channel is used only with no alert and no force, so force alone selects
                // a high channel. NotificationHelper.lastChannelTime in the high id gives a new
                // channel whenever that value changes, because a channel's alert settings are
                // fixed once it is created.
                if (!canPlaySound && !canVibrate && !canShowLights && !force) {
                    selectedChannel = baseChannel + "_LOW";
                } else {
                    selectedChannel = baseChannel + NotificationHelper.lastChannelTime + "_HIGH";
                    channelDesc = channelDesc + " Alerts";
                }

                // Otherwise the cached notification is re-notified unchanged; only the shared
                // RemoteViews carries new content.
                if (existingNotif == null || replace || channelChanged) {
                    String contentTitle = fullText + "";
                    long when = System.currentTimeMillis();
                    NotificationManager channelManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    // A channel is created only when missing, so an existing channel keeps the
                    // settings it was created with.
                    if (channelManager.getNotificationChannel(selectedChannel) == null) {
                        // 2 is IMPORTANCE_LOW and 4 is IMPORTANCE_HIGH.
                        int importance = (!canPlaySound && !canVibrate && !canShowLights && !force) ? 2 : 4;
                        NotificationChannel channel = new NotificationChannel(selectedChannel, channelDesc, importance);
                        if (!canPlaySound) {
                            channel.setSound(null, null);
                        }
                        // Vibration and lights on a new channel need replace as well as their own
                        // alert; otherwise they are turned off, and vibration gets the pattern
                        // {0}.
                        if (!canVibrate || !replace) {
                            channel.enableVibration(false);
                            channel.setVibrationPattern(new long[]{0});
                        } else {
                            channel.enableVibration(true);
                            channel.setVibrationPattern(NotificationHelper.VIBRATE_PATTERN);
                        }
                        if (!canShowLights || !replace) {
                            channel.enableLights(false);
                        } else {
                            channel.enableLights(true);
                            // Channel colours are the RGB forms of lightColor: 255 is 0x0000FF
                            // blue, 16711680 is 0xFF0000 red and 65280 is 0x00FF00 green.
                            if (lightColor == -16776961) channel.setLightColor(255);
                            else if (lightColor == -65536) channel.setLightColor(16711680);
                            else if (lightColor == -16711936) channel.setLightColor(65280);
                            else channel.setLightColor(255);
                        }
                        channelManager.createNotificationChannel(channel);
                    }
                    existingNotif = new NotificationCompat.Builder(ctx, selectedChannel)
                            .setContentTitle(contentTitle)
                            .setSmallIcon(smallIcon)
                            .setTicker(contentTitle)
                            .setSubText(fullText)
                            .setGroup("TDM_DOWNLOADS")
                            .setStyle(NotificationHelper.inboxStyle)
                            .setWhen(when)
                            .build();
                    // Builder flags and defaults are cleared so that exactly one of
                    // FLAG_AUTO_CANCEL or FLAG_NO_CLEAR applies, plus FLAG_ONLY_ALERT_ONCE when
                    // insistent.
                    existingNotif.flags = 0;
                    existingNotif.defaults = 0;
                    existingNotif.visibility = visibility;
                    if (dismissable) {
                        existingNotif.flags = Notification.FLAG_AUTO_CANCEL;
                    } else {
                        existingNotif.flags = Notification.FLAG_NO_CLEAR;
                    }
                    existingNotif.tickerText = fullText;
                    // The custom row and the tap intent are attached only when remoteViews exists;
                    // otherwise the notification has no content intent.
                    if (views != null) {
                        existingNotif.contentView = views;
                        existingNotif.contentIntent = contentIntent;
                    }
                    if (insistent) {
                        existingNotif.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                    }
                }
                // A failure in notify is swallowed, and the cache below is still updated.
                try {
                    manager.notify(id, existingNotif);
                } catch (Exception ignored) {}

                // Keeping the cache only after silent posts means the post after an alert always
                // builds a new notification.
                this.notification = (canPlaySound || canVibrate || canShowLights) ? null : existingNotif;
            }
        }
    }

    /**
     * Does nothing when DownloadManager.countByState returns non-zero. Otherwise it needs an
     * interactive screen, a started download with bytes written, custom rows on, notifPref on, and
     * a row already built by showNotification. Size and status text are read here and applied
     * later when MainThread.post2 runs the NotificationUpdater.
     */
    public final void postStartedNotification() {
        if (DownloadManager.countByState(download.stateChangeCount, 2, AppConfig.maxCount) != 0) {
            return;
        }
        if (ScreenStateReceiver.isScreenInteractive(OkyApplication.instance)
                && download.status.state == 3
                && download.progress.bytesDone > 0
                && ActivityRegistry.showRemoteViews
                && ((PreferenceReader) Settings2.settings).getBoolean("notifPref", true)
                && remoteViews != null) {
            // Title prefix for the repost: the download verb plus the started word, e.g. verb + "
            // " + started + ": ".
            String str = OkyApplication.instance.getString(R.string.DownloadVerb) + " " + OkyApplication.instance.getString(R.string.started) + ": ";
            String currentSize = download.getProgressText();
            if (ActivityRegistry.thumbnailsEnabled) {
                ((PreferenceReader) Settings2.settings).getBoolean("enableThumbnailsNotifPref", false);
            }

            Bitmap thumbnail = null;
            if (download.status.state == 5 && FileUtils.isImage(download.request.fileName)) {
                thumbnail = IconHelper.blankIcon.loadFromDisk(download.request.getFilePath(), true);
                if (thumbnail != null) {
                    thumbnail = FileActions.scaleBitmap(thumbnail);
                }
            }

            MainThread.post2(new NotificationUpdater(this, currentSize, DownloadUi.buildDownloadStatus(download), thumbnail, str));
        }
    }
}
