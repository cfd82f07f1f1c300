/*
 * Runs on each tick in a multi-choice list of network adapters. It rebuilds a comma-separated
 * string from the entries marked in checkedItems, saves it under "networkAdaptersListPref" and
 * passes it to the optional consumer. Ticking the cellular entry also shows the cellular prompt,
 * which is action 0 of PreferenceActionTask.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import app.network2.NetworkAdapter;
import app.settings.Settings2;
import app.ui.ResultConsumer;
import app.prefs.PreferenceReader;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class NetworkAdapterChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

        private final Consumer listener;
        private final boolean[] checkedItems;
        private final ArrayList selectedNames;
        private final Activity activity;

        public NetworkAdapterChoiceListener(boolean[] checkedItems, ArrayList selectedNames,
                                        AppCompatActivity activity1, ResultConsumer listener)
        {

            this.checkedItems = checkedItems;
            this.selectedNames = selectedNames;
            activity = activity1;
            this.listener = listener;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which, boolean isChecked)
        {
            // Example: checked [true, false, true] over names [A, B, C] gives "A,C", and nothing
            // checked gives "". The comma goes before every name except the first.
            String joinedString = "";
            for (int i = 0; i < checkedItems.length; i++)
            {
                if (checkedItems[i])
                {
                    if (!joinedString.equals("")) {
                        joinedString = joinedString + ",";
                    }
                    joinedString =  joinedString + selectedNames.get(i);
                }
            }
            // The comparison is by reference with the enum constant, so selectedNames holds the
            // AdapterType values themselves, and the joined text uses their toString.
            if (selectedNames.get(which) == NetworkAdapter.AdapterType.Cellular && isChecked) {
                // The prompt goes through runOnUiThread because it shows a dialog.
                activity.runOnUiThread(new PreferenceActionTask(activity, 0));
            }

            ((PreferenceReader) Settings2.settings).editor.putString("networkAdaptersListPref", joinedString);
            ((PreferenceReader) Settings2.settings).save();

            // The string is saved before the consumer sees it, so a consumer that reads the
            // preference gets the new value.
            if (listener != null) {
                // Handle the accepted result
                listener.accept(joinedString);
            }
        }

    }
