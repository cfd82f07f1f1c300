/*
 * Shows or dismisses the prompt dialog of a DownloadPromptActivity, depending on the mode fixed at
 * construction. Mode 0 closes host.dialog only when showDialog is true and the dialog exists and
 * is showing. Every other mode replaces host.dialog with a new PromptDialog while holding
 * host.nameLock, then shows it unless the activity is finishing.
 */
package app.ui;

import android.app.Dialog;

public final class DialogRunnable implements Runnable {
    public final int mode;
    public final DownloadPromptActivity host;
    public final boolean showDialog;

    public DialogRunnable(DownloadPromptActivity host, boolean showDialog, int mode) {
        this.mode = mode;
        this.host = host;
        this.showDialog = showDialog;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                DownloadPromptActivity host = this.host;
                if (this.showDialog) {
                    Dialog dialog = host.dialog;
                    if (dialog != null && dialog.isShowing()) {
                        host.dialog.close();
                    }
                }
                return;
            default:
                DownloadPromptActivity host2 = this.host;
                boolean showDialog= this.showDialog;
                synchronized (host2.nameLock) {
                    host2.dialog = host2.new PromptDialog(host2, showDialog);
                    if (!host2.isFinishing()) {
                        // Exceptions from show are dropped, and host.dialog still points at the
                        // new dialog afterwards.
                        try {
                            host2.dialog.show();
                        } catch (Exception ignored) {
                        }
                    }
                }
                return;
        }
    }
}
