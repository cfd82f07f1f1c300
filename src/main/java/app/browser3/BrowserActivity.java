package app.browser3;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;
import com.soltevo.android.tdmpro.R;

import app.browser.BaseBrowserActivity;
import history.AppServices;

/**
 * The browser screen: sets its layout, makes the components holder and, through
 * ActivityInitTask, builds the session manager off the UI thread and puts the browser fragment in
 * fragment_layout.
 */
public abstract class BrowserActivity extends BaseBrowserActivity {

    public MozacBrowserFragment browserFragment;
    /** The screen's content (the drawer's main child) and the toolbar area brought to front in it. */
    public ViewGroup container;
    public View toolbarView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the init task, so browser_container and fragment_layout exist
        // when it runs.
        setContentView(R.layout.browser_activity);
        // The components holder is made before ActivityInitTask builds the session manager on it.
        AppServices.getInstance(this);
        new ActivityInitTask(this, savedInstanceState, 0).run();
    }

    public void initViews() {
        container = (ViewGroup) findViewById(R.id.browser_container);
        // toolbarView is the fragment_layout view itself, the one the browser fragment is placed
        // in.
        toolbarView = findViewById(R.id.fragment_layout);
    }

    public void initListeners() {
    }

    @Override
    public void onDestroy() {
        // The drawer listeners are cleared before super.onDestroy, while the views still exist.
        new ClearDrawerListeners(this).run();
        super.onDestroy();
    }
}
