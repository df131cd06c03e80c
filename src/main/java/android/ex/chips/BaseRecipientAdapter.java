/*
 * Builds suggestions for typed text and feeds them to a list view. The filter runs on Filter's
 * worker thread. It gathers recent recipients whose name or destination contains the text,
 * ignoring case, then adds address book rows through query. publishResults swaps the new list in,
 * and getView shows each entry's name over its destination. setRecentRecipients and the filter
 * share the recent list, so both lock it.
 */
package android.ex.chips;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions for a recipient field, written from its callers: the recent recipients handed in
 * first, then the address book's email addresses (query mode 0) or email addresses and phone
 * numbers (query mode 1) whose name or destination contains the typed text.
 */
public class BaseRecipientAdapter extends BaseAdapter implements Filterable {
    /**
     * Query modes for the constructor: 0 asks only the email table, 1 also asks the phone table
     * after it.
     */
    public static final int QUERY_TYPE_EMAIL = 0;
    public static final int QUERY_TYPE_ANY = 1;

    private final int queryMode;
    private final Context context;
    private final List<RecipientEntry> recentRecipients = new ArrayList<RecipientEntry>();
    /**
     * publishResults replaces this list whole rather than editing it, so getCount, getItem and
     * getView read one finished list; it starts empty.
     */
    private List<RecipientEntry> entries = new ArrayList<RecipientEntry>();

    public BaseRecipientAdapter(int queryMode, Context context) {
        this.queryMode = queryMode;
        this.context = context;
    }

    public void setRecentRecipients(List<RecipientEntry> recipients) {
        // The filter iterates this list under the same lock, so it sees the old entries or the new
        // ones, never a half-filled list.
        synchronized (recentRecipients) {
            recentRecipients.clear();
            recentRecipients.addAll(recipients);
        }
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public RecipientEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so an id holds only until the next filter result replaces the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        RecipientEntry entry = entries.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(entry.getDisplayName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(entry.getDestination());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<RecipientEntry> found = new ArrayList<RecipientEntry>();
                // Null or empty text gives an empty result, which publishResults turns into an
                // invalidated list.
                if (constraint != null && constraint.length() > 0) {
                    String typed = constraint.toString().toLowerCase(Locale.ROOT);
                    synchronized (recentRecipients) {
                        for (RecipientEntry entry : recentRecipients) {
                            if (matches(entry.getDisplayName(), typed) || matches(entry.getDestination(), typed)) {
                                found.add(entry);
                            }
                        }
                    }
                    // Address book rows come after the recent ones, and email rows before phone
                    // rows, because query drops rows that equalsByDestination finds already
                    // present, so earlier sources win.
                    query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, constraint.toString(), found);
                    if (queryMode == QUERY_TYPE_ANY) {
                        query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, constraint.toString(), found);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                entries = (List<RecipientEntry>) results.values;
                // A non-empty result refreshes the list; an empty one invalidates it instead.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object result) {
                // Picking a suggestion puts its destination, not its name, in place of the typed
                // token.
                return ((RecipientEntry) result).getDestination();
            }
        };
    }

    private static boolean matches(String value, String typed) {
        // A null value never matches; typed must already be lower case.
        return value != null && value.toLowerCase(Locale.ROOT).contains(typed);
    }

    /** Address book rows of one kind (email or phone) whose name or destination contains the text. */
    private void query(Uri uri, String typed, List<RecipientEntry> found) {
        ContentResolver resolver = context.getContentResolver();
        // Wrapping the text in % turns LIKE into a contains test on the name or data column; the
        // same bound argument fills both placeholders.
        String like = "%" + typed + "%";
        // The getString, getInt and getLong calls below read this projection by index 0 to 5, so
        // reordering it means changing them too; rows come sorted by display name.
        Cursor cursor = resolver.query(uri,
                new String[] {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_SOURCE,
                        ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data._ID, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI},
                ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? OR " + ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?",
                new String[] {like, like}, ContactsContract.Contacts.DISPLAY_NAME);
        // ContentResolver.query can return null, and then nothing is added.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                RecipientEntry entry = RecipientEntry.constructTopLevelEntry(cursor.getString(0), cursor.getInt(1),
                        cursor.getString(2), cursor.getLong(3), cursor.getLong(4), cursor.getString(5), false);
                // The check covers everything found so far, including rows added earlier in this
                // loop.
                boolean known = false;
                for (RecipientEntry other : found) {
                    known |= other.equalsByDestination(entry);
                }
                if (!known) {
                    found.add(entry);
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            cursor.close();
        }
    }
}
