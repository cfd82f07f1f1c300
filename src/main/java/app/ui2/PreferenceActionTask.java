/*
 * Runs one of two actions chosen by actionId. Action 0 shows the enable-cellular dialog, whose
 * Settings button goes to DialogClickHandler and whose Later button has no listener. Any other
 * value builds the language list and posts the language dialog with the current language
 * preselected.
 */
package app.ui2;

import android.app.Activity;
import android.text.SpannableString;

import com.soltevo.android.tdmpro.R;

import app.dialog.DialogClickHandler;
import app.dialog2.DialogHelper;
import app.menu.LanguageDialog;
import app.thread.MainThread;
import app.locale.LocaleManager;

import java.util.ArrayList;

// preference dialog action run
public final class PreferenceActionTask implements Runnable
{

    private final int actionId;
    private final Activity activity;

    public PreferenceActionTask(Activity activity1, int i)
    {
        actionId = i;
        activity = activity1;
    }

    @Override
    public final void run()
    {
        int actionId_ = actionId;
        switch(actionId_) {
            case 0:
                DialogHelper.showConfirmDialog(activity.getString(R.string.EnableCellNetwork), new SpannableString(activity.getString(R.string.enableMobileDataOnlyAppsSummary)),
                        activity, activity.getString(R.string.settings), new DialogClickHandler(activity, 1), activity.getString(R.string.Later), null, false, -1);
                break;
            default:
                ArrayList allPossibleLocales = LocaleManager.getSupportedLanguages();
                CharSequence[] tempLangs = new CharSequence[allPossibleLocales.size()];
                // toArray fills the presized array, so tempLangs keeps one entry per supported
                // language in the order the list gives.
                tempLangs = (CharSequence[]) allPossibleLocales.toArray(tempLangs);
                // Only the first two letters are kept, so the saved locale needs at least two
                // characters. For example "pt_BR" gives "pt" and index 4.
                String lang = LocaleManager.getSavedLocale(activity).substring(0, 2);
                int curSelectedIdx = 0;
                // These indexes point into tempLangs, so they must follow the order of
                // getSupportedLanguages. Any language not listed falls back to index 0.
                if (lang.equals("en")) {
                    // English keeps index 0
                }else if (lang.equals("es")) {
                    curSelectedIdx = 1;
                }else if (lang.equals("fr")) {
                    curSelectedIdx = 2;
                }else if (lang.equals("it")) {
                    curSelectedIdx = 3;
                }else if (lang.equals("pt")) {
                    curSelectedIdx = 4;
                }
                MainThread.post2(new LanguageDialog(activity, tempLangs, curSelectedIdx));
        }
    }
}
