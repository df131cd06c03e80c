/*
 * Loads one account's non-deleted raw contacts in the background and returns them as one cursor,
 * with the starred rows first and then every matching contact, plus an extras bundle holding both
 * counts and an alphabetical section index. loadInBackground runs two queries through
 * queryCloudContacts, and computeIndices builds the section index from them. It then merges the
 * two cursors and attaches the bundle. The lifecycle overrides keep the last result in mCursor,
 * deliver it again on start, and reload when the observer on the merged cursor reports a change. A
 * cursor is closed once it has been replaced or reset. mCancellationSignal is shared between the
 * worker thread and cancelLoadInBackground, under the loader's own lock.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MergeCursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.UiThread;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.os.CancellationSignal;
import android.support.v4.os.OperationCanceledException;
import android.text.TextUtils;

import com.bridato.syncdrive.android.ui.nab.adapters.CloudContactsAdapterContract;
import com.bridato.syncdrive.android.ui.util.CursorCompat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class ContactsLoader extends AsyncTaskLoader<Cursor> {
    private static final String[] PROJECTION;
    private static final String SELECTION = "deleted=? AND account_name=? AND account_type=?";
    private static final String[] SELECTION_ARGS;
    /**
     * Keys of the extras bundle built in loadInBackground; the index lists are parallel, so
     * names.get(i) starts at positions.get(i).
     */
    public static final String EXTRA_CONTACT_COUNT = "contact_count";
    public static final String EXTRA_STARRED_COUNT = "favorite_count";
    public static final String EXTRA_INDEX_POSITIONS = "index_positions";
    public static final String EXTRA_INDEX_NAMES = "index_name";
    /**
     * Set only while loadInBackground runs and read by cancelLoadInBackground, so it is read and
     * written only under synchronized (this).
     */
    CancellationSignal mCancellationSignal;
    /**
     * Last cursor handed to deliverResult; the loader closes it when it is replaced or on reset.
     */
    Cursor mCursor;
    private final Loader<Cursor>.ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    /**
     * Either a LIKE pattern with its wildcards escaped, or the caller's term unchanged when that
     * is null or empty.
     */
    private final String mSearchTerm;
    private final String mSortOrder;
    private final CloudContactsAdapterContract mCloudContactsAdapterContract;
    /**
     * Fills the three placeholders of the base selection in order: "0" for deleted, then the
     * account name and the account type.
     */
    private final String[] mSelectionArgs;

    static {
        PROJECTION = new String[]{"_id", "contact_id", "display_name", "display_name_alt", "starred"};
        SELECTION_ARGS = new String[]{"0"};
    }

    @Override
    public Cursor loadInBackground() {
        // The cancel check and the creation of the signal happen under one lock, so a cancel that
        // arrives at the same moment sees either the canceled state or a live signal.
        synchronized (this) {
            if (this.isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            } else {
                this.mCancellationSignal = new CancellationSignal();
            }
        }

        Cursor result = null;
        try {
            Cursor contactsCursor = queryCloudContacts(false);
            Cursor starredCursor = queryCloudContacts(true);

            // If either query returns null, both cursors are closed and null is returned.
            if (contactsCursor != null && starredCursor != null) {
                Bundle bundle = new Bundle();

                try {
                    bundle.putInt(EXTRA_CONTACT_COUNT, contactsCursor.getCount());
                    bundle.putInt(EXTRA_STARRED_COUNT, starredCursor.getCount());

                    ArrayList<String> sectionNames = new ArrayList<>();
                    ArrayList<Integer> sectionPositions = new ArrayList<>();
                    this.computeIndices(contactsCursor, starredCursor, sectionNames, sectionPositions);
                    bundle.putIntegerArrayList(EXTRA_INDEX_POSITIONS, sectionPositions);
                    bundle.putStringArrayList(EXTRA_INDEX_NAMES, sectionNames);
                } catch (RuntimeException e) {
                    this.close(contactsCursor);
                    this.close(starredCursor);
                    throw e;
                }

                // The starred rows come first, which is why computeIndices shifts every contact
                // position by the starred count.
                Cursor[] cursors = new Cursor[]{starredCursor, contactsCursor};
                MergeCursor mergeCursor = new MergeCursor(cursors);
                // The observer is on the merged result, so any later change to either query forces
                // a new load.
                mergeCursor.registerContentObserver(this.mObserver);
                result = CursorCompat.withExtras(mergeCursor, bundle);
                return result;
            } else {
                this.close(contactsCursor);
                this.close(starredCursor);
            }
        } finally {
            // Runs on every exit, including a return or an exception, so a finished load cannot be
            // canceled through a stale signal.
            synchronized (this) {
                this.mCancellationSignal = null;
            }
        }

        return result;
    }

    private void computeIndices(Cursor contactsCursor, Cursor starredCursor, List<String> sectionNames, List<Integer> sectionPositions) {
        if (starredCursor.getCount() > 0) {
            sectionNames.add("*");
            sectionPositions.add(0);
        }

        String indicator = null;
        // Starred contacts come first in the merged cursor, so contact positions are shifted by their count.
        int offset = starredCursor.getCount();

        for (boolean hasRow = contactsCursor.moveToFirst(); hasRow; hasRow = contactsCursor.moveToNext()) {
            // The name comes from the adapter contract, which was built with the same sort order
            // as the query.
            String tmp = this.getIndicator(this.mCloudContactsAdapterContract.getDisplayName(contactsCursor));
            if (tmp != null && !tmp.equals(indicator)) {
                if (Character.isLetter(tmp.charAt(0))) {
                    sectionNames.add(tmp);
                    sectionPositions.add(offset + contactsCursor.getPosition());
                    indicator = tmp;
                } else if (!sectionNames.contains("#")) {
                    sectionNames.add("#");
                    sectionPositions.add(offset + contactsCursor.getPosition());
                    indicator = tmp;
                }
            }
        }

        // Leaves the cursor on its first row, not past the last one, for whoever reads it next.
        contactsCursor.moveToFirst();
    }

    private String getIndicator(String displayName) {

        // Returns the uppercased first character, for example "émile" gives "É", or null for a
        // null or empty name, which then opens no section.
        return !TextUtils.isEmpty(displayName) ? displayName.substring(0, 1).toUpperCase() : null;
    }

    private void close(Cursor cursor) {

        if (null != cursor) {
            cursor.close();
        }

    }

    /**
     * Example with onlyStarred and a term: the selection becomes "(base) AND (starred=?) AND (name
     * clause)" and the arguments become ["0", name, type, "1", term, term].
     */
    private Cursor queryCloudContacts(boolean onlyStarred) {
        String selection = "deleted=? AND account_name=? AND account_type=?";
        String[] selectionArgs = this.mSelectionArgs;
        if (onlyStarred) {
            selection = DatabaseUtils.concatenateWhere(selection, "starred=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{"1"});
        }

        if (!TextUtils.isEmpty(this.mSearchTerm)) {
            // concatenateWhere wraps this OR in parentheses, so it cannot escape the account
            // filter. ESCAPE '\' pairs with the escaping done in the constructor.
            selection = DatabaseUtils.concatenateWhere(selection, "display_name like ? ESCAPE '\\'  OR display_name_alt like ? ESCAPE '\\' ");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{this.mSearchTerm, this.mSearchTerm});
        }

        return this.getContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, PROJECTION, selection, selectionArgs, this.mSortOrder);
    }

    public ContactsLoader(Context context, String accountName, String accountType, String term, @SortBy int sortOrder) {
        super(context);
        // Example: the term 50%_a\b becomes %50\%\_a\\b%. Backslashes are escaped first, otherwise
        // the backslashes added for % and _ would be doubled.
        this.mSearchTerm = !TextUtils.isEmpty(term) ? "%" + term.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%" : term;
        this.mSortOrder = getSortBy(sortOrder);
        this.mSelectionArgs = DatabaseUtils.appendSelectionArgs(SELECTION_ARGS, new String[]{accountName, accountType});
        this.mCloudContactsAdapterContract = new CloudContactsAdapterContract(sortOrder);
    }

    /**
     * Only 0 and 1 are accepted; any other value throws, so the constructor fails too.
     */
    static String getSortBy(int orderBy) {
        String sortBy;
        switch (orderBy) {
            case 0:
                sortBy = "display_name COLLATE LOCALIZED asc";
                break;
            case 1:
                sortBy = "display_name_alt COLLATE LOCALIZED asc";
                break;
            default:
                throw new IllegalArgumentException("unsupported sort order(" + orderBy + ")");
        }

        return sortBy;
    }

    @Override
    @UiThread
    protected void onStopLoading() {
        this.cancelLoad();
    }

    @Override
    public void cancelLoadInBackground() {
        super.cancelLoadInBackground();
        synchronized (this) {
            if (this.mCancellationSignal != null) {
                this.mCancellationSignal.cancel();
            }
        }

    }

    @Override
    public void deliverResult(Cursor cursor) {
        // After a reset nobody will own the cursor, so it is closed. Otherwise the new cursor is
        // delivered first and the old one closed after, so a client never holds a closed cursor.
        if (this.isReset()) {
            if (cursor != null) {
                cursor.close();
            }
        } else {
            Cursor oldCursor = this.mCursor;
            this.mCursor = cursor;
            if (this.isStarted()) {
                super.deliverResult(cursor);
            }

            // Skips the close when the same cursor is delivered again, as onStartLoading does with
            // mCursor.
            if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
                oldCursor.close();
            }
        }

    }

    @Override
    protected void onStartLoading() {
        if (this.mCursor != null) {
            this.deliverResult(this.mCursor);
        }

        // Reloads if the observer fired while the loader was stopped, or if there is nothing
        // cached yet.
        if (this.takeContentChanged() || this.mCursor == null) {
            this.forceLoad();
        }
    }

    @Override
    public void onCanceled(Cursor cursor) {
        // A canceled result is never delivered, so it is closed here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        this.onStopLoading();
        // The cached cursor is closed and cleared, so the next start runs a fresh query.
        if (this.mCursor != null && !this.mCursor.isClosed()) {
            this.mCursor.close();
        }

        this.mCursor = null;
    }

    /**
     * Source-only marker for the int sort order parameter; getSortBy accepts only 0 and 1.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SortBy {
    }
}
