/*
 * Feeds a navigation drawer list in which adapter position 0 is a header and each later position
 * shows one menu item whose callback reports it visible. Items are registered with addMenuItem and
 * copied into the visible list by rebuildVisibleItems. Attaching to a RecyclerView starts a
 * background CountsLoader that counts vault files by media type and counts synced contacts.
 * onLoadFinished stores the result in counts and rebuilds, so the bind pass writes the new numbers
 * into the matching item titles. Item text colour, icon tint and background are set per bind from
 * each item's enabled and selected state.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultContract;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.RecyclerViewClickHelper;
import com.bridato.syncdrive.android.ui.util.FontUtil;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

@SuppressLint("RecyclerView")
class NavigationDrawerAdapter extends RecyclerView.Adapter implements LoaderManager.LoaderCallbacks {

    /**
     * The id comes from the class hash, so the first load and every reloadCounts call use the same
     * id and reach the same loader instance.
     */
    static final int loaderId = CountsModel.class.hashCode();
    protected FontUtil fontUtil;
    private final Context context;
    private final VaultContract.File vaultFile;
    private final LoaderManager loaderManager;
    private PermissionManager permissionManager;
    private BackupStatusFragment headerFragment;
    private SyncConfigurationPrefHelper prefHelper;

    private final int initialCapacity = 12;

    /**
     * Starts at all zeros, so count titles show 0 until the first load finishes.
     */
    CountsModel counts = new CountsModel(0, 0, 0, 0);
    private ArrayList<FloatingMenuItem> allMenuItems = new ArrayList<>(initialCapacity);
    private ArrayList<FloatingMenuItem> visibleMenuItems = new ArrayList<>(initialCapacity);
    RecyclerViewClickHelper.OnItemClickListener itemClickListener;
    /**
     * Written by both rebuildVisibleItems (index within the visible list) and onBindViewHolder
     * (adapter position, which is that index plus one for the header).
     */
    private int selectedPosition;
    /**
     * Menu item whose id equals this value is bound with setExpanded(true); the constructor sets
     * it to R.string.gY.
     */
    int titleRes;
    /**
     * Set from setHeaderFragment's second argument. When true, position 0 uses the plain text row
     * layout; when false, it uses a container that hosts the header fragment's view.
     */
    private boolean headerVisible;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader only ever delivers a CountsModel, so this cast holds; rebuilding then calls
        // notifyDataSetChanged so every row is rebound with the new counts.
        counts = (CountsModel) data;
        this.rebuildVisibleItems();
    }

    @Override
    public void onLoaderReset(Loader loader) {}

    static class CountsModel {
        final int firstCount;
        final int secondCount;
        final int thirdCount;
        final int fourthCount;

        CountsModel(final int firstCount, final int secondCount, final int thirdCount, final int fourthCount) {
            this.firstCount = firstCount;
            this.secondCount = secondCount;
            this.thirdCount = thirdCount;
            this.fourthCount = fourthCount;
        }
    }

    final int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Must be called after addMenuItem and whenever a callback's visibility or selection answer
     * changes, because binding reads only visibleMenuItems. If several visible items report
     * selected, the last one wins; if none does, selectedPosition keeps its old value.
     */
    public final void rebuildVisibleItems() {
        visibleMenuItems.clear();
        int position = 0;
        for (FloatingMenuItem item : allMenuItems) {
            if (item.isVisible()) {
                visibleMenuItems.add(item);
                if (item.isSelected()) {
                    selectedPosition = position;
                }
                ++position;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // initLoader returns the existing loader if one already has this id. forceLoad is needed
        // because an AsyncTaskLoader does no work until a load is started.
        loaderManager.initLoader(loaderId, null, this).forceLoad();
    }

    /**
     * Re-runs the count queries on the same loader; the result arrives through onLoadFinished like
     * the first load. Any exception thrown by the loader manager is dropped here.
     */
    final void reloadCounts() {
        try {
            loaderManager.initLoader(loaderId, null, this).forceLoad();
        } catch (Exception exception) {}
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder rv = null;
        View view;
        // viewType comes from getItemViewType: 0 for the header, 1 for positions 1 to 6, 2 for
        // position 7 onward.
        switch (viewType) {
            case 0:
                if (headerVisible) {
                    view = inflateLayout(parent, R.layout.cf);
                    rv = newViewHolder(view);
                    rv.setPrimaryView(view.findViewById(R.id.hi));
                } else {
                    // Only this header layout sets container; onBindViewHolder reads container
                    // only when headerVisible is false, which is the same case.
                    view = inflateLayout(parent, R.layout.aN);
                    rv = newViewHolder(view);
                    rv.container = (LinearLayout) view.findViewById(R.id.eI);
                }
                break;
            case 1:
                view = inflateLayout(parent, R.layout.ce);
                rv = newViewHolder(view);
                rv.setPrimaryView(view.findViewById(R.id.hi));
                break;
            default:
                view = inflateLayout(parent, R.layout.cf);
                rv = newViewHolder(view);
                rv.setPrimaryView(view.findViewById(R.id.hi));
                break;
        }
        return rv;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        // Item rows map adapter position p to visible index p - 1, so position 1 shows the first
        // visible item.
        if (!NavigationDrawerAdapter.isHeaderPosition(position)) {
            final int index = position - 1;
            FloatingMenuItem item = null;
            if (index >= 0 && index < visibleMenuItems.size()) {
                item = visibleMenuItems.get(index);
            }
            if (item != null) {
                // A disabled item gets colour v even if it also reports selected, because the
                // enabled check comes first.
                if (!item.isEnabled()) {
                    styleMenuItem((TextView) viewHolder.getPrimaryView(), R.color.v, item);
                } else if (item.isSelected()) {
                    selectedPosition = position;
                    styleMenuItem((TextView) viewHolder.getPrimaryView(), R.color.ag, item);
                } else {
                    styleMenuItem((TextView) viewHolder.getPrimaryView(), R.color.q, item);
                }
                viewHolder.setExpanded(item.itemId == titleRes);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the adapter position, which includes the header offset, and -1
                        // as the id.
                        itemClickListener.onItemClick(null, v, position, -1);
                    }
                });
            }
        } else if (!headerVisible) {
            // Clearing first keeps a rebind from adding the header view a second time; with no
            // header fragment set, the container stays empty.
            viewHolder.container.removeAllViews();
            if (headerFragment != null) {
                viewHolder.container.addView(headerFragment.getView());
            }
        }
    }

    @NonNull
    private static ViewHolder newViewHolder(View view) {
        return new ViewHolder(view);
    }

    private static View inflateLayout(ViewGroup parent, int layoutId) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }

    @Override
    public int getItemCount() {
        // The extra slot is the header row, so an empty menu still yields one row.
        return visibleMenuItems.size() + 1;
    }

    NavigationDrawerAdapter(final FontUtil fontUtil, final RecyclerViewClickHelper.OnItemClickListener itemClickListener, final Context context, final VaultContract.File vaultFile, final LoaderManager loaderManager, final PermissionManager permissionManager, final SyncConfigurationPrefHelper prefHelper) {
        this.itemClickListener = itemClickListener;
        this.fontUtil = fontUtil;
        this.titleRes = R.string.gY;
        this.context = context;
        this.vaultFile = vaultFile;
        this.loaderManager = loaderManager;
        this.permissionManager = permissionManager;
        this.prefHelper = prefHelper;
    }

    @Override
    public long getItemId(final int position) {
        // Returns -1 for the header, for out-of-range positions and for null entries; otherwise it
        // returns the menu item's id.
        final int index = position - 1;
        if (index >= 0 && index < visibleMenuItems.size()) {
            FloatingMenuItem item = visibleMenuItems.get(index);
            if (item != null) {
                return item.itemId;
            }
        }
        return -1;
    }

    @Override
    public Loader<CountsModel> onCreateLoader(final int id, final Bundle args) {
            // The id and args are ignored; each call creates a loader from the dependencies held
            // by the adapter.
            return new CountsLoader(context, vaultFile, permissionManager, prefHelper);
    }

    static class CountsLoader extends AsyncTaskLoader<CountsModel> {

        final ContentResolver contentResolver;
        private final VaultContract.File vaultFile;
        private final Context context;
        private final PermissionManager permissionManager;
        private final SyncConfigurationPrefHelper prefHelper;

        CountsLoader(Context context, VaultContract.File vaultFile, PermissionManager permissionManager, SyncConfigurationPrefHelper prefHelper) {
            super(context);
            this.context = context;
            this.contentResolver = context.getContentResolver();
            this.vaultFile = vaultFile;
            this.permissionManager = permissionManager;
            this.prefHelper = prefHelper;
        }

        @Override
        public CountsModel loadInBackground() {
            // Field order matters to styleMenuItem: firstCount is type 4, secondCount is types 1
            // and 3 together, thirdCount is type 2, and fourthCount is the contacts count.
            return new CountsModel(
                    queryCount(4),
                    queryCount(1, 3),
                    queryCount(2),
                    queryCount(0));
        }

        /**
         * Only the first argument is checked for 0, which selects the contacts query. Any other
         * values become an OR of media type conditions; for example (1, 3) gives "mediaType=1 OR
         * mediaType=3" with a COUNT(*) projection.
         */
        private int queryCount(final int ... mediaTypes) {
            Cursor countCursor = null;
            if (mediaTypes[0] == 0) {
                // Without READ_CONTACTS or with the "contacts.sync" setting off, no query runs and
                // the count stays 0.
                if (permissionManager.hasPermission(context, android.Manifest.permission.READ_CONTACTS) && prefHelper.isSettingEnabled
                        ("contacts.sync")) {
                    // Counts raw contacts of the account named and typed by two string resources
                    // and not flagged deleted; the count is read from the first row's first
                    // column.
                    countCursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.Contacts.Photo._COUNT},
                            ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.DELETED + "=?",
                            new String[]{context.getString(R.string.jb), context.getString(R.string.jc), "0"},
                            null);
                }
            } else {
                ArrayList<String> conditions = new ArrayList();
                for (final int type : mediaTypes) {
                    conditions.add("mediaType=" + type);
                }
                countCursor = contentResolver.query(vaultFile.getFileUri(), new String[]{"COUNT(*)"}, StringUtils.join(conditions, " OR "), null, null);
            }
            int result = 0;
            // A null cursor or an empty result yields 0, and any non-null cursor is closed before
            // returning.
            if (countCursor != null && countCursor.moveToFirst()) {
                    result = countCursor.getInt(0);
            }
            if (countCursor != null) {
                    countCursor.close();
            }
            return result;
        }
    }

    /**
     * An empty or null title hides the row's text and skips the icon and background styling
     * entirely.
     */
    private void styleMenuItem(TextView textView, int colorId, FloatingMenuItem item) {
        String title = item.title;
        boolean styled = false;
        if (TextUtils.isEmpty(title)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setTextColor(context.getResources().getColor(colorId));
            textView.setTypeface(fontUtil.loadTypeface("NHaasGroteskTXStd-65Md.otf"));
            // When the callback reports count support, the four count items show a fixed string
            // resource. Otherwise those four ids get their title formatted with a count from the
            // loader.
            if (item.hasCountText()) {
                if (item.itemId == R.string.hb) {
                    textView.setText(R.string.mz);
                } else if (item.itemId == R.string.he) {
                    textView.setText(R.string.mB);
                } else if (item.itemId == R.string.ha) {
                    textView.setText(R.string.my);
                } else if (item.itemId == R.string.gZ) {
                    textView.setText(R.string.mw);
                } else {
                    title = item.title;
                    textView.setText(title);
                }
            } else if (item.itemId == R.string.hb){
                setCountText(textView, item.title, counts.secondCount);
            } else if (item.itemId == R.string.he){
                setCountText(textView, item.title, counts.thirdCount);
            } else if (item.itemId == R.string.ha){
                setCountText(textView, item.title, counts.firstCount);
            } else if (item.itemId == R.string.gZ){
                setCountText(textView, item.title, counts.fourthCount);
            } else {
                title = item.title;
                textView.setText(title);
            }
            styled = true;
        }
        if (styled) {
            if (item.iconResId != 0) {
                // The icon resource must be a layer list with a layer whose id is R.id.fn, or the
                // cast or lookup fails. mutate keeps the colour filter from reaching other users
                // of the same drawable resource.
                LayerDrawable icon = (LayerDrawable) context.getResources().getDrawable(item.iconResId);
                Drawable singleIcon = icon.findDrawableByLayerId(R.id.fn).mutate();
                // SRC_ATOP tints that layer with the same colour as the text, so the icon follows
                // the disabled, selected or normal state.
                singleIcon.setColorFilter(context.getResources().getColor(colorId), PorterDuff.Mode.SRC_ATOP);
                textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                if (item.itemId != R.string.gW) {
                    textView.setBackgroundColor(context.getResources().getColor(R.color.F));
                } else {
                    textView.setBackgroundColor(Color.WHITE);
                }
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                textView.setBackgroundColor(Color.WHITE);
            }
        }
    }

    private void setCountText(final TextView textView, final String itemText, final int count) {
        // itemText must be a format string with one placeholder. The count is grouped for the
        // default locale; for example "Items (%s)" with 1234 in a US locale gives "Items (1,234)".
        final String title = String.format(itemText, NumberFormat.getInstance().format(count));
        try {
            final SpannableString spanString = new SpannableString(title);
            // The part from the last '(' on gets the regular typeface
            spanString.setSpan(new TypefaceSpan("NHaasGroteskTXStd-55Rg.otf"), title.lastIndexOf(40), title.length(), 17);
            textView.setText(spanString);
        } catch (Exception e) {
            textView.setText(title);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (NavigationDrawerAdapter.isHeaderPosition(position)) {
            return 0;
        } else if (7 > position) {
            return 1;
        } else {
            return 2;
        }
    }

    private static boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * Only appends to the full list; the item stays hidden until rebuildVisibleItems runs.
     */
    public final void addMenuItem(final int itemId, final String itemText, final int iconResId, final FloatingMenuItemInterface menuItem) {
        NavigationDrawerAdapter.FloatingMenuItem displayItem = new FloatingMenuItem(itemId, itemText, iconResId, menuItem);
        allMenuItems.add(displayItem);
    }

    /**
     * The fragment's view is added into the header container at bind time, so the fragment must
     * have a view by then.
     */
    protected final void setHeaderFragment(final BackupStatusFragment fragment, final boolean hide) {
        headerFragment = fragment;
        headerVisible = hide;
    }

    /**
     * Answers are requested per item id on every rebuild and bind, so they can change between
     * calls.
     */
    interface FloatingMenuItemInterface {

        boolean hasCountSupport();

        boolean isVisible(int itemId);

        boolean isSelected(int itemId);

        boolean isEnabled(int itemId);
    }

    /**
     * With no callback, an item counts as visible and enabled, not selected, and without count
     * support.
     */
    static class FloatingMenuItem {
        int itemId;
        String title = "";
        int iconResId;
        private FloatingMenuItemInterface callback;

        FloatingMenuItem(final int itemId, final String title, final int iconResId, final FloatingMenuItemInterface callback) {
            this.itemId = itemId;
            this.title = title;
            this.iconResId = iconResId;
            this.callback = callback;
        }

        public final boolean isVisible() {
            return callback == null || callback.isVisible(itemId);
        }

        public final boolean isEnabled() {
            return callback == null || callback.isEnabled(itemId);
        }

        public final boolean isSelected() {
            return callback != null && callback.isSelected(itemId);
        }

        public final boolean hasCountText() {
            return callback != null && callback.hasCountSupport();
        }
    }
}
