/*
 * Toolbar button with the menu icon. It is always visible and passes its click to
 * ViewClickListener with kind 2. Building it also brings the activity's toolbar view to the front
 * of its container.
 */
package app.browser3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.browser.ViewClickListener;
import com.soltevo.android.tbmozac.main.MozacBrowserFragment;
import com.soltevo.android.tdmpro.R;

import kotlin.jvm.functions.Function0;
import mozilla.components.concept.toolbar.Toolbar;

public final class MenuToolbarAction implements Toolbar.Action {
    public final MozacBrowserFragment fragment;

    public MenuToolbarAction(MozacBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void bind(View view) {
    }

    @Override
    public final Function0<Boolean> getVisible() {
        // Kind 0 of ActionValueSupplier always answers true.
        return new ActionValueSupplier(0);
    }

    @Override
    public final View createView(ViewGroup parent) {
        MozacBrowserFragment fragment = this.fragment;
        ImageView imageView = new ImageView(fragment.getActivity());
        imageView.setImageResource(R.drawable.ic_menu);
        imageView.setOnClickListener(new ViewClickListener(this, 2));
        // The cast requires the fragment to be hosted by a BrowserActivity; any other activity
        // type throws ClassCastException here.
        BrowserActivity activity = (BrowserActivity) fragment.getActivity();
        ViewGroup viewGroup = activity.container;
        if (viewGroup != null) {
            viewGroup.bringChildToFront(activity.toolbarView);
        }
        return imageView;
    }
}
