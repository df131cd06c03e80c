/*
 * Binds the videos details ListView to a DetailsViewListAdapter and keeps its own choice mode
 * instead of the ListView's. Selection lives in each ContentItem's selected flag, and each change
 * is followed by notifyDataSetChanged so the rows redraw. Taps and long taps report to the
 * activity singleton, which records the last and first selected items and shows the video full
 * size or opens the context dialog. Replacing the items swaps in a new adapter, and the listeners
 * read the adapter field when an event arrives.
 */
package com.norritix.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.norritix.views.videos.DetailsViewListAdapter;
import com.jalrorio.providers.ContentItem;

import java.util.ArrayList;

/**
 * Videos as a list with name, size, type and date: a tap opens the video, a long tap opens the
 * video context menu (dialog 10011, as for the thumbnails); in multiple choice mode a tap toggles
 * the item.
 */
public class VideosDetailsView extends VideoListView {

	private ListView lv;
	private DetailsViewListAdapter adapter;
	/**
	 * This mode is checked by the click listeners; the ListView's own choice mode is not set here.
	 */
	private int choiceMode = ListView.CHOICE_MODE_SINGLE;

	public VideosDetailsView(View view, RelativeLayout parent, NorriTixActivity activity) {
		super(view, parent);
		this.activity = activity;
		lv = (ListView) view.findViewById(R.id.DetailsListView);
		lv.setAdapter(adapter = new DetailsViewListAdapter(activity, new ArrayList<ContentItem>()));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ContentItem item = adapter.getItem(position);
				NorriTixActivity.singletone.setLastSelelectedItem(item);
				// In multiple mode a tap toggles the item and stays on the list. Otherwise the
				// item becomes the first selection and opens full size.
				if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
					item.toggleSelected();
					adapter.notifyDataSetChanged();
				} else {
					NorriTixActivity.singletone.setFirstSelelectedItem(item);
					NorriTixActivity.singletone.showVideoFullsize(null, item);
				}
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				ContentItem item = adapter.getItem(position);
				NorriTixActivity.singletone.setLastSelelectedItem(item);
				// Outside multiple mode, every other item is cleared first; passing the position
				// leaves the pressed item out. The pressed item is then marked selected in either
				// mode.
				if (choiceMode != ListView.CHOICE_MODE_MULTIPLE) {
					deselectAll(Integer.valueOf(position));
					NorriTixActivity.singletone.setFirstSelelectedItem(item);
				}
				item.setSelected();
				adapter.notifyDataSetChanged();
				ArrayList<ContentItem> selected = getSelected();
				Bundle b = new Bundle();
				b.putSerializable("ContentType", ContentItem.ContentType.Video);
				// The title is the item's own title when exactly one item is selected; otherwise
				// it is the count, a space and the title_video string.
				b.putString("title", selected.size() == 1 ? selected.get(0).getTitle()
						: selected.size() + " " + getContext().getString(R.string.title_video));
				b.putSerializable("items", selected);
				b.putSerializable("view", NorriTixActivity.ViewIndex.VIDEOS_DETAILS_VIEW);
				NorriTixActivity.singletone.showDialog(10011, b);
				return true;
			}
		});
	}

	public Context getContext() {
		return activity.getApplicationContext();
	}

	@Override
	public void updateAdapter(ArrayList<ContentItem> items) {
		// A null list becomes an empty one, so getAdapterLength and the selection loops always
		// have an adapter to read.
		lv.setAdapter(adapter = new DetailsViewListAdapter(activity, items != null ? items : new ArrayList<ContentItem>()));
	}

	@Override
	public int getAdapterLength() {
		return adapter.getCount();
	}

	@Override
	public BaseAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void resetData() {
		// The order matters: the mode returns to single, the old adapter's items are cleared, and
		// only then does an empty adapter replace it.
		cancelMultipleSelect();
		deselectAll();
		updateAdapter(new ArrayList<ContentItem>());
	}

	@Override
	public int getChoiceMode() {
		return choiceMode;
	}

	@Override
	public void setChoiceMode(int choiceMode) {
		// Multiple choice falls back to single when the current node does not support
		// multi-selection of videos, so callers can request it without checking.
		if (choiceMode == ListView.CHOICE_MODE_MULTIPLE
				&& !NorriTixActivity.singletone.getCurrentNode().supportsVideoMultiSelection())
			choiceMode = ListView.CHOICE_MODE_SINGLE;
		this.choiceMode = choiceMode;
	}

	@Override
	public void cancelMultipleSelect() {
		choiceMode = ListView.CHOICE_MODE_SINGLE;
	}

	@Override
	public void deselectAll() {
		deselectAll(new Object[0]);
	}

	@Override
	public void deselectAll(Object... args) {
		int keep = -1;
		if (args != null && args.length > 0)
			keep = (Integer) args[0];
		for (int i = 0; i < adapter.getCount(); i++) {
			if (i != keep)
				adapter.getItem(i).clearSelected();
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected ArrayList<ContentItem> getSelected() {
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).getSelected())
				items.add(adapter.getItem(i));
		}
		return items;
	}
}
