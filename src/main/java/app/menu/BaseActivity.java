/*
 * Base activity that builds a shared options menu and carries out its items. onPrepareOptionsMenu
 * fills the menu through populateMenu. A picked item goes from onOptionsItemSelected onto
 * executor, then through MainThread.post2, and only then is dispatched by id in handleMenuItem.
 * The executor is created in onCreate, so the menu and context callbacks rely on onCreate having
 * run. Subclasses plug in through showSettings, onSettings, getMainHandler and
 * handleActivityResult.
 */
package app.menu;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;

import app.dialog2.DialogHelper;
import app.fileops.FileActions;
import app.locale.LocaleManager;
import app.thread.MainThread;
import app.util2.DownloadManager;
import app.notification.NotificationHelper;
import app.about.AboutDialogs;
import eula.Eula;
import app.util.UtilBase;
import kotlinx.coroutines.e0_2;

import com.soltevo.android.tdmpro.R;

import java.lang.reflect.Method;

public abstract class BaseActivity extends AppCompatActivity {
    public BaseActivity hostActivity;
    /**
     * Read only when the menu is filled; when true, Settings (id 22) is added, and handleMenuItem
     * routes it to onSettings.
     */
    public boolean showSettings = false;

    /**
     * Null until onCreate; it carries the options-item hop, MenuItemTask and RefreshTask.
     */
    public UtilBase.NamedExecutor executor;
    /** Pool for a screen's own background jobs, apart from the menu tasks on executor. */
    public final UtilBase.NamedExecutor asyncRunner = new UtilBase.NamedExecutor("ActivityAsync");

    public BaseActivity() {
        LocaleManager.applyLocaleConfiguration(this, null);
        hostActivity = this;
    }

