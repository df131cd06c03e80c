/*
 * Lists the groups tied to a share and lets the user select rows and remove them through a
 * contextual action mode. onCreate reads the share item and share uid from the arguments.
 * onCreateView then calls getGroupsToEdit, which fills one of two lists: groups picked through
 * ShareOptionsHelper when no share item was passed, or the share's group-type resources otherwise.
 * With picked groups, the action mode opens at once; with share resources, it opens on the first
 * long click. Closing the mode clears the selection and, unless a share uid was given, switches
 * ShareActivity to its metadata fragment.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.share.GroupsDescriptionItem;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.nab.adapters.ShareEditGroupFragmentAdapter;
import com.bridato.syncdrive.android.ui.nab.customViews.SecurePinneadHeaderListView;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ShareEditGroupsFragment extends AbstractBaseFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, Constants {

	@Inject
	ShareOptionsHelper mShareOptionsHelper;
	@Inject
	CsDtoBuilder mCsDtoBuilder;

	List<ShareResourceDescriptionItem> shareResourceItems;
	List<GroupsDescriptionItem> groupsDescriptionItems;
	ShareEditGroupFragmentAdapter mAdapter;
	/**
	 * getGroupsToEdit fills only one of groupsDescriptionItems and groupTypeResource and leaves
	 * the other null, and later code picks its branch by which one is set.
	 */
	List<ShareResourceDescriptionItem> groupTypeResource;
	String shareUID;
	ShareDescriptionItem mShareDescriptionItem;
	List<DescriptionItem> groupsToEdit;
	private Spinner mActionModeSpinner;
	private android.support.v7.view.ActionMode mActionMode;
	private LinearLayout mActionModeSpinnerLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing share_item_dto leaves mShareDescriptionItem null, and getGroupsToEdit then
		// takes the groups from ShareOptionsHelper.
		mShareDescriptionItem = (ShareDescriptionItem) getArguments().getSerializable("share_item_dto");
		shareUID = getArguments().getString("share_uid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This layout is inflated on its own so it can be set later as the action mode's custom
		// view, where its spinner shows the selection count.
		mActionModeSpinnerLayout = (LinearLayout) inflater.inflate(R.layout.e, null);
		mActionModeSpinner = (Spinner) mActionModeSpinnerLayout.findViewById(R.id.iN);
		View vi = inflater.inflate(R.layout.share_edit_groups_fragment, null);
		SecurePinneadHeaderListView listView = (SecurePinneadHeaderListView) vi.findViewById(android.R.id.list);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);
		// This has to run before the branch below, because it fills the lists that the branch
		// tests.
		getGroupsToEdit();
		// If neither list has items, no adapter is built and the list is given null.
		if (groupsDescriptionItems != null && !groupsDescriptionItems.isEmpty()) {
			mAdapter = new ShareEditGroupFragmentAdapter(getActivity().getApplicationContext(), R.layout.au, groupsDescriptionItems);
			startActionMode();
			refreshActionBar();
			mActionMode.setCustomView(mActionModeSpinnerLayout);
			mActionModeSpinner.setClickable(false);
		} else if (groupTypeResource != null && !groupTypeResource.isEmpty()) {
			mAdapter = new ShareEditGroupFragmentAdapter(getActivity().getApplicationContext(), R.layout.O,
					groupTypeResource, shareUID);
		}
		listView.setAdapter(mAdapter);
		return vi;
	}
	
	/**
	 * Takes only the GroupsDescriptionItem entries from the helper's selected items, or only the
	 * share resources that CsDtoBuilder.isGroups accepts; a share with null resources leaves both
	 * lists null.
	 */
	private void getGroupsToEdit() {
		if (mShareDescriptionItem == null) {
			groupsToEdit = mShareOptionsHelper.getSelectedItems();
			groupsDescriptionItems = new ArrayList<GroupsDescriptionItem>();
			for (DescriptionItem descriptionItem : groupsToEdit) {
				if (descriptionItem instanceof GroupsDescriptionItem) {
					groupsDescriptionItems.add((GroupsDescriptionItem) descriptionItem);
				}
			}
		} else {
			shareResourceItems = mShareDescriptionItem.getResources();
			if (shareResourceItems != null) {
				groupTypeResource = new ArrayList<ShareResourceDescriptionItem>();
				for (ShareResourceDescriptionItem descriptionItem : shareResourceItems) {
					if (CsDtoBuilder.isGroups(descriptionItem)) {
						groupTypeResource.add(descriptionItem);
					}
				}
			}
		}
	}

	/**
	 * A non-empty share uid means the managing-share screen, and then closing the action mode does
	 * not switch fragments.
	 */
	protected boolean isManageShareScreen() {
		return !TextUtils.isEmpty(shareUID);
	}

	
	 @Override
	 public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long arg3) {
		 onItemSelected(position); 
		 // Returning true consumes the long click, so no plain click is also delivered for it.
		 return true; 
	  
	 }

	 @Override
	 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		 // Plain clicks select rows only while the action mode is open, so the first selection in
		 // the share-resource case needs a long click.
		 if (mActionMode != null) {
			 onItemSelected(position);
		 }
	}

	public void onItemSelected(int position) {
		    mAdapter.toggleSelection(position);
	        boolean hasCheckedItems = mAdapter.getSelectedCount() > 0; 
	        // The mode starts lazily on the first selection. Example: a long click on row 2 with
	        // nothing selected gives a count of 1, starts the mode and shows "1 selected".
	        if ((mAdapter.getSelectedIds().size()>0 || hasCheckedItems) && mActionMode == null) {
	        	startActionMode();
	        }
	        if(mActionMode != null) {
	        	refreshActionBar();
	        	mActionMode.setCustomView(mActionModeSpinnerLayout);
	        }
	    }
	    private void startActionMode(){
	    	if(mActionMode == null) {
	        	// The host activity must be an AppCompatActivity, or this cast throws.
	        	mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
	        }
	    }
	    
	    private class ActionModeCallback implements android.support.v7.view.ActionMode.Callback {

			@Override
			public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(R.menu.g, menu);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
				// Returning false reports that the menu was not changed.
				return false;
			}

			@Override
			public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
				if (item.getItemId() == R.id.ci) {
					SparseBooleanArray selected = mAdapter.getSelectedIds();
					Integer position = null;
					// Selected positions are visited from the highest key down, for example 3 and
					// then 1.
					for (int i = (selected.size() - 1); i >= 0; i--) {
						if (selected.valueAt(i)) {
							position = Integer.valueOf(selected.keyAt(i));
							// Share resources are removed through shareAndRemove with the share
							// uid, while picked groups are removed through removeItems.
							if (groupTypeResource != null) {
								List<ShareResourceDescriptionItem> listShareGroupToRemove = new ArrayList<ShareResourceDescriptionItem>();
								listShareGroupToRemove.add(groupTypeResource.get(position));
								ShareResourcesQueryDto shareResourcesQueryDto = new ShareResourcesQueryDto();
								shareResourcesQueryDto.setShareUid(shareUID);
								mShareOptionsHelper.shareAndRemove(getActivity(), null,shareResourcesQueryDto.getShareUid(),
										listShareGroupToRemove, -1);
							} else if (groupsDescriptionItems != null) {
								List<GroupsDescriptionItem> listShareGroupToRemove = new ArrayList<GroupsDescriptionItem>();
								listShareGroupToRemove.add(groupsDescriptionItems.get(position));
									mShareOptionsHelper.removeItems(new ArrayList<DescriptionItem>(listShareGroupToRemove));
								}
								mAdapter.remove(position.intValue());
								}
					}
					// Finishing the mode calls onDestroyActionMode below.
					if (selected.size() > 0) {
						mActionMode.finish();
					}
					return true;
				}
				return false;
			}

			@Override
			public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
				mAdapter.removeSelection();
				// Clearing the field lets the next selection start a new action mode.
				mActionMode = null;
				mAdapter.notifyDataSetChanged();
				if (!isManageShareScreen()) {
					((ShareActivity)getActivity()).switchToMetaDataFragment();
				}
			}

		}

	private void refreshActionBar() {
		String[] nStrings = new String[1];
		// With 3 rows selected the one-entry spinner reads "3 selected".
		nStrings[0] = mAdapter.getSelectedCount() + " selected";
		ArrayAdapter<String> actionModeAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_dropdown_item_1line, android.R.id.text1, nStrings);
		mActionModeSpinner.setAdapter(actionModeAdapter);
	}


}
