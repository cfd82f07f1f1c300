/*
 * Turns a download task's flags and counters into display text, and routes drawer and menu actions
 * to the app's activities. buildDownloadStatus and buildStatusDetail read a DownloadTask2 and
 * return text pieces. The other helpers take the calling activity and start another screen,
 * finding targets through ActivityRegistry. The methods keep no state of their own; the move
 * screen gets its input through a static field on the mover activity rather than through the
 * intent.
 */
package app.download.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.soltevo.android.td.main.TurboDownloadMoverActivity;
import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.activity.OkyApplication;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;

import kotlinx.coroutines.e0_2;

import app.download.DownloadQueueManager;
import app.download.HttpConnections;
import app.download.DownloadTask2;
import app.download.StringPair;
import app.download.SpeedTracker;
import app.download.TaskState;
import app.menu.BaseActivity;
import app.prefs.PreferenceReader;
import registry.ActivityRegistry;
import app.settings.Settings2;
import app.config.AppConfig;
import app.time.TimeFormat;
import toast.ToastHelper;
import app.util2.DownloadManager;

/**
 * Helpers for the download screens: status texts, the navigation drawer and menu actions.
 */
public final class DownloadUi {

    /**
     * Download status:
     *  - name: speed or state text
     *  - value: remaining time
     * @param dt
     * @return
     */
    public static StringPair buildDownloadStatus(DownloadTask2 dt)
    {
        HashSet<String> names = HttpConnections.hosts;
        StringPair statusValues = new StringPair();
        statusValues.name="";
        statusValues.value="";
        String speed = "";

        SpeedTracker tp = dt.progress;
        TaskState tst = dt.status;

        TimeFormat.describeDuration(tp.elapsed);
        // Format 1 gives a byte size and 2 gives bits after multiplying by 8; any other setting
        // leaves speed empty, which later blanks the name.
        if (Settings2.getSpeedFormat() == 1)
            speed = DownloadManager.formatSize(2, (long)tp.speed);
        else if (Settings2.getSpeedFormat() == 2)
            speed = DownloadManager.formatBits(8 * (long)tp.speed); // speed is in bit per sec

        if (tst.resolvingHost) {
            statusValues.name="Resolving Host";
            int i=0;
            i=DownloadManager.countByState(dt.stateChangeCount, 2, AppConfig.refreshInterval);
            // The count from countByState sets how many dots follow: i = 2 gives "Resolving
            // Host..", and any value above 3 adds none.
            if (i<=3) {
                statusValues.name+="...".substring(0, i);
            }
        }
        else {
            if (speed.equals(""))
                statusValues.name = "";
            else {
                // While not resolving, the name shows speed per second only when transferring;
                // otherwise it stays empty.
                if (tst.transferring)
                    statusValues.name = (speed + "/s");
            }
        }

        // Append segment number
        int segments = dt.countActiveSegments();
        // More than one active segment adds a count, so 4 segments turn "<speed>/s" into
        // "<speed>/s (4)".
        if (segments > 1) {
            statusValues.name+=" ("+ segments +")";
        }

        String percent= "";
        DownloadManager.formatSize(2, dt.info.downloadedBytes);
        // once started and bytes remain
        if (tp.startTime>0) {
            long cLength=dt.info.downloadedBytes ;
            long dCount= tp.bytesDone;
            long temp=((cLength-dCount));
            // Remaining time shows only while downloadedBytes exceeds bytesDone. With 1000 and 400
            // the difference is 600, so the ETA text appears, or Indeterminate when
            // downloadedBytes is Long.MAX_VALUE. A difference of 0 or less leaves it empty.
            if (temp>0) {
                if (cLength== Long.MAX_VALUE)  // dynamic size unknown
                    statusValues.value=("Indeterminate");
                else
                    statusValues.value=(TimeFormat.describeDuration(tp.etaMillis));
            }
            else
                statusValues.value=("");
        }
        else {
            statusValues.value="";
        }

        percent = DownloadManager.formatSize(2, tp.bytesDone);
        // These state labels replace the whole name, dropping speed and segment count; states not
        // listed keep the text built above.
        if (tst.state == 5) {
            percent = DownloadManager.formatSize(2, dt.info.downloadedBytes);
            speed = DownloadManager.formatSize(2, dt.info.downloadedBytes);
            statusValues.name="Complete";
        }
        else if (tst.state == 4)  {
            statusValues.name = "Paused";
        }
        else if (tst.state == 6) {
            statusValues.name = "Failed";
        }
        else if (tst.state == 2) {
            statusValues.name = "Queued";
        }
        else if (tst.state == 7) {
            statusValues.name = "Canceled";
        }
        else if (tst.state == 10) {
            statusValues.name = "Canceling";
        }



        int actsegs = dt.countActiveSegments();
        // State 3 needs one of allocating, preparing or reserving, whereas states 10 and 12
        // qualify alone. Matching rows get a space and a localized word appended; the remaining
        // time is cleared except in the connecting case, which keeps it. State 10 thus reads
        // "Canceling" followed by the localized canceling text.
        if ((tst.state == 3)&&( (tst.allocating)||(tst.preparing)||(tst.reserving)) ||
                (tst.state == 10) ||
                (tst.state == 12)) {
            statusValues.name+=" ";
            if (tst.state == 10) {
                statusValues.name+=OkyApplication.instance.getString(R.string.canceling);
                statusValues.value="";
            }
            else if (tst.state == 12) {
                statusValues.name+=OkyApplication.instance.getString(R.string.Pausing);
                statusValues.value="";
            }
            else if ((tst.allocating) || (tst.reserving))
            {
                statusValues.name+=OkyApplication.instance.getString(R.string.AllocatingSpace);
                statusValues.value="";
            }
            else {
                if ((tst.state == 6) && ((PreferenceReader) Settings2.settings).getBoolean("autoReconnectFailedDownloadsPref", true) && dt.options.getPaused())
                    statusValues.name+=OkyApplication.instance.getString(R.string.Retrying);
                else
                {
                    if (actsegs==0) { //  no active segments thread, connecting or waiting
                        statusValues.name+=OkyApplication.instance.getString(R.string.Connecting);
                        int i = DownloadManager.countByState(dt.stateChangeCount, 2, AppConfig.refreshInterval);
                        if (i <= 3) {
                            statusValues.name += "...".substring(0, i);
                        }
                    }
                }
            }
        }

        // Runs last, so a failed download whose options report getPaused() true shows only the
        // localized retrying text, overwriting "Failed" and anything appended.
        if ((tst.state == 6) && dt.options.getPaused()) {
            statusValues.name= OkyApplication.instance.getString(R.string.Retrying);
        }

        return (statusValues);
    }
    /**
     * Open System Settings > Data Usage screen.
     * <ul>
     *   <li>Android 9 (API 28)+ → {@code ACTION_DATA_USAGE_SETTINGS}</li>
     *   <li>Older, or if that screen cannot be opened → main Settings screen</li>
     * </ul>
     */

