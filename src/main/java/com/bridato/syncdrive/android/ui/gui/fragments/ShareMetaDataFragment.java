/*
 * Shows one share's title, member count and member list, and runs each server call through
 * ShareRequestTask with this fragment as the result handler. onCreate takes the share from the
 * arguments, and onCreateView binds it at once or, when only an id is known, starts a GET_SHARE
 * whose success fills mShareItem and rebinds. Member rows, the member count and the add button
 * open dialogs handled by this package's listener classes, some of which reach back into mShareId
 * and mShareTask. onShareRequestSuccess handles each result type; adding resources is followed by
 * a fresh GET_SHARE.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.cs.db.provider.CsDbSchema;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareMemberDescriptionItem;
import com.bridato.syncdrive.android.model.gui.sendview.ContactData;
import com.bridato.syncdrive.android.model.share.ShareRequestParams;
import com.bridato.syncdrive.android.model.share.ShareRequestResult;
import com.bridato.syncdrive.android.model.share.ShareRequestTask;
import com.bridato.syncdrive.android.model.share.ShareResultHandler;
import com.bridato.syncdrive.android.model.util.SelectionHandler;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.minonia.android.analytics.Analytics;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The details of one share in ShareActivity: its members and what can be done with them (resend
 * the notification, remove the member, open the contact) and adding content from the pickers.
 * The share comes from the arguments ("share_item_dto"), or is fetched by "share_uid".
 */
public class ShareMetaDataFragment extends AbstractBaseFragment implements ShareResultHandler {

    static final String LOG_TAG = "ShareMetaDataFragment";

    @Inject
    DialogFactory mDialogFactory;
    @Inject
    ShareManager mShareManager;
    @Inject
    ShareOptionsHelper mShareOptionsHelper;
    @Inject
    ToastFactory mToastFactory;
    @Inject
    CsDtoBuilder mCsDtoBuilder;
    @Inject
    PreferencesEndPoint mPep;
    @Inject
    NabUiUtils mNabUiUtils;
    @Inject
    Analytics mClientAnalytics;
    @Inject
    SelectionHandler mSelectionHandler;
    @Inject
    TypeRecognized mTypeRecognized;
    @Inject
    LooperUtils mLooperUtils;
    @Inject
    CsDbSchema.Shares mRecipientsFields;

    /**
     * Package-visible so MemberOptionsListener can resend for this share; a null or empty id stops
     * onCreateView and onActivityResult from starting requests.
     */
    String mShareId;
    /**
     * Replaced by each new request, here and in MemberOptionsListener, so only the latest task is
     * referenced.
     */
    ShareRequestTask mShareTask;
    /** The member a REMOVE_MEMBERS request is running for; dropped from the list when it succeeds. */
    ContactData mContactToUnshare;

