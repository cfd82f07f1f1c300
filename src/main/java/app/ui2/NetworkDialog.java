/*
 * Shows a multi-choice dialog of every allowed network adapter type. Types with a present
 * interface are shown in bold, and types named in the saved comma-separated adapter setting start
 * checked. The checked-flag array and the allowed list go to NetworkAdapterChoiceListener, which
 * handles the toggles, and the dialog is shown before it is returned.
 */
package app.ui2;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.ResultConsumer;
import app.network2.NetworkAdapter;
import app.dialog2.DialogHelper;
import app.settings.Settings2;
import app.connectivity.NetworkInterfaces;

public final class NetworkDialog {

	// -- static dialog ----------------------------------------------------------------------
    public static AlertDialog create(final AppCompatActivity activity, final ResultConsumer consumer) {

        final ArrayList<NetworkAdapter.AdapterType> allowed = NetworkInterfaces.getAllowedTypes();
        final ArrayList<NetworkAdapter> available = NetworkInterfaces.listInterfaces();

        // Build display items (bold styling for available)
        CharSequence[] displayItems;
        boolean[] checkedItems;
        final List<CharSequence> list = new ArrayList<>();
		// One item is added per allowed type in the same order, so item index i always refers to
		// allowed.get(i); the checked flags and the listener both rely on that pairing.
		for (NetworkAdapter.AdapterType type : allowed) {
			SpannableString ss = new SpannableString(type.toString());
			for (NetworkAdapter adapter : available) {
				if (adapter.getType() == type) {
					// One present adapter of this type is enough to bold the whole label, so the
					// inner scan stops at the first match.
					ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				}
			}
            list.add(ss);
		}
        displayItems = list.toArray(new CharSequence[list.size()]);
        // Set selected flags
        checkedItems = new boolean[list.size()];
        // The saved setting is split on commas without trimming, so an entry matches only the
        // exact toString of a type; for example "A, B" checks A but not B, because the second
        // entry is " B".
        List<String> mynetAdapters = Arrays.asList(Settings2.getNetworkAdaptersList().split(","));
        for (int i = 0; i < list.size(); i++) {
            checkedItems[i] = mynetAdapters.contains(allowed.get(i).toString());
        }

        // Build the dialog
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle("Networks");
        NetworkAdapterChoiceListener listener = new NetworkAdapterChoiceListener(checkedItems, allowed, activity, consumer);
        builder.setMultiChoiceItems(displayItems, checkedItems, listener);
		AlertDialog dialog = builder.create();
		// With a null listener, OK keeps the dialog's default behaviour of dismissing it;
		// selections are handled only through the multi-choice listener.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.ok), null, null);
        DialogHelper.applyDialogSize(activity, dialog);
		dialog.show();
        return dialog;
	}
// ---------------------------------------------------------------------------------------------

}
