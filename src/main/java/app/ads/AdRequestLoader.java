/*
 * Runnable that, when run, builds an AdRequest from its stored builder and starts loading it into
 * the stored AdView; any exception thrown by either step is swallowed.
 */
package app.ads;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.menu.BaseActivity;

public final class AdRequestLoader implements Runnable {
    public final AdRequest.Builder requestBuilder;
    public final View adView;

    public AdRequestLoader(BaseActivity activity, AdRequest.Builder builder, AdView view) {
        requestBuilder = builder;
        adView = view;
    }

    @Override
    public final void run() {
        try {
            AdRequest request = requestBuilder.build();
            ((AdView) adView).loadAd(request);
        } catch (Exception ignored) {
        }
    }
}
