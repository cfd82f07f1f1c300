package app.device;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Which file previews the device can afford: images always, video, document and audio
 * previews not on a low-memory device.
 */
public final class DeviceFeatures {

    /**
     * Image previews need no memory check; the context is not read.
     */
    public static boolean supportsImagePreview(Context context) {
        return true;
    }

    public static boolean supportsVideoPreview(Context context) {
        return !isLowRam(context);
    }

    public static boolean supportsDocumentPreview(Context context) {
        return !isLowRam(context);
    }

    public static boolean supportsAudioPreview(Context context) {
        return !isLowRam(context);
    }

    private static boolean isLowRam(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager the device counts as normal-memory, so all previews stay on.
        return am != null && am.isLowRamDevice();
    }
}
