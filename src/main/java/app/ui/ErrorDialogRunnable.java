/*
 * Either refreshes the queue rows and speed text or shows an error dialog, depending on type. Type
 * 0 redraws the visible rows and puts message into the total speed view when that view exists. Any
 * other type builds a scrolling error text from message plus help instructions and shows it with
 * help, ok and settings buttons.
 */
package app.ui;

import android.text.method.ScrollingMovementMethod;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;

import app.menu.BaseActivity;
import com.soltevo.android.td.main.DownloadQueueActivity;
import app.ui2.CloseClickListener;
import app.ui2.ReloadClickListener;
import app.ui2.StartActivityClickListener;
import app.download.ui.DownloadUi;
import app.dialog2.DialogHelper;
import registry.ActivityRegistry;

public final class ErrorDialogRunnable implements Runnable {
    public final DownloadQueueActivity activity; public final String message;
    public ErrorDialogRunnable(DownloadQueueActivity activity, String message, int type) { this.type = type;
this.activity = activity; this.message = message; }
    @Override public final void run() { switch (type) { case 0:  { activity.updateVisibleRows();
                Class<?> mainActivity = ActivityRegistry.mainActivity;
                final TextView textView = activity.totalSpeedView; if(textView != null) textView.setText(message);
                return; }
            default:  { BaseActivity host = activity.hostActivity; String errorText;
                // A null or empty message leaves only the instructions. Otherwise the message and
                // a blank-line separator come first, and the instructions are appended after them.
                if(message != null && !message.equals("")) errorText = android.support.v4.media.b_2.f(message, "\n\n").append(DownloadUi.buildErrorInstructions(host)).toString();
                else errorText = DownloadUi.buildErrorInstructions(host);
                // The text view is fixed at 15 lines and scrolls, so long instructions stay inside
                // the dialog at the size DialogHelper applies. show is skipped when the host is
                // finishing, because a window cannot be shown for an activity that is closing.
                ReloadClickListener helpListener = new ReloadClickListener(host); StartActivityClickListener configListener = new StartActivityClickListener(host); CloseClickListener okListener = new CloseClickListener(); final AlertDialog dialog = new MaterialAlertDialogBuilder(host).create(); dialog.setTitle(host.getString(R.string.Error)); dialog.setCancelable(true); TextView textview = new TextView(host); textview.setText(errorText); textview.setMovementMethod(new ScrollingMovementMethod()); textview.setLines(15); LinearLayout layout = new LinearLayout(host); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); layout.setPadding(40, 40, 40, 40); layout.addView(textview, params); dialog.setView(layout); dialog.setButton(AlertDialog.BUTTON_POSITIVE, host.getString(R.string.help), helpListener); dialog.setButton(AlertDialog.BUTTON_NEGATIVE, host.getString(R.string.ok), okListener); dialog.setButton(AlertDialog.BUTTON_NEUTRAL, host.getString(R.string.settings), configListener); DialogHelper.applyDialogSize(host, dialog); if(!host.isFinishing()) dialog.show(); } }
    }
    public final int type;
}
