/*
 * Maps the dialog position to a language code (1 es, 2 fr, 3 it, 4 pt, anything else en). It calls
 * setLocale only when that code differs from the saved locale's first two characters.
 */
package app.menu;

import app.locale.LocaleManager;

import java.util.Locale;

public final class LanguageApplyTask implements Runnable {
    public final LanguageClickListener clickListener;
    public final int which;

    public LanguageApplyTask(LanguageClickListener clickListener, int which) {
        this.clickListener = clickListener;
        this.which = which;
    }

    @Override
    public final void run() {
        String lang = "en";
        if (which == 1) lang = "es";
        if (which == 2) lang = "fr";
        if (which == 3) lang = "it";
        if (which == 4) lang = "pt";
        LanguageDialog d = this.clickListener.dialog;
        // Needs a saved locale string of at least two characters.
        String current = LocaleManager.getSavedLocale(d.activity).substring(0, 2);
        if (!lang.equals(current)) {
            LocaleManager.setLocale(d.activity, new Locale(lang), true);
        }
    }
}
