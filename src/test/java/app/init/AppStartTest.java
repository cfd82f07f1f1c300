/*
 * Robolectric tests of the app's start as the launcher opens it. They check that launching the
 * queue screen fills the registry, that the licence is asked for once and that accepting it leads
 * to the privacy notice. They also check that a language chosen from the menu applies to the next
 * screen, and that menu items open the licence and help dialogs. The helpers poll, idling the main
 * looper, because the screens and dialogs appear only after posted work runs.
 */
package app.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.tdmpro.main.TDMApplication;
import com.soltevo.android.tdmpro.main.TDMQueueActivity;
import com.soltevo.android.tdmpro.receiver.TDMServiceAlarmReceiver;
import com.soltevo.android.tdmpro.service.TDMDownloadService;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.menu.BaseActivity;
import registry.ActivityRegistry;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Polls for up to 20 seconds. Each round idles the main looper 50 ms so posted work runs, then
     * sleeps 10 ms so background threads can progress. It throws an AssertionError naming what it
     * waited for.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * setup() drives the activity through create, start and resume. The wait then covers the list
     * view and adapter, which the checks treat as possibly set after setup returns.
     */
    static TDMQueueActivity launch() throws Exception {
        ActivityController<TDMQueueActivity> c = Robolectric.buildActivity(TDMQueueActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        TDMQueueActivity a = c.setup().get();
        await("the queue list", () -> a.findViewById(R.id.queue_list) != null && a.adapter != null);
        return a;
    }

    /** The showing dialog with this title (AppCompat dialogs keep it in their title view). */
    static Dialog latestDialogTitled(String title) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest, so the most recently shown matching dialog is returned;
        // dismissed dialogs are skipped.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            // Dialogs without AppCompat's alertTitle view give null here and never match.
            android.widget.TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
            if (d.isShowing() && t != null && title.contentEquals(t.getText())) return d;
        }
        return null;
    }

    @Test
    public void firstStartFillsRegistriesAndAsksForTheEulaOnce() throws Exception {
        TDMQueueActivity queue = launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof TDMApplication);
        assertTrue(AppInitializer.initialized);
        // What the screens and the engine read is what init set.
        assertEquals(TDMQueueActivity.class, ActivityRegistry.mainActivity);
        assertEquals(TDMDownloadService.class, ActivityRegistry.downloadService);
        assertEquals(TDMServiceAlarmReceiver.class, ActivityRegistry.alarmReceiver);

        String eula = queue.getString(R.string.license);
        await("the EULA", () -> latestDialogTitled(eula) != null);
        AlertDialog dialog = (AlertDialog) latestDialogTitled(eula);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting hands on to the privacy notice.
        String privacy = queue.getString(R.string.privacyPolicy);
        await("the privacy notice", () -> latestDialogTitled(privacy) != null);

        // Clears the record of shown dialogs so the first launch's licence dialog cannot satisfy
        // the check on the second launch.
        ShadowDialog.reset();
        TDMQueueActivity again = launch();
        // Gives the second launch time to show a licence dialog if it were going to, so the null
        // check does not pass merely by looking too early.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull("the EULA is asked for once", latestDialogTitled(again.getString(R.string.license)));
    }

    @Test
    public void chosenLanguageAppliesToTheNextScreen() throws Exception {
        TDMQueueActivity queue = launch();
        assertEquals("Settings", queue.getString(R.string.settings));
        // The item with id 127 is expected to open the list titled with the Language string.
        queue.handleMenuItem(new RoboMenuItem(127));
        String title = queue.getString(R.string.Language);
        await("the language list", () -> latestDialogTitled(title) != null);
        AlertDialog dialog = (AlertDialog) latestDialogTitled(title);
        ListView list = dialog.getListView();
        // Clicks the second entry; the wait below expects it to store "es" under the "locale"
        // preference.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        await("the language saved", () -> "es".equals(androidx.preference.PreferenceManager
                .getDefaultSharedPreferences(queue).getString("locale", null)));

        // A fresh launch is needed because the choice takes effect on the next screen, which must
        // then read the Spanish "Ajustes".
        BaseActivity next = launch();
        assertEquals("Ajustes", next.getString(R.string.settings));
    }

    @Test
    public void optionsMenuShowsLicencesAndHelp() throws Exception {
        TDMQueueActivity queue = launch();
        // Id 42 opens the open-source licences. Id 9 opens the help, whose title is the app name,
        // a space and the package's version name.
        queue.handleMenuItem(new RoboMenuItem(42));
        String oss = queue.getString(R.string.OpenSourceLicenses);
        await("the open-source licences", () -> latestDialogTitled(oss) != null);
        queue.handleMenuItem(new RoboMenuItem(9));
        String help = queue.getString(R.string.app_name) + " "
                + queue.getPackageManager().getPackageInfo(queue.getPackageName(), 0).versionName;
        await("the help", () -> latestDialogTitled(help) != null);
    }
}
