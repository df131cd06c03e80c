/*
 * Holds an ordered list of MenuItem objects and a light or dark flag that picks the layout and
 * background resources. Items attach to one menu when inserted. Each insertion or item change is
 * passed as a change type to the MenuController set on the menu, if one is set; while batchUpdates
 * is set, the types are OR-ed into pendingChanges instead.
 */
package com.altarel.IMP.ui.menu;

import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;

public final class Menu
{
	private boolean dark;
	private ArrayList<MenuItem> items;

	private boolean batchUpdates;
	private int pendingChanges;

	private MenuController menuController;

	public static Menu createLight()
	{
		return new Menu(false);
	}

	public static Menu createDark()
	{
		return new Menu(true);
	}

	private Menu(boolean dark)
	{
		this.dark = dark;
		this.items = new ArrayList<MenuItem>();
	}

	public final MenuItem addItem(CharSequence title, int itemId, Object data)
	{
		MenuItem menuItem = MenuItem.withTitle(title);
		menuItem.setItemId(itemId);
		menuItem.setData(data);

		appendItem(menuItem);
		
		return menuItem;
	}

	public final MenuItem addItemFromResource(int title, int itemId)
	{
		MenuItem menuItem = MenuItem.withTitleRes(title);
		menuItem.setItemId(itemId);

		appendItem(menuItem);
		
		return menuItem;
	}

	public final void appendItem(MenuItem item)
	{
		insertItem(item, this.items.size());
	}

	/**
	 * Rejects null and any item already owned by a menu, so an item belongs to one menu at a time.
	 * The position follows ArrayList.add rules, so a value below zero or above the count throws.
	 */
	public final void insertItem(MenuItem item, int position)
	{
		if (item == null) {
		   throw new NullPointerException();
		}
		
		if (item.getMenu() != null) {
			throw new IllegalArgumentException();
		}

		items.add(position, item);
		item.setMenu(this);

		// change type 1: the item list itself changed
		notifyChange(1, null);		
	}

	public final MenuItem getItem(int position)
	{
		return items.get(position);
	}

	public final int getItemCount()
	{
		return items.size();
	}
	
	public final void setController(MenuController menuController)
	{
		this.menuController = menuController;
	}

	final int getLayoutRes()
	{
		return this.dark ? R.layout.menu_view_on_dark : R.layout.menu_view_on_light;
	}

	final int getBackgroundRes()
	{
		return this.dark ? R.drawable.popover_black : R.drawable.popover_white;
	}

	final boolean isDark()
	{
		return this.dark;
	}

	final void notifyItemChanged(final MenuItem item)
	{
		// change type 2: a single item changed
		notifyChange(2, item);
	}

	/**
	 * Change types are bit values (1 and 2), so pending changes can be merged with OR. With no
	 * controller set, the change is dropped.
	 */
	final void notifyChange(int changeType, MenuItem item)
	{
		if (batchUpdates) {
			pendingChanges |= changeType;
		} else if (menuController != null) {
			menuController.onMenuChanged(this, changeType, item);
		}
	}

}
