/*
 * Dialog button listener whose kind, fixed at construction, decides what a click does. With kind 0
 * the click does nothing. With any other value the clicked dialog is dismissed.
 */
package app.ui2;

import com.soltevo.android.td.main.DownloadQueueActivity;

import android.content.DialogInterface;

public final class DismissOnClickListener
            implements DialogInterface.OnClickListener
{
    public final int kind;

    public DismissOnClickListener(int kind)
    {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (kind)
        {
            case 0 -> {}
            default -> {
                boolean needsRestart = DownloadQueueActivity.needsRestart;

                dialog.dismiss();
            }
        }
    }
}
