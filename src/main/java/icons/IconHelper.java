package icons;

import com.soltevo.android.tdmpro.R;

import app.thumbnail.ImageLoader;
import app.util.DensityUtils;
import app.preferences.Preferences;

public final class IconHelper {
    /**
     * Cached blank file icon
     */
    public static ImageLoader blankIcon;

    /**
     * Lazy and unsynchronized; concurrent first calls may each create a loader.
     */
    public static ImageLoader getBlankIcon() {
        if (blankIcon == null) {
            blankIcon = new ImageLoader(R.drawable.blank_file);
        }
        return blankIcon;
    }

    /**
     * Convenience: Returns the icon size in pixels depending on user size preference.
     */
    public static int getIconSize() {
        // 32dp is the default, used when the custom view is off or the option is outside 1-5.
        int iconSize = DensityUtils.dpToPx(32);
        if (Preferences.isThumbnailsEnabled()) {
            if (Preferences.getIconSizeOption() == 1) {
                iconSize = DensityUtils.dpToPx(24);
            } else if (Preferences.getIconSizeOption() == 2) {
                iconSize = DensityUtils.dpToPx(32);
            } else if (Preferences.getIconSizeOption() == 3) {
                iconSize = DensityUtils.dpToPx(48);
            } else if (Preferences.getIconSizeOption() == 4) {
                iconSize = DensityUtils.dpToPx(72);
            } else if (Preferences.getIconSizeOption() == 5) {
                iconSize = DensityUtils.dpToPx(96);
            }
        }
        return iconSize;
    }

    /**
     * Applies view-mode preferences to the provided ImageLoader: - Sets the cache flag on the loader options from
     * Preferences.isThumbnailsEnabled() - Sets `loader.options.maxRetries` to 3/1/2 for retry modes 1/2/3. Returns true only if
     * maxRetries was changed, false otherwise.
     */
    public static boolean applyViewMode(ImageLoader loader) {
        if (loader == null) return false;

        // Cache preference
        if (Preferences.isThumbnailsEnabled()) {
            // Cache follows the custom-view preference on every call, even when the method returns
            // false.
            if (!loader.options.cacheEnabled) {
                loader.options.cacheEnabled = true;
            }
        } else {
            if (loader.options.cacheEnabled) {
                loader.options.cacheEnabled = false;
            }
        }

        // Retry mode
        if (Preferences.getRetryMode() == 1) {
            if (loader.options.maxRetries == 3) {
                return false;
            }
            loader.options.maxRetries = 3;
        } else if (Preferences.getRetryMode() == 2) {
            if (loader.options.maxRetries == 1) {
                return false;
            }
            loader.options.maxRetries = 1;
        } else if (Preferences.getRetryMode() == 3) {
            if (loader.options.maxRetries == 2) {
                return false;
            }
            loader.options.maxRetries = 2;
        } else {
            return false;
        }
        return true;
    }
}
