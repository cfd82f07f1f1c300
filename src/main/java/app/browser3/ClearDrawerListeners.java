/*
 * Resets the drawer and navigation view found in the activity. It passes null to addDrawerListener
 * and to the item-selected listener, drops the icon tint so icons keep their own colors, and hides
 * the navigation menu's scrollbar. Each view is looked up by id and skipped if absent.
 */
package app.browser3;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.soltevo.android.tdmpro.R;

public final class ClearDrawerListeners implements Runnable
{
    public final BrowserActivity activity;

    public ClearDrawerListeners(BrowserActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        BrowserActivity child = this.activity;
        DrawerLayout drawer = (DrawerLayout) child.findViewById(R.id.drawer_layout);
        if(drawer != null)
        {
            drawer.addDrawerListener(null);
        }
        NavigationView navigationView = (NavigationView) child.findViewById(R.id.nav_view);
        if(navigationView != null)
        {
            navigationView.setItemIconTintList(null);
            // Assumes the navigation view's first child is its menu list; a different child type
            // throws ClassCastException.
            NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
            if(navigationMenuView != null)
            {
                navigationMenuView.setVerticalScrollBarEnabled(false);
            }
            navigationView.setNavigationItemSelectedListener(null);
        }
    }
}
