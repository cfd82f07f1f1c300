/*
 * Dialog button listener that dismisses the clicked dialog, whichever button fired.
 */
package app.ui2;

import android.content.DialogInterface;

public final class CloseClickListener
            implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
