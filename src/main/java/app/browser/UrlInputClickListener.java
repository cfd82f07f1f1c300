/*
 * Dialog button handler that starts a DomainBlockActivity import from the typed text. It builds a
 * new ImportTask with the field's contents, stores it on the activity in place of any earlier
 * task, and starts it with execute.
 */
package app.browser;

import android.content.DialogInterface;
import android.widget.EditText;

    public final class UrlInputClickListener implements DialogInterface.OnClickListener {
        public final DomainBlockActivity owner;
        public final EditText input;

        public UrlInputClickListener(DomainBlockActivity domainBlockActivity, EditText editText) {
            this.owner = domainBlockActivity;
            this.input = editText;
        }

        @Override // android.content.DialogInterface.OnClickListener
        public final void onClick(DialogInterface dialogInterface, int i) {
            DomainBlockActivity.ImportTask importTask;
            // The concatenation turns the Editable from the field into a plain String.
            String str = "" + this.input.getText();
            DomainBlockActivity domainBlockActivity = this.owner;
            // The qualified new is needed because ImportTask is an inner class bound to this
            // activity instance.
            domainBlockActivity.importTask = domainBlockActivity.new ImportTask(str);
            importTask = this.owner.importTask;
            importTask.execute(new Void[0]);
        }
    }
