/*
 * Shows a cursor of contacts in a ListView, with a letter header row before each group of names
 * and a pinned header that follows scrolling. Each time a non-null cursor arrives, swapCursor
 * collects the first letters of column 2 and builds an AlphabetIndexer over them, and
 * computeIndexer turns its sections into header positions and offsets. Every list position is then
 * either a header or a contact row. getSectionForPosition, getPositionForSection and the offset
 * map convert between list positions and cursor rows for getView, getItem and the pinned header. A
 * closed cursor or a binding failure drops the cursor and asks the listener to reload.
 */
package com.bridato.syncdrive.android.ui.nab.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.utils.ContactsInterface;
import com.bridato.syncdrive.android.ui.R;

import com.bridato.syncdrive.android.ui.pulltoRefresh.pinnedheader.PinnedHeaderListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CloudContactsAdapter extends SimpleCursorAdapter
        implements View.OnClickListener, AbsListView.OnScrollListener,
        PinnedHeaderListView.PinnedHeaderAdapter, SectionIndexer, ContactsInterface {


    /**
     * Maps each used section index to the number of header rows above it, which is also how far
     * that section's contact rows are shifted down in the list.
     */
    public SparseIntArray mSectionToOffset;

    private int mPinnedHeaderBackgroundColor;

    protected int mPinnedHeaderTextRawColor;

    private int mPinnedHeaderTextNoAlphaColor;

    /**
     * Maps each used section index to the list position of its header row, kept sorted by section;
     * rebuilt by computeIndexer.
     */
    private Map<Integer, Integer> mSectionToPosition;

    /**
     * Section indexes that have rows, in ascending order; its length is the number of header rows
     * that getCount adds.
     */
    private int[] mUsedSectionNumbers;

    private SectionIndexer mIndexer;

    protected Context mContext;

    protected LayoutInflater mInflater;

    protected CloudContactsListener mListener;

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

        /**
         * Called when must show loading
         */

        public void onShowLoading();

        /**
         * Called when must hide loading
         */

        public void onHideLoading();

    }

    private static final int TYPE_COUNT = 2;

    protected static final int TYPE_HEADER = 1;

    private static final int TYPE_NORMAL = 0;

    private Picasso mPicasso;

    /**
     * Letters collected by swapCursor in first-seen order; becomes the alphabet handed to the
     * indexer.
     */
    StringBuilder sb = new StringBuilder("");

    /**
     * Holds the same letters as sb and is used to skip duplicates while scanning.
     */
    List<String> letters = new ArrayList<String>();

    /**
     * Set once getView has handled a failure, so that later failures do not restart the loader
     * again; the next non-null swapCursor resets it.
     */
    protected boolean catchError;

    /**
     * Selected rows keyed by list position, with header rows counted; only true values are stored.
     */
    protected SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

    public CloudContactsAdapter(Context context, ContactPhotoRequestHandler contactPicassoRequestHandler,
            LayoutInflater inflater, int layout, Cursor c, CloudContactsListener listener, String[] from,
            int[] to) {
        super(context, layout, c, from, to, 0);

        mContext = context;
        mListener = listener;

        mInflater = inflater;

        mPinnedHeaderBackgroundColor = mContext.getResources().getColor(R.color.h);
        mPinnedHeaderTextRawColor = mContext.getResources().getColor(R.color.g);
        // Clears the alpha byte so configurePinnedHeader can OR in a fading alpha.
        mPinnedHeaderTextNoAlphaColor = 0x00FFFFFF & mPinnedHeaderTextRawColor;

        // Runs the letter scan and index build for the first cursor; swapCursor calls mListener,
        // so the listener must be assigned before this point.
        if (c != null) {
            swapCursor(c);
        }

        // Photos load through a Picasso instance that also has the given request handler added.
        mPicasso = new Picasso.Builder(mContext).addRequestHandler(contactPicassoRequestHandler).build();

    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // A null cursor skips indexing and is only passed to the superclass, so the previous index
        // fields stay as they were.
        if (c != null) {

            mListener.onHideLoading();
            catchError = false;
            sb.setLength(0);
            letters.clear();

            // Scans every row from the start, and a null or empty name counts as the letter space.
            // For the names Anna, adam, Ben the alphabet becomes AB.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                String display_name = c.getString(2);
                String letter = " ";
                if (!TextUtils.isEmpty(display_name)) {
                    letter = String.valueOf(display_name.charAt(0)).toUpperCase();
                }
                if (!letters.contains(letter)) {
                    sb.append(letter);
                    letters.add(letter);
                }
            }
            // Puts the cursor back on its first row after the scan has moved it past the end.
            c.moveToFirst();
            computeIndexer(c);
        }
        return super.swapCursor(c);
    }

    /**
     * Turns the indexer's sections into the list layout. Example: rows Anna, Amy, Ben give
     * sections 0 and 1, starting at rows 0 and 2. The offsets become 0 and 1, so header A sits at
     * position 0 and header B at 2 + 1 = 3, with Ben at 4 and getCount equal to 5.
     */
    protected void computeIndexer(Cursor c) {
        mIndexer = getAlphabetIndexer(c, 2, sb.toString());

        mSectionToPosition = new TreeMap<Integer, Integer>();
        mSectionToOffset = new SparseIntArray();

        // Walks the rows backwards so that each section ends up mapped to its lowest row.
        for (int i = c.getCount() - 1; i >= 0; i--) {
            mSectionToPosition.put(mIndexer.getSectionForPosition(i), i);
        }

        mUsedSectionNumbers = new int[mSectionToPosition.keySet().size()];
        int sectionIndex = 0;
        for (Integer section : mSectionToPosition.keySet()) {
            mSectionToOffset.put(section, sectionIndex);
            mUsedSectionNumbers[sectionIndex] = section;
            sectionIndex++;
        }

        // Adds each section's offset, changing first-row positions into header positions; only
        // existing keys are overwritten.
        for (Map.Entry<Integer, Integer> entry : mSectionToPosition.entrySet()) {
            mSectionToPosition.put(entry.getKey(),
                    entry.getValue() + mSectionToOffset.get(entry.getKey()));
        }
    }

    /**
     * sortType is passed to AlphabetIndexer as the column it reads. compare turns null or empty
     * strings into empty ones before the normal comparison.
     */
    private AlphabetIndexer getAlphabetIndexer(Cursor c, int sortType, final String alphabet) {
        return new AlphabetIndexer(c, sortType,
                alphabet) {
            @Override
            protected int compare(@NonNull String word, String letter) {
                if(TextUtils.isEmpty(word)) {
                    word = "";
                }
                if(TextUtils.isEmpty(letter)) {
                    letter = "";
                }
                return super.compare(word, letter);
            }
        };
    }

    /**
     * Inflates a new header view on each call; configurePinnedHeader casts it to a TextView.
     */
    @Override
    public View getPinnedHeaderView(ViewGroup parent) {
        final View headerView = mInflater.inflate(
                R.layout.az,
                parent, false);
        return headerView;
    }

    @Override
    public View getPinnedHeaderTouchableView(View view) {
        return null;
    }

    /**
     * Titles the pinned header with the section of position. Below 255, alpha is shifted into the
     * top byte (128 gives 0x80000000) and ORed into the background and text colors. At 255, the
     * regular background drawable and raw text color are used, as in getHeaderView.
     */
    @Override
    public void configurePinnedHeader(View v, View touchableview, int position, int alpha,
            PinnedHeaderListView list) {
        TextView headerTextView = (TextView) v;
        int section = getSectionForPosition(position);
        String title = (String) getSections()[section];
        headerTextView.setText(title);

        final boolean isOpaque = (255 == alpha);
        if (!isOpaque) {
            final int textViewAlpha = alpha << 24;
            final int b = mPinnedHeaderBackgroundColor | textViewAlpha;
            final int c = mPinnedHeaderTextNoAlphaColor | textViewAlpha;
            v.setBackgroundColor(b);
            headerTextView.setTextColor(c);
            v.setPadding(40, 10, 40, 10);
        } else {
            v.setBackgroundResource(R.drawable.n);
            headerTextView.setTextColor(mPinnedHeaderTextRawColor);
            v.setPadding(40, 10, 40, 10);
        }
    }

    /**
     * Computes the state of the pinned header. It can be invisible (0),
     * visible and pinned at the top of the list (1) or pushed up by the
     * top "next" header (2).
     */

    @Override
    public int getPinnedHeaderState(int position) {
        if (getCount() == 0 || position < 0) {
            return 0;
        }

        int section = getSectionForPosition(position);
        int nextSectionPosition = getPositionForSection(section + 1);
        // State 2 falls on the row just above the next header. For the last section
        // getPositionForSection returns getCount, so the list's last row also gets 2.
        if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
            return 2;
        }

        return 1;
    }

    @Override
    public int getCount() {
        // Each used section adds one header row to the cursor's rows.
        return (getCursor() == null) ? 0 : getCursor().getCount() + mUsedSectionNumbers.length;
    }

    @Override
    public Object getItem(int position) {
        final int type = getItemViewType(position);

        if (type == TYPE_NORMAL) {
            // Subtracts the headers above this section and the section's own header. In the
            // computeIndexer example, position 4 is in section 1 with offset 1, which gives cursor
            // row 2.
            final int cursorPosition = position
                    - mSectionToOffset.get(getSectionForPosition(position)) - 1;

            return super.getItem(cursorPosition);
        }

        // Header rows have no cursor item.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the list position, not a value read from the cursor.
        return position;
    }

    @Override
    public Object[] getSections() {
        // Without an indexer there is a single section titled by a space.
        return mIndexer == null ? new String[] {
                " "
        } : mIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {

        if (mIndexer == null) {
            return -1;
        }
        // A null or closed cursor triggers a reload, and the method answers 0.
        if (avoidCrash()) {
            return 0;
        }

        // A section with no rows resolves to the header of the next used section after it, or to
        // getCount when none follows. Example: with used sections 0 and 2, section 1 resolves to
        // the header of section 2.
        if (mSectionToOffset.indexOfKey(sectionIndex) < 0) {

            final int length = mUsedSectionNumbers.length;

            int i = 0;
            for (; i < length && sectionIndex > mUsedSectionNumbers[i]; i++) {
            }
            if (i == length) {
                sectionIndex = getCount();
            } else {
                final int sectionStart = mIndexer.getPositionForSection(mUsedSectionNumbers[i]);
                sectionIndex = sectionStart + mSectionToOffset.get(mUsedSectionNumbers[i]);
            }

        } else {
            // A used section's header position is its first cursor row plus the number of headers
            // before it.
            sectionIndex = mIndexer.getPositionForSection(sectionIndex)
                    + mSectionToOffset.get(sectionIndex);
        }

        return sectionIndex;
    }

    @Override
    public int getSectionForPosition(int position) {
        if (mIndexer == null) {
            return -1;
        }

        if (avoidCrash()) {
            return 0;
        }

        final int length = mUsedSectionNumbers.length;

        int i = 0;
        // Stops at the first section whose header lies after position and returns the section
        // before it; the first header sits at 0, so every position from 0 up resolves.
        for (; i < length && position >= mSectionToPosition.get(mUsedSectionNumbers[i]); i++) {
        }

        return mUsedSectionNumbers[i - 1];
    }

    /**
     * When the cursor is null or closed, this drops it, asks the listener to reload and show
     * loading, and returns true so that callers answer 0.
     */
    private boolean avoidCrash() {
        if (getCursor() == null || getCursor().isClosed()) {
            swapCursor(null);
            mListener.restartLoader();
            mListener.onShowLoading();
            return true;
        }
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Lets a PinnedHeaderListView reposition its header for the first visible row on every
        // scroll.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem, false);
        }

    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list consult isEnabled, which disables header rows.
        return false;
    }

    @Override
    public int getItemViewType(int position) {

        final int section = getSectionForPosition(position);
        // A row is a header exactly when it sits at its own section's header position.
        return (position == getPositionForSection(section)) ? TYPE_HEADER : TYPE_NORMAL;

    }

    /**
     * The two view types keep recycled header TextViews apart from contact rows.
     */
    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public boolean isEnabled(int position) {
        return TYPE_HEADER != getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder viewHolder;

        try {

            // Header rows are built by getHeaderView, which reuses a recycled header view.
            if (TYPE_HEADER == getItemViewType(position)) {
                return getHeaderView(position, convertView);
            }

            // Contact rows reuse a recycled view together with the ViewHolder kept in its tag.
            if (view == null) {
                viewHolder = new ViewHolder();

                view = mInflater.inflate(R.layout.O, parent, false);
                viewHolder.nameView = (TextView) view.findViewById(R.id.fm);
                viewHolder.favImageView = (ImageView) view.findViewById(R.id.dq);
                viewHolder.photoView = (ImageView) view.findViewById(R.id.gc);
                viewHolder.emailView = (TextView) view.findViewById(R.id.cT);
                viewHolder.phoneView = (TextView) view.findViewById(R.id.fY);
                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Uses the same list-to-cursor conversion as getItem.
            final int cPosition = position
                    - mSectionToOffset.get(getSectionForPosition(position)) - 1;

            final Cursor cursor = getCursor();

            if (cursor != null) {
                cursor.moveToPosition(cPosition);

                // Column 2 holds the name and column 4 the photo URI string.
                String contactName = cursor.getString(2);
                viewHolder.nameView.setText(contactName);

                viewHolder.favImageView.setImageResource(R.drawable.co);

                // The favorite icon is shown when column 3 is non-zero
                if (cursor.getInt(3) != 0) {
                    viewHolder.favImageView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.favImageView.setVisibility(View.INVISIBLE);
                }

                String displayPhotoUri = cursor.getString(4);
                Uri photoUri = null;
                // A missing or empty photo string passes a null Uri to Picasso.
                if (!TextUtils.isEmpty(displayPhotoUri)) {
                    photoUri = Uri.parse(displayPhotoUri);
                }

                mPicasso.load(photoUri)
                        .into(viewHolder.photoView);

                setPhoneView(viewHolder.phoneView);
                setEmailView(viewHolder.emailView);

                // Runs on every bind so that a recycled row does not keep another position's
                // selection color.
                setBackgroundColor(position, view);
            }

        } catch (Exception e) {
            // The first failure drops the cursor and asks the listener to reload and show loading;
            // catchError stops later failures from repeating this until a new cursor arrives.
            if (!catchError) {
                swapCursor(null);
                mListener.restartLoader();
                mListener.onShowLoading();
                catchError = true;
            }
        }
        return view;
    }

    private void setEmailView(TextView emailView) {
    }

    private void setPhoneView(TextView phoneView) {
    }

    static class ViewHolder {

        TextView nameView;

        ImageView favImageView;
        
        ImageView photoView;

        TextView emailView;

        TextView phoneView;


    }

    /**
     * Selected positions get the selection color, and all others get the view's drawing-cache
     * background color.
     */
    protected void setBackgroundColor(int position, View view) {

        int defaultColor = view.getDrawingCacheBackgroundColor();
        if (mSelectedItemsIds.get(position)) {
            view.setBackgroundColor(view.getContext().getResources().getColor(R.color.Y));
        } else {
            view.setBackgroundColor(defaultColor);
        }
    }

    /**
     * Reuses convertView as a TextView; the separate header view type means recycled header views
     * come back here.
     */
    protected View getHeaderView(int position, View convertView) {
        TextView textView;

        if (convertView == null) {
            textView = new TextView(mContext);
        } else {
            textView = (TextView) convertView;
        }

        int section = getSectionForPosition(position);
        String title = (String) getSections()[section];
        textView.setText(title);
        textView.setTextColor(mPinnedHeaderTextRawColor);
        textView.setBackgroundResource(R.drawable.n);
        textView.setPadding(40, 10, 40, 10);

        return textView;
    }

    /**
     * Keys are list positions. Deselecting deletes the entry rather than storing false, and the
     * whole list is then redrawn.
     */
    public void selectView(int position, boolean value) {
        if (value) {
            mSelectedItemsIds.put(position, value);
        } else {
            mSelectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // Expects the clicked view's tag to be an Integer list position.
        mListener.onItemSelected((Integer) view.getTag());
    }
}
