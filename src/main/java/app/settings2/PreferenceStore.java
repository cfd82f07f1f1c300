/*
 * Static accessors over shared app preferences plus a lazily loaded, process-wide session map.
 * prefs must be assigned before any getter runs, since each getter calls through it. loadSessions
 * reads the session file at most once per process under sessionLock and caches the resulting map
 * in sessions, which later calls return as is.
 */
package app.settings2;

import com.soltevo.android.utils.activity.OkyApplication;

import app.prefs.PreferenceReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

import config.AppConfig;
import app.store.PrefStore;
import session.SessionState;

public final class PreferenceStore {
    public static PrefStore prefs;
    public static HashMap<String, SessionState> sessions;
    public static final Object sessionLock = new Object();

    public static String getHomePage() {
        return ((PreferenceReader) prefs).getString("homePagePref", AppConfig.homeUrl);
    }

    public static int getSearchEngine() {
        String value = ((PreferenceReader) prefs).getString("searchEnginePref", "1");
        // Only "1", "2" and "3" map to engines; any other stored text yields 0.
        switch (value) {
            case "1":
                return 1;
            case "2":
                return 2;
            case "3":
                return 3;
            default:
                return 0;
        }
    }

    public static HashMap<String, SessionState> loadSessions(OkyApplication context) {
        synchronized (sessionLock) {
            HashMap<String, SessionState> existing = sessions;
            if (existing != null) {
                return existing;
            }

            HashMap<String, SessionState> result = new HashMap<>();
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = new FileInputStream(context.getFilesDir() + "/sessions.dat");
                ois = new ObjectInputStream(fis);
                result = (HashMap<String, SessionState>) ois.readObject();
            } catch (IOException | ClassNotFoundException ignored) {
            } finally {
                // ObjectInputStream.close also closes fis; fis is still closed on its own for the
                // case where the ObjectInputStream constructor failed after the file opened.
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException ignored) {
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // Cached even when empty after a failed read, so later calls never retry the file
            // during this process.
            sessions = result;
            return result;
        }
    }

    public static int getToolbarLayoutMode() {
        // parseInt throws NumberFormatException if the stored value is not a decimal integer.
        return Integer.parseInt(((PreferenceReader) prefs).getString("toolbarLayoutModePref", "1"));
    }

    public static int getUserAgent() {
        return Integer.parseInt(((PreferenceReader) prefs).getString("userAgentPref", "1"));
    }
}
