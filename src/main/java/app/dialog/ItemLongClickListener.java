/*
 * Builds and shows a popup menu for a long-pressed result: an optional Download entry, then Open
 * and Send, plus any items the activity adds. The menu is anchored at a fixed view, and the chosen
 * item is routed through MenuCallback together with the row position.
 */
package app.dialog;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

import com.soltevo.android.tdmpro.R;

import config.FeatureFlags;

import java.util.HashMap;

public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener
{
    public final UrlGrabberActivity activity;
    public ItemLongClickListener(UrlGrabberActivity activity)
    {
        this.activity=activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id)
    {
        UrlGrabberActivity _this=activity;
        final HashMap<String, Object> values=(HashMap<String, Object>)_this.resultAdapter.getItem(position);
        MenuBuilder menuBuilder =new MenuBuilder(_this);
        // The helper is created against the pressed row, but it is re-anchored below to
        // context_menu_anchor before it is shown.
        MenuPopupHelper optionsMenu = new MenuPopupHelper(_this, menuBuilder, view,false, androidx.transition.R.attr.popupMenuStyle,0);
        optionsMenu.setForceShowIcon(true);
        String fpath=(String)values.get("filepath");
        String alt_fpath=(String)values.get("altpath");
        fpath.startsWith("http");
        String filename =(String)values.get("filename");
        // Download (id 115) is left out when the feature flag hides it. Open uses id 11 and Send
        // id 36; these are the ids carried by the MenuItem that reaches onItemActionSelected.
        if (!FeatureFlags.hideDownloadOption)
        {
            menuBuilder.add(0,115, 0, _this.getResources().
                    getString(R.string.DownloadVerb)).setIcon(R.drawable.ic_save_file3);
        }

        menuBuilder.add(0,11, 0, _this.getResources().
                getString(R.string.open)).setIcon(R.drawable.ic_menu_open_blue);
        menuBuilder.add(0,36, 0, _this.getResources().
                getString(R.string.send)).setIcon(R.drawable.ic_menu_share);
        // The activity appends its own entries to the same menu before the callback is attached.
        _this.onCreateOptionsMenuItems(menuBuilder);
        menuBuilder.setCallback(new MenuCallback(_this,position));
        View mainView =_this.findViewById(R.id.context_menu_anchor);
        optionsMenu.setAnchorView(mainView);
        optionsMenu.show();
        // Returning true consumes the long press.
        return true;
    }
}
