/*
 * Adds or adjusts three menu items with ids R.id.bC, bB and by, each set never to show as an
 * action. The two add methods insert them with order values 0, 3 and 120, so they sort in that
 * sequence among other items. updateContextMenuItems either adds only the two icon items or
 * reworks items that are already present. The injected TypeRecognized is kept in a final field.
 */
package com.bridato.syncdrive.android.ui.gui.views;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.ui.R;

import javax.inject.Inject;

public class DynamicContextMenu {

    private final TypeRecognized typeRecognized;

    @Inject
    public DynamicContextMenu(TypeRecognized pTypeRecognized) {
        typeRecognized = pTypeRecognized;
    }

    /**
     * The copy item gets no icon, while the other two get R.drawable.cJ and cI.
     */
    static public void addContextMenuItems(Menu pMenu, int addTitle, int moveTitle, int copyTitle) {
        pMenu.add(ContextMenu.NONE, R.id.bC, 0, copyTitle).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        pMenu.add(ContextMenu.NONE, R.id.bB, 3, addTitle).setIcon(R.drawable.cJ)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        pMenu.add(ContextMenu.NONE, R.id.by, 120, moveTitle).setIcon(R.drawable.cI)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    /**
     * Adds exactly the same three items, ids, orders and icons as addContextMenuItems.
     */
    static public void addContextMenuItemsCompact(Menu pMenu, int addTitle, int moveTitle,
            int copyTitle) {
        pMenu.add(ContextMenu.NONE, R.id.bC, 0, copyTitle).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        pMenu.add(ContextMenu.NONE, R.id.bB, 3, addTitle).setIcon(R.drawable.cJ)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        pMenu.add(ContextMenu.NONE, R.id.by, 120, moveTitle).setIcon(R.drawable.cI)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    /**
     * When isOnList is false the three items must already be in the menu, for example from
     * addContextMenuItems, because findItem results are used directly.
     */
    static public void updateContextMenuItems(Menu pMenu, boolean isOnList, int addTitle,
            int moneTitle) {
        if (isOnList) {
            pMenu.add(ContextMenu.NONE, R.id.bB, 3, addTitle).setIcon(R.drawable.cJ)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            pMenu.add(ContextMenu.NONE, R.id.by, 120, moneTitle).setIcon(R.drawable.cI)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            // The copy item is both hidden and disabled, so it neither shows nor can be triggered.
            MenuItem copyItem = pMenu.findItem(R.id.bC);
            copyItem.setVisible(false);
            copyItem.setEnabled(false);

            // The icon is set again before the title, so an item that was added earlier ends with
            // the same icon and a new title.
            MenuItem addPItem = pMenu.findItem(com.bridato.syncdrive.android.ui.R.id.bB).setIcon(
                    com.bridato.syncdrive.android.ui.R.drawable.cJ);
            if (addPItem != null) {
                addPItem.setTitle(addTitle);
            }

            MenuItem moveItem = pMenu.findItem(com.bridato.syncdrive.android.ui.R.id.by).setIcon(
                    com.bridato.syncdrive.android.ui.R.drawable.cI);
            if (moveItem != null) {
                moveItem.setTitle(moneTitle);
            }
        }
    }

}
