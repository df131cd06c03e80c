package android.ex.chips;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A recipient field, written from its callers: chosen recipients stand in the text as
 * comma-separated destinations, followed by what is being typed; a suggestion picked from the
 * adapter, or the typed text once committed, becomes a recipient, and the delegate hears of each
 * recipient added or removed.
 */
public class ContactsRecipientEditTextView extends MultiAutoCompleteTextView {

    public interface Delegate {
        void onEntryAdded(RecipientEntry entry);

        void onEntryRemoved(RecipientEntry entry);
    }

    private final List<RecipientEntry> recipients = new ArrayList<RecipientEntry>();
    private Delegate delegate;

    public ContactsRecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(new CommaTokenizer());
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = getAdapter().getItem(position);
                if (item instanceof RecipientEntry) {
                    addRecipientEntry((RecipientEntry) item);
                }
            }
        });
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void addRecipientEntry(RecipientEntry entry) {
        for (RecipientEntry other : recipients) {
            if (other.equalsByDestination(entry)) {
                show("");
                return;
            }
        }
        recipients.add(entry);
        show("");
        if (delegate != null) {
            delegate.onEntryAdded(entry);
        }
    }

    public void removeRecipientEntry(RecipientEntry entry) {
        if (recipients.remove(entry)) {
            show(pendingText());
            if (delegate != null) {
                delegate.onEntryRemoved(entry);
            }
        }
    }

    /** Makes the typed text after the last recipient a recipient of its own. */
    public void commitPendingToken() {
        String pending = pendingText().trim();
        if (!pending.isEmpty()) {
            addRecipientEntry(RecipientEntry.constructGeneratedEntry(pending, pending));
        }
    }

    private String pendingText() {
        Editable text = getText();
        int start = TextUtils.lastIndexOf(text, ',') + 1;
        return text.subSequence(start, text.length()).toString();
    }

    private void show(String pending) {
        StringBuilder text = new StringBuilder();
        for (RecipientEntry entry : recipients) {
            text.append(entry.getDestination()).append(", ");
        }
        text.append(pending.trim());
        setText(text);
        setSelection(length());
    }
}
