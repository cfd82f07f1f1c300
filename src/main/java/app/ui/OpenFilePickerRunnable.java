/*
 * Opens the app's directory browser so the user can pick a folder. It starts at the last saved
 * directory and asks for write access, directory selection, shown files and MIME types.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.menu.BaseActivity;
import app.registry.ActivityRegistry;
import app.settings.Settings2;

public final class OpenFilePickerRunnable implements Runnable {
    public final Activity activity;
    public final boolean write;

    public OpenFilePickerRunnable(BaseActivity activity) {
        this.activity = activity;
        this.write = true;
    }

    @Override
    public final void run() {
        try {
            Intent i = new Intent(activity, ActivityRegistry.directoryFileManagerActivity);

            Bundle params = new Bundle();
            params.putString("lastDir", Settings2.getLastDir());
            params.putBoolean("write", write);
            params.putBoolean("fileShowing", true);
            params.putBoolean("dirSelection", true);

            params.putBoolean("enableMimeTypes", true);

            i.putExtras(params);

            // Request code 10001 identifies this result in the caller's onActivityResult. Any
            // failure to build or start the intent is dropped silently.
            activity.startActivityForResult(i, 10001);

        } catch (Exception ignored) {
        }
    }
}
