/*
 * Supplies the browser settings XML for the "webbrowserPrefCat" category and leaves every other
 * category to SettingsFragment; a null category throws NullPointerException.
 */
package app.tasks;

import app.ui.SettingsFragment;

import com.soltevo.android.tdmpro.R;

public final class WebBrowserPrefs extends SettingsFragment {

    @Override
    public final int getCategoryXml(final String category) {
        if (category.equals("webbrowserPrefCat")) {
            return R.xml.settings_webbrowser;
        }
        return super.getCategoryXml(category);
    }
}
