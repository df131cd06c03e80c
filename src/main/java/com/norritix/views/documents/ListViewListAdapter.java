/*
 * Fills each row of the documents list from the ContentItem at its position: the title text, a
 * checkmark that mirrors the item's selected flag and, for a DocumentItem, its type icon. Rows are
 * inflated only when convertView is null and are otherwise reused.
 */
package com.norritix.views.documents;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.DocumentItem;

import java.util.ArrayList;

/**
 * The documents list: one row a document, its type's icon and its title, checked while it is
 * selected.
 */
public class ListViewListAdapter extends ArrayAdapter<ContentItem> {

	public ListViewListAdapter(NorriTixActivity activity, ArrayList<ContentItem> items) {
		super(activity, R.layout.documents_list_item, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(getContext()).inflate(R.layout.documents_list_item, parent, false);
		ContentItem item = getItem(position);
		CheckedTextView title = (CheckedTextView) v.findViewById(R.id.text_item);
		title.setText(item.getTitle());
		// The check is set on every bind, because a reused row still shows the previous item's
		// state.
		title.setChecked(item.getSelected());
		ImageView icon = (ImageView) v.findViewById(R.id.icon_item);
		// For items that are not DocumentItems the icon is left as it is, either from the reused
		// row or from the layout.
		if (item instanceof DocumentItem)
			icon.setImageResource(((DocumentItem) item).getIcon());
		return v;
	}
}
