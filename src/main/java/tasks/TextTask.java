/*
 * A Runnable whose run() posts a load of text into the browser's selected tab onto the activity's
 * UI thread, so it may be started from any thread.
 */
package tasks;

import android.app.Activity;

import java.util.HashMap;

import history.AppServices;
import mozilla.components.concept.engine.EngineSession;

/**
 * Kind 1: loads the given text (a URL) in the browser's selected tab, on the activity's UI
 * thread.
 */
public final class TextTask implements Runnable {
    public final Activity activity;
    public final String text;
    public final int kind;

    public TextTask(Activity activity, String text, int kind) {
        this.activity = activity;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // For any kind other than 1, run() does nothing.
        if (kind == 1) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Loads through AppServices' session use cases with no load flags and an empty
                    // header map.
                    AppServices.instance.getSessionUseCases().getLoadUrl().invoke(text, EngineSession.LoadUrlFlags.Companion.none(), new HashMap<String, String>());
                }
            });
        }
    }
}