    public static void openDataUsageSettings(Activity activity) {
        boolean launched = false;

        if (Build.VERSION.SDK_INT >= 28) {
            try {
                Intent intent = new Intent(Settings.ACTION_DATA_USAGE_SETTINGS);
                activity.startActivity(intent);
                // Set only after startActivity returns, so any exception from it, such as no
                // activity handling the action, leaves the fallback to run.
                launched = true;
            } catch (Exception ignored) {}
        }

        if (!launched) {
            // Fallback to main Settings screen
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            // The fallback is outside any try, so an exception here reaches the caller.
            activity.startActivity(intent);
        }
    }

    public static void moveDownloads(BaseActivity baseActivity, ArrayList CompletedDloadsSelectedList) {
        // Prevent moving downloads while other downloads are not stopped
        DownloadQueueManager dqm= DownloadQueueManager.getInstance();
        int num = dqm.countActive();
        // Any active download blocks the move, and the toast is the only result.
        if (num>0) {
            ToastHelper.showCenterLong(baseActivity,baseActivity.getString(R.string.PleaseStopAllDownloadsBeforeMoving));
            return;
        }


        // The mover activity reads its selection from this static field, so it must be set before
        // the activity starts.
        TurboDownloadMoverActivity.pendingMoves  = CompletedDloadsSelectedList;
        Intent intent = new Intent(baseActivity.getBaseContext(), TurboDownloadMoverActivity.class);
        baseActivity.startActivity(intent);
    }

