package app.ui2;

import android.content.DialogInterface;

/**
 * Dismisses the dialog for any button.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener
    {

        public DismissClickListener()
        {
        }

        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
        }
    }
