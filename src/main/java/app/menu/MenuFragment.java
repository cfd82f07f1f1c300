/*
 * Fragment that fills its own options menu and handles the same item ids as BaseActivity. It runs
 * each action directly on the calling thread, with no executor or posting step. resetIconSpacing
 * is a separate static helper for preference screens.
 */
package app.menu;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import app.dialog2.DialogHelper;
import app.fileops.FileActions;
import app.util2.DownloadManager;
import app.notification.NotificationHelper;
import app.about.AboutDialogs;
import eula.Eula;
import license.EulaLoader;

import com.soltevo.android.tdmpro.R;

import kotlinx.coroutines.e0_2;

public class MenuFragment extends Fragment {
    /**
     * Clears reserved icon space on each top-level preference and on the direct children of each
     * top-level category; groups nested deeper are not walked. The fragment's preference screen
     * must already be set.
     */
    public static void resetIconSpacing(PreferenceFragmentCompat fragment) {
        PreferenceGroup screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            if (p instanceof PreferenceCategory) {
                PreferenceCategory cat = (PreferenceCategory) p;
                for (int j = 0; j < cat.getPreferenceCount(); j++) {
                    Preference child = cat.getPreference(j);
                    child.setIconSpaceReserved(false);
                }
            }
            // The category itself is cleared after its children, as is every other top-level
            // preference.
            p.setIconSpaceReserved(false);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * Needs the fragment to be attached, since every branch uses getActivity(); true is returned
     * for every id, handled or not.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 127) {
            ShareHelper.launchTask(getActivity());
        } else if (item.getItemId() == 44) {
            ShareHelper.openBrowser(getActivity());
        } else if (item.getItemId() == 36) {
            ShareHelper.shareApp(getActivity());
        } else if (item.getItemId() == 9) {
            DownloadManager.openUrl(getActivity(), e0_2.o, null, false);
        } else if (item.getItemId() == 39) {
            Context context = getActivity();
            DownloadManager.openUrl(context, DownloadManager.getMarketUrl(context.getPackageName()), null, false);
        } else if (item.getItemId() == 43) {
            DownloadManager.openUrl(getActivity(), "https://appmaker.example", null, false);
        } else if (item.getItemId() == 41) {
            // Same two calls as RefreshTask, but run inline and with a null handler.
            Eula.loadEulaText(getActivity());
            EulaLoader.showEula(getActivity(), null, false);
        } else if (item.getItemId() == 42) {
            if (e0_2.x) {
                DialogHelper.showMessageDialog(getActivity().getString(R.string.OpenSourceLicenses), e0_2.l, getActivity());
            } else {
                DialogHelper.showLicenseDialog(getActivity(), getActivity().getString(R.string.OpenSourceLicenses));
            }
        } else if (item.getItemId() == 40) {
            // The handler argument is null here, where BaseActivity passes getMainHandler().
            AboutDialogs.showAboutDialog(getActivity(), null);
        } else if (item.getItemId() == 62) {
            FileActions.uninstallApp(getActivity());
        } else if (item.getItemId() == 16) {
            // Same three steps as BaseActivity.exitApp: finish, cancel this app's notifications,
            // then System.exit(0).
            FragmentActivity activity = getActivity();
            activity.finish();
            long[] pattern = NotificationHelper.VIBRATE_PATTERN;
            ((NotificationManager) activity.getSystemService("notification")).cancelAll();
            System.exit(0);
        }
        return true;
    }

    /**
     * Unlike populateMenu, there is no Settings item, exit (16) is added whatever e0_2.A holds,
     * help uses the platform icon, and ids 42 and 40 share the info icon. Those two ids still
     * depend on e0_2.u and e0_2.v.
     */
    @Override
    public final void onPrepareOptionsMenu(@NonNull Menu menu) {
        menu.add(Menu.NONE, 9, Menu.NONE, getActivity().getString(R.string.help)).setIcon(android.R.drawable.ic_menu_help);
        menu.add(Menu.NONE, 39, Menu.NONE, getActivity().getString(R.string.rate_this_app)).setIcon(R.drawable.ic_menu_rate);
        menu.add(Menu.NONE, 36, Menu.NONE, getActivity().getString(R.string.share)).setIcon(R.drawable.ic_menu_share);
        menu.add(Menu.NONE, 127, Menu.NONE, getActivity().getString(R.string.Language));

        menu.add(Menu.NONE, 41, Menu.NONE, getActivity().getString(R.string.license)).setIcon(android.R.drawable.ic_menu_info_details);
        if (e0_2.u) {
            menu.add(Menu.NONE, 42, Menu.NONE, getActivity().getString(R.string.OpenSourceLicenses)).setIcon(android.R.drawable.ic_menu_info_details);
        }
        if (e0_2.v) {
            menu.add(Menu.NONE, 40, Menu.NONE, getActivity().getString(R.string.privacyPolicy)).setIcon(android.R.drawable.ic_menu_info_details);
        }
        int edition = Eula.edition;
        menu.add(Menu.NONE, 16, Menu.NONE, getActivity().getString(R.string.exit)).setIcon(android.R.drawable.ic_lock_power_off);
    }
}
