/*
 * Checks that shares written by CsDaoOperation.insertShare come back from getShareMeta as
 * ShareDescriptionItem rows, newest modification first, with owner, members, summary groups and
 * sample resource carried over. The first test builds shares by hand and inserts them under
 * "inbound" and "outbound", then runs exclusion, markShareAsViewed and the two deletes in
 * sequence, so each assertion depends on the rows the earlier steps left. The second creates two
 * shares on a CloudServer through CSOperationFactory.putShare, lists them with getShares and
 * caches exactly what the listing returns.
 */
package com.bridato.syncdrive.android.model.cs.db.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridato.lcc.cs.model.Link;
import com.bridato.lcc.cs.model.Member;
import com.bridato.lcc.cs.model.Resource;
import com.bridato.lcc.cs.model.ResourceSummaryGroup;
import com.bridato.lcc.cs.model.Share;
import com.bridato.lcc.cs.model.User;
import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;

import com.bridato.lcc.MapConfiguration;
import com.bridato.lcc.ResultCallback;
import com.bridato.lcc.cs.CSOperationFactory;
import com.bridato.lcc.cs.model.Shares;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;

import cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppGraph;

import java.util.Date;
import java.util.List;

/**
 * The share cache: shares as the share service's parser gives them, written by CsDaoOperation into
 * the cs provider and read back for the share screens.
 */
@RunWith(RobolectricTestRunner.class)
public class CsShareCacheTest {

    /**
     * Creation lies one day (86,400,000 ms) before modified, and last-modified and
     * inbound-last-modified both equal modified, so this one argument sets a share's place in the
     * list; a null ownerName leaves the owner unset, as the outbound case needs.
     */
    private static Share share(String uid, long modified, String ownerName) {
        Share share = new Share();
        share.setShareUid(uid);
        share.setCreationDate(new Date(modified - 86_400_000L));
        share.setLastModifiedDate(new Date(modified));
        share.setInboundLastModified(new Date(modified));
        share.setVisibility("private");
        share.setExpiresIn(0);
        if (ownerName != null) {
            User owner = new User();
            owner.setFirstName(ownerName);
            owner.setLastName("Example");
            owner.setEmailAddress(ownerName.toLowerCase() + "@example.com");
            share.setOwner(owner);
        }
        return share;
    }

    /**
     * Resource id and content token come from uid with the "id-" and "ct-" prefixes, so "r-1"
     * gives "id-r-1" and "ct-r-1"; type, mime type and size are the same for every resource.
     */
    private static Resource resource(String uid, String name, long modified) {
        Resource r = new Resource();
        r.setResourceUid(uid);
        r.setResourceId("id-" + uid);
        r.setName(name);
        r.setType("file");
        r.setMimeType("image/jpeg");
        r.setContentToken("ct-" + uid);
        r.setSize(1024L);
        r.setLastModifiedDate(new Date(modified));
        return r;
    }

