/*
 * Binds a contacts cursor to a RecyclerView, one row per cursor row, showing a section letter on
 * rows where an index entry starts and a star on favorites. Field values and the section index are
 * read through a CloudContactsAdapterContract, which must be set before a non-null cursor is
 * swapped in or rows are bound. swapCursor rebuilds the position-to-title map from the cursor's
 * extras. Selection is a set of contact ids that the select, toggle and clear methods update
 * before redrawing. Photos load from the contacts provider through Picasso.
 */
package com.bridato.syncdrive.android.ui.nab.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.utils.ContactsInterface;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.util.CircleTransform;
import com.squareup.picasso.Picasso;
import com.minonia.mockable.android.graphics.BitMapUtils;
import com.minonia.mockable.android.net.UriUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactCloudAdapter extends RecyclerView.Adapter<ContactCloudAdapter.ContactListViewHolder> implements View.OnClickListener, ContactsInterface {

    private Cursor mCursor;

    private Context mContext;

    private LayoutInflater mInflater;

    private Picasso mPicasso;

    /**
     * Maps a list position to a section title for rows that start a section; other positions map
     * to null.
     */
    private SparseArray<String> mSectionIndicators;

    private UriUtils mUriUtils;

    private CloudContactsAdapterContract mCloudContactsAdapterContract;

    private final BitMapUtils mBitMapCreator;

    private int mSelectionColor;

    private boolean isMultiSelection;
    /**
     * Contains contact ids.
     */
    private Set<Long> mSelectedIds = new HashSet<>();

    public static interface CloudContactsListener {

        /**
         * Called when list item is clicked.
         *
         * @param position The position of list item clicked
         */

        public void onItemSelected(int position);

        /**
         * Called when the loader must be restarted.
         */

        public void restartLoader();


    }

    public ContactCloudAdapter(Context context, LayoutInflater inflater, BitMapUtils bitMapCreator, Picasso picasso, UriUtils uriUtils, int selectionColor) {

        mBitMapCreator = bitMapCreator;
        mContext = context;
        mInflater = inflater;
        mPicasso = picasso;
        mUriUtils = uriUtils;
        mSelectionColor = selectionColor;
    }

    /**
     * Moves mCursor to position and keys the selection by that row's contact id, so it follows the
     * contact, not the row. Redraws only when the set actually changed.
     */
    public void setSelected(int position, boolean selected) {
        mCursor.moveToPosition(position);
        boolean isDataChanged =false;

        long contactId = mCloudContactsAdapterContract.getContactId(mCursor);
        if(selected) {
            isDataChanged = mSelectedIds.add(contactId);
        }else{
            isDataChanged = mSelectedIds.remove(contactId);
        }
        if(isDataChanged) {
            notifyDataSetChanged();
        }
    }
    public void clearSelection() {
        mSelectedIds.clear();
        notifyDataSetChanged();
    }

    @Override
    public ContactListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = mInflater.inflate(R.layout.O, parent, false);
        return getContactViewHolder(view);
    }

    public ContactListViewHolder getContactViewHolder(View view) {
        return new ContactListViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public void onBindViewHolder(ContactListViewHolder holder, int position) {
        // Moves the shared cursor, and every read below uses this row.
        mCursor.moveToPosition(position);
        String contactName = mCloudContactsAdapterContract.getDisplayName(mCursor);

        final boolean isFavorite = mCloudContactsAdapterContract.isStarred(mCursor);
        // Null when no section starts at this row, which leaves favView empty.
        String title = mSectionIndicators.get(position);

        setRegularLineLayout(holder);

        holder.nameView.setText(contactName);

        // Only a starred first row swaps the section title for the favorite image; every other row
        // shows the title.
        if(isFavorite && position == 0){
            holder.favImageView.setVisibility(View.VISIBLE);
            holder.favImageView.setImageResource(R.drawable.co);
            holder.favView.setVisibility(View.GONE);

        } else {
            holder.favImageView.setVisibility(View.GONE);
            holder.favView.setVisibility(View.VISIBLE);
            holder.favView.setText(title);
        }

        // favIconView marks each starred row, whichever branch ran above.
        holder.favIconView.setVisibility(isFavorite ? View.VISIBLE : View.INVISIBLE);

        holder.phoneView.setVisibility(View.GONE);

        holder.emailView.setVisibility(View.GONE);
        // The photo URI is the contact's entry under ContactsContract.Contacts.CONTENT_URI, built
        // from the contact id.
        Uri contactPhotoUri = UriUtils.appendId(ContactsContract.Contacts.CONTENT_URI, mCloudContactsAdapterContract.getContactId(mCursor));
        setPicassoImage(holder, contactPhotoUri);


        // Selected contacts get mSelectionColor, and others get the row's drawing-cache background
        // color.
        int backgroundColor = getBackgroundColor(holder, mSelectedIds.contains(mCloudContactsAdapterContract.getContactId(mCursor)));
        holder.setBackgroundColor(backgroundColor);

    }

    private int getBackgroundColor(ContactListViewHolder holder, boolean isSelected) {
        return isSelected ? mSelectionColor : holder.itemView.getDrawingCacheBackgroundColor();
    }

    /**
     * The same drawable is shown while loading and on failure, and CircleTransform is applied to
     * the loaded bitmap.
     */
    public void setPicassoImage(ContactListViewHolder holder, Uri uri) {
        mPicasso.load(uri)
                .placeholder(R.drawable.bZ)
                .error(R.drawable.bZ)
                .transform(new CircleTransform(mBitMapCreator))
                .into(holder.photoView);
    }

    protected void setRegularLineLayout(ContactListViewHolder holder) {
        holder.favView.setTextColor(mContext.getResources().getColor(R.color.aa));
        // setTextSize with a plain float uses sp units.
        holder.favView.setTextSize(26);
    }

    public boolean getMultiSelection() {
        return isMultiSelection;
    }

    public void setMultiSelection(boolean isMulti) {
        isMultiSelection = isMulti;
    }

    /**
     * Turns on multi-selection and rebinds only the pressed row.
     */
    public void itemLongClick(int position) {
        isMultiSelection = true;
        notifyItemChanged(position);
    }

    @Override
    public void onClick(View view) {

    }

    public int getSelectedCount() {
        return mSelectedIds.size();
    }

    /**
     * Returns the adapter's own set, not a copy, so changes made by the caller change the
     * selection.
     */
    public Set<Long> getSelectedIds() {
        return mSelectedIds;
    }

    public CloudContactsAdapterContract.Contact getContact(int position) {
        mCursor.moveToPosition(position);
        return mCloudContactsAdapterContract.getContact(mCursor);
    }

    /**
     * Flips the selection of the row's contact id and redraws if the set changed.
     */
    public void toggleSelection(int position) {
        mCursor.moveToPosition(position);
        long contactId = mCloudContactsAdapterContract.getContactId(mCursor);
        boolean isChanged = false;
        if (mSelectedIds.contains(contactId)) {
            isChanged = mSelectedIds.remove(contactId);
        } else {
            isChanged = mSelectedIds.add(contactId);
        }

        if(isChanged) {
            notifyDataSetChanged();
        }
    }

    public boolean isSelected(long contactId) {
        return mSelectedIds.contains(contactId);
    }


    public void setCloudContactsAdapterContract(CloudContactsAdapterContract cloudContactsAdapterContract) {
        mCloudContactsAdapterContract = cloudContactsAdapterContract;
    }

    /**
     * Given the current cursor, this returns null and does nothing. Otherwise it returns the
     * previous cursor without closing it and redraws.
     */
    public Cursor swapCursor(Cursor newCursor) {

        Cursor result = null;

        if (newCursor == mCursor) {
            return null;
        }

        result = mCursor;

        mCursor = newCursor;

        // A null cursor keeps the old section map, but getItemCount then returns 0, so nothing is
        // bound.
        if(mCursor != null) {
            // Names and positions are paired by index, so indexPositions needs at least as many
            // entries as indexNames. Example: names A and B at positions 0 and 12 make rows 0 and
            // 12 show A and B.
            List<String> indexNames = mCloudContactsAdapterContract.getIndexNames(mCursor);
            List<Integer> indexPositions = mCloudContactsAdapterContract.getIndexPositions(mCursor);

            final int indexSize = indexNames.size();
            mSectionIndicators = new SparseArray<>();
            for (int i = 0; i < indexSize; i++) {
                mSectionIndicators.put(indexPositions.get(i), indexNames.get(i));
            }
        }

        notifyDataSetChanged();

        return result;
    }

    /**
     * Looks up every child view once per inflated row.
     */
    public static class ContactListViewHolder extends RecyclerView.ViewHolder{

        TextView favView;

        TextView nameView;

        ImageView favIconView;

        ImageView favImageView;

        ImageView photoView;

        TextView emailView;

        TextView phoneView;

        public ContactListViewHolder(View itemView) {
            super(itemView);

            favView = (TextView) itemView.findViewById(R.id.dp);
            nameView = (TextView) itemView.findViewById(R.id.fm);
            favIconView = (ImageView) itemView.findViewById(R.id.dq);
            photoView = (ImageView) itemView.findViewById(R.id.gc);
            emailView = (TextView) itemView.findViewById(R.id.cT);
            phoneView = (TextView) itemView.findViewById(R.id.fY);
            favImageView = (ImageView) itemView.findViewById(R.id.do_);
        }

        public void setBackgroundColor(int color) {
            itemView.setBackgroundColor(color);
        }
    }

    /**
     * setSelected already redraws on each change, and the final call redraws once more.
     */
    public void selectAll() {
        for (int i = 0; i < getItemCount(); ++i) {
            setSelected(i, true);
        }
        notifyDataSetChanged();
    }
}
