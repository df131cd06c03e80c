package android.ex.chips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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

import java.util.Arrays;

/**
 * The share field's recent recipients: each is a RecipientEntry made from a share participant of
 * the library (as the share view makes them), carrying the participant; typing offers the entries
 * whose name or address holds the text, and a phone entry matches the same number written
 * another way.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipientEntryTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().setApplication(app);
    }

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

        filter.filter("park");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adapter.getCount());
        assertSame(bo, adapter.getItem(0).getShareParticipant());
        assertEquals("+15550102000", filter.convertResultToString(adapter.getItem(0)).toString());

        // text no recipient holds
        filter.filter("zed");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void aPhoneEntryMatchesTheSameNumberWrittenAnotherWay() {
        RecipientEntry fromParticipant = recent(participant("Bo", "Park", null, "+15550102000"));
        RecipientEntry typed = RecipientEntry.constructGeneratedEntry("Bo", "+1 555-010-2000");
        RecipientEntry otherNumber = RecipientEntry.constructGeneratedEntry("Bo", "+1 555-010-2001");

        assertTrue(fromParticipant.equalsByDestination(typed));
        assertFalse(fromParticipant.equalsByDestination(otherNumber));
    }
}