    @Test
    public void sharesAreCachedListedNewestFirstMarkedViewedAndDeleted() {
        CsDaoOperation dao = AppGraph.get(CsDaoOperation.class);

        // Base time in epoch milliseconds; the other shares are placed at whole-day offsets from
        // it.
        long jan = 1_767_225_600_000L; // 2026-01-01
        Share beach = share("s-1", jan, "Alice");
        Resource first = resource("r-1", "beach.jpg", jan);
        Link thumb = new Link();
        thumb.setRel("thumbnail");
        thumb.setHref("http://127.0.0.1/thumb/r-1");
        // The first resource carries a thumbnail link and is also the group's sample, so reading
        // the sample back shows whether its links were stored with it.
        first.getLinks().add(thumb);
        beach.getResources().add(first);
        beach.getResources().add(resource("r-2", "dune.jpg", jan));
        ResourceSummaryGroup pictures = new ResourceSummaryGroup();
        pictures.setType("file");
        pictures.setSubtype("picture");
        pictures.setCount(2);
        pictures.setSample(first);
        beach.getResourceSummaryGroups().add(pictures);
        // Thirty days after the first share, so s-2 is the newer one and is expected at the head
        // of the inbound list.
        Share later = share("s-2", jan + 30L * 86_400_000L, "Bob");

        dao.insertShare("inbound", beach);
        dao.insertShare("inbound", later); // no resources, no groups: nothing more to write
        dao.insertShare("inbound", null);  // nothing to write

        // Page size 10 with no exclusion holds both inbound shares; the null insert is expected to
        // add no row, so the count stays 2.
        List<ShareDescriptionItem> inbound = dao.getShareMeta("inbound", null, null, 10, false, null, null);
        assertEquals(2, inbound.size());
        assertEquals("s-2", inbound.get(0).getContentToken());
        ShareDescriptionItem cached = inbound.get(1);
        assertEquals("s-1", cached.getContentToken());
        assertEquals("Alice", cached.getSharer().getFirstName());
        assertEquals(jan, cached.getLastModifiedDate().getTime());
        // A share just cached reads as not viewed until markShareAsViewed is called for it.
        assertFalse(cached.isViewedSinceShareLastModified());
        assertEquals(1, cached.getResourceSummaryGroupCount());
        assertEquals(2, cached.getTotalResourceCount());
        // The sample comes back as a ShareResourceDescriptionItem built from the stored resource,
        // including its first link.
        ShareResourceDescriptionItem sample = cached.getResourceSummaryGroups().get(0).getSample();
        assertEquals("beach.jpg", sample.getName());
        assertEquals("http://127.0.0.1/thumb/r-1", sample.getLinks().get(0).getHref());

        // The share being shown is left out, and its place in the page goes to the next one.
        List<ShareDescriptionItem> others = dao.getShareMeta("inbound", null, null, 1, false, "s-2", null);
        assertEquals(1, others.size());
        assertEquals("s-1", others.get(0).getContentToken());

        dao.markShareAsViewed("s-1");
        // After marking, the share asked for with "s-1" as the last argument is expected to read
        // as viewed.
        assertTrue(dao.getShareMeta("inbound", null, null, 10, false, null, "s-1").get(0)
                .isViewedSinceShareLastModified());

        // An outbound share carries its members, and no owner.
        Share mine = share("s-3", jan, null);
        Member member = new Member();
        member.setUid("m-1");
        member.setFirstName("Carol");
        member.setMembershipStatus("INVITED");
        member.setInviteKey("key-1");
        member.setViewed(false);
        mine.getMembers().add(member);
        // Stored under "outbound", so it does not count toward the inbound rows checked later.
        dao.insertShare("outbound", mine);
        ShareDescriptionItem outbound = dao.getShareMeta("outbound", null, null, 10, false, null, null).get(0);
        // No owner was set, so the cached row has no sharer.
        assertNull(outbound.getSharer());
        assertEquals("Carol", outbound.getMembers().get(0).getFirstName());

        // Only s-2 goes, matched by uid and direction, leaving s-1 as the single inbound row.
        dao.deleteShareMeta("s-2", "inbound");
        assertEquals(1, dao.getShareMeta("inbound", null, null, 10, false, null, null).size());
        // Clears every outbound row, which here is just s-3.
        dao.deleteAllShareMeta("outbound");
        assertTrue(dao.getShareMeta("outbound", null, null, 10, false, null, null).isEmpty());
    }

    @Test
    public void sharesListedFromTheCloudAreCachedNewestFirst() throws Exception {
        CloudServer server = CloudServer.start();
        try {
            server.addAccount("lcid-7", "+15550107", "refresh-7");
            // Points the share client at the test server's base address.
            MapConfiguration configuration = new MapConfiguration(server.baseUrl(), true);
            CSOperationFactory factory = new CSOperationFactory(
                    AndroidPlatformFactory.createPlatform(RuntimeEnvironment.getApplication(), configuration),
                    configuration, null, null);
            // User uid and an access token the server issued, so the factory's requests are made
            // as account lcid-7.
            factory.setUserUid("lcid-7");
            factory.setToken(server.issueAccessToken("lcid-7"));
            String older = putShare(factory, "beach.jpg");
            // The second share is created at least 5 ms after the first, so their times differ and
            // give them a clear order.
            Thread.sleep(5);
            String newer = putShare(factory, "dune.jpg");

            ResultCallback listed = new ResultCallback();
            // run() is expected to have filled listed by the time it returns, since its fields are
            // read right after.
            factory.getShares(null, "outbound", null, null, null, null, listed).run();
            assertNull(listed.error);
            CsDaoOperation dao = AppGraph.get(CsDaoOperation.class);
            for (Object share : ((Shares) listed.response.getObject()).getShares()) {
                // Each listed share is cached as the parser produced it, with no changes.
                dao.insertShare("outbound", (Share) share);
            }

            List<ShareDescriptionItem> cached = dao.getShareMeta("outbound", null, null, 10, false, null, null);
            assertEquals(2, cached.size());
            // The share made last is expected first.
            assertEquals(newer, cached.get(0).getContentToken());
            assertEquals(older, cached.get(1).getContentToken());
        } finally {
            // Stops the server even when an assertion above fails.
            server.stop();
        }
    }

    /**
     * Creates a private share holding one image file, sends it with putShare and answers the share
     * uid the server assigned.
     */
    private static String putShare(CSOperationFactory factory, String name) {
        Share share = new Share();
        share.setType("private");
        Resource resource = new Resource();
        resource.setType("file");
        resource.setName(name);
        resource.setPath("/2024/" + name);
        resource.setMimeType("image/jpeg");
        share.getResources().add(resource);
        ResultCallback made = new ResultCallback();
        factory.putShare(share, null, made).run();
        return ((Share) made.response.getObject()).getShareUid();
    }
}