    public static String buildErrorInstructions(BaseActivity baseActivity) {
        Class<?> MainActivityClass= ActivityRegistry.mainActivity;

        String helpString = baseActivity.getString(R.string.errorInstructions);
        // replaceAll takes a regex, so the brackets and dot are escaped to match the placeholder
        // literally. The replacement string also treats $ and \ specially, so the e0_2 values go
        // in unchanged only if they contain neither.
        helpString = helpString.replaceAll("\\[OkyUtilsConfig.APP_NAME\\]", e0_2.k);
        helpString = helpString.replaceAll("\\[OkyUtilsConfig.APP_SHORTNAME\\]", e0_2.j);

        return helpString;
    }

    public static String buildStatusDetail(DownloadTask2 dt) {
        Exception error = dt.status.error;
        String statusDetail;
        // A null error matches neither instanceof test and gives an empty detail; each non-empty
        // detail starts with a space.
        if (error instanceof SocketTimeoutException) {
            statusDetail = " " + OkyApplication.instance.getString(R.string.ConnectionTimedOut);
        } else if (error instanceof SocketException) {
            statusDetail = " " + OkyApplication.instance.getString(R.string.CouldNotConnect);
        } else {
            statusDetail = "";
        }

        // Screen-off is appended even to an empty detail: a timeout with screenOff gives " T - S",
        // while no error gives " - S", where T and S are the localized texts.
        if (dt.options.screenOff) {
            return statusDetail + " - " + OkyApplication.instance.getString(R.string.ScreenOff);
        }
        return statusDetail;
    }


    /** Sets the icons of the menu-button sub-menu; the exit item only gets one when
     *  {@code e0_2.A} is set. */
    public static void setMenuIcons(android.view.SubMenu SubMenu1) {
        // findItem results are used without a null check, so ids 9 and 39 to 42, and 16 when
        // e0_2.A is set, must exist in the sub-menu.
        SubMenu1.findItem(9).setIcon(R.drawable.ic_menu_help);            // Help
        SubMenu1.findItem(39).setIcon(R.drawable.ic_menu_rate);           // Rate
        SubMenu1.findItem(40).setIcon(R.drawable.ic_menu_user);
        SubMenu1.findItem(41).setIcon(R.drawable.ic_menu_document);
        SubMenu1.findItem(42).setIcon(R.drawable.ic_menu_opensource);     // Open Source information

        if (e0_2.A) {
            SubMenu1.findItem(16).setIcon(R.drawable.ic_menu_exit); // Exit application
        }
    }

    /** Handles a tap on a navigation drawer item: closes the drawer and opens the
     *  matching screen, passing unknown items on to {@code onOptionsItemSelected}. */
    public static void handleNavigationItem(BaseActivity baseActivity, MenuItem item) {
        int id = item.getItemId();
        // The layout must contain drawer_layout; the drawer closes before any action, including
        // the fallback.
        DrawerLayout drawer = (DrawerLayout) baseActivity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        if (id == R.id.nav_browser) {
            baseActivity.startActivity(new Intent(baseActivity, ActivityRegistry.webBrowserActivity));
        }
        else if (id == R.id.nav_downloads) {
            Intent intent=new Intent(baseActivity, ActivityRegistry.mainActivity);
            // REORDER_TO_FRONT brings an existing instance of the target forward instead of
            // stacking a new one; the browser entry is started without it.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            baseActivity.startActivity(intent);
        }
        else if (id == R.id.nav_history) {
            // History management
            Intent myIntent = new Intent(baseActivity, ActivityRegistry.historyActivity);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            baseActivity.startActivity(myIntent);
        } else if (id == R.id.nav_media_library) {
            Intent intent = new Intent(baseActivity, ActivityRegistry.mediaLibraryActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            baseActivity.startActivity(intent);
        } else if (id == R.id.nav_settings) {
            // Settings goes through the activity's own handler rather than an intent.
            baseActivity.onSettings();
        } else  {
            baseActivity.onOptionsItemSelected(item);
        }
    }

    /** Removes the icon tint of the side menu and checks the item at {@code idx}. */
    public static void setNavigationItemChecked(Activity activity, int idx) {
        NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        if (navigationView != null) {
            // A null tint list makes the icons draw in their own colors instead of the view's
            // tint.
            navigationView.setItemIconTintList(null);
            // idx must be below the menu's item count, as getItem throws otherwise; a missing
            // nav_view makes the call do nothing.
            navigationView.getMenu().getItem(idx).setChecked(true);
        }
    }
}
