/*
 * Shows the activity's documents list in a ListView and drives its selection. In single-choice
 * mode a tap selects one document and opens it; a long press selects the item, starts a drag and
 * switches to multiple-choice mode with an action mode, or shows a dialog when there is no action
 * bar. In multiple-choice mode taps toggle items and refresh the count title. Selection lives in
 * the flags on the shared ContentItem objects, which getSelected and deselectAll scan, not in the
 * ListView's own checked state. The long-press Bundle is stored as the list's tag and later read
 * by menuItemCommandHandler.
 */
package com.norritix.views;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.norritix.views.documents.ListViewListAdapter;
import com.norritix.views.music.ContextMenuItem;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;

import java.util.ArrayList;

public class DocumentsListView extends DefaultView {
	private ListView lv;
	private ListViewListAdapter adapter;
	private NorriTixActivity activity;

	
	public DocumentsListView(View view, RelativeLayout parent, NorriTixActivity activity) {
		super(view, parent);
		this.activity = activity;

		lv = (ListView) view.findViewById(R.id.DocumentsListView);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				try {
					// The row position indexes the activity's documents list directly, so the
					// adapter rows must stay in the same order as that list.
					ContentItem item = NorriTixActivity.getDocumentsList().getList().get(position);

					switch (lv.getChoiceMode()) {
						case ListView.CHOICE_MODE_SINGLE:
							// Clearing every flag first leaves exactly this one item selected
							// before it is opened.
							deselectAll();
							item.setSelected();
							
							// Any open action mode is finished before the document opens.
							if (DocumentsListView.this.getActionMode() != null)
								DocumentsListView.this.getActionMode().finish();
								
							NorriTixActivity.singletone.openDocument(item);
							break;
						case ListView.CHOICE_MODE_MULTIPLE: 
							item.toggleSelected();
							
							if (NorriTixActivity.usesActionBar()  && DocumentsListView.this.getActionMode() != null) {
								DocumentsListView.this.setMenuTitle(parent.getContext().getString(R.string.title_document));
							}
							break; 
					}

					// adapter can still be null if updateAdapter was never reached, in which case
					// the catch below swallows the exception.
					adapter.notifyDataSetInvalidated();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					ContentItem item = NorriTixActivity.getDocumentsList().getList().get(position);
					// Recorded as the last selected item before the null check, so a null item is
					// stored as well.
					NorriTixActivity.singletone.setLastSelelectedItem(item);
					
					if(item!=null)
					{
						// In single mode the press starts a fresh selection of this item alone; in
						// multiple mode it is added to the existing ones.
						if(lv.getChoiceMode() == ListView.CHOICE_MODE_SINGLE){
							deselectAll();
							item.setSelected();
							NorriTixActivity.singletone.setFirstSelelectedItem(item);
						}
						else{
							item.setSelected();
						}
						adapter.notifyDataSetInvalidated();
					}
					
					// Runs after the selection change so the drag carries the item just pressed.
					startDrag(view, ContentItem.ContentType.Document);

					String title;
					Bundle b = new Bundle();
					ArrayList<ContentItem> items = getSelected();
					title = parent.getContext().getString(R.string.title_document);
					
					// With an action bar the label becomes a count or one title, e.g. 3 selected
					// gives "3 " plus the document label; without one it stays the plain document
					// label.
					if (NorriTixActivity.usesActionBar()) {
						if (items.size() > 1) {
							title = items.size() + " " + title;
						} else {
							title = items.get(0).getTitle();
						}
					}
					b.putString("title", title);
					b.putSerializable("items", items);
					b.putSerializable("ContentType", ContentItem.ContentType.Document);

					if (NorriTixActivity.usesActionBar()) {
						// Tagging the list with the Bundle is what lets menuItemCommandHandler
						// find the content type and selection later.
						lv.setTag(b);
						// From here on taps toggle items instead of opening them, until
						// cancelMultipleSelect resets single mode.
						setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
						NorriTixActivity.singletone.getActionModeCallback(NorriTixActivity.ViewIndex.DOCUMENTS_LIST_VIEW,R.menu.documents_action_bar_menu_single, title);
					}
					else
						NorriTixActivity.singletone.showDialog(10024, b);

				} catch (Exception e) {
					e.printStackTrace();
				}

		        // Returning true consumes the long press, so no ordinary click is also delivered.
		        return true;
		    }
		});
	}

	public void updateAdapter(ArrayList<ContentItem> items) {
		try {
			// Replaces the adapter with a new one over items each time; any failure is ignored and
			// the old adapter field may remain.
			lv.setAdapter(adapter = new ListViewListAdapter(activity, items));
		} catch (Exception ex) {
		}
	}
	/**
	 * Returning null means DefaultView's actionModeClose skips its notify, and the refresh comes
	 * from deselectAll calling updateItems.
	 */
	public BaseAdapter getAdapter() {
		return null;
	}
	
	@Override
	public void resetData() {
		cancelMultipleSelect();
		deselectAll();
	}
	
	/**
	 * Builds the adapter lazily on the first call when the documents list exists; later calls only
	 * notify the existing adapter.
	 */
	public void updateItems() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			ContentList cl = NorriTixActivity.getDocumentsList();
			if (cl != null) {
				updateAdapter(cl.getList());
			}
		}
	}
	
	public int getChoiceMode() {
		return lv.getChoiceMode();
	}

	public void setChoiceMode(int choiceMode) {
		lv.setChoiceMode(choiceMode);
	}

	public void cancelMultipleSelect() {
		try {
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		} catch (Exception ex) {

		}
	}

	/**
	 * Clears the flag on every document, then refreshes the list; does nothing to items when the
	 * documents list is null.
	 */
	public void deselectAll() {
		ContentList cl = NorriTixActivity.getDocumentsList();
		if (cl != null) {
			for (ContentItem item : cl.getList()) {
				item.clearSelected();
			}
		}
		updateItems();
	}

	/**
	 * Always returns a non-null list in documents-list order; if the list is missing the exception
	 * is swallowed and the result is empty.
	 */
	public ArrayList<ContentItem> getSelected() {
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		try {
			ArrayList<ContentItem> list = NorriTixActivity.getDocumentsList().getList();

			for (ContentItem item : list) {
				if (item.getSelected()){
					items.add(item);
				}
			}
		} catch (Exception e) {
		}
		return items;
	}
	
	@Override
	public void menuItemCommandHandler(MenuItem item) {
		// Acts only when the list's adapter is an ArrayAdapter and its tag holds a Bundle with a
		// ContentType, as set by the long press.
		if (lv != null && lv.getAdapter() instanceof ArrayAdapter<?>) {
			@SuppressWarnings("unchecked")
			ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>) lv.getAdapter();
			if (adapter != null && lv.getTag() instanceof Bundle) {
				Bundle b = (Bundle) lv.getTag();
				if (b != null && b.containsKey("ContentType")) {
					ArrayList<ContentItem> items = getSelected();
					// The stored Bundle is refreshed with the current selection, since items may
					// have been toggled after the long press; "multiple" is set only for more than
					// one.
					if (items.size() > 0) {
						b.putSerializable("items", items);
						if (items.size() > 1)
							b.putBoolean("multiple", true);
					}
					switch (item.getItemId()) {
						// Share returns early, so the action mode stays open for this item.
						case R.id.menu_share:
							return;
						case R.id.menu_share_as_email:
							b.putBoolean("shareAsEmail", true);
							NorriTixActivity.singletone.showShareDialog(b);
							break;
						case R.id.menu_share_as_mms:
							b.putBoolean("shareAsEmail", false);
							NorriTixActivity.singletone.showShareDialog(b);
							break;
						case R.id.menu_delete:
							NorriTixActivity.singletone.showDialog(10025, b);
							break;
						case R.id.menu_transfer_to:
							// Transfer is offered only when at least one item is selected.
							if (items.size() > 0) {
								b.putString("title", lv.getContext().getString(R.string.label_transfer_to));
								b.putInt("transfer", 1);
								NorriTixActivity.singletone.showDialog(10006, b);
							}
							break;
						default:
							Toast.makeText(lv.getContext(), "Action is not implemented", Toast.LENGTH_LONG).show();
							break;
					}
					
					// Every handled command other than menu_share ends the action mode.
					if (getActionMode() != null)
						getActionMode().finish();
				}
			}
		}
	}	
}
