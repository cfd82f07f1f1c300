package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;

import app.prefs.FirstRunChecker;

// Clicking "Got it" stops the prompt from showing again, then opens the file
public final class OpenFileChoiceListener implements DialogInterface.OnClickListener {

    private final Activity activity;
    private final String prefKey;
    private final boolean isExternal;
    private final String path;

    public OpenFileChoiceListener(Activity activity1, String string, boolean bl) {
        activity = activity1;
        // same key that is checked before showing the prompt
        prefKey = "promptOpenFile";
        isExternal = bl;
        path = string;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        // persist "Got it" option, then open file in background
        FirstRunChecker.disablePrompt(activity, prefKey);
        // The file is opened on a new thread so the click handler returns at once.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (isExternal) {
                    app.fileops.FileActions.openFileChooser(activity, path);
                } else {
                    app.fileops.FileActions.openFile(activity, path);
                }
            }
        }).start();
    }
}