    /**
     * Calls MenuBuilder's hidden setOptionalIconsVisible(true) by reflection so that overflow
     * items show icons; any failure, such as a menu that is not a MenuBuilder, is swallowed and
     * leaves the menu unchanged.
     */
    public static void enableOptionalIcons(Menu menu) {
        try {
            Method m = MenuBuilder.class.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            m.invoke(menu, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Items go in a fixed order: optional Settings (22), Help (9), Rate (39), Share (36), Language
     * (127, no icon) and License (41). Ids 42, 40 and 16 follow, each only when e0_2.u, e0_2.v and
     * e0_2.A, respectively, are set.
     */
    public static void populateMenu(BaseActivity activity, Menu menu, boolean showSettings) {
        MenuItem item;
        if (showSettings) {
            menu.add(Menu.NONE, 22, Menu.NONE, activity.getString(R.string.settings)).setIcon(R.drawable.ic_menu_wrench);
        }
        menu.add(Menu.NONE, 9, Menu.NONE, activity.getString(R.string.help)).setIcon(R.drawable.ic_menu_help);
        menu.add(Menu.NONE, 39, Menu.NONE, activity.getString(R.string.rate_this_app)).setIcon(R.drawable.ic_menu_rate);
        menu.add(Menu.NONE, 36, Menu.NONE, activity.getString(R.string.share)).setIcon(R.drawable.ic_menu_share);
        menu.add(Menu.NONE, 127, Menu.NONE, activity.getString(R.string.Language));

        menu.add(Menu.NONE, 41, Menu.NONE, activity.getString(R.string.license)).setIcon(android.R.drawable.ic_menu_info_details);
        if (e0_2.u) {
            menu.add(Menu.NONE, 42, Menu.NONE, activity.getString(R.string.OpenSourceLicenses)).setIcon(R.drawable.ic_menu_document);
        }
        if (e0_2.v) {
            menu.add(Menu.NONE, 40, Menu.NONE, activity.getString(R.string.privacyPolicy)).setIcon(R.drawable.ic_menu_user);
        }
        int edition = Eula.edition;
        if (e0_2.A) {
            menu.add(Menu.NONE, 16, Menu.NONE, activity.getString(R.string.exit)).setIcon(android.R.drawable.ic_lock_power_off);
        }
        // Help (9) is added on every path, so size() - 1 is a valid index here; the last item's
        // title is then set back to its own value.
        item = menu.getItem(menu.size() - 1);
        item.setTitle(item.getTitle());
    }

    /**
     * Finishes the activity, cancels all notifications this app has posted, then ends the process
     * with System.exit(0).
     */
    public void exitApp() {
        hostActivity.finish();
        long[] pattern = NotificationHelper.VIBRATE_PATTERN;
        ((NotificationManager) hostActivity.getSystemService("notification")).cancelAll();
        System.exit(0);
    }

    /**
     * Null here; this value reaches showAboutDialog (id 40) and, through RefreshTask, showEula,
     * unless a subclass overrides it.
     */
    public Handler getMainHandler() {
        return null;
    }

    /**
     * Called from onActivityResult without the request code, so one override sees every result.
     */
    public void handleActivityResult(int resultCode, Intent data) {
    }

    public void startBackgroundTask() {
        ShareHelper.launchTask(hostActivity);
    }

    /**
     * Returns true at once; the action runs later, inside the Runnable passed to MainThread.post2,
     * and an id with no branch does nothing. For example, Rate (39) opens the store URL built from
     * this app's package name.
     */
    public boolean handleMenuItem(final MenuItem item) {
        MainThread.post2(new Runnable() {
            @Override
            public final void run() {
                if (item.getItemId() == 22) {
                    // settings handled by subclass
                    onSettings();
                } else if (item.getItemId() == 127) {
                    startBackgroundTask();
                } else if (item.getItemId() == 44) {
                    ShareHelper.openBrowser(hostActivity);
                } else if (item.getItemId() == 36) {
                    ShareHelper.shareApp(hostActivity);
                } else if (item.getItemId() == 9) {
                    openHelp();
                } else if (item.getItemId() == 39) {
                    Context context = hostActivity;
                    DownloadManager.openUrl(context, DownloadManager.getMarketUrl(context.getPackageName()), null, false);
                } else if (item.getItemId() == 43) {
                    DownloadManager.openUrl(BaseActivity.this, "https://appmaker.example", null, false);
                } else if (item.getItemId() == 41) {
                    // License work goes back onto executor instead of running inside the posted
                    // Runnable.
                    executor.execute(new RefreshTask(BaseActivity.this));
                } else if (item.getItemId() == 42) {
                    // With e0_2.x set, e0_2.l is shown in a plain message dialog; otherwise
                    // DialogHelper's license dialog is used.
                    if (e0_2.x) {
                        DialogHelper.showMessageDialog(hostActivity.getString(R.string.OpenSourceLicenses), e0_2.l, hostActivity);
                    } else {
                        DialogHelper.showLicenseDialog(hostActivity, hostActivity.getString(R.string.OpenSourceLicenses));
                    }
                } else if (item.getItemId() == 40) {
                    AboutDialogs.showAboutDialog(hostActivity, getMainHandler());
                } else if (item.getItemId() == 62) {
                    FileActions.uninstallApp(hostActivity);
                } else if (item.getItemId() == 16) {
                    exitApp();
                }
            }
        });
        return true;
    }

    public void openHelp() {
        DownloadManager.openUrl(hostActivity, e0_2.o, null, false);
    }

    public void onSettings() {
        // implemented by subclass
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleActivityResult(resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Context items are always consumed, and MenuItemTask passes through executor twice before
        // MenuItemTaskInner runs.
        executor.execute(new MenuItemTask(BaseActivity.this, item));
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only on API 26 with Eula.SHOW_EULA set, the decor view is marked
        // IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS (8), which keeps the whole window out of
        // autofill.
        if (Eula.SHOW_EULA && Build.VERSION.SDK_INT == 26) {
            getWindow().getDecorView().setImportantForAutofill(8);
        }
        // Set before super.onCreate, so anything the superclass triggers during creation already
        // finds them.
        executor = new UtilBase.NamedExecutor(2, "ActivityExec");
        hostActivity = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                handleMenuItem(item);
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The items are added only when the menu does not hold them yet (help, id 9, is always
        // added), so preparing the menu again adds no duplicates.
        if (menu.findItem(9) == null)
            populateMenu(hostActivity, menu, showSettings);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Empty hook; subclasses may override.
    public void refresh() {
    }
}
