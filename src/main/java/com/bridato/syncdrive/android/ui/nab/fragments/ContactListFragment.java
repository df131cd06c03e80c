/*
 * Shows the device's contacts for one account in an indexed RecyclerView, either as all contacts
 * or as favorites depending on the "adapter_type" argument. It lets the user multi-select contacts
 * to star or unstar them. Rows come from a ContactsLoader that is restarted with the current
 * search constraint, account and sort order. onLoadFinished passes the cursor to a
 * ContactCloudAdapter and fills the index scroller and count label, or shows an empty view chosen
 * from permission, search and pending sync counts. Selection runs through a support ActionMode
 * whose items depend on favList, and the chosen action writes STARRED updates in batches to the
 * contacts provider.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.android.sync.provider.Dataclasses;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.nab.utils.ContactsInterface;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.RecyclerViewClickHelper;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentStatusListener;
import com.bridato.syncdrive.android.ui.nab.ContactDetailActivity;
import com.bridato.syncdrive.android.ui.nab.adapters.CloudContactsAdapterContract;
import com.bridato.syncdrive.android.ui.nab.adapters.ContactCloudAdapter;
import com.bridato.syncdrive.android.ui.nab.adapters.ContactPhotoRequestHandler;
import com.bridato.syncdrive.android.ui.nab.util.ContactsLoader;
import com.bridato.syncdrive.android.ui.pulltoRefresh.indexable.RecycleIndelibleListView;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.minonia.android.analytics.Analytics;
import com.minonia.mockable.android.graphics.BitMapUtils;
import com.minonia.mockable.android.net.UriUtils;
import com.minonia.mockable.android.provider.ContactsContract;
import com.minonia.mockable.android.text.TextUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ContactListFragment extends AbstractBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, Constants,
          ContactsInterface,RecyclerViewClickHelper.OnItemClickListener, RecyclerViewClickHelper.OnItemLongClickListener, ContactCloudAdapter.CloudContactsListener {

    /**
     * A fixed id, so each restartLoader call replaces the same loader instead of adding another
     * one.
     */
    private static final int CONTACTS_LOADER_ID = 31324;

    static final String LOADER_EXTRA_ACCOUNT_NAME = "account_name";

    static final String LOADER_EXTRA_ACCOUNT_TYPE = "account_type";

    static final String LOADER_EXTRA_SEARCH_CONSTRAINT = "search_constraint";

    /**
     * Static, so every instance shares it. It is seeded from preferences in onCreate and changed
     * by notifySortChanged; tagSortEvent labels 0 as first name and 1 as last name.
     */
    public static int mSortOrder = 0;

    private String searchConstraint;

    private String mAccountName;

    private String mAccountType;

    /**
     * emptyFavorite and emptyContact drive which items onPrepareOptionsMenu hides.
     * isEmptyViewDisplayed stops repeated empty loads from re-adding the favorites or search
     * message.
     */
    private boolean emptyFavorite, emptyContact, isEmptyViewDisplayed;

    /**
     * Holds one "1" for each selected unstarred contact and one "0" for each selected starred one.
     * onPrepareActionMode uses it to choose between the favorite and unfavorite actions, and it is
     * cleared when the action mode ends.
     */
    public ArrayList<String> favList = new ArrayList<String>();

    /**
     * Set from the contract on each non-empty load. It feeds the count label and the select-all
     * check in ActionModeCallback.
     */
    private int rawContactCount;

    /**
     * Set through setSearchConstraint and used to choose the empty-view message.
     */
    private boolean isSearching = false;

    protected RecycleIndelibleListView mList;

    ContactCloudAdapter mAdapter;

    LinearLayoutManager mLinearLayoutManager;

    FragmentStatusListener mFragmentStatusListener;

    /**
     * Gates restartLoader so the loader manager is only used while a host activity exists.
     */
    private boolean mAttached;

    ListAdapter adapter;

    View mEmptyMessageView;

    protected LayoutInflater mLayoutInflater;

    private ActionModeCallback actionModeCallback;

    private TextView contactCount;

    ActionMode mActionMode;

    private Spinner mActionModeSpinner;

    private LinearLayout mActionModeSpinnerLayout;

    String adapterType;

    @Inject
    protected QueryLogicHelper mFragmentQueryLogicHelper;

    @Inject
    protected DialogFactory mDialogFactory;

    @Inject
    FragmentMenuHelper mFragmentMenuHelper;

    @Inject
    SyncAllNowMenuHelper mSyncAllNowMenuHelper;

    @Inject
    ToastFactory mToastFactory;

    @Inject
    TextUtils mTextUtils;

    @Inject
    BitMapUtils mbitMapCreator;

    @Inject
    NabUtil mNabUtil;

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;

    @Inject
    Analytics mClientAnalytics;

    @Inject
    FontUtil mFontUtil;

    @Inject
    UriUtils mUriUtils;

    @Inject
    ContactsContract.Contacts mContacts;

    private LruCache cache;

    private Picasso mPicasso;

    /**
     * A reused batch buffer. updateFavoriteInContactsDB clears it after every apply, including
     * failed ones.
     */
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    @Inject
    PermissionManager mPermissionManager;


    protected RecyclerViewClickHelper mRecyclerViewClickHelper = new RecyclerViewClickHelper();

    /**
     * Written as the STARRED column value by buildFavoriteOp.
     */
    public static final String FAVORIATE_CONTACT = "1";

    public static final String UN_FAVORIATE_CONTACT = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mLayoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The fragment must be created with an arguments Bundle, otherwise this throws. The value
        // decides between favorites and contacts behaviour throughout.
        adapterType = getArguments().getString("adapter_type");
        // Paired with unregisterPreferenceListeners in onDestroy.
        mSyncAllNowMenuHelper.registerPreferenceListeners();
        mAccountName = getString(R.string.jb);
        mAccountType = getString(R.string.jc);

        // Restored before any loader is created, so the first query already uses the saved order.
        mSortOrder = getLastSortValue();

    }

    public void onAttach(Activity activity) {

        super.onAttach(activity);
        mAttached = true;
        // The host activity must implement FragmentStatusListener, or this cast throws
        // ClassCastException.
        mFragmentStatusListener = (FragmentStatusListener) activity;

    }

    public void onDetach() {

        super.onDetach();
        mAttached = false;
        mFragmentStatusListener = null;

    }

    public void onDestroy() {

        mSyncAllNowMenuHelper.unregisterPreferenceListeners();
        // Runs the base destroy through an overridable hook, then releases the photo cache and
        // shuts Picasso down. Nulling mPicasso means a later initPicasso call would build a fresh
        // instance.
        superOndestory();
        clearCache();
        cache = null;
        if (mPicasso != null) {
            mPicasso.shutdown();
            mPicasso = null;
        }

    }

    protected void superOndestory() {
        super.onDestroy();
    }

    public void clearCache() {

        if (cache != null) {
            cache.clear();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated once here and reused as the action mode's custom view in updateActionBar.
        mActionModeSpinnerLayout = (LinearLayout) inflater.inflate(R.layout.e, null);
        mActionModeSpinner = (Spinner)mActionModeSpinnerLayout.findViewById(R.id.iN);
        // The vertical drop-down offset is applied only on API 21 and later.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            mActionModeSpinner.setDropDownVerticalOffset(40);
        }
        View v = inflater.inflate(R.layout.N, null);
        contactCount = (TextView) v.findViewById(R.id.br);
        // The layout manager is set here, before init attaches the adapter.
        mList = (RecycleIndelibleListView) v.findViewById(android.R.id.list);
        mLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mList.setLayoutManager(mLinearLayoutManager);
        // The fragment receives both taps and long presses from the click helper.
        mRecyclerViewClickHelper.setOnItemClickListener(this);
        mRecyclerViewClickHelper.setOnItemLongClickListener(this);
        mRecyclerViewClickHelper.setRecyclerView(mList);
        return v;
    }

    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Rebuilds the empty view after a configuration change. Favorites counts as empty when no
        // adapter exists yet or it has no items.
        if (adapterType != null && QueryLogicHelper.isFavoritesCategory(adapterType)) {
            if (mAdapter == null || mAdapter.getItemCount() == 0) {
                String emptyFavStr = getString(R.string.eX);
                showEmptyView(emptyFavStr,true);
                emptyFavorite = true;
            }
        } else if (!isSearching && adapter != null && adapter.getCount() == 0) {
            // Reached only outside a search, when the ListAdapter field exists and reports zero
            // rows.
            emptyContact = true;
            showEmtpyViewBasedOnPendingCount(mPermissionManager.hasPermissions(getActivity(), PermissionConstant.contactsAccountPermissionsCopy));
        }
    }

    void absContactsFragmentOnActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Calls super.onActivityCreated through a package-private hook.
        absContactsFragmentOnActivityCreated(savedInstanceState);

        boolean hasReadContactsPermission = mPermissionManager.hasPermissions(getActivity(), PermissionConstant.contactsAccountPermissionsCopy);
        // Contacts are queried only with the contacts permissions and the "contacts.sync" setting
        // enabled. Otherwise the empty view explains why nothing is listed.
        if (hasReadContactsPermission && mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync")) {
            restartLoader();
        } else {
            showEmtpyViewBasedOnPendingCount(hasReadContactsPermission);
        }
        // initPicasso must run before init, because init passes mPicasso into the adapter.
        initPicasso();
        init();
    }

    public void onCreateOptionsMenu(Menu menu,
                                    android.view.MenuInflater inflater) {
        if (adapterType != null) {
            // Only the favorites category adds its own options menu.
            if (QueryLogicHelper.isFavoritesCategory(adapterType)) {
                inflater.inflate(R.menu.w, menu);
            }
        }

    }

    public void onPrepareOptionsMenu(Menu menu) {
        if (adapterType != null) {
            if (QueryLogicHelper.isFavoritesCategory(adapterType)) {
                disallowMenuItems(menu);
            }
        }
        // These flags are refreshed by each load, which then calls supportInvalidateOptionsMenu so
        // the hidden items follow the data.
        if (emptyFavorite) {
            mFragmentMenuHelper.hideMenuItem(menu, R.id.ht);
            mFragmentMenuHelper.hideMenuItem(menu, R.id.hC);
            mFragmentMenuHelper.hideMenuItem(menu, R.id.iM);
        }
        if (emptyContact) {
            mFragmentMenuHelper.hideMenuItem(menu, R.id.ht);
            mFragmentMenuHelper.hideMenuItem(menu, R.id.iM);
            mFragmentMenuHelper.hideMenuItem(menu, R.id.hB);
        }

    }

    private void disallowMenuItems(Menu menu) {
        mFragmentMenuHelper.hideMenuItem(menu, R.id.hB);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Both items enter multi-select through the same steps; only the order of startActionMode
        // and setMultiSelection differs.
        if (itemId == R.id.hB) {
            selectContacts();

        } else if (itemId == R.id.hC) {
            updateFavorites();
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateFavorites() {

        mAdapter.setMultiSelection(true);
        startActionMode();
        mAdapter.notifyDataSetChanged();
        updateActionBar();
        return;
    }

    protected void selectContacts() {

        // The action mode must exist before updateActionBar, which does nothing while mActionMode
        // is null.
        startActionMode();
        mAdapter.setMultiSelection(true);
        mAdapter.notifyDataSetChanged();
        updateActionBar();

    }

    private Intent buildIntentForDetailActivity(CloudContactsAdapterContract.Contact contact) {
        Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
        // putExtra only accepts this because Contact is Parcelable or Serializable.
        intent.putExtra("contact", contact);
        return intent;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The args Bundle must carry the three keys that restartLoader puts in it, and the current
        // static sort order is passed along.
        mList.setLongClickable(true);
        return new ContactsLoader(getActivity(), args.getString(LOADER_EXTRA_ACCOUNT_NAME), args.getString(LOADER_EXTRA_ACCOUNT_TYPE), args.getString(LOADER_EXTRA_SEARCH_CONSTRAINT), mSortOrder);

    }

    public int getLastSortValue() {
        // Falls back to 0, which tagSortEvent labels as first-name order, when nothing has been
        // stored.
        return mNabUtil.getNabPreferences().getInt("sort_value",0);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A new contract is built for every load, so section and count data always match the
        // current sort order.
        CloudContactsAdapterContract contractObj = new CloudContactsAdapterContract(mSortOrder);
        ContactCloudAdapter cloudAdapter = getAdapter();
        cloudAdapter.setCloudContactsAdapterContract(contractObj);
        // A null or empty cursor takes the else branch, which still swaps it in so the adapter
        // drops the old rows.
        if (data != null && data.getCount() != 0) {
            rawContactCount = contractObj.getContactCount(data);
            hideEmptyView();
            emptyContact = false;
            emptyFavorite = false;
            isEmptyViewDisplayed = false;
            cloudAdapter.swapCursor(data);
            if (rawContactCount != 0 && rawContactCount > 0) {
                String formattedCount = NumberFormat.getNumberInstance().format(rawContactCount);
                // Chooses the singular string only for exactly one contact. For example, 1234 is
                // formatted with the default locale's grouping, such as "1,234".
                String cardValue = getString(rawContactCount == 1 ? R.string.bC : R.string.bD, formattedCount);
                contactCount.setText(cardValue);
            }
            // Add the data to the IndexScroller and let it know we already have
            // sections
            mList.indexScroller = null;
            List<String> sectionList = contractObj.getIndexNames(data);
            List<Integer> listPositions = contractObj.getIndexPositions(data);
            mList.initIndexScroller(true);

            if (mList.indexScroller != null) {
                mList.indexScroller.sectionPositions = listPositions;
                mList.indexScroller.sections = sectionList;
            }
            mList.invalidate();
            cloudAdapter.notifyDataSetChanged();
        } else {
            // Favorites and search each get a fixed message, shown only if none is already
            // showing. The plain contact list instead depends on permission and pending sync
            // counts.
            if (adapterType != null && QueryLogicHelper.isFavoritesCategory(adapterType)) {
                if (!isEmptyViewDisplayed) {
                    String emptyFavorYteStr = getString(R.string.eX);
                    showEmptyView(emptyFavorYteStr,true);
                }
                emptyFavorite = true;
            } else {
                emptyContact = true;
                if (!isSearching) {
                    showEmtpyViewBasedOnPendingCount(mPermissionManager.hasPermissions(getActivity(), PermissionConstant.contactsAccountPermissionsCopy));
                } else {
                    if(!isEmptyViewDisplayed){
                        String msgStr = getString(R.string.eV);
                        showEmptyView(msgStr,true);
                    }

                }
            }
            cloudAdapter.swapCursor(data);
            contactCount.setText("");
            // Set after every empty load, so a following empty load does not add the favorites or
            // search message a second time.
            isEmptyViewDisplayed = true;

        }
        // The menu is refreshed only when no search text is set, so typing a search does not
        // rebuild it.
        if ((getActivity() != null) && android.text.TextUtils.isEmpty(searchConstraint)) {
            getActivity().supportInvalidateOptionsMenu();
        }

    }

    /**
     * Without access it shows string eW with no icon. With access it reads pending counts: 0 and 0
     * gives eU with an icon; uploads above 0 with no downloads gives eW; any pending download
     * gives eT. For example, upload 3 and download 0 takes the second branch. Negative counts
     * match no branch, so no view is shown.
     */
    void showEmtpyViewBasedOnPendingCount(boolean hasAccess) {
        String emptyTitle;

        if(!hasAccess){
            String emptyContactStr = getString(R.string.eW);
            showEmptyView(emptyContactStr, false);
        }else{
            // The provider query runs synchronously on the calling thread.
            GetContactPendingCount getContactPendingCount = new GetContactPendingCount().loadPendingCounts();
        /**
         * Nothing is pending in either direction.
         */
            if(getContactPendingCount.getPendingUploadCount()==0 && getContactPendingCount.getPendingDownloadCount()==0){
                emptyTitle = getString(R.string.eU);
                showEmptyView(emptyTitle,true);
            }
            /**
             * Uploads are pending but no downloads are pending.
             */
            else if(getContactPendingCount.getPendingDownloadCount()==0 && getContactPendingCount.getPendingUploadCount()>0){
                emptyTitle = getString(R.string.eW);;
                showEmptyView(emptyTitle, false);

            }
            /**
             * Downloads or uploads are pending.
             */
            else if(getContactPendingCount.getPendingDownloadCount()>0 || getContactPendingCount.getPendingUploadCount()>0){
                emptyTitle = getString(R.string.eT);;
                showEmptyView(emptyTitle, false);
            }
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Swapping in null lets the adapter release the cursor the loader is about to close.
        mAdapter.swapCursor(null);
    }

    public void notifySortChanged(int sortOrder) {

        // The new order is stored in the shared static before the restart, so onCreateLoader
        // passes it to the ContactsLoader.
        mSortOrder = sortOrder;
        if (mPermissionManager.hasPermissions(getActivity(), PermissionConstant.contactsAccountPermissionsCopy) && mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync")) {
            restartLoader();
        }
        // The analytics event is sent even when the loader was not restarted.
        tagSortEvent(new ArrayMap<String,String>());
    }

    protected void tagSortEvent(Map<String, String> eventParams) {

        // Only values 0 and 1 produce an event; any other sort order is not tracked.
        if ( mSortOrder == 0) {
            eventParams.put("Sort Option","First Name");
            mClientAnalytics.trackEventWithParams("Sort Contacts",eventParams);
        } else if(1 == mSortOrder){
            eventParams.put("Sort Option","Last Name");
            mClientAnalytics.trackEventWithParams("Sort Contacts",eventParams);
        }

    }

    /**
     * Does nothing until the fragment has a view. It prefers the R.id.bn container inside the root
     * and falls back to the root itself. It removes any earlier view with id cW, then adds a newly
     * inflated message centred at full size.
     */
    public void showEmptyView(String emptyText, boolean isIcon) {
        View root = getView();

        if (root instanceof ViewGroup) {
            ViewGroup emptyContainer = (ViewGroup) root;
            View inEmptyContainer = emptyContainer
                    .findViewById(R.id.bn);
            if (inEmptyContainer instanceof ViewGroup) {
                emptyContainer = (ViewGroup) inEmptyContainer;
            }
            ViewGroup.LayoutParams layoutParams = BaseActivityUtils.createLayoutParams(
                    emptyContainer.getLayoutParams(),
                    Gravity.CENTER,
                    new ViewGroup.MarginLayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            // Kept in a field so hideEmptyView can remove this exact view later.
            mEmptyMessageView = mLayoutInflater.inflate(R.layout.ah,
                    null);

            View oldEmptyView = null;
            oldEmptyView = emptyContainer.findViewById(R.id.cW);
            if (oldEmptyView != null) {
                emptyContainer.removeView(oldEmptyView);
            }

            TextView emptyViewTitle = (TextView) mEmptyMessageView
                    .findViewById(R.id.db);
            TextView emptyViewMessage = (TextView) mEmptyMessageView
                    .findViewById(R.id.da);
            ImageView icon = (ImageView) mEmptyMessageView
                    .findViewById(R.id.cX);
            // The icon flag also chooses the title (see getEmptyViewTitle), while the icon image
            // depends only on adapterType.
            String title = getEmptyViewTitle(isIcon);
            emptyViewTitle.setText(title);
            emptyViewMessage.setText(emptyText);
            if (adapterType != null) {
                if (QueryLogicHelper.isFavoritesCategory(adapterType)) {
                    icon.setImageResource(R.drawable.ce);
                } else if ("CONTACTS".equals(adapterType)) {
                    icon.setImageResource(R.drawable.cc);
                }
            }
            emptyContainer.addView(mEmptyMessageView, layoutParams);
        }
    }

    protected void hideEmptyView() {
        View root = getView();
        if (root instanceof ViewGroup) {
            ViewGroup emptyContainer = (ViewGroup) root;
            View inEmptyContainer = emptyContainer
                    .findViewById(R.id.bn);
            if (inEmptyContainer instanceof ViewGroup) {
                emptyContainer = (ViewGroup) inEmptyContainer;
            }
            if (mEmptyMessageView != null) {
                emptyContainer.removeView(mEmptyMessageView);
            }
        }
    }

    protected String getEmptyViewTitle(boolean favCat) {
        String title = "";
        try{
        if (adapterType != null
            && QueryLogicHelper.isFavoritesCategory(adapterType)) {
            // Favorites always use this title, whatever flag is passed.
            title = getString(R.string.eY);
        } else if (favCat) {
            title = getString(R.string.eV);
        } else {
            title = getString(R.string.eS);
        }
        }catch (IllegalStateException e){

        }
        return title;
    }

    @Override
    public void onItemSelected(int position) {
        boolean selected = false;
        boolean multiSelection = false;
        CloudContactsAdapterContract.Contact contact = mAdapter.getContact(position);
        // The selection is toggled first, so the counts and isSelected checks below see the new
        // state.
        mAdapter.toggleSelection(position);

        mAdapter.itemLongClick(position);
        selected = (mAdapter.getSelectedCount() > 0) ? true : false;
        multiSelection = (mAdapter.getSelectedIds().size() > 0) ? true : false;
        // favList is kept up to date only in multi-select mode.
        if (mAdapter.getMultiSelection()) {
            updateActionMode(contact);
        }
        // For example, selecting the first contact with no action mode starts one, and clearing
        // the last selection finishes the mode and tells the listener. The finish branch needs the
        // listener, so without one the mode stays open.
        if ((multiSelection || selected) && mActionMode == null) {
            startActionMode();
        } else if ((!multiSelection || !selected) && (mActionMode != null) && (mFragmentStatusListener != null)) {
            mActionMode.finish();
            mFragmentStatusListener.onActionModeChanged(false);
        }
        updateActionBar();
    }

    /**
     * Runs after the toggle, so isSelected gives the new state. A starred contact adds or removes
     * "0", an unstarred one adds or removes "1", and remove drops one matching entry.
     */
    public void updateActionMode(CloudContactsAdapterContract.Contact contact) {
        if (contact.isStarred()) {
            ContactCloudAdapter adapter = getAdapter();
            boolean selectedValue = adapter.isSelected(contact
                    .getContactId());
            if (selectedValue) {
                favList.add("0");
            } else {
                if (favList.contains("0")) {
                    favList.remove("0");
                }
            }
        } else {
            ContactCloudAdapter adapter = getAdapter();
            boolean selectedValue = adapter.isSelected(contact
                    .getContactId());
            if (selectedValue) {
                favList.add("1");
            } else {
                if (favList.contains("1")) {
                    favList.remove("1");
                }
            }
        }
    }

    @Override
    public void restartLoader() {
        if (mAttached) {

            Bundle args = new Bundle();
            args.putString(LOADER_EXTRA_SEARCH_CONSTRAINT, searchConstraint);
            args.putString(LOADER_EXTRA_ACCOUNT_NAME, mAccountName);
            args.putString(LOADER_EXTRA_ACCOUNT_TYPE, mAccountType);
            // Reuses CONTACTS_LOADER_ID, so any running load with the old arguments is replaced.
            getLoaderManager().restartLoader(CONTACTS_LOADER_ID, args, this);
        }
    }


    /**
     * Also listens to the action-mode spinner, whose second entry means select all.
     */
    private class ActionModeCallback implements ActionMode.Callback,
            AdapterView.OnItemSelectedListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getActivity().getMenuInflater();
            if (adapterType != null) {
                // The contacts type inflates menu W and returns early. Favorites inflates menu V.
                // Any other type gets an empty menu, yet the mode still starts.
                if (QueryLogicHelper.isContactsType(adapterType)) {
                    inflater.inflate(R.menu.W, menu);
                    return true;
                }
            }
            if (adapterType != null) {
                if (QueryLogicHelper.isFavoritesCategory(adapterType)) {
                    inflater.inflate(R.menu.V, menu);
                }
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Both actions are hidden first, then exactly one is shown. "1" wins over "0", and an
            // empty list shows favorite. For example, ["0","1"] shows the dr item.
            MenuItem item = menu.findItem(R.id.dr);
            MenuItem item1 = menu.findItem(R.id.kb);
            if (item != null)
                item.setVisible(false);
            if (item1 != null)
                item1.setVisible(false);

            if (favList != null) {
                if (favList.contains("1")) {
                    if (item != null)
                        item.setVisible(true);
                    if (item1 != null)
                        item1.setVisible(false);
                } else if (favList.contains("0")) {
                    if (item != null)
                        item.setVisible(false);
                    if (item1 != null)
                        item1.setVisible(true);
                } else {
                    if (item != null)
                        item.setVisible(true);
                    if (item1 != null)
                        item1.setVisible(false);
                }
            }
            // Returning false reports that the menu was not changed by this call.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            int itemId = item.getItemId();
            // mode.finish triggers onDestroyActionMode, which clears the selection and favList
            // after the write.
            if (itemId == R.id.dr) {
                handled = true;
                favoriateContact();
                mode.finish();
            } else if (itemId == R.id.kb) {
                handled = true;
                unFavoriateContact();
                mode.finish();
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaves multi-select and clears all selection state, then redraws the list so
            // checkmarks disappear.
            mList.invalidate();
            mList.stopScroll();
            mAdapter.setMultiSelection(false);
            favList.clear();
            mAdapter.clearSelection();
            mActionMode = null;
            if (mFragmentStatusListener != null) {
                mFragmentStatusListener.onActionModeChanged(false);
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view,
                                   int position, long id) {
            // Position 1 is the second spinner entry built in refreshActionBar; position 0 does
            // nothing.
            if (1 == position) {

                favList.clear();
                // For example, rawContactCount 5 with 10 adapter items adds "0", so the unfavorite
                // action shows; 5 with 9 items adds "1".
                if (rawContactCount * 2 == getAdapter().getItemCount()) {
                    favList.add("0");
                } else {
                    favList.add("1");
                }
                mAdapter.selectAll();
                refreshActionBar();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    private void unFavoriateContact() {
        // Writes only when something is selected, then clears the selection.
        if (mAdapter.getSelectedCount() > 0) {
            updateFavoriteInContactsDB(UN_FAVORIATE_CONTACT);
            mAdapter.clearSelection();
        }
    }

    private void favoriateContact() {
        if (mAdapter.getSelectedCount() > 0) {
            updateFavoriteInContactsDB(FAVORIATE_CONTACT);
            mAdapter.clearSelection();
        }
    }

    private void updateFavoriteInContactsDB(String favStatus) {
        // Flushes every 400 operations inside the loop and applies the rest afterwards. For
        // example, 950 ids become batches of 400, 400 and 150, and exactly 400 ids leave an empty
        // final batch. A failing batch is printed and dropped while later batches still run. The
        // toast appears only if the final apply does not throw.
        for (Long id : mAdapter.getSelectedIds()) {
            ops.add(buildFavoriteOp(favStatus, id));

            if (ops.size() >= 400) {
                try {
                    getActivity().getContentResolver().applyBatch("com.android.contacts", ops);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ops.clear();
                }
            }
        }
        try {
            getActivity().getContentResolver().applyBatch("com.android.contacts", ops);
            displayToastMessage(favStatus);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ops.clear();
        }
    }

    private void displayToastMessage(String favoriteStatus) {
        if (FAVORIATE_CONTACT.equals(favoriteStatus)) {
            mToastFactory.makeTextFromResource(R.string.fQ,
                    Toast.LENGTH_SHORT).show();
        } else {
            mToastFactory.makeTextFromResource(R.string.fY,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Updates every raw contact whose CONTACT_ID equals the selected id, setting STARRED to "1" or
     * "0".
     */
    private ContentProviderOperation buildFavoriteOp(String favStatus, Long id) {
        return ContentProviderOperation.newUpdate(android.provider.ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(android.provider.ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{id.toString()})
                .withValue(android.provider.ContactsContract.RawContacts.STARRED, favStatus).build();
    }

    void init() {

        // Uses mPicasso, so initPicasso has to have run first. The adapter starts with
        // multi-select off.
        mAdapter = new ContactCloudAdapter(getActivity(), getActivity().getLayoutInflater(), mbitMapCreator, mPicasso, mUriUtils, ContextCompat.getColor(getActivity(), R.color.Y));
        mList.setAdapter(mAdapter);
        mAdapter.setMultiSelection(false);
        mRecyclerViewClickHelper.setOnItemClickListener(this);
    }

    public void initPicasso() {

        // Built only once per instance. Picasso gets the application context, and
        // ContactPhotoRequestHandler serves contact photo requests through the shared LruCache.
        if (mPicasso == null) {
            cache = new LruCache(getActivity());
            final Context context = getActivity().getApplicationContext();
            mPicasso = new Picasso.Builder(context).memoryCache(cache).addRequestHandler(new ContactPhotoRequestHandler(getActivity().getContentResolver(), mContacts)).build();
        }

    }

    /**
     * Counts start at zero; loadPendingCounts fills them and returns this so callers can chain the
     * getters.
     */
    private class GetContactPendingCount {

        private int pendingUploadCount;
        private int pendingDownloadCount;

        public final int getPendingUploadCount() {
            return pendingUploadCount;
        }

        public final int getPendingDownloadCount() {
            return pendingDownloadCount;
        }

        public final GetContactPendingCount loadPendingCounts(){
            pendingUploadCount = 0;
            pendingDownloadCount = 0;

            Cursor counts =
                    getActivity().getContentResolver().query(Dataclasses.DataclassStatistics.CONTENT_URI, DATACLASS_PROJECTION, null, null, null);
            if (counts != null) {
                try {
                    // Each row overwrites both counts, so with several rows only the last one
                    // counts. Column 1 is read as uploads and column 0 as downloads. A null cursor
                    // leaves both at zero.
                    while (counts.moveToNext()) {
                        pendingUploadCount = counts.getInt(1);
                        pendingDownloadCount = counts.getInt(0);
                    }
                } finally {
                    counts.close();
                }
            }
            return this;
        }
    }

    public void refresh() {
        // Reloads under the same permission and setting rules as onActivityCreated. An open action
        // mode is ended only when no search text is set.
        if (mPermissionManager.hasPermissions(getActivity(), PermissionConstant.contactsAccountPermissionsCopy) && mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync")) {
            restartLoader();
        }
        if ((mActionMode != null) && (mFragmentStatusListener != null)
                && android.text.TextUtils.isEmpty(searchConstraint)) {
            mActionMode.finish();
            mFragmentStatusListener.onActionModeChanged(false);
        }
    }

    protected void startActionMode() {
        // The callback is created lazily and reused. The host must be an AppCompatActivity, and
        // the listener is notified even if a mode was already active.
        if (mActionMode == null) {
            if (actionModeCallback == null) {
                actionModeCallback = new ActionModeCallback();
            }
            Activity activity = getActivity();
            mActionMode = ((AppCompatActivity) activity)
                    .startSupportActionMode(actionModeCallback);
        }
        if (mFragmentStatusListener != null) {
            mFragmentStatusListener.onActionModeChanged(true);
        }
    }
    private void refreshActionBar() {
        // Rebuilt on each call so the first entry shows the current selected count; the second
        // entry is the select-all choice.
        String[] spinnerArray = new String[]{String.valueOf(getString(R.string.nl, mAdapter.getSelectedCount())), getString(R.string.nh)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.P, R.id.bq,spinnerArray);
        adapter.setDropDownViewResource(R.layout.Q);

        mActionModeSpinner.setAdapter(adapter);
    }

    protected void updateActionBar() {
        // Does nothing without an action mode. invalidate makes the framework call
        // onPrepareActionMode again, so the visible action follows favList.
        if (mActionMode != null) {
            refreshActionBar();
            mActionModeSpinner.setOnItemSelectedListener(actionModeCallback);
            mActionMode.setCustomView(mActionModeSpinnerLayout);
            mActionMode.invalidate();

        }
    }


    public ContactCloudAdapter getAdapter() {

        return mAdapter;
    }

    public void setSearchConstraint(String constraint) {
        searchConstraint = constraint;
        // Any non-null constraint, including "", counts as searching.
        isSearching =  constraint != null;
    }


    @Override
    public void onItemClick(RecyclerView parent, View view, int position, long id) {
        // Outside multi-select a tap opens the detail screen; inside it the tap toggles the row.
        if (!mAdapter.getMultiSelection()) {
            startActivity(buildIntentForDetailActivity(mAdapter.getContact(position)));
        } else {
            onItemSelected(position);
            mAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onItemLongClick(RecyclerView parent, View view, int position, long id) {
        // Turns on multi-select before onItemSelected so updateActionMode records the contact in
        // favList.
        mAdapter.setMultiSelection(true);
        onItemSelected(position);
        mAdapter.notifyItemChanged(position);
    }

}
