/*
 * Reads the keep-screen-on setting and, when it is enabled, posts a main-thread step that adds the
 * keep-screen-on window flag to the fragment's activity. The flag is only ever added here, never
 * cleared.
 */
package app.ui;

import android.app.Activity;
import android.view.WindowManager;

import app.settings.Settings2;
import app.thread.MainThread;

public final class KeepScreenOnTask implements Runnable {
    public final SettingsFragment fragment;

    public KeepScreenOnTask(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (Settings2.isScreenOn()) {
            MainThread.post(
                    new Runnable() {
                        public void run() {
                            Activity activity = fragment.getActivity();
                            // The fragment may be detached by the time the post runs, leaving no
                            // window to flag.
                            if (activity == null) {
                                return;
                            }
                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        }
                    }
            );
        }
    }
}
