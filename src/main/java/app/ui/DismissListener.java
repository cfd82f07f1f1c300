/*
 * When the prompt dialog is dismissed, queues SettingsUpdateRunnable of kind 18 on the owner's
 * executor instead of running it on the calling thread.
 */
package app.ui;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final DownloadPromptActivity owner;
    public DismissListener(DownloadPromptActivity owner) { this.owner = owner; }
    @Override public final void onDismiss(DialogInterface dialog) { owner.executor.runTask(new SettingsUpdateRunnable(owner, 18)); }
}
