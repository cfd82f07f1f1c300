package toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Holds a toast's text, context, duration and gravity and shows it when run; ToastHelper posts it
 * to the main thread.
 */
public final class ToastTask implements Runnable {
    public final String message;

    public final Context context;

    public final int duration;

    public final int gravity;

    public ToastTask(Context context, int duration, int gravity, String message) {
        this.context = context;
        this.message = message;
        this.duration = duration;
        this.gravity = gravity;
    }

    @Override
    public final void run() {
        // Any exception while creating or showing is swallowed, so a failed toast is simply not
        // shown.
        try {
            Toast toast = Toast.makeText(context, this.message, this.duration);
            toast.setGravity(this.gravity, 0, 0);
            toast.show();
        } catch (Exception ignored) {}
    }
}
