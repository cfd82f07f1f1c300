/*
 * Shows a modal progress dialog titled "Import List" over the import task owner's activity and
 * stores it in the task's progressDialog field. It creates a dialog, so it must run on the main
 * thread.
 */
package app.browser;

import android.app.ProgressDialog;

    public final class ImportProgressRunnable implements Runnable {
        public final DomainBlockActivity.ImportTask task;

        public ImportProgressRunnable(DomainBlockActivity.ImportTask importTask) {
            this.task = importTask;
        }

        @Override // java.lang.Runnable
        public final void run() {
            DomainBlockActivity.ImportTask importTask = this.task;
            // The final true makes the dialog indeterminate: a spinner with no percentage.
            importTask.progressDialog = ProgressDialog.show(importTask.owner.hostActivity, "Import List", "Please Wait", true);
        }
    }
