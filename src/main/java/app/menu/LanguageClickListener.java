/*
 * Starts LanguageApplyTask on a new thread with the picked position, then cancels the dialog so it
 * closes without waiting for that work.
 */
package app.menu;

import android.content.DialogInterface;

public final class LanguageClickListener implements DialogInterface.OnClickListener {
    public final LanguageDialog dialog;

    public LanguageClickListener(LanguageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        new Thread(new LanguageApplyTask(this, which)).start();
        dlg.cancel();
    }
}
