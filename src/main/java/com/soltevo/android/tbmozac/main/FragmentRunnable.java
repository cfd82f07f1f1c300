/*
 * Wraps the fragment's thumbnail capture in a Runnable, so the capture can be posted or deferred
 * and then run through fragment.thumbnails.
 */
package com.soltevo.android.tbmozac.main;

public final class FragmentRunnable implements Runnable {
    public final MozacBrowserFragment fragment;

    public FragmentRunnable(MozacBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.thumbnails.captureThumbnail();
    }
}
