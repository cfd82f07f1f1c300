/*
 * Toolbar button that shows the block icon. It hands both its visibility test and its click to
 * helper objects built from this action and a kind number, so this class only builds the view.
 */
package app.browser3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.browser.ViewClickListener;
import app.browser2.DeferredAction;
import com.soltevo.android.tbmozac.main.MozacBrowserFragment;
import com.soltevo.android.tdmpro.R;

import kotlin.jvm.functions.Function0;
import mozilla.components.concept.toolbar.Toolbar;

public final class BlockToolbarAction implements Toolbar.Action {
    public final MozacBrowserFragment fragment;

    public BlockToolbarAction(MozacBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void bind(View view) {
    }

    @Override
    public final Function0<Boolean> getVisible() {
        // Each call returns a new DeferredAction of kind 3, and that object decides visibility.
        return new DeferredAction(this, 3);
    }

    @Override
    public final View createView(ViewGroup parent) {
        // Each call makes a fresh ImageView; the icon is set as the background, so it is stretched
        // to the view's bounds.
        View imageView = new ImageView(this.fragment.getActivity());
        imageView.setBackgroundResource(R.drawable.ic_menu_block2_toolbar_icon);
        imageView.setOnClickListener(new ViewClickListener(this, 4));
        return imageView;
    }
}
