/*
 * Keeps the settings window awake only when the screen-on setting is enabled. The setting is read
 * where this runs, and the window flag is added through MainThread.post2. When the setting is off,
 * nothing is changed or cleared.
 */
package app.ui;

import android.view.WindowManager;

import app.settings.Settings2;
import app.thread.MainThread;

public final class ScreenOnIfEnabledRunnable implements Runnable {
    public final SettingsActivity activity;

    public ScreenOnIfEnabledRunnable(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (Settings2.isScreenOn()) {
            MainThread.post2(
                    new Runnable() {
                        @Override
                        public void run() {
                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
            );
        }
    }
}
