/*
 * Keeps one process-wide chosen locale, saves it under the "locale" preference, makes it the JVM
 * default and can show a restart toast. applyLocaleConfiguration later copies that locale into a
 * context's override configuration, so setLocale must run first or the configuration comes back
 * unchanged.
 */
package app.locale;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;

import androidx.preference.PreferenceManager;

import com.soltevo.android.tdmpro.R;

import toast.ToastHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public final class LocaleManager {
    public static Locale currentLocale;

    /**
     * The order matters: setLocale maps index 0 to 4 to en, es, fr, it, pt.
     */
    public static ArrayList<String> getSupportedLanguages() {
        ArrayList<String> languages = new ArrayList<String>();
        languages.add("English");
        languages.add("Español");
        languages.add("Français");
        languages.add("Italiano");
        languages.add("Português");
        return languages;
    }

    public static String getSavedLocale(ContextWrapper uiContext) {
        Locale defaultLocale = Locale.getDefault();
        // Falls back to the JVM default's string form, such as "en_US".
        String localeString = PreferenceManager.getDefaultSharedPreferences(uiContext).getString("locale", defaultLocale.toString());
        return localeString;
    }

    public static void setLocale(ContextWrapper activity, Locale locale, boolean showMessage) {
        currentLocale = locale;
        ArrayList<String> listItems = getSupportedLanguages();

        // Keys equal values; the map serves only for containsKey.
        var languages = new LinkedHashMap<String,String>();
        for (int i=0; i<listItems.size();i++) {
            String lang_code =  i==0?"en":i==1?"es":i==2?"fr":i==3?"it":i==4?"pt":"en";
            languages.put(lang_code, lang_code);
        }
        // First two characters of the system locale, so "pt_BR" gives "pt".
        var defaultLocale = Locale.getDefault().toString().substring(0, 2);

        // A null locale saves nothing and leaves the JVM default as it was.
        if (currentLocale != null) {
            String localeToBeSaved = locale.toString();
            SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            pref.putString("locale", localeToBeSaved);
            pref.apply();
            // Sets the JVM default locale at once, so this check compares the system language
            // captured in defaultLocale above, before the change.
            Locale.setDefault(currentLocale);
            // no restart hint when switching to English from an unsupported system language
            if (!languages.containsKey(defaultLocale) && locale.toString().equals("en")) {
                // For example a "de_DE" system switching to "en" ends here with no toast.
                return;
            }
            if (showMessage)
                ToastHelper.showCenterShort(activity, activity.getString(R.string.PleaseRestartTheAppManually));
        }
    }

    public static Configuration applyLocaleConfiguration(ContextThemeWrapper context, Configuration configuration) {

        Locale locale = currentLocale;
        if (currentLocale != null) {
            // Works on a copy, so the caller's Configuration is not changed; null starts from an
            // empty one.
            configuration = configuration == null ? new Configuration() : new Configuration(configuration);
            configuration.setLocale(currentLocale);
            try {
                // Any failure is ignored and the locale-set configuration is still returned.
                context.applyOverrideConfiguration(configuration);
            } catch (Exception e) {
            }
            return configuration;
        }
        return configuration;
    }

}
