/*
 * Reads four on/off preview options from the default shared preferences of the given context. Each
 * call fetches the preferences again, so a change the dialog stores is seen at the next call.
 */
package app.preview;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * The grabber's preview options as stored by its preview-options dialog.
 */
public final class PreviewSettings {

    /**
     * An option that was never stored counts as on.
     */
    public static boolean isImagePreviewEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableImagePreviewPref", true);
    }

    public static boolean isImageSizeEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableImageSizePref", true);
    }

    public static boolean isVideoPreviewEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableVideoPreviewPref", true);
    }

    public static boolean isVideoSizeEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableVideoSizePref", true);
    }
}
