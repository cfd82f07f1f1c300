/*
 * Groups startup and background jobs behind one Runnable whose target and keepOpen mean different
 * things for each type. Type 0 starts a VideoBuffer's playback once enough has been downloaded,
 * type 1 records a browser session's keepOpen choice in the sessions file, type 2 checks external
 * storage before posting an ActionTask for the last directory, and any other type runs app
 * startup: first-run download defaults, broadcast receivers, download resumption, ads and
 * notification-channel cleanup. The target must be of the class the chosen branch casts to, or a
 * ClassCastException follows.
 */
package app.video;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Environment;

import com.google.android.gms.ads.MobileAds;
import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.activity.OkyApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;

import app.ads.AdState;
import app.browser4.WebViewClientAccess;
import app.dialog.ActionTask;
import app.settings.Settings2;
import app.thread.MainThread;
import config.AppConfig;
import history.AppServices;
import kotlinx.coroutines.e0_2;
import app.util.UtilBase;
import app.init.AppInitializer;
import app.init2.BasicInitializer;
import app.init2.DeferredInitializer;
import app.init2.DelayedInitializer;
import mozilla.components.browser.session.Session;
import app.notification.NotificationHelper;
import app.prefs.FirstRunChecker;
import app.prefs.PreferenceReader;
import app.util2.DownloadManager;
import session.SessionState;
import app.settings2.PreferenceStore;
import toast.ToastHelper;

public final class StartupTask implements Runnable {
    /**
     * Passed to tryPlay in type 0, stored as the session state in type 1, forwarded to ActionTask
     * in type 2, and in the default branch it skips the receivers and resumption.
     */
    public final boolean keepOpen;
    public final int type;
    /**
     * A VideoBuffer, Session, Activity or Context, depending on type.
     */
    public final Object target;

    public StartupTask(Object target, int type, boolean keepOpen) {
        this.type = type;
        this.target = target;
        this.keepOpen = keepOpen;
    }

