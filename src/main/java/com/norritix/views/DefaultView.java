/*
 * Base for the app's content views: it holds the root View, attaches it to an optional parent, and
 * tracks the ActionMode opened for multi-select. Subclasses supply the adapter, the selected items
 * and how selection is cleared. The shared helpers build on these hooks: actionModeClose and
 * updateItems refresh the adapter when there is one, setMenuTitle turns the selection into an
 * action-mode title, and startDrag packs the selection into a drag.
 */
package com.norritix.views;

import android.content.ClipData;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.jalrorio.providers.ContentItem;

import java.util.ArrayList;

public abstract class DefaultView {
	private View view;
	/**
	 * Set from outside through setActionMode; stays null until then, and the helpers below check
	 * for null before using it.
	 */
	private ActionMode actionMode;
	
	public void setActionMode(ActionMode am){
		actionMode = am;
	}
	
	public ActionMode getActionMode() {
		return actionMode;
	}

	/**
	 * Close actionMode in the view.
	 */
	public void actionModeClose() {
		// Subclasses leave multi-select and clear selection first, so the activity's
		// reSelectContentItem runs against an empty selection.
		cancelMultipleSelect();
		deselectAll();
	
		NorriTixActivity.singletone.reSelectContentItem();
		
		BaseAdapter adapter = getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	public void menuItemCommandHandler(MenuItem item) {
	}
	
	
	public abstract BaseAdapter getAdapter();
	public abstract void resetData();
	
	public abstract void cancelMultipleSelect();

	public abstract void deselectAll();

	protected abstract ArrayList<ContentItem> getSelected();

	/**
	 * With a null parent the view is kept but not attached, so the caller must add it to a layout;
	 * otherwise it fills the parent in both directions.
	 */
	public DefaultView(View view, RelativeLayout parent) {
		this.view = view;
		if (parent != null) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			parent.addView(view, lp);
		}
	}

	public void setView(View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}

	public void showView() {
		view.setVisibility(View.VISIBLE);
	}

	public void hideView() {
		view.setVisibility(View.GONE);
	}

	public void init() {
	}

	/**
	 * Uses notifyDataSetInvalidated rather than notifyDataSetChanged, and does nothing when
	 * getAdapter returns null.
	 */
	public void updateItems() {
		BaseAdapter adapter = getAdapter();
		if (adapter != null)
			adapter.notifyDataSetInvalidated();
	}
	
	/**
	 * Returns "" when nothing is selected, the item's own title for one item, and a count for
	 * more, e.g. 3 items with "documents" gives "3 documents"; with no items and an open action
	 * mode, that mode is finished instead.
	 */
	protected String setMenuTitle(String itemType) {
		String title = "";
			ArrayList<ContentItem> items = getSelected();
			if (items.size() == 0 && getActionMode() != null)
				getActionMode().finish();
			else {
				if (items.size() > 1) {
					title = items.size() + " " + itemType;
				}
				
				if (items.size() == 1) {
					ContentItem item = items.get(0);
					title = item.getTitle();
				}
					
				// The title goes into the custom view's NumSelected EditText when the action mode
				// has a custom view, else becomes the mode's plain title.
				if (NorriTixActivity.usesActionBar() && getActionMode() != null) {
					if (getActionMode().getCustomView() != null) {
						EditText actionModeText = (EditText) getActionMode().getCustomView().findViewById(R.id.NumSelected);
						if (actionModeText != null)
							actionModeText.setText(title);
					} else {
						getActionMode().setTitle(title);
					}
				}
			}
			return title;
	}
	
	/**
	 * Does nothing unless the activity reports drag-and-drop support or when no items are
	 * selected.
	 */
	protected void startDrag(View view, ContentItem.ContentType contentType) {
		if (NorriTixActivity.supportDragAndDrop()) {
			Bundle bundle = new Bundle();

			ArrayList<ContentItem> items;
			items = getSelected();
			if (items != null && items.size() > 0) {
				// The selection and its type travel as the drag's local state Bundle; the ClipData
				// itself carries only an empty plain-text payload.
				bundle.putSerializable("items", items);
				bundle.putSerializable("ContentType", contentType);
				view.startDrag(ClipData.newPlainText("Drag", ""), new View.DragShadowBuilder(view), bundle, 0);
			}
		}
	}

}
