/*
 * Tells, per media kind, whether read access is granted. The permission checked depends on SDK
 * level 33 and is tested through ContextCompat. Documents always use the storage read permission.
 */
package permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Whether the app may read the device's images, audio, video and documents: the media
 * permissions from Android 13 on, the storage read permission before.
 */
public final class StoragePermissions {

    public static boolean isImageAllowed(Context context) {
        // On SDK 33 this checks READ_MEDIA_IMAGES; on SDK 32 it checks READ_EXTERNAL_STORAGE.
        return granted(context, Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES" : Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean isAudioAllowed(Context context) {
        return granted(context, Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_AUDIO" : Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean isVideoAllowed(Context context) {
        return granted(context, Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_VIDEO" : Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean isDocumentAllowed(Context context) {
        // This check ignores the SDK level.
        return granted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static boolean granted(Context context, String permission) {
        // The result is true only for PERMISSION_GRANTED; a denied permission gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
