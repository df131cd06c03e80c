/*
 * Checks the recipient suggestions of the share field under Robolectric. Helpers build share
 * participants and turn them into recent RecipientEntry objects. The first test filters an adapter
 * over those entries by typed text. The second test picks a suggestion into the edit field and
 * checks that the delegate hears of a destination only once, even when the same phone number is
 * typed in another format. Filter results arrive on the main looper, so each filter call is
 * followed by idling that looper before the adapter is read.
 */
package android.ex.chips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.Filter;

import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.ui.application.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The share field's recent recipients: each is a RecipientEntry made from a share participant of
 * the library (as the share view makes them), carrying the participant; typing offers the entries
 * whose name or address holds the text, and a chosen one joins the share field once (the same
 * number written another way is the same recipient).
 */
@RunWith(RobolectricTestRunner.class)
public class RecipientEntryTest {

    private Application app;

    @Before
    public void setUp() {
        // The application is handed to the AppContext singleton before any adapter or view is
        // built in a test.
        app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().setApplication(app);
    }

    /**
     * A participant with an email gets share id type 4 and shares by that email; one without an
     * email gets 512 and shares by its mdn.
     */
    private static ShareParticipant participant(String first, String last, String email, String mdn) {
        ShareParticipant p = new ShareParticipant();
        p.setFirstName(first);
        p.setLastName(last);
        p.setEmail(email);
        p.setMdn(mdn);
        p.setShareIdType(email != null ? 4 : 512);
        p.setSharedId(email != null ? email : mdn);
        return p;
    }

    /**
     * Mirrors how the share view builds a recent entry: the email wins over the mdn as destination
     * and sets the EMAIL type, and the last flag is true only when the participant has a user id.
     */
    private static RecipientEntry recent(ShareParticipant p) {
        String destination = p.getEmail() != null ? p.getEmail() : p.getMdn();
        RecipientEntry.DestinationType type = p.getEmail() != null
                ? RecipientEntry.DestinationType.EMAIL : RecipientEntry.DestinationType.PHONE;
        return RecipientEntry.constructRecentEntry(p.getDisplayName(), p.getFirstName(), p.getLastName(),
                destination, type, p.getObjectID(), p.getImageUrl(), p.getUserId() != null, p);
    }

    @Test
    public void typingOffersTheRecentRecipientsMadeFromParticipants() {
        ShareParticipant ann = participant("Ann", "Lee", "ann@example.com", null);
        ShareParticipant bo = participant("Bo", "Park", null, "+15550102000");
        RecipientEntry annEntry = recent(ann);
        RecipientEntry boEntry = recent(bo);
        assertEquals("Ann Lee", annEntry.getDisplayName());
        assertSame(ann, annEntry.getShareParticipant());
        assertEquals(RecipientEntry.DestinationType.PHONE, boEntry.getDestinationType());

        BaseRecipientAdapter adapter = new BaseRecipientAdapter(BaseRecipientAdapter.QUERY_TYPE_ANY, app);
        adapter.setRecentRecipients(Arrays.asList(annEntry, boEntry));
        Filter filter = adapter.getFilter();

        // "park" matches only Bo's last name, so exactly one of the two entries survives the
        // filter.
        filter.filter("park");
        // The filter posts its results to the main thread; without idling the looper the adapter
        // would still show the old count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adapter.getCount());
        assertSame(bo, adapter.getItem(0).getShareParticipant());
        // The text a chosen result turns into is its destination, here Bo's phone number rather
        // than his name.
        assertEquals("+15550102000", filter.convertResultToString(adapter.getItem(0)).toString());

        // text no recipient holds
        filter.filter("zed");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void aChosenSuggestionBecomesARecipientOfTheShareFieldOnce() {
        ShareParticipant bo = participant("Bo", "Park", null, "+15550102000");
        BaseRecipientAdapter adapter = new BaseRecipientAdapter(BaseRecipientAdapter.QUERY_TYPE_ANY, app);
        adapter.setRecentRecipients(Arrays.asList(recent(bo)));
        ContactsRecipientEditTextView field = new ContactsRecipientEditTextView(app, null);
        field.setAdapter(adapter);
        final List<RecipientEntry> added = new ArrayList<RecipientEntry>();
        field.setDelegate(new ContactsRecipientEditTextView.Delegate() {
            @Override
            public void onEntryAdded(RecipientEntry entry) {
                added.add(entry);
            }

            @Override
            public void onEntryRemoved(RecipientEntry entry) {
            }
        });

        adapter.getFilter().filter("bo");
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking position 0 picks the only filtered entry; the view and ids are not needed by
        // the listener here.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(1, added.size());
        assertSame(bo, added.get(0).getShareParticipant());
        // The chosen number is written into the field followed by a separator comma; spaces are
        // stripped before comparing.
        assertEquals("+15550102000,", field.getText().toString().replace(" ", ""));

        // the same number typed another way is not added again; another number is
        field.append("+1 555-010-2000");
        // Committing turns the typed text into a recipient; since it is the same number as the
        // existing one after formatting, the delegate is not told again, while the next number,
        // differing in its last digit, is added.
        field.commitPendingToken();
        assertEquals(1, added.size());
        field.append("+1 555-010-2001");
        field.commitPendingToken();
        assertEquals(2, added.size());
        assertFalse(added.get(1).equalsByDestination(added.get(0)));
    }
}
