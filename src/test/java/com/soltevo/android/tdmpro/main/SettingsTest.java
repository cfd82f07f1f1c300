/*
 * Robolectric tests that drive the settings screens through real activity launches, then check the
 * started intents and the values that the rest of the app reads back. Each test builds activities,
 * triggers a click or a value change, and then polls with waitFor while idling the main looper,
 * because summaries, dialogs and started screens appear only after queued main-thread work has
 * run. Pages are reached through the static SettingsActivity.preferenceFragment, so a lookup sees
 * the page that was built most recently. Static state such as AppInitializer.initialized and
 * PreferenceStore.prefs is shared across the code under test, which is why the After hook resets
 * the start-up flag.
 */
package com.soltevo.android.tdmpro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.seekbar.OkySeekBarPreference;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import app.init.AppInitializer;
import app.prefs.PreferenceReader;
import app.settings.Settings2;
import app.settings2.PreferenceStore;
import app.ui.SettingsActivity;

/**
 * The settings screens: the main list opens each page, and what is changed on a page is what the
 * engine and the browser read.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The next test starts a new app: its start-up runs again, as in a new process. */
    @After
    public void end() {
        AppInitializer.initialized = false;
    }

    /**
     * Polls the condition for up to 400 rounds. Each round advances the main looper's clock by 50
     * ms, running the tasks that are due, then checks the condition, then sleeps 50 ms of real
     * time so that background threads can progress. The worst case is about 20 s of real sleep
     * before the test fails.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            // The check comes after idling, so even a condition that is already true costs one
            // idle round.
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        // Reached only when every round has ended without the condition holding; the message names
        // what was awaited.
        fail("timed out waiting for " + what);
    }

    /**
     * The lambda cannot assign a local variable, so the intent is captured in a one-element array.
     * getNextStartedActivity removes the intent from the shadow's queue, so each call consumes one
     * started screen, and a later call waits for the next one.
     */
    static Intent nextStarted(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor("a started screen", () -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The "xml_res" extra chooses which preference XML the generic page shows. It is the same
     * extra the main list puts on its intents, as mainListOpensEachPage checks.
     */
    static TDMSettingsActivity openPage(int xml) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TDMSettingsActivity.class).putExtra("xml_res", xml);
        TDMSettingsActivity page = Robolectric.buildActivity(TDMSettingsActivity.class, intent).setup().get();
        // setup() runs the create-to-resume steps; idling then runs work posted during them before
        // the caller inspects the page.
        ShadowLooper.idleMainLooper();
        return page;
    }

    @Test
    public void mainListOpensEachPage() throws Exception {
        TDMSettingsMainActivity main = Robolectric.buildActivity(TDMSettingsMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Clicking a category row must start the generic page, with the row's XML in "xml_res" and
        // the row's own key in "prefcat".
        main.preferences.findPreference("speedOptPrefCat").performClick();
        Intent started = nextStarted(main);
        assertEquals(TDMSettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(R.xml.settings_speedopt, started.getIntExtra("xml_res", 0));
        assertEquals("speedOptPrefCat", started.getStringExtra("prefcat"));

        // The page is built from the exact intent that was captured, so its extras are the ones
        // under test.
        TDMSettingsActivity page = Robolectric.buildActivity(TDMSettingsActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(SettingsActivity.preferenceFragment.findPreference("numDownThreadsPref") instanceof OkySeekBarPreference);
        assertNotNull(SettingsActivity.preferenceFragment.findPreference("maxSpeedDownloadPref"));

        // The browser row opens its own screen.
        main.preferences.findPreference("webbrowserPrefCat").performClick();
        // The speed page's intent was already consumed, so this call returns only the browser
        // row's start.
        started = nextStarted(main);
        assertEquals(TDMBrowserSettingsActivity.class.getName(), started.getComponent().getClassName());
        TDMBrowserSettingsActivity browser = Robolectric.buildActivity(TDMBrowserSettingsActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        // The browser screen exposes its fragment as an instance field, unlike the static field
        // the generic page uses.
        assertNotNull(browser.settingsFragment.findPreference("userAgentPref"));
    }

    @Test
    public void connectionsReachTheEngine() throws Exception {
        openPage(R.xml.settings_speedopt);
        OkySeekBarPreference threads = SettingsActivity.preferenceFragment.findPreference("numDownThreadsPref");
        // setValue writes through to Settings2 at once, so the value is asserted directly. The
        // summary updates later, so it is awaited.
        threads.setValue(6);
        assertEquals(6, Settings2.getNumDownThreads());
        // With 6 the summary starts with "6 " and the plural word. With 1 it starts with "1 ", the
        // singular word and a period.
        waitFor("the plural summary", () -> threads.getSummary().toString().startsWith("6 " + threads.getContext().getString(R.string.ConnectionsPlural)));
        threads.setValue(1);
        assertEquals(1, Settings2.getNumDownThreads());
        waitFor("the singular summary", () -> threads.getSummary().toString().startsWith("1 " + threads.getContext().getString(R.string.ConnectionSingular) + "."));
    }

    @Test
    public void seekBarsStayInTheirBounds() throws Exception {
        openPage(R.xml.settings_speedopt);
        OkySeekBarPreference threads = SettingsActivity.preferenceFragment.findPreference("numDownThreadsPref");
        // The thread count is clamped to the range 1 to 9: 0 becomes 1 and 20 becomes 9. The
        // clamped value, not the requested one, is what Settings2 stores.
        threads.setValue(0);
        assertEquals(1, threads.getValue());
        threads.setValue(20);
        assertEquals(9, threads.getValue());
        assertEquals(9, Settings2.getNumDownThreads());
        OkySeekBarPreference downloads = SettingsActivity.preferenceFragment.findPreference("numConcurrDownloadsPref");
        // The concurrent-download count stops at 4, so asking for 10 stores 4.
        downloads.setValue(10);
        assertEquals(4, Settings2.getNumConcurrDownloads());
        OkySeekBarPreference speed = SettingsActivity.preferenceFragment.findPreference("maxSpeedDownloadPref");
        // The speed limit is clamped to the range 0 to 1000: 5000 becomes 1000 and -3 becomes 0.
        speed.setValue(5000);
        assertEquals(1000, speed.getValue());
        speed.setValue(-3);
        assertEquals(0, speed.getValue());
    }

    @Test
    public void retriesSummarySingularAndPlural() throws Exception {
        openPage(R.xml.settings_autoretry);
        ListPreference trials = SettingsActivity.preferenceFragment.findPreference("autoRetryTrialsPref");
        String plural = trials.getContext().getString(R.string.TrialsPlural);
        String singular = trials.getContext().getString(R.string.TrialSingular);
        // The page opens at 5 trials, and the plural word is followed by a newline before the rest
        // of the summary. The summary is passed as the assertion message so that a failure shows
        // it.
        assertTrue(trials.getSummary().toString(), trials.getSummary().toString().startsWith("5 " + plural + "\n"));
        trials.setValue("1");
        waitFor("the singular summary", () -> trials.getSummary().toString().startsWith("1 " + singular + "\n"));
    }

    @Test
    public void homePageAndSearchEngineReachTheBrowser() throws Exception {
        TDMBrowserSettingsActivity browser = Robolectric.buildActivity(TDMBrowserSettingsActivity.class).setup().get();
        Preference home = browser.settingsFragment.findPreference("homePagePref");
        // Set as the browser menu's "set as home page" does, and the search engine before any
        // browser has opened; the open page follows the changes.
        PreferenceReader reader = (PreferenceReader) PreferenceStore.prefs;
        // Both values are put on the store's shared editor and committed together by save(),
        // bypassing the preference widget. The open page's summary and the browser service must
        // follow the saved store.
        reader.editor.putString("homePagePref", "http://127.0.0.1/start.html");
        reader.editor.putString("searchEnginePref", "2");
        reader.save();
        waitFor("the home page summary", () -> "http://127.0.0.1/start.html".equals(String.valueOf(home.getSummary())));
        // The engine is saved as the string "2" but must appear in AppServices as the int 2.
        waitFor("the search engine in the browser", () -> history.AppServices.instance.searchEngine == 2);
        assertEquals("http://127.0.0.1/start.html", PreferenceStore.getHomePage());
    }

    @Test
    public void settingsEntriesOpenTheMainList() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        TDMQueueActivity queue = Robolectric.buildActivity(TDMQueueActivity.class, launch).setup().get();
        // A non-null adapter marks the queue screen as loaded before its menu is used.
        waitFor("the queue list", () -> queue.adapter != null);
        // Selecting the menu item with id 22 must start the main settings list.
        queue.onOptionsItemSelected(new RoboMenuItem(22));
        assertEquals(TDMSettingsMainActivity.class.getName(), nextStarted(queue).getComponent().getClassName());

        // The prompt is opened with an empty "url" extra; its dialog's settings button must also
        // lead to the main list.
        TDMDownloadPromptActivity prompt = Robolectric.buildActivity(TDMDownloadPromptActivity.class, new Intent().putExtra("url", "")).setup().get();
        waitFor("the prompt", () -> prompt.dialog != null && prompt.dialog.isShowing());
        prompt.dialog.findViewById(R.id.settings).performClick();
        assertEquals(TDMSettingsMainActivity.class.getName(), nextStarted(prompt).getComponent().getClassName());
    }

    @Test
    public void selectStorageSetsTheFolderAndItsSummary() throws Exception {
        TDMSettingsActivity page = openPage(R.xml.settings_file);
        Preference folder = SettingsActivity.preferenceFragment.findPreference("showDownloadDir");
        // Clicking the folder row shows a dialog. Its positive button must start the system tree
        // picker.
        folder.performClick();
        waitFor("the storage dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent picker = nextStarted(page);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // the system picker returns the tree the user picked
        String tree = "content://com.android.externalstorage.documents/tree/primary%3ADownload";
        // The picker's reply is fed back with RESULT_OK and the tree URI as data. The full URI
        // string must become Settings2's last directory, and the row's summary must contain
        // "Download".
        Shadows.shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse(tree)));
        waitFor("the chosen folder", () -> tree.equals(Settings2.getLastDir()));
        waitFor("the folder summary", () -> String.valueOf(folder.getSummary()).contains("Download"));
    }

    @Test
    public void listSettingDialogSavesTheChosenValue() throws Exception {
        openPage(R.xml.settings_network);
        SettingsActivity.preferenceFragment.findPreference("connTimeoutIntervalPref").performClick();
        ShadowLooper.idleMainLooper();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        // Entry 5 of the timeout list reads "45 seconds". Picking position 5 must store 45000, so
        // the label's seconds are saved as milliseconds: 45 × 1000.
        assertEquals("45 seconds", String.valueOf(list.getAdapter().getItem(5)));
        list.performItemClick(null, 5, 5);
        waitFor("the saved timeout", () -> Settings2.getConnTimeoutInterval() == 45000);
    }
}
