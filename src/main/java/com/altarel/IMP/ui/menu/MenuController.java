/*
 * Shows a Menu in a Popover anchored to a view and reports the outcome once to a
 * CompletionListener. showPopover inflates a panel with one view per item and routes clicks and
 * Enter or center key releases to activateItem. Activation, dismiss() and the popover's own
 * dismissal all end in complete, which notifies the listener, unbinds item views and tears down
 * the popover. While showing, the controller is registered on the menu so that item-list changes
 * rebuild the panel.
 */
package com.altarel.IMP.ui.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.altarel.IMP.ui.view.PanelLayout;
import com.altarel.IMP.ui.view.Popover;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.TagLogger;

public final class MenuController implements View.OnClickListener, View.OnKeyListener, Popover.DismissListener
{
	public interface CompletionListener
	{
		public void menuControllerDidComplete(MenuController controller, MenuItem activatedItem, int activationType);
	}

	private CompletionListener listener;
	private Menu menu;
	private Popover popover;
	private boolean completed;
	private boolean selectMiddleItem;

	private LinearLayout itemsContainer;

	public MenuController(Menu menu)
	{
		if (menu == null) {
			throw new IllegalArgumentException();
		}
	
		this.menu = menu;
	}

	/**
	 * Only this overload asks the popover to favour the middle item; the other overloads pass
	 * false and fix gravity to left and top.
	 */
	public final void show(View anchor, int x, int y, int gravity, CompletionListener listener)
	{
		showPopover(anchor, x, y, gravity, true, listener);
	}

	public final void show(View anchor, CompletionListener listener)
	{
		show(anchor, 0, 0, listener);
	}

	public final void show(View anchor, int x, int y, CompletionListener listener)
	{
		showPopover(anchor, x, y, Gravity.LEFT | Gravity.TOP, false, listener);
	}

	private void showPopover(View anchor, int x, int y, int gravity, boolean selectMiddleItem, CompletionListener listener)
	{
		if (anchor == null) {
			throw new IllegalArgumentException();
		}
		
		// A second show while the menu is visible is ignored, so the first listener stays the one
		// that gets notified.
		if (isShowing()) {
			return;
		}
		
		NotificationCenter.getInstance().postNotification("menucontroller.will.show", anchor, this);
		
		this.completed = false;
		this.selectMiddleItem = selectMiddleItem;
		this.listener = listener;

		menu.setController(this);

		Context context = anchor.getContext();

		PanelLayout popoverView = buildLayout(menu, context);
		Resources res = anchor.getResources();

		int hMargin = res.getDimensionPixelSize(R.dimen.menu_screen_h_margin);
		int vMargin = res.getDimensionPixelOffset(R.dimen.menu_screen_v_margin);
		
		this.popover = new Popover(context);
		this.popover.setAnimationStyle(R.style.animation_menu_open_close);
		this.popover.setBubbleBackground(menu.getBackgroundRes());
		this.popover.setMargins(hMargin, vMargin, hMargin, vMargin);
		this.popover.setDismissListener(this);
		this.popover.setContentView(popoverView);
		this.popover.showAtOffset(anchor, x, y, gravity, getDefaultItem());
	}
	
	/**
	 * Picks index itemCount / 2: five items give index 2, and four items also give index 2.
	 * Returns null for an empty menu or when the middle item was not requested.
	 */
	private MenuItem getDefaultItem()
	{
		MenuItem defaultItem = null;
		
		if (selectMiddleItem) 
		{
			int itemCount = menu.getItemCount();
			
			if (itemCount > 0) {
				defaultItem = menu.getItem(itemCount / 2);
			}
		}
		
		return defaultItem;
	}

	public final void dismiss()
	{
		complete(null, 1);
	}

	/**
	 * activationType is 0 when an item was activated and 1 for a dismiss. completed is set before
	 * the listener runs, so a dismiss or activation triggered from inside the callback returns
	 * early. Exceptions from the listener are logged, so teardown still happens.
	 */
	private void complete(MenuItem activatedItem, int activationType)
	{
		if (popover == null || completed) {
			return;
		}

		completed = true;
		if (listener != null) {
		   try {
		      listener.menuControllerDidComplete(this, activatedItem, activationType);
		   } catch (Exception ex) {
		      TagLogger.error("RP-Application", ex.getMessage(), ex);
			}
		}
		listener = null;

		recycleItems();
		menu.setController(null);

		View anchor = this.popover.getAnchor();
		// The dismiss listener is cleared first so that the popover's own dismissal does not call
		// back into onDismiss.
		this.popover.setDismissListener(null);
		this.popover.dismiss();
		this.popover = null;
		
		NotificationCenter.getInstance().postNotification("menucontroller.did.hide", anchor, this);
	}

	public final boolean isShowing()
	{
		return (popover != null && popover.isShowing());
	}

	/**
	 * Type 2 changes cause no rebuild here. Any other type inflates a fresh panel and rebinds
	 * every item's view to it.
	 */
	final void onMenuChanged(Menu menu, int changeType, MenuItem item)
	{
		if (isShowing()) 
		{
			// change type 2 only touches a single item; anything else rebuilds the layout
			if (changeType != 2) 
			{
				PanelLayout panel = buildLayout(this.menu, popover.getContext());
				popover.setContentView(panel);
			}
		}
	}

	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Only a key release of Enter or D-pad center on a view tagged with a MenuItem is
		// consumed. Every other event returns false, so default handling continues.
		switch (event.getAction()) 
		{
			case KeyEvent.ACTION_UP:
			{
				switch (keyCode) 
				{
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_DPAD_CENTER:
					{
						Object obj = v.getTag();
						if (obj instanceof MenuItem) {
							activateItem((MenuItem) obj);
							return true;
						}
						break;
					}
				}
			}
		}

		return false;
	}

	@Override
	public final void onClick(View v)
	{
		Object obj = v.getTag();
		if (obj instanceof MenuItem) {
			activateItem((MenuItem) obj);
		}
	}

	@Override
	public final void onDismiss()
	{
		dismiss();
	}

	/**
	 * A disabled item does nothing and leaves the menu open. A checkable item flips its checked
	 * state before completion, so the listener sees the new value.
	 */
	private void activateItem(MenuItem item)
	{
		if (!item.isEnabled()) {
			return;
		}

		if (item.isCheckable()) {
			item.setChecked(!item.isChecked());
		}

		complete(item, 0);
	}

	@SuppressLint("InflateParams")
	private PanelLayout buildLayout(Menu menu, Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);

		PanelLayout view = (PanelLayout)inflater.inflate(menu.getLayoutRes(), null);
		LinearLayout itemsContainer = (LinearLayout)view.findViewById(R.id.menu_items_container);

		int n = menu.getItemCount();
		for (int i = 0 ; i < n ; i++) {
			MenuItem item = menu.getItem(i);
			View itemView = inflater.inflate(item.getLayoutRes(), itemsContainer, false);
			item.bindView(itemView);

			itemView.setOnClickListener(this);
			itemView.setOnKeyListener(this);
			itemView.setTag(item);

			itemsContainer.addView(itemView);
		}

		this.itemsContainer = itemsContainer;

		return view;
	}

	private void recycleItems()
	{
		int n = menu.getItemCount();
		for (int i = 0 ; i < n ; i++) {
			menu.getItem(i).unbindView();
		}
	}

}
