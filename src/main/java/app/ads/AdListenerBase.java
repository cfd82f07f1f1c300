/*
 * Ad listener base that keeps its AdView in a public field and makes the open and close callbacks
 * final no-ops.
 */
package app.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public abstract class AdListenerBase extends AdListener {
    public AdView adView = null;

    public AdListenerBase(AdView adView) {
        this.adView = adView;
    }

    @Override
    public final void onAdOpened() {
    }

    @Override
    public final void onAdClosed() {
    }
}
