/*
 * Lists contacts picked for sharing and lets the user select and delete them through a contextual
 * action bar. onCreate reads the share item, share UID and group data from the arguments.
 * onCreateView keeps only the ContactsDescriptionItem entries from ShareOptionsHelper's selected
 * items and opens the action mode at once when any exist. Selections toggle in the adapter, and
 * their count is shown in a spinner used as the action mode's custom view. Deleting removes each
 * selected contact. Closing the action mode clears selections and, outside the manage-share
 * screen, returns ShareActivity to its metadata fragment.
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
import com.bridato.syncdrive.android.model.gui.sendview.GroupData;
import com.bridato.syncdrive.android.model.share.ContactsDescriptionItem;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.nab.adapters.ShareEditContactFragmentAdapter;
import com.bridato.syncdrive.android.ui.nab.customViews.SecurePinneadHeaderListView;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ShareEditContactsFragment extends AbstractBaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, Constants {

    @Inject
    CsDtoBuilder mCsDtoBuilder;
    @Inject
    Converter mConverter;
    @Inject
    ShareOptionsHelper mShareOptionsHelper;

    /**
     * Non-null only while the contextual action bar is open. onDestroyActionMode sets it back to
     * null, and plain taps are ignored while it is null.
     */
    private ActionMode mActionMode;
    ShareDescriptionItem mShareDescriptionItem;
    ShareEditContactFragmentAdapter mAdapter;
    List<ShareResourceDescriptionItem> shareResourceItems;
    List<DescriptionItem> contactsToEdit;
    List<Object> contactsDescriptionItems;
    /**
     * A non-empty value marks the manage-share screen. There, deletes go through shareAndRemove
     * and closing the action mode stays on this screen.
     */
    String shareUID;
    GroupData groupContacts;

    private LinearLayout mActionModeSpinnerLayout;
    private Spinner mActionModeSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must not be null here. Missing keys just leave these fields null.
        mShareDescriptionItem = (ShareDescriptionItem) getArguments().getSerializable("share_item_dto");
        shareUID = getArguments().getString("share_uid");
        groupContacts = (GroupData) getArguments().getSerializable("group_contacts");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActionModeSpinnerLayout = (LinearLayout) inflater.inflate(R.layout.action_mode_spinner, null);
        mActionModeSpinner = (Spinner) mActionModeSpinnerLayout.findViewById(R.id.action_mode_spinner);
        View parent = inflater.inflate(R.layout.share_edit_contacts_fragment, null);
        SecurePinneadHeaderListView contactsList = (SecurePinneadHeaderListView) parent
                .findViewById(android.R.id.list);
        // When group data is present the list gets no click listeners, so nothing can be selected
        // or deleted.
        if (null == groupContacts) {
            contactsList.setOnItemLongClickListener(this);
            contactsList.setOnItemClickListener(this);
        }
        getContactsToEdit();
        // contactsDescriptionItems is filled only when both the share item and the group are null,
        // so the adapter and the immediate action mode exist only in that case. Otherwise mAdapter
        // is not assigned here.
        if (null != contactsDescriptionItems && !contactsDescriptionItems.isEmpty()) {
            mAdapter = new ShareEditContactFragmentAdapter(getActivity().getApplicationContext(),
                    R.layout.share_edit_contact_item, contactsDescriptionItems, mConverter);
            if (null == groupContacts) {
                startActionMode();
                refreshActionBar();
                mActionMode.setCustomView(mActionModeSpinnerLayout);
                // The spinner serves only as a label for the selected count.
                mActionModeSpinner.setClickable(false);
            }
        }

        contactsList.setAdapter(mAdapter);
        return parent;
    }

    private void getContactsToEdit() {
        // A fresh list is built on each view creation, so repeated calls do not duplicate
        // contacts.
        contactsDescriptionItems = new ArrayList<Object>();
        if (null == mShareDescriptionItem && null == groupContacts) {
            getOnlyContactResources();
        }
    }

    private void getOnlyContactResources() {
        contactsToEdit = mShareOptionsHelper.getSelectedItems();
        for (DescriptionItem item : contactsToEdit) {
            // Non-contact items in the selection are skipped. Deletion later indexes this list by
            // the adapter's selection positions.
            if (item instanceof ContactsDescriptionItem) {
                contactsDescriptionItems.add(item);
            }
        }
    }

    protected boolean isManageShareScreen() {
        return !TextUtils.isEmpty(shareUID);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, and the press always toggles the row.
        onItemSelected(position);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A plain tap changes the selection only while the action mode is open.
        if (mActionMode != null) {
            onItemSelected(position);
        }
    }

    private void performDeleteOperationOnContacts() {
        SparseBooleanArray selections = mAdapter.getSelectedIds();
        // Walks from the highest selected position down, since SparseBooleanArray keeps its keys
        // ascending. Removing a higher position first leaves the lower positions still to be
        // visited unchanged.
        for (int i = (selections.size() - 1); i >= 0; i--) {
            if (selections.valueAt(i)) {
                List<ContactsDescriptionItem> contacts = new ArrayList<ContactsDescriptionItem>();
                // Each contact is sent on its own in a one-element list.
                contacts.add((ContactsDescriptionItem) contactsDescriptionItems.get(selections.keyAt(i)));
                // With a share item, the contact is removed from the share named by shareUID,
                // which is routed through a query DTO. Otherwise it goes to the helper's
                // removeItems.
                if (null != mShareDescriptionItem) {
                    ShareResourcesQueryDto shareResourcesQueryDto = new ShareResourcesQueryDto();
                    shareResourcesQueryDto.setShareUid(shareUID);
                    mShareOptionsHelper.shareAndRemove(getActivity(),
                            null, shareResourcesQueryDto.getShareUid(), contacts, -1 );

                } else {
                    mShareOptionsHelper.removeItems(new ArrayList<DescriptionItem>(contacts));
                }
                // removing the contacts from list
                mAdapter.remove(selections.keyAt(i));
            }
        }
        // Close CAB
        if (selections.size() > 0) {
            // Finishing leads to onDestroyActionMode, which clears the selection and may switch
            // the host screen. The size check counts every stored entry, including ones toggled
            // back to false.
            mActionMode.finish();
        }
    }

    public void onItemSelected(int position) {
        mAdapter.toggleSelection(position);
        boolean hasCheckedItems = mAdapter.getSelectedCount() > 0;
        boolean hasCheckedItemIds = mAdapter.getSelectedIds().size() > 0;
        // After toggling, an open action mode is closed when nothing is selected. A first
        // selection with no action mode starts one. Otherwise the open mode stays.
        if ((!hasCheckedItemIds && !hasCheckedItems) || mActionMode != null) {
            if ((!hasCheckedItemIds || !hasCheckedItems)&&mActionMode != null) {
                mActionMode.finish();
            }
        } else {
            startActionMode();
        }
        // Only an open action mode gets its count label refreshed and its custom view reapplied.
        if ( mActionMode != null) {
            refreshActionBar();
            mActionMode.setCustomView(mActionModeSpinnerLayout);
        }
    }

    private void startActionMode() {
        // Prevents a second action mode from opening while one is already showing.
        if (mActionMode == null) {
            mActionMode = ((AppCompatActivity) getActivity())
                    .startSupportActionMode(new ActionModeCallback());
        }
    }

    private void refreshActionBar() {
        // The spinner shows a single entry with the count, for example "3 selected" for three
        // rows. A new adapter is built each time because the text changes.
        String[] str = { mAdapter.getSelectedCount() + " selected" };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, android.R.id.text1, str);
        mActionModeSpinner.setAdapter(adapter);
    }

    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // inflate contextual menu
            mode.getMenuInflater().inflate(R.menu.share_edit_contacts_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            int itemId = item.getItemId();
            // Only the delete item is handled; any other item returns false.
            if (itemId == R.id.delete_contacts) {
                performDeleteOperationOnContacts();
                result = true;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Selections are cleared and mActionMode reset, so the next selection opens a new
            // action mode.
            mAdapter.removeSelection();
            mActionMode = null;
            mAdapter.notifyDataSetChanged();
            // Outside the manage-share screen the host must be a ShareActivity, because it is cast
            // to one to switch back to the metadata fragment.
            if (!isManageShareScreen()) {
                ((ShareActivity) getActivity()).switchToMetaDataFragment();
            }
        }
    }
}
