/*
 * Opens a file path when run: the flag set calls openFileChooser, otherwise openFile, both in
 * app.fileops.FileActions. FileActions.openFile runs it on the executor.
 */
package app.ui2;

import app.menu.BaseActivity;

public final class OpenFileTask implements Runnable {

    private final boolean isExternal;
    private final BaseActivity context;
    private final String path;

    public OpenFileTask(BaseActivity baseActivity, String string, boolean bl) {
        isExternal = bl;
        context = baseActivity;
        path = string;
    }

    @Override
    public final void run() {
        if (isExternal) {
            app.fileops.FileActions.openFileChooser(context, path);
        } else {
            app.fileops.FileActions.openFile(context, path);
        }
    }
}
