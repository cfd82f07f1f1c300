/*
 * Supplies a toolbar action that shows a save-file icon; its click handling and its visibility
 * come from helper objects bound to this action with codes 3 and 2.
 */
package com.soltevo.android.tbmozac.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.browser2.DeferredAction;
import app.browser.ViewClickListener;
import app.function.Observable;

import com.soltevo.android.tdmpro.R;

import mozilla.components.concept.toolbar.Toolbar;

public final class SaveFileToolbarAction implements Toolbar.Action {
    public final MozacBrowserFragment fragment;

    public SaveFileToolbarAction(MozacBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final View createView(ViewGroup parent) {
        // The view is built from the fragment's activity, so the fragment must be attached when
        // the toolbar creates it.
        ImageView iv = new ImageView(fragment.getActivity());
        iv.setBackgroundResource(R.drawable.ic_save_file3);
        iv.setOnClickListener(new ViewClickListener(this, 3));
        return iv;
    }

    @Override
    public void bind(View view) {
    }

    @Override
    public Observable<Boolean> getVisible() {
        return new DeferredAction(this, 2);
    }
}
