/*
 * Holds fixed constants for the license screen and resolves and caches the app's cache directory
 * path. It also builds the license text from a localized header and the text that EulaLoader
 * loads. All the static values, including the external storage path, are set once when the class
 * is loaded.
 */
package eula;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;

import com.soltevo.android.tdmpro.R;

import java.io.File;
import java.io.IOException;

import kotlinx.coroutines.e0_2;

import license.EulaLoader;

public final class Eula extends e0_2 {
    public static final int ACCENT_COLOR;
    public static final int EULA_RES_ID = R.raw.eula;
    public static final String EXTERNAL_STORAGE_PATH;
    public static final int PRIVACY_POLICY_RES_ID;
    public static final boolean SHOW_EULA = true;

    static {
        ACCENT_COLOR = Color.parseColor("#C04F3D59");
        PRIVACY_POLICY_RES_ID = R.raw.privacy_policy;
        EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * The first call creates the cache directory if it is missing and stores its path in e0_2.B.
     * Later calls return that stored string and ignore context.
     */
    public static String getCachePath(Context context) {
        if (e0_2.B == null) {
            File cacheDir = context.getCacheDir();
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            e0_2.B = cacheDir.toString();
        }
        return e0_2.B;
    }

    public static String buildEulaHeader(Activity activity) {
        // With no value in e0_2.k the header is empty, so only the loaded text is kept.
        if (e0_2.k != null) {
            return activity.getString(R.string.endUserLicenseAgreementFor) + " " + e0_2.k.toUpperCase() + ".\n";
        }
        return "";
    }

    public static void loadEulaText(FragmentActivity fragmentActivity) {
        try {
            // A failed load replaces the text with a fixed placeholder instead of keeping whatever
            // was stored before.
            e0_2.m = buildEulaHeader(fragmentActivity) + EulaLoader.loadEula(fragmentActivity);
        } catch (IOException unused) {
            e0_2.m = "EULA NOT FOUND";
        }
    }
}
