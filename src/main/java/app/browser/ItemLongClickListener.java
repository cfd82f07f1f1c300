package app.browser;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.transition.R;

import java.util.HashMap;

/**
 * Opens a popup context menu for a long-pressed list row: the activity fills the menu from the
 * row's data map, and a MenuSelectionCallback keyed to the row position handles the choice.
 */
public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final BaseListActivity activity;

    public ItemLongClickListener(BaseListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> aView, View view, int position, long id) {
        BaseListActivity self = activity;
        HashMap<String, Object> entry = (HashMap) self.adapter.getItem(position);
        MenuBuilder menu = new MenuBuilder(self);
        MenuPopupHelper popup = new MenuPopupHelper(
                self,
                menu,
                view,
                false,
                R.attr.popupMenuStyle,
                0
        );

        popup.setForceShowIcon( true );
        self.addContextMenu(menu, entry);

        menu.setCallback(new MenuSelectionCallback(self, position));
        // The popup is anchored to the activity's fixed context_menu_anchor view, replacing the
        // pressed row given to the constructor.
        popup.setAnchorView(self.findViewById(com.soltevo.android.tdmpro.R.id.context_menu_anchor));
        popup.show();
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }
} // class