    @Override
    public final void run() {
        int type = this.type;
        switch (type) {
            case 0: {
                VideoBuffer buffer = (VideoBuffer) this.target;
                boolean keepOpen = this.keepOpen;
                // VideoBuffer.download posts this task after every chunk, so the check repeats
                // until playBuffer sets prepared; the count is compared in downloadedKb.
                if (!buffer.prepared && buffer.downloadedKb >= 134217728) {
                    try {
                        // download posts this task with keepOpen false, so a failure inside
                        // tryPlay finishes the activity.
                        buffer.tryPlay(keepOpen);
                    } catch (Exception e) {
                        ToastHelper.showCenterLong(buffer.activity, "Buffer Error: " + e);
                    }
                }
                return;
            }
            case 1: {
                Session session = (Session) this.target;
                boolean keepOpen = this.keepOpen;
                UtilBase.NamedExecutor logger = WebViewClientAccess.logger;
                List<Session> sessions = AppServices.instance.getSessionManager().getSessions();
                // PreferenceStore.loadSessions supplies the previously stored session states.
                HashMap stored = PreferenceStore.loadSessions(OkyApplication.instance);
                HashMap<String, SessionState> states = new HashMap<>();
                // Keep the stored state of sessions that are still open
                for (Session other : sessions) {
                    // Stored entries of sessions that are no longer open are dropped, and open
                    // sessions without an entry get none.
                    if (stored.containsKey(other.getId())) {
                        states.put(other.getId(), (SessionState) stored.get(other.getId()));
                    }
                }
                String id = session.getId();
                session.getId();
                // Put after the loop, so this session's new state replaces any stored entry.
                states.put(id, new SessionState(keepOpen));
                // The lock serializes writes to sessions.dat and the swap of the in-memory map.
                synchronized (PreferenceStore.sessionLock) {
                    ObjectOutputStream objectStream = null;
                    FileOutputStream fileStream = null;
                    try {
                        String path = OkyApplication.instance.getFilesDir() + "/sessions.dat";
                        fileStream = new FileOutputStream(path);
                        objectStream = new ObjectOutputStream(fileStream);
                        // The whole map is serialized, overwriting the file each time.
                        objectStream.writeObject(states);
                    } catch (IOException ignored) {
                        // a failed write still updates the in-memory states below
                    } finally {
                        // Each close is tried separately, so a failure closing one stream does not
                        // skip the other.
                        if (objectStream != null) {
                            try {
                                objectStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                        if (fileStream != null) {
                            try {
                                fileStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    PreferenceStore.sessions = states;
                }
                return;
            }
            case 2: {
                Context context = (Activity) this.target;
                // "mounted" is the value of Environment.MEDIA_MOUNTED.
                if (!"mounted".equals(Environment.getExternalStorageState())) {
                    ToastHelper.makeToast(context.getApplicationContext(), 81, 1, context.getString(R.string.sd_card_not_mounted));
                } else {
                    String lastDir = Settings2.getLastDir();
                    boolean keepOpen = this.keepOpen;
                    // keepOpen is forwarded unchanged to the ActionTask.
                    MainThread.post2(new ActionTask(context, lastDir, keepOpen, 2));
                }
                return;
            }
            default: {
                Context app = (Context) this.target;
                // Two threads unless the processor count raises it.
                int threads = 2;
                // First run: derive the download defaults from the number of processors
                if (FirstRunChecker.isChecked(app, e0_2.t)) {
                    int availableProcessors = Runtime.getRuntime().availableProcessors();
                    // With 8 processors threads becomes 4, and with 2 processors it stays 2, so
                    // the value here is 2 or 4.
                    if (availableProcessors >= 4) {
                        if (availableProcessors >= 4) {
                            threads = 4;
                        } else {
                            threads = availableProcessors;
                        }
                    }
                    boolean enabled = AppConfig.enabled;
                    if (threads >= 9) {
                        threads = 9;
                    }
                    ((PreferenceReader) Settings2.settings).editor.putInt("numDownThreadsPref", threads);
                    ((PreferenceReader) Settings2.settings).save();
                    // Reloads so that Settings2 sees the value just saved.
                    Settings2.loadNumDownThreads();
                    // 4 threads gives 4, and 2 threads gives 8.
                    int perThread = 16 / threads;
                    int concurrentDownloads = AppConfig.defaultConcurrentDownloads;
                    ((PreferenceReader) Settings2.settings).editor.putInt("numConcurrDownloadsPref", concurrentDownloads);
                    ((PreferenceReader) Settings2.settings).save();
                    Settings2.loadNumConcurrDownloads();
                    // A zero AppConfig.defaultConcurrentDownloads would throw ArithmeticException
                    // here.
                    int perDownload = 16 / concurrentDownloads;
                    AppConfig.numThreads = threads;
                    ((PreferenceReader) Settings2.settings).editor.putInt("maxSpeedDownloadPref", 1000);
                    ((PreferenceReader) Settings2.settings).save();
                }
                FirstRunChecker.markChecked(app, e0_2.t);
                boolean configEnabled = AppConfig.enabled;
                // Receivers and download resumption are skipped when keepOpen is true.
                if (!this.keepOpen) {
                    Context applicationContext = app.getApplicationContext();
                    // The static null checks register each receiver at most once per process, on
                    // the application context rather than the caller.
                    if (AppInitializer.cookieStore == null) {
                        AppInitializer.cookieStore = new DelayedInitializer();
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                        filter.addAction("android.net.wifi.STATE_CHANGE");
                        applicationContext.registerReceiver(AppInitializer.cookieStore, filter);
                    }
                    Context powerContext = app.getApplicationContext();
                    if (AppInitializer.database == null) {
                        AppInitializer.database = new BasicInitializer();
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
                        filter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
                        filter.addAction("android.intent.action.BATTERY_CHANGED");
                        powerContext.registerReceiver(AppInitializer.database, filter);
                    }
                    Context screenContext = app.getApplicationContext();
                    if (AppInitializer.settings == null) {
                        AppInitializer.settings = new DeferredInitializer();
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("android.intent.action.SCREEN_ON");
                        filter.addAction("android.intent.action.SCREEN_OFF");
                        screenContext.registerReceiver(AppInitializer.settings, filter);
                    }
                    // Resumes downloads after the receivers are in place.
                    DownloadManager.getInstance().resumeAll();
                }
                // Ads are initialized only when AdState.enabled is set.
                if (AdState.enabled) {
                    MobileAds.initialize(app);
                }
                NotificationHelper.deleteHighChannels(app);
                return;
            }
        }
    }
}
