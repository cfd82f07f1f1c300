/*
 * Redraws the toolbar's tracking-protection indicator as a badge showing the size of the engine
 * view's resource counts. RememberChoiceClickListener posts it to the main thread after recording
 * a domain.
 */
package app.browser3;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;
import com.soltevo.android.tdmpro.R;

public final class TrackingIndicatorUpdater implements Runnable {
    public final MozacBrowserFragment fragment;

    public TrackingIndicatorUpdater(MozacBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        MozacBrowserFragment fragment = this.fragment;
        try {
            // Any failure, such as a missing indicator view, is swallowed and leaves the old image
            // in place.
            Bitmap badge = MozacBrowserFragment.drawCountBitmap(fragment, fragment.trackingIcon,
                    fragment.engineView.getOkyWebResources().counts.size());
            ((ImageView) fragment.browserToolbar
                    .getDisplay_2()
                    .getRootView$browser_toolbar_release()
                    .findViewById(R.id.mozac_browser_toolbar_tracking_protection_indicator))
                    .setImageBitmap(badge);
        } catch (Exception ignored) {
        }
    }
}
