/*
 * Runs a settings screen whose preferences the hosting SettingsActivity adds for prefId.
 * onCreatePreferences stores each preference's original summary and wires click dispatchers, and
 * updateSummaries then rewrites the summaries as live value plus stored text. prefChangeListener
 * is registered in onResume and removed in onPause. Each change runs as a task on the activity's
 * executor, which can reschedule the retry alarm, clear icon cache files, refresh network rows or
 * delete notification channels, then posts a refresh to the UI thread. Network rows have their own
 * path: scheduleNetworkUpdate queues SummaryTask, which scans adapters off the UI thread and posts
 * a PreferenceUpdateRunnable.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import app.dialog.DialogTask;
import app.dialog.UrlGrabberActivity;
import app.menu.MenuFragment;
import app.network2.BindPolicy;
import app.network2.NetworkAdapter;
import app.settings.Settings2;
import app.thread.MainThread;
import app.thumbnail.ImageLoader;
import app.ui2.PreferenceActionTask;
import app.ui2.PreferenceUpdateRunnable;

import app.util2.DownloadManager;
import app.connectivity.NetworkInterfaces;
import app.notification.NotificationHelper;
import app.prefs.FirstRunChecker;
import icons.IconHelper;
import config.AppConfig;
import registry.ActivityRegistry;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.td.main.DownloadQueueActivity;
import com.soltevo.android.td.main.HistoryActivity;
import com.soltevo.android.utils.activity.OkyApplication;

import java.util.ArrayList;

public final class NetworkSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final static int placeholder = 0;

    /**
     * Original summary text of the numDownThreadsPref slider, copied in onCreatePreferences before
     * the first updateSummaries call replaces that summary. The other summary fields below work
     * the same way for their own keys. updateSummaries appends these after the live value, and a
     * field still null at that point prints as the text null.
     */
    public CharSequence numDownThreadsSummary;

    public CharSequence bufferSummary;

    public CharSequence concurrentSummary;

    /**
     * Unlike the other cached summaries, this one goes before the value, as in '<summary>: MAX'.
     */
    public CharSequence maxSpeedSummary;

    public CharSequence trialsSummary;

    public CharSequence prioSummary;

    /**
     * When true, onAttach posts a PreferenceActionRunnable of mode 2 to the main thread with a
     * delay of 1000.
     */
    public final boolean warnOnAttach;
    /**
     * Passed to SettingsActivity.addPreference in onCreatePreferences to choose the preferences
     * this screen shows.
     */
    public final int prefId;
    /**
     * This is the listener actually registered in onResume and removed in onPause. The final field
     * keeps it strongly reachable, which matters because SharedPreferences holds registered
     * listeners only weakly.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;
    @Override
    public void onSharedPreferenceChanged(SharedPreferences settings, String key) {
    }
    /**
     * Recomputes every summary from current values. Each preference is looked up by key and
     * skipped when absent, so screens built from different prefId values can share this method. It
     * is called from onCreatePreferences, onResume and onPause.
     */
    public final void updateSummaries() {
        ListPreference failedIntervalPref = findPreference(KEY_AUTORETRY_FAILED_DOWNLOAD_INTERVAL_PREF);
        if (failedIntervalPref != null) {
            // getEntry returns the label shown for the selected value. A label of 15 yields the
            // AutoRetryEvery text followed by ' 15 mins'.
            String summary = (String) failedIntervalPref.getEntry();
            failedIntervalPref.setSummary(OkyApplication.instance.getString(R.string.AutoRetryEvery) + " " + summary + " mins");
        }

        ListPreference retryIntervalPref = findPreference("autoRetryIntervalPref");
        if (retryIntervalPref != null) {
            // Uses the stored value, not its label, so the minutes shown are the raw persisted
            // string.
            CharSequence summary = retryIntervalPref.getValue();
            retryIntervalPref.setSummary(OkyApplication.instance.getString(R.string.AutoRetryEvery) + " " + summary + " mins");
        }

        SeekBarPreference threadsPref = findPreference("numDownThreadsPref");
        if (threadsPref != null) {
            Integer  val = threadsPref.getValue();
            String N = OkyApplication.instance.getString(R.string.ConnectionsPlural);
            // Only exactly 1 picks the singular word. A value of 1 gives '1 <singular>. <cached
            // summary>', while 4 gives the plural word.
            if (val.intValue() == 1) N = OkyApplication.instance.getString(R.string.ConnectionSingular);

            threadsPref.setSummary(""+val+" "+N+". "+numDownThreadsSummary);
            // Reapplied on every refresh, so the slider cannot be dragged below 1.
            threadsPref.setMin(1);
        }
        SeekBarPreference concurrentPref = findPreference("numConcurrDownloadsPref");
        if (concurrentPref != null) {
            Integer val = concurrentPref.getValue();
            String N = OkyApplication.instance.getString(R.string.DownloadsNounPlural);
            if (val.intValue() == 1) N = OkyApplication.instance.getString(R.string.DownloadNounSingular);

            concurrentPref.setSummary(""+val+" "+OkyApplication.instance.getString(R.string.Concurrent)+" "+N+". "+concurrentSummary);
            // Same minimum of 1 as the threads slider. A value of 3 renders as '3 <Concurrent>
            // <plural>. <cached summary>'.
            concurrentPref.setMin(1);
        }

        SeekBarPreference maxSpeedPref = findPreference("maxSpeedDownloadPref");
        if (maxSpeedPref != null) {
            Integer val = maxSpeedPref.getValue();
            // slider value is in thousandths of the 5 MiB/s cap
            double val2 = val.intValue() / 1000d;
            boolean debug = AppConfig.debug;
            // Worked example: 500 gives 0.5 × 5242880 = 2621440 bytes per second, which
            // DownloadManager.formatSize formats. Only 1000 yields exactly 5242880, and that case
            // shows MAX instead.
            long speed = (int) (val2 * 5242880L);
            String value = speed == 5242880L ? "MAX" : DownloadManager.formatSize(1, speed) + "/s";
            maxSpeedPref.setSummary((String) maxSpeedSummary+": "+value);
        }
        ListPreference bufferSizePref = findPreference("bufferSizePref");
        if (bufferSizePref != null) {
            String val = bufferSizePref.getValue();
            String value = val+" Bytes";
            // Only the exact string 1 gets the singular unit. A value of 4096 becomes '4096
            // Bytes', with the cached summary on the next line.
            if (val.equals("1")) value = val+" Byte";

            bufferSizePref.setSummary(value+"\n"+bufferSummary);
        }
        ListPreference trialsPref = findPreference("autoRetryTrialsPref");
        if (trialsPref != null) {
            String val = trialsPref.getValue();
            String value = val+" "+OkyApplication.instance.getString(R.string.TrialsPlural);
            // Same singular rule as the buffer size, using the localized trial words.
            if (val.equals("1")) value = val+" "+OkyApplication.instance.getString(R.string.TrialSingular);

            trialsPref.setSummary(value+"\n"+trialsSummary);
        }
        ListPreference completionPref = findPreference("completionPref");
        // The completion, icon size and thumbnail quality lists show only their selected label,
        // with no cached text.
        if (completionPref != null) {
            String summary = (String) completionPref.getEntry();
            completionPref.setSummary(summary);
        }
        ListPreference iconSizePref = findPreference("iconSizePref");
        if (iconSizePref != null) {
            String summary = (String) iconSizePref.getEntry();
            iconSizePref.setSummary(summary);
        }

        ListPreference thumbnailQualityPref = findPreference("thumbnailQualityPref");
        if (thumbnailQualityPref != null) {
            String summary = (String) thumbnailQualityPref.getEntry();
            thumbnailQualityPref.setSummary(summary);
        }


        // If a preference under prioPref or modePref is not a ListPreference, the implicit cast
        // throws. The catch then lets the background section below still run.
        try {
            ListPreference prioPref = findPreference("prioPref");
            if (prioPref != null) {
                String summary = (String) prioPref.getEntry();
                prioPref.setSummary(summary+"\n"+prioSummary);
            }
            ListPreference modePref = findPreference("modePref");
            if (modePref != null) {
                String summary = (String) modePref.getEntry();

                modePref.setSummary(summary);
            }


        } catch (Exception e) {
        }
        // The background and battery rows are filled only when the backgroundPrefCat group exists.
        // An exception anywhere in this block ends the block and leaves the remaining rows
        // unchanged.
        try {
            PreferenceGroup backgroundPrefCat = findPreference("backgroundPrefCat");
            Preference backRestrict = findPreference("showBackgroundRestriction");
            if (backRestrict != null && backgroundPrefCat != null) {
                ConnectivityManager cm = (ConnectivityManager) getSettingsActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

                backRestrict.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        SettingsActivity host = getSettingsActivity();
                        // Opens the system screen for this package's background data exemption
                        // through a package: URI. When no activity accepts that intent, the
                        // general settings screen opens instead.
                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
                            intent.setData(Uri.parse("package:" + host.getPackageName()));
                            host.startActivity(intent);
                        } catch (Exception e) {
                            host.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                        }
                        return true;
                    }
                });

                // These defaults stay in effect if getRestrictBackgroundStatus returns a value
                // that none of the three cases match.
                String status = getString(R.string.BackgroundDataIsAllowed);
                String type = getString(R.string.mobileDataAllowed);
                int rbs = cm.getRestrictBackgroundStatus();
                switch (rbs) {
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                        status = getString(R.string.BackgroundDataIsNotRestricted);
                        type = getString(R.string.mobileDataAllowed);
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                        status = getString(R.string.BackgroundDataIsAllowed);
                        type = getString(R.string.mobileDataAllowed);
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                        status = getString(R.string.BackgroundDataIsRestricted);
                        type = getString(R.string.mobileDataRestricted);
                        break;
                }
                String ishndi = getString(R.string.clickHereToChangeSettings);
                // The summary has three lines: the restriction status, the mobile data state and
                // the tap hint.
                status = status + "\n"+type+"\n"+ishndi;
                CharSequence backgroundRestrictionHeader = status;

                // colorRestrictions matches English words literally and case-sensitively, so
                // localized strings that lack those words get no highlighting.
                backRestrict.setSummary(NetworkSettingsFragment.colorRestrictions(backgroundRestrictionHeader.toString()));
            }
            Preference battery = findPreference("showBatteryOptSettings");
            if (battery != null && backgroundPrefCat != null) {
                // Starts false, and stays false if the PowerManager call throws.
                boolean isNotOptimized = false;

                Context context = getSettingsActivity();


                PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                String packageName = context.getPackageName();
                try {
                    boolean isOptimized = powerManager.isIgnoringBatteryOptimizations(packageName);
                    // If isIgnoringBatteryOptimizations returns true, isNotOptimized stays false
                    // and the 'disabled' strings below are chosen. If it returns false, the
                    // 'enabled' defaults are kept.
                    isNotOptimized = !isOptimized;
                } catch (Exception ex) {}

                String status = getString(R.string.batteryOptimizationIsEnabled);
                String ishndi = getString(R.string.notOptimizedInstructions);

                if (!isNotOptimized){
                    status = getString(R.string.batteryOptimizationIsDisabled);
                    ishndi = getString(R.string.optimizedInstructions);
                }

                String t2p = getString(R.string.clickHereToChangeSettings);
                status = status + "\n"+ishndi+"\n"+t2p;
                CharSequence batteryOptimizationHeader = status;
                battery.setSummary(NetworkSettingsFragment.colorEnabledState(batteryOptimizationHeader.toString()));




                battery.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Activity host = getSettingsActivity();

                        try {
                            // Opens the system list of battery optimization exemptions. The
                            // general settings screen is the fallback when that intent fails.
                            host.startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                        } catch (Exception e) {
                            host.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                        }
                        return true;
                    }
                });
            }

            Preference sbattery = findPreference("showOtherBatterySettings");
            if (sbattery != null && backgroundPrefCat != null) {
                Activity host = getSettingsActivity();

                // If isPowerSaveMode returns true, the 'enabled' strings are kept. If it returns
                // false, or the service lookup throws, the 'disabled' ones are used.
                boolean isEnabled = false;
                try {
                    PowerManager pm = (PowerManager) host.getSystemService(Context.POWER_SERVICE);
                    isEnabled = pm.isPowerSaveMode();
                } catch (Exception ex) {
                }

                String status = OkyApplication.instance.getString(R.string.batterySaverIsEnabled);
                String ishndi = getString(R.string.notOptimizedInstructions);

                if (!isEnabled){
                    status = OkyApplication.instance.getString(R.string.batterySaverIsDisabled);
                    ishndi = getString(R.string.optimizedInstructions);
                }

                String t2p = OkyApplication.instance.getString(R.string.clickHereToChangeSettings);
                status = status + "\n"+ishndi+"\n"+t2p;
                CharSequence batteryOptimizationHeader = status;
                sbattery.setSummary(NetworkSettingsFragment.colorEnabledState(batteryOptimizationHeader.toString()));
                sbattery.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            Activity host = getSettingsActivity();

                            // success is set only after the battery saver screen starts, so the
                            // general settings screen is tried only when that first intent fails.
                            // If the fallback also throws, the outer catch swallows it and the
                            // click still counts as handled.
                            boolean success = false;
                            try {
                                host.startActivity(new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS));
                                success = true;
                            } catch (Exception e) {

                            }
                            if (!success) host.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                        } catch (Exception ex) {
                            boolean debug = AppConfig.debug;
                        }
                        return true;
                    }
                });
            }

        } catch (Exception ex) {}
    }
    /**
     * Adds a color span and a style span to matched words: the first 'Not Restricted' in white or,
     * if absent, the first 'Restricted' in light gray, then the first 'Allowed' in white either
     * way. 'Not Restricted' must be checked first because it contains 'Restricted'. For 'Data is
     * Not Restricted', checking only 'Restricted' would gray just the last word. Only the first
     * match of each word is styled.
     */
    public static SpannableStringBuilder colorRestrictions(String text) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        int indexNotRestricted = text.indexOf("Not Restricted");
        if (indexNotRestricted >= 0) {
            int color = Color.WHITE;
            int s_len = "Not Restricted".length();
            ssb.setSpan(new ForegroundColorSpan(color), indexNotRestricted, indexNotRestricted + s_len, 18);
            ssb.setSpan(new StyleSpan(1), indexNotRestricted, indexNotRestricted + s_len, 18);
        } else {
            int indexRestricted = text.indexOf("Restricted");
            if (indexRestricted >= 0)  {
                int color = Color.LTGRAY;
                int s_len = "Restricted".length();
                ssb.setSpan(new ForegroundColorSpan(color), indexRestricted, indexRestricted + s_len, 18);
                ssb.setSpan(new StyleSpan(1), indexRestricted, indexRestricted + s_len, 18);
            }
        }
        int indexAllowed = text.indexOf("Allowed");
        if (indexAllowed >= 0) {
            int index = indexAllowed;
            int color = Color.WHITE;
            int s_len = "Allowed".length();
            ssb.setSpan(new ForegroundColorSpan(color), index, index + s_len, 18);
            ssb.setSpan(new StyleSpan(1), index, index + s_len, 18);
        }
        return ssb;
    }

    /**
     * Same scheme as colorRestrictions, applied to battery text: the first 'Disabled' in white,
     * otherwise the first 'Enabled' in light gray. When both words appear, only Disabled is
     * styled.
     */
    public static SpannableStringBuilder colorEnabledState (String text) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        int indexDisabled = text.indexOf("Disabled");
        if (indexDisabled >= 0) {
            int color = Color.WHITE;
            int s_len = "Disabled".length();
            ssb.setSpan(new ForegroundColorSpan(color), indexDisabled, indexDisabled + s_len, 18);
            ssb.setSpan(new StyleSpan(1), indexDisabled, indexDisabled + s_len, 18);
        } else {
            int indexEnabled = text.indexOf("Enabled");
            if (indexEnabled >= 0)  {
                int color = Color.LTGRAY;
                int s_len = "Enabled".length();
                ssb.setSpan(new ForegroundColorSpan(color), indexEnabled, indexEnabled + s_len, 18);
                ssb.setSpan(new StyleSpan(1), indexEnabled, indexEnabled + s_len, 18);
            }
        }
        return ssb;
    }

    /**
     * Casts the host activity, so the fragment must be hosted by a SettingsActivity or this throws
     * ClassCastException. getActivity returns null while the fragment is detached, and most
     * callers here use the result without a null check.
     */
    public final SettingsActivity getSettingsActivity() {
        SettingsActivity host = (SettingsActivity) getActivity();
        return host;
    }

    public final void requestReload() {
        // Queues a PreferenceActionRunnable of mode 4 on the activity's executor instead of
        // running it on the caller's thread.
        getSettingsActivity().executor.execute(new PreferenceActionRunnable(this, 4));
    }

    /**
     * Sets the network rows for the chosen bind policy. UserDefined shows the adapter list and
     * enables both the list and mobile data rows. AnyNetwork and WifiOnly disable both, and
     * AllMultiple disables the list but enables mobile data. Any other policy changes nothing. The
     * three preferences are used without null checks in the branches that touch them.
     */
    public static void applyNetworkSummaries(NetworkSettingsFragment fragment, BindPolicy policy, String netlist, Preference customListPref, Preference typePref, Preference mobileDataPref) {
        if (policy== BindPolicy.UserDefined) {
            String netList = null;
            if (netlist == null || netlist.trim().equals("")){}
            else {
                // Splitting and rejoining on commas drops trailing empty items: 'wlan0,rmnet0,'
                // becomes 'wlan0,rmnet0', while a leading comma is kept. A lone ',' splits into
                // nothing, so, like a null or blank list, it leaves netList null and shows
                // NoNetworksAvailable.
                String[] networks = netlist.split(",");
                for (String item:networks) {
                    if (netList != null) {
                        netList += ",";
                        netList += item;

                    } else {
                        netList = item;

                    }
                }
            }
            if (netList == null) {
                customListPref.setSummary(OkyApplication.instance.getString(R.string.NoNetworksAvailable));
            } else {
                customListPref.setSummary(OkyApplication.instance.getString(R.string.Network)+": "+netList);
            }
            typePref.setSummary(OkyApplication.instance.getString(R.string.UserDefined));
            customListPref.setEnabled(true);
            mobileDataPref.setEnabled(true);

        } else if (policy == BindPolicy.AnyNetwork) {
            typePref.setSummary(OkyApplication.instance.getString(R.string.AnyNetwork));
            customListPref.setEnabled(false);
            mobileDataPref.setEnabled(false);

        } else if (policy == BindPolicy.AllMultiple) {
            typePref.setSummary(OkyApplication.instance.getString(R.string.AllMultiple));
            customListPref.setEnabled(false);
            mobileDataPref.setEnabled(true);

        } else if (policy == BindPolicy.WifiOnly) {
            typePref.setSummary(OkyApplication.instance.getString(R.string.WifiOnly));
            customListPref.setEnabled(false);
            mobileDataPref.setEnabled(false);

        }
    }

    /**
     * warnOnAttach and prefId are stored for onAttach and onCreatePreferences. The change listener
     * is built here, so one instance serves both registration and removal.
     */
    public NetworkSettingsFragment(final boolean warnOnAttach, final int prefId) {
        // Change handling runs on the executor and posts UI work back with runOnUiThread. The
        // getSettingsActivity() check covers a fragment already detached when the task runs.
        prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(final SharedPreferences sp, final String key) {
                getSettingsActivity().executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (getSettingsActivity() != null) {
                            getSettingsActivity().setCurrentDirectory(key);
                            if (key.equals("enablePrivateStoragePref")) {
                                // Toggling enablePrivateStoragePref queues another task like the
                                // one requestReload queues in onCreatePreferences.
                                requestReload();

                            } else if (key.equals("completionPref")){
                            } else if (key.equals("thumbnailQualityPref") || key.equals("iconSizePref") || key.equals("enableThumbnailsPref")) {
                                // Any of the three thumbnail keys deletes the cache files of the
                                // IconHelper.blankIcon loader. A null loader skips this step.
                                ImageLoader iconLoader = IconHelper.blankIcon;
                                if (iconLoader != null) {
                                    iconLoader.deleteCacheFiles();
                                }
                            } else if (key.equals("enableThrottlingPref")) {
                                boolean debug = AppConfig.debug;
                            } else if (key.equals("enableConnBalancerPref")) {
                                boolean debug = AppConfig.debug;
                            }

                            // This second chain runs after the first for every key. For the three
                            // auto-retry keys, the alarm is cancelled when interval retry is off
                            // and scheduled otherwise. The warning dialog appears only for the
                            // toggle and interval keys, and it goes through MainThread.post
                            // because this code runs on the executor.
                            if (key.equals("autoRetryQueueOnIntervalPref") || key.equals("autoRetryIntervalPref") || key.equals("autoRetryTriaslPref")) {
                                if (!Settings2.isAutoRetryQueueOnInterval()) {
                                    DownloadManager.getRetryScheduler().cancelAlarm();
                                } else {
                                    if (key.equals("autoRetryQueueOnIntervalPref") || key.equals("autoRetryIntervalPref")) {
                                        Context context = getSettingsActivity();
                                        String title = context.getString(R.string.autoRetryDownloadIntervalPrefTitle);
                                        String warning = context.getString(R.string.autoRetryOnIntervalWarning);
                                        new TypedValue();
                                        MainThread.post(new DialogTask(context, title, warning, 8));
                                    }
                                    DownloadManager.getRetryScheduler().scheduleAlarm();

                                }
                            } else if (key.equals("numDownThreadsPref")) {
                                int th = Settings2.getNumDownThreads();
                                Settings2.getNumConcurrDownloads();
                                boolean debug = AppConfig.debug;
                                int perThread = 16 / th;

                            } else if (key.equals("numConcurrDownloadsPref")) {
                                int cdl = Settings2.getNumConcurrDownloads();
                                Settings2.getNumDownThreads();
                                boolean debug = AppConfig.debug;
                                int perDownload = 16 / cdl;

                            } else if (key.equals("networkAdapterTypePref")) {
                                // On a network type change, the AllMultiple task, the UserDefined
                                // task and the final DialogTask are posted to the UI thread in
                                // that order. scheduleNetworkUpdate queues a SummaryTask on the
                                // executor between them.
                                BindPolicy policy = Settings2.getNetworkAdapterType();

                                Preference netlistPref = findPreference("networkAdapterTypeCustomListPref");
                                Preference mobileDataOnlyAppsPref = findPreference(NetworkSettingsFragment.KEY_mobileDataOnlyAppsPref);
                                NetworkInterfaces.listInterfaces();
                                if (policy== BindPolicy.AllMultiple) {
                                    Activity activity = getSettingsActivity();
                                    activity.runOnUiThread(new PreferenceActionTask(activity, 0));
                                }
                                scheduleNetworkUpdate();
                                if (policy== BindPolicy.UserDefined) {
                                    getSettingsActivity().runOnUiThread(new PreferenceActionRunnable(NetworkSettingsFragment.this,0));

                                }

                                getSettingsActivity().runOnUiThread(new DialogTask(policy, netlistPref, mobileDataOnlyAppsPref, 9));
                            } else if (key.equals("soundNotifPref") || key.equals("vibrationNotifPref") || key.equals("lightsNotifPref")
                            || key.equals("notificationStartedPref") || key.equals("notificationCompletedPref") || key.equals("notificationFailedPref")
                            ) {
                                // Any of these six notification keys deletes the channels through
                                // NotificationHelper. On Android, a channel's sound, vibration and
                                // lights stay fixed once the channel exists.
                                NotificationHelper.deleteHighChannels(getActivity());
                            }

                            // For every key, once both chains have run, a mode 1 refresh is posted
                            // to the UI thread and onSettingsSaved is called on the executor
                            // thread.
                            getSettingsActivity().runOnUiThread(new PreferenceActionRunnable(NetworkSettingsFragment.this,1));

                            getSettingsActivity().onSettingsSaved();
                        }
                    }
                });
            }
        };

        this.warnOnAttach = warnOnAttach;
        this.prefId = prefId;
    }

    public final void scheduleNetworkUpdate() {
        // Does nothing unless multi-network support is enabled in AppConfig. Otherwise the adapter
        // scan runs on the executor, not on the caller's thread.
        if (!AppConfig.multiNetworkEnabled) return;


        getSettingsActivity().executor.execute(new SummaryTask());
    }

    /**
     * Lists the interfaces and hands the network summaries to the UI thread.
     */
    public final class SummaryTask implements Runnable {
        public final NetworkSettingsFragment outer = NetworkSettingsFragment.this;

        /**
         * Runs on the executor. Interfaces are listed before the null check, so the scan happens
         * even on screens without the network rows. When networkAdapterTypePref or its custom list
         * row is missing, nothing is posted.
         */
        private void updateNetworkSummaries() {
            Preference typePref =  findPreference("networkAdapterTypePref");
            Preference customListPref = findPreference("networkAdapterTypeCustomListPref");
            Preference mobileDataPref = findPreference("enableMobileDataOnlyAppsPref");
            PreferenceGroup networkingCat = findPreference("networkPrefCat");

            ArrayList<NetworkAdapter> networkList = NetworkInterfaces.listInterfaces();
            if (typePref != null && customListPref != null) {
                String netList = Settings2.getNetworkAdaptersList();
                BindPolicy policy = Settings2.getNetworkAdapterType();

                NetworkInterfaces.getAllowedTypes();

                // The posted PreferenceUpdateRunnable applies the preference changes on the UI
                // thread. It receives this task, the policy, the stored list and the scanned
                // adapters.
                getSettingsActivity().runOnUiThread(new PreferenceUpdateRunnable(this, policy, netList, networkList, customListPref, typePref, mobileDataPref));

            }
        }

        @Override
        public final void run() {
            // Every exception from the scan or the lookups is dropped, so a failure leaves the
            // network rows as they were.
            try {
                updateNetworkSummaries();
            } catch (Exception ignored) {}
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // Posted with a delay of 1000, so it runs only after this attach call and the synchronous
        // fragment setup that follows have finished.
        if (warnOnAttach) {
            PreferenceActionRunnable updatePrefsAsync = new PreferenceActionRunnable(this,2);
            MainThread.postDelayed2(updatePrefsAsync, 1000);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        SettingsActivity host = getSettingsActivity();
        Object lock = FirstRunChecker.lock;
        // After this unregistration, preference changes made while paused are not handled by the
        // executor task. The summaries are still refreshed before leaving.
        if (PreferenceManager.getDefaultSharedPreferences(host) != null) {
            PreferenceManager.getDefaultSharedPreferences(getSettingsActivity()).unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        }

        updateSummaries();
    }

    @Override
    public final void onResume() {
        super.onResume();
        SettingsActivity host = getSettingsActivity();
        Object lock = FirstRunChecker.lock;
        // Registering here and then refreshing summaries picks up changes made while paused. That
        // includes the background-data and battery states after returning from the system screens
        // the click listeners open.
        if (PreferenceManager.getDefaultSharedPreferences(host) != null) {
            PreferenceManager.getDefaultSharedPreferences(getSettingsActivity()).registerOnSharedPreferenceChangeListener(prefChangeListener);
        }
        updateSummaries();
    }

    @Override
    public final void onCreatePreferences(Bundle bundle, String rootKey) {
        // The preferences must exist before anything below looks them up, since each
        // findPreference result that is null is skipped.
        getSettingsActivity().addPreference(this, prefId, rootKey);
        getSettingsActivity().refreshPreferences();
        getSettingsActivity().updateSummary();
        getSettingsActivity().addPreference(this, prefId, rootKey);
        getSettingsActivity().refreshPreferences();
        MenuFragment.resetIconSpacing(this);
        // These static flags on three other screens are set every time this screen is created.
        HistoryActivity.needsRefresh = true;
        DownloadQueueActivity.needsRestart = true;
        UrlGrabberActivity.refreshOnResume = true;
        getSettingsActivity().showSettingsDialog();
        getSettingsActivity().executor.execute(new PreferenceActionRunnable(this, 3));

        requestReload();

        Preference enableMobileDataPref = findPreference(KEY_mobileDataOnlyAppsPref);
        if (enableMobileDataPref != null) {
            // Dispatcher kind 2 opens data usage settings, kind 0 below queues a multi-network
            // check, and kind 1 queues a maintenance task.
            enableMobileDataPref.setOnPreferenceClickListener(new PreferenceClickDispatcher(this, 2));
        }


        Preference netListPref = findPreference("networkAdapterTypeCustomListPref");
        if (netListPref != null) {
            netListPref.setOnPreferenceClickListener(new PreferenceClickDispatcher(this, 0));
        }
        SeekBarPreference threadsPref = findPreference("numDownThreadsPref");
        if (threadsPref != null) {
            threadsPref.setOnPreferenceClickListener(new PreferenceClickDispatcher(this, 1));
            // The base summaries are read here, before updateSummaries below overwrites them.
            // Reading them afterwards would nest the old value, turning '4 connections. base' into
            // '4 connections. 4 connections. base' on the next refresh.
            numDownThreadsSummary = threadsPref.getSummary();
        }
        ListPreference bufferSizePref = findPreference("bufferSizePref");
        if (bufferSizePref != null) {
            CharSequence[] entries = bufferSizePref.getEntries();
            Class<?> registryClass = ActivityRegistry.mainActivity;
            bufferSizePref.setEntries(entries);
            bufferSummary = bufferSizePref.getSummary();
        }
        SeekBarPreference concurrentPref = findPreference("numConcurrDownloadsPref");
        if (concurrentPref != null) {
            concurrentSummary = concurrentPref.getSummary();
        }
        SeekBarPreference maxSpeedPref = findPreference("maxSpeedDownloadPref");
        if (maxSpeedPref != null) {
            maxSpeedSummary = maxSpeedPref.getSummary();
        }
        ListPreference trialsPref = findPreference("autoRetryTrialsPref");
        if (trialsPref != null) {
            trialsSummary = trialsPref.getSummary();
        }
        ListPreference connTimeout = findPreference("connTimeoutIntervalPref");
        if (connTimeout != null) {
            connTimeout.getSummary();
        }
        // Despite the local name, this reads prioPref, and its summary becomes prioSummary.
        ListPreference modePref = findPreference("prioPref");
        if (modePref != null) {
            prioSummary = modePref.getSummary();
        }

        // Runs once all cached summaries are set. The network scan and the
        // ScreenOnIfEnabledRunnable are then queued on the executor before onSettingsLoaded is
        // called.
        updateSummaries();
        getSettingsActivity().updateSummary();
        scheduleNetworkUpdate();
        SettingsActivity host = getSettingsActivity();
        ScreenOnIfEnabledRunnable screenOnIfEnabled = new ScreenOnIfEnabledRunnable(host);
        host.executor.execute(screenOnIfEnabled);
        getSettingsActivity().onSettingsLoaded();
    }

    private static final String KEY_AUTORETRY_FAILED_DOWNLOAD_INTERVAL_PREF = "autoRetryFailedDownloadIntervalPref";
    /**
     * Key shared by onCreatePreferences and the network type change handler.
     */
    private static final String KEY_mobileDataOnlyAppsPref = "enableMobileDataOnlyAppsPref";
}
