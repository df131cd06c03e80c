/*
 * Each test starts a local CloudServer with one account, points an MMOperationFactory at the
 * server's /mm path, and gives the factory that account's id and an access token the server issued
 * for it. Messages go up in one batch through importMessages and come back through getMessages,
 * filtered by type and, in the second test, by a start date and ascending order. Every operation
 * is run synchronously with run(), and its outcome is read afterwards from a ResultCallback's
 * error and response fields. The message helper fills the fields every imported message shares.
 */
package com.bridato.lcc.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.bridato.lcc.MapConfiguration;
import com.bridato.lcc.ResultCallback;
import com.bridato.lcc.mm.model.ImportResult;
import com.bridato.lcc.mm.model.ImportResults;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;

import java.util.Date;
import java.util.Vector;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Message backup (import) and restore (list) through the message factory.
 */
@RunWith(RobolectricTestRunner.class)
public class MmBackupRestoreTest {

    private CloudServer server;
    private MMOperationFactory factory;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test keeps accounts and stored messages from one test out of the
        // next; tearDown stops it.
        server = CloudServer.start();
        server.addAccount("lcid-5", "+15550105", "refresh-5");
        // The platform and the factory are built from this one configuration, so requests go to
        // the server's /mm path.
        MapConfiguration configuration = new MapConfiguration(server.baseUrl() + "/mm", true);
        Platform platform = AndroidPlatformFactory.createPlatform(RuntimeEnvironment.getApplication(), configuration);
        factory = new MMOperationFactory(platform, configuration, null, null);
        factory.setUserUid("lcid-5");
        // The token is issued for the same lcid-5 account registered above and set as the user
        // uid, so the uid and the token name one account.
        factory.setAuthToken(server.issueAccessToken("lcid-5"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void importedMessagesComeBackByType() {
        Messages backup = new Messages();
        backup.getMessages().addElement(message("c1", "sms", "see you at 6"));
        backup.getMessages().addElement(message("c2", "mms", "photo"));
        backup.getMessages().addElement(message("c3", "sms", "on my way"));
        // c4 carries a null type, which is the case the import refuses below.
        backup.getMessages().addElement(message("c4", null, "no type"));

        ResultCallback imported = new ResultCallback();
        factory.importMessages(backup, null, imported).run();
        assertNull(imported.error);
        // The results are positional, one ImportResult per message in the order they were added:
        // index 0 is c1 and index 3 is c4.
        Vector results = ((ImportResults) imported.response.getBody()).getImportResults();
        assertEquals(4, results.size());
        assertNotNull(((ImportResult) results.elementAt(0)).getId());
        // The message without a type is refused, the others kept.
        assertEquals(Integer.valueOf(4006), ((ImportResult) results.elementAt(3)).getError().getCode());

        ResultCallback restored = new ResultCallback();
        // Only the "sms" type is asked for, with a limit of 10 and the other filters left null. c1
        // and c3 match, while c2 (mms) and the refused c4 do not, which gives the count of 2.
        factory.getMessages(10, new String[] {"sms"}, null, null, null, null, restored).run();
        assertNull(restored.error);
        Vector sms = ((Messages) restored.response.getBody()).getMessages();
        assertEquals(2, sms.size());
        assertEquals("see you at 6", ((Message) sms.elementAt(0)).getBody());
        assertEquals("on my way", ((Message) sms.elementAt(1)).getBody());
        // The sent time set by the helper comes back exactly, to the millisecond.
        assertEquals(new Date(1700000000000L), ((Message) sms.elementAt(1)).getSent());
    }

    @Test
    public void listingStartsAtTheStartDate() {
        Messages backup = new Messages();
        backup.getMessages().addElement(message("c1", "sms", "old news"));
        Message later = message("c2", "sms", "fresh news");
        // 86400000 ms is one day, so this message is sent a day after the helper's shared
        // timestamp.
        later.setSent(new Date(1700000000000L + 86400000L));
        backup.getMessages().addElement(later);
        ResultCallback imported = new ResultCallback();
        factory.importMessages(backup, null, imported).run();
        assertNull(imported.error);

        // oldest first, from an hour after the first message
        ResultCallback listed = new ResultCallback();
        // The start date is 1700000000000 + 3600000. "old news" at 1700000000000 falls before it
        // and "fresh news" at +86400000 falls after it, so one message is left.
        factory.getMessages(10, new String[] {"sms"}, new Date(1700000000000L + 3600000L), null, "asc", null, listed).run();
        assertNull(listed.error);
        Vector sms = ((Messages) listed.response.getBody()).getMessages();
        assertEquals(1, sms.size());
        assertEquals("fresh news", ((Message) sms.elementAt(0)).getBody());
    }

    /**
     * Every message gets the same sender, one recipient and the same sent time. A test that needs
     * another time overrides it afterwards, as listingStartsAtTheStartDate does.
     */
    private static Message message(String correlationId, String type, String body) {
        Message m = new Message();
        m.setCorrelationId(correlationId);
        m.setType(type);
        m.setBody(body);
        m.setSender("+15550100");
        m.getRecipients().addElement("+15550111");
        m.setSent(new Date(1700000000000L));
        return m;
    }
}