    private ShareDescriptionItem mShareItem;
    /**
     * Rebuilt from mShareItem by bindShare; its order matches the adapter's rows, which is what
     * lets a row position index it directly.
     */
    private final List<ContactData> mMembers = new ArrayList<>();
    private ArrayAdapter<String> mMembersAdapter;
    private TextView mTitleView;
    private TextView mMembersView;
    private Dialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // share_uid wins when present; only a missing or empty uid falls back to the item's
            // content token. A share_item_dto of another type is ignored, leaving the fragment to
            // fetch by uid.
            mShareId = args.getString("share_uid");
            Object item = args.getSerializable("share_item_dto");
            if (item instanceof ShareDescriptionItem) {
                mShareItem = (ShareDescriptionItem) item;
                if (TextUtils.isEmpty(mShareId)) {
                    mShareId = mShareItem.getContentToken();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_meta_data_fragment, container, false);
        mTitleView = (TextView) view.findViewById(R.id.share_meta_title);
        mMembersView = (TextView) view.findViewById(R.id.share_meta_members);
        mMembersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mMembers.isEmpty()) {
                    // The cards follow one another; the copy is used up as they are dismissed.
                    List<ContactData> cards = new ArrayList<>(mMembers);
                    showContactDialog(ShareMetaDataFragment.this, cards.get(0), cards);
                }
            }
        });
        ListView list = (ListView) view.findViewById(R.id.share_meta_member_list);
        // Holds display names only; row clicks go back to mMembers by position, so both must be
        // refilled together, as bindShare does.
        mMembersAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(mMembersAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                showMemberOptions(mMembers.get(position));
            }
        });
        view.findViewById(R.id.share_meta_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddContentOptions();
            }
        });
        // With no item yet this shows an empty title and zero members until the fetch returns; the
        // fetch starts only when there is no item but an id.
        bindShare();
        if (mShareItem == null && !TextUtils.isEmpty(mShareId)) {
            mShareTask = createShareTask();
            mShareTask.execute(new ShareRequestParams[]{ShareRequestParams.getShare(mShareId)});
        }
        return view;
    }

    /**
     * ShareActivity hands on the pickers' results (request codes 6, 7 and 10): the picked items
     * are in the selection, and are added to this share.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needs RESULT_OK, one of the three picker codes and a known share id. addResources gets
        // null for the items; the task is built with mSelectionHandler.
        if (Activity.RESULT_OK == resultCode && (6 == requestCode || 7 == requestCode || 10 == requestCode)
                && !TextUtils.isEmpty(mShareId)) {
            mShareTask = createShareTask();
            mShareTask.execute(new ShareRequestParams[]{ShareRequestParams.addResources(mShareId, null, true)});
        }
    }

    ShareRequestTask createShareTask() {
        // Package-visible so MemberOptionsListener can start requests; each task reports back to
        // this fragment through the ShareResultHandler callbacks.
        return new ShareRequestTask(mLog, mLooperUtils, mSelectionHandler, mShareManager, this);
    }

    private void bindShare() {
        // Members are rebuilt even before the view exists, so a result arriving before
        // onCreateView still updates mMembers; the early return only skips the views.
        mMembers.clear();
        if (mShareItem != null && mShareItem.getMembers() != null) {
            for (ShareMemberDescriptionItem member : mShareItem.getMembers()) {
                mMembers.add(toContactData(member));
            }
        }
        if (mTitleView == null) {
            return;
        }
        mTitleView.setText(mShareItem != null && mShareItem.getTitle() != null ? mShareItem.getTitle() : "");
        // The size picks the plural form and also fills in the count, so a size of 1 selects the
        // one form and shows 1.
        mMembersView.setText(getResources().getQuantityString(R.plurals.share_meta_members, mMembers.size(), mMembers.size()));
        mMembersAdapter.clear();
        for (ContactData contact : mMembers) {
            mMembersAdapter.add(displayName(contact));
        }
        mMembersAdapter.notifyDataSetChanged();
    }

    /**
     * A member as the member dialogs use it: its uid is the sort key, its contact id the label.
     */
    static ContactData toContactData(ShareMemberDescriptionItem member) {
        ContactData contact = new ContactData();
        contact.setSortKey(member.getUid());
        contact.setLabel(member.getContactId());
        contact.setFirstName(member.getFirstName());
        contact.setLastName(member.getLastName());
        // Phone and email are set only when present, so a missing value leaves what the new
        // ContactData already holds.
        if (member.getPhoneNumber() != null) {
            contact.setPhoneNumber(member.getPhoneNumber());
        }
        if (member.getEmail() != null) {
            contact.setEmail(member.getEmail());
        }
        return contact;
    }

    static String displayName(ContactData contact) {
        // Falls back from display name to phone number to email; no name and an empty phone gives
        // the email, and all missing gives an empty string, not null.
        String name = contact.getDisplayName();
        if (TextUtils.isEmpty(name)) {
            name = !TextUtils.isEmpty(contact.getPhoneNumber()) ? contact.getPhoneNumber() : contact.getEmail();
        }
        return name != null ? name : "";
    }

    /**
     * Resend, remove or open one member; the items are matched by their text in
     * MemberOptionsListener.
     */
    final void showMemberOptions(ContactData contactData) {
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity, so no dialog is built.
        if (activity == null) {
            return;
        }
        SelectionDialog dialog = new SelectionDialog(activity);
        dialog.setTitleText(displayName(contactData));
        dialog.setItemsOnly(new String[]{getString(R.string.lD), getString(R.string.qj), getString(R.string.qN)});
        dialog.setOwnerActivity(activity);
        dialog.setSelectionListener(new MemberOptionsListener(this, dialog, contactData));
        dialog.show();
    }

    /**
     * The pickers in the order AddToShareOptionListener opens them: pictures, videos, documents.
     */
    final void showAddContentOptions() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        SelectionDialog dialog = new SelectionDialog(activity);
        dialog.setTitleText(getString(R.string.share_meta_add));
        // The array's order must match the indexes 0, 1 and 2 that AddToShareOptionListener maps;
        // any further item does nothing.
        dialog.setItemsOnly(getResources().getStringArray(R.array.share_meta_add_options));
        dialog.setOwnerActivity(activity);
        dialog.setSelectionListener(new AddToShareOptionListener(this));
        dialog.show();
    }

    static void showUnshareConfirmation(ShareMetaDataFragment fragment, ContactData contactData) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // The confirm button's listener gets the contact and the close button gets its own
        // listener; the message fills in the member's display name.
        DialogDetails details = new DialogDetails(activity, DialogDetails.MessageType.WARNING,
                fragment.getString(R.string.qj),
                fragment.getString(R.string.share_meta_unshare_message, displayName(contactData)),
                fragment.getString(R.string.qj), new UnshareMemberConfirmListener(fragment, contactData),
                fragment.getString(R.string.share_meta_close), new UnshareMemberCloseListener(fragment));
        Dialog dialog = DialogFactory.createAlertDialog(details);
        dialog.setOwnerActivity(activity);
        fragment.mDialogFactory.showDialog(activity, dialog);
    }

    /**
     * One member's card; when it is dismissed the next of contacts follows (NextContactCardListener).
     */
    static void showContactDialog(ShareMetaDataFragment fragment, ContactData contactData, List<ContactData> contacts) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // Phone then email, each on its own line: phone only gives one line, and neither gives an
        // empty message.
        StringBuilder message = new StringBuilder();
        if (!TextUtils.isEmpty(contactData.getPhoneNumber())) {
            message.append(contactData.getPhoneNumber());
        }
        if (!TextUtils.isEmpty(contactData.getEmail())) {
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(contactData.getEmail());
        }
        DialogDetails details = new DialogDetails(activity, DialogDetails.MessageType.INFORMATION,
                displayName(contactData), message.toString(),
                fragment.getString(R.string.share_meta_close), new ContactCardCloseListener(fragment));
        Dialog dialog = DialogFactory.createAlertDialog(details);
        dialog.setOwnerActivity(activity);
        // The dismiss listener, not the close button, moves on, so the cards advance however the
        // dialog is dismissed.
        dialog.setOnDismissListener(new NextContactCardListener(fragment, contacts));
        fragment.mDialogFactory.showDialog(activity, dialog);
    }

    @Override
    public void onShareRequestStarted() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // mProgressDialog holds only the newest progress dialog, and the result callbacks
            // dismiss that one; its cancel listener is handed this fragment.
            mProgressDialog = mDialogFactory.createProgressDialog(activity, true, getString(R.string.share_meta_progress),
                    new ShareProgressCancelListener(this));
            mDialogFactory.showDialog(activity, mProgressDialog);
        }
    }

    /** Called off the UI thread (from the task's background work). */
    @Override
    public void onShareRequestError(ModelException error) {
        // The toast is posted to the UI thread because this runs off it; the progress dialog is
        // dismissed through the dialog factory from here.
        mLog.e(LOG_TAG, "share request failed: %s", error);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            mDialogFactory.dismissDialog(activity, mProgressDialog);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mToastFactory.makeTextFromResource(R.string.share_meta_failed, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onShareRequestSuccess(ShareRequestResult result) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Each branch matches the result's request type; the progress dialog is dismissed first
        // whatever the type.
        mDialogFactory.dismissDialog(activity, mProgressDialog);
        ShareRequestParams.RequestType type = result.getRequestType();
        if (ShareRequestParams.RequestType.GET_SHARE == type) {
            mShareItem = result.share;
            bindShare();
        } else if (ShareRequestParams.RequestType.REMOVE_MEMBERS == type) {
            // Uses the member recorded before the request, then clears it so a later removal
            // cannot reuse it.
            removeMember(mContactToUnshare);
            mContactToUnshare = null;
            mToastFactory.makeTextFromResource(R.string.share_meta_member_removed, Toast.LENGTH_SHORT).show();
        } else if (ShareRequestParams.RequestType.RESEND_NOTIFICATION == type) {
            mToastFactory.makeTextFromResource(R.string.share_meta_resent, Toast.LENGTH_SHORT).show();
        } else if (ShareRequestParams.RequestType.ADD_RESOURCES == type) {
            // After content is added, a GET_SHARE for the same id follows, and its success rebinds
            // the screen.
            mShareTask = createShareTask();
            mShareTask.execute(new ShareRequestParams[]{ShareRequestParams.getShare(mShareId)});
        }
    }

    private void removeMember(ContactData contact) {
        // Matches the member's uid against the contact's sort key, which toContactData filled from
        // that uid; only the first match is removed, and with no match the list is unchanged but
        // still rebound.
        if (contact == null || mShareItem == null || mShareItem.getMembers() == null) {
            return;
        }
        // Works on a copy and sets it back with setMember, so the item's own list is not changed
        // in place here.
        List<ShareMemberDescriptionItem> members = new ArrayList<>(mShareItem.getMembers());
        for (int i = 0; i < members.size(); i++) {
            if (TextUtils.equals(members.get(i).getUid(), contact.getSortKey())) {
                members.remove(i);
                break;
            }
        }
        mShareItem.setMember(members);
        bindShare();
    }
}
