/*
 * Handles a network or threads choice from the download prompt, chosen by kind. Kinds 0 and 1
 * update the threads text. Any other kind stores index as the BindPolicy, warns about too few
 * interfaces, and refreshes the network label.
 */
package app.ui;

import androidx.appcompat.app.AppCompatActivity;

import com.soltevo.android.tdmpro.R;

import app.connectivity.NetworkInterfaces;
import app.network2.BindPolicy;
import app.prefs.PreferenceReader;
import app.settings.Settings2;
import app.store.PrefStore;
import app.thread.MainThread;

public final class NetworkSelectRunnable implements Runnable {
    public final DownloadPromptActivity owner; public final int index;
    public NetworkSelectRunnable(DownloadPromptActivity owner, int index, int kind) { this.kind = kind; this.owner = owner; this.index = index; }
    @Override public final void run() { switch (kind) { case 0:  { owner.updateThreadsText(index);
                return; }
            case 1:  { owner.updateThreadsText(index);
                return; }
            // index must be a valid BindPolicy ordinal, or values()[index] throws. Because the
            // ordinal equals index, index 3 is stored as "3".
            default:  { BindPolicy policy = BindPolicy.values()[index]; PrefStore store = Settings2.settings; String value = "" + policy.ordinal(); ((PreferenceReader) store).editor.putString("networkAdapterTypePref", value); ((PreferenceReader) Settings2.settings).commit();
                if(index == 2 || index == 3) { if(NetworkInterfaces.listInterfaces().size() < 2) { AppCompatActivity activity = owner.activity; String message = activity.getResources().getString(R.string.notEnoughMultiNet); MainThread.post2(new androidx.browser.trusted.d_2(activity, message, 15)); }
                    // Index 2 stops here, so its label is not refreshed. Index 3 goes on to post
                    // SettingsUpdateRunnable 17 and then the label update.
                    if(index == 2) { return;
                }
                    MainThread.post2(new SettingsUpdateRunnable(owner, 17)); }
                String name = owner.getNetworkLabel(); MainThread.post2(new TextUpdateRunnable(owner, name, 3)); } }
    }
    public final int kind;
}
