/*
 * When an ad finishes loading, tags the held AdView with Boolean.TRUE, leaving a loaded marker on
 * the view itself.
 */
package app.ads;

import com.google.android.gms.ads.AdView;

import app.menu.BaseActivity;

public final class AdLoadedListener extends AdListenerBase {
    public AdLoadedListener(AdView adView, BaseActivity activity) {
        super(adView);
    }

    @Override
    public final void onAdLoaded() {
        adView.setTag(Boolean.TRUE);
    }
}
