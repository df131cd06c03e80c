/*
 * Stores share metadata from the server in six content-provider tables (shares, owners, members,
 * resources, links and resource summary groups), reads it back as description items for display,
 * and relabels or deletes those rows. Most rows are keyed by share_uid plus a direction string,
 * which ties one share's rows together across tables; member rows carry only share_uid.
 * insertShare fans one Share out into rows and getShareMeta joins them back, one query per table
 * per share. markShareAsViewed and markAllDirty move rows to the "dirty" direction, and the delete
 * methods remove rows by share, direction or resource. All access goes through one ContentResolver
 * and one static date format shared by every call.
 */
package com.bridato.syncdrive.android.model.cs.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.bridato.lcc.cs.model.Link;
import com.bridato.lcc.cs.model.Member;
import com.bridato.lcc.cs.model.Resource;
import com.bridato.lcc.cs.model.ResourceSummaryGroup;
import com.bridato.lcc.cs.model.Share;
import com.bridato.lcc.cs.model.User;
import com.bridato.syncdrive.android.model.cs.db.provider.CsDbSchema;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareMemberDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.minonia.android.util.Log;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injected as a single instance; apart from the static date format, the only state is the resolver
 * and the schema objects, and none of it is mutable.
 */
@Singleton
public class CsDaoOperation {

    /**
     * Every field is fixed width and zero padded, so stored strings sort in the same order as the
     * instants they encode; getShareMeta relies on this to compare and sort date columns as text
     * with BETWEEN and ORDER BY. Locale.US keeps the digits ASCII whatever the device locale is.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
                                                                            Locale.US);
    /**
     * Used only for the verbose, error and warning messages written under the tag
     * "CsDaoOperation".
     */
    protected Log log;
    /**
     * Obtained once from the context; every insert, query, update and delete below goes through
     * it.
     */
    private final ContentResolver contentResolver;
    /**
     * Each schema object is used here only for getContentUri(), which selects the table a call
     * reaches.
     */
    private final CsDbSchema.Shares shares;
    private final CsDbSchema.Resources resources;
    private final CsDbSchema.Owners owners;
    private final CsDbSchema.Links links;
    private final CsDbSchema.Members members;
    private final CsDbSchema.ResourceSummaryGroups resourceSummaryGroups;

    @Inject
    public CsDaoOperation(Context context,
            Log log,
            CsDbSchema.Shares shares,
            CsDbSchema.Resources resources,
            CsDbSchema.Owners owners,
            CsDbSchema.Links links,
            CsDbSchema.Members members,
            CsDbSchema.ResourceSummaryGroups resourceSummaryGroups) {
        // The context is not kept; only its content resolver is needed.
        this.log = log;
        this.contentResolver = context.getContentResolver();
        this.shares = shares;
        this.resources = resources;
        this.owners = owners;
        this.links = links;
        this.members = members;
        this.resourceSummaryGroups = resourceSummaryGroups;
    }

    /**
     * Writes the share row first, then the owner (only for viewable directions), the summary
     * groups with their sample resources, the members and the resources; a null share writes
     * nothing. A single ContentValues is reused throughout, and every insert is followed by
     * clear() so that columns from one row never carry into the next. Each row is a separate
     * insert call, so rows written before a call that throws stay in the tables.
     */
    public final void insertShare(String direction, Share share) {
        if (share != null) {
            ContentValues values = new ContentValues();

            String shareUid = share.getShareUid();
            values.put("share_uid", shareUid);
            // Dates are stored as text in the shared format; getShareMeta parses these same
            // columns back with that format.
            values.put("creation_date", dateFormat.format(share.getCreationDate()));
            values.put("expires_in", share.getExpiresIn());
            values.put("last_modified_date", dateFormat.format(share.getLastModifiedDate()));
            values.put("direction", direction);
            values.put("inbound_last_modified", dateFormat.format(share.getInboundLastModified()));
            values.put("visibility", share.getVisibility());

            // The viewed flag is written only for viewable directions, and a null getViewed() is
            // stored as false; for other directions the column is left unset.
            if (isViewableDirection(direction)) {
                boolean isViewed = (share.getViewed() != null) && share.getViewed().booleanValue();
                values.put("is_viewed", isViewed);
            }

            contentResolver.insert(shares.getContentUri(), values);
            // Cleared so the owner row starts empty instead of inheriting the share columns.
            values.clear();

            // Owner rows exist only for viewable directions, which matches getShareMeta reading
            // owners only under the same check.
            if (isViewableDirection(direction)) {
                User owner = share.getOwner();
                if (owner != null) {
                    values.put("share_uid", shareUid);
                    values.put("direction", direction);
                    values.put("first_name", owner.getFirstName());
                    values.put("last_name", owner.getLastName());
                    values.put("email_address", owner.getEmailAddress());
                    values.put("phone_number", owner.getPhoneNumber());
                    contentResolver.insert(owners.getContentUri(), values);
                    values.clear();
                }
            }

            // Each group's sample goes through insertResource as well, so a resource that appears
            // both as a sample and in getResources() is passed to insertResource twice.
            Vector<ResourceSummaryGroup> resourceSummaryGroupItems = share.getResourceSummaryGroups();
            if (resourceSummaryGroupItems != null) {
                insertResourceSummaryGroups(direction, shareUid, resourceSummaryGroupItems, values);
            }
            Vector<Member> memberVector = share.getMembers();
            if (memberVector != null) {
                // Members are written without the direction, so they are shared by every direction
                // that has the same share_uid.
                insertMembers(shareUid, memberVector, values);
            } else {
                log.verboseFormat("CsDaoOperation", "memberVector NULL ");
            }
            Vector<Resource> resourceVector = share.getResources();
            if (resourceVector != null) {
                insertResources(direction, shareUid, resourceVector, values);
            } else {
                log.verboseFormat("CsDaoOperation", "resourceVector NULL ");
            }
        }
    }

    /**
     * "inbound", "unviewed" and "dirty" are the directions that carry owner rows and a viewed
     * flag; the match is case sensitive, unlike the "outbound" check in getShareMeta.
     */
    private static boolean isViewableDirection(String direction) {
        return "inbound".equals(direction)
                || "unviewed".equals(direction)
                || "dirty".equals(direction);
    }

    /**
     * Writes one row per group; its resource_id points to the sample's row in the resources table,
     * which getShareMeta uses to find the sample again. Count and subtype are left out when null.
     */
    private void insertResourceSummaryGroups(String direction, String shareUid,
            Vector<ResourceSummaryGroup> items, ContentValues values) {
        for (ResourceSummaryGroup item : items) {
            if (item.getSample() != null) {
                // A group without a sample gets no resource_id, so getShareMeta will find no
                // sample row for it.
                values.put("resource_id", item.getSample().getResourceId());
            }
            values.put("share_uid", shareUid);
            values.put("direction", direction);
            if (item.getCount() != null) {
                values.put("count", item.getCount());
            }
            values.put("type", item.getType());
            if (item.getSubtype() != null) {
                values.put("subtype", item.getSubtype());
            }

            contentResolver.insert(resourceSummaryGroups.getContentUri(), values);
            // Cleared before insertResource because that method fills the same ContentValues
            // object.
            values.clear();

            if (item.getSample() != null) {
                insertResource(direction, shareUid, item.getSample(), values);
            }
        }
    }

    /**
     * Each resource is written with the same share_uid and direction as its share.
     */
    private void insertResources(String direction, String shareUid,
            Vector<Resource> items, ContentValues values) {
        for (Resource item : items) {
            insertResource(direction, shareUid, item, values);
        }
    }

    /**
     * Inserts one resources row and then one links row for each of its links. Link rows are keyed
     * by resource_id and tagged with source "resources", which is exactly what getShareMeta
     * queries to rebuild a sample's link list.
     */
    private void insertResource(String direction, String shareUid,
            Resource resource, ContentValues values) {
        values.put("resource_uid", resource.getResourceUid());
        values.put("share_uid", shareUid);
        values.put("direction", direction);
        values.put("name", resource.getName());
        values.put("type", resource.getType());
        values.put("subtype", resource.getSubtype());
        values.put("mime_type", resource.getMimeType());
        values.put("resource_id", resource.getResourceId());
        values.put("location", resource.getLocation());
        values.put("resource_last_modified_date", dateFormat.format(resource.getLastModifiedDate()));
        values.put("content_token", resource.getContentToken());
        // Size is omitted when null, leaving the column to its default.
        if(resource.getSize() != null){
        	values.put("size", resource.getSize());
        }
        contentResolver.insert(resources.getContentUri(), values);
        values.clear();

        Vector<Link> linksVector = resource.getLinks();
        // The loop dereferences getLinks(), so the resource must carry a non-null vector, even an
        // empty one.
        for (Link link : linksVector) {
            values.put("share_uid", shareUid);
            values.put("direction", direction);
            values.put("resource_id", resource.getResourceId());
            values.put("source", "resources");
            values.put("rel", link.getRel());
            values.put("href", link.getHref());
            contentResolver.insert(links.getContentUri(), values);
            values.clear();
        }
    }

    /**
     * One row per member, keyed by share_uid and _uid; deleteShareMembers later deletes by exactly
     * that pair.
     */
    private void insertMembers(String shareUid, Vector<Member> memberItems,
            ContentValues values) {
        for (Member member : memberItems) {
            values.put("_uid", member.getUid());
            values.put("share_uid", shareUid);
            values.put("first_name", member.getFirstName());
            values.put("last_name", member.getLastName());
            values.put("email_address", member.getEmailAddress());
            values.put("phone_number", member.getPhoneNumber());
            values.put("invite_key", member.getInviteKey());
            values.put("membership_status", member.getMembershipStatus());
            // The viewed value is passed on as returned, null included, unlike the share flag
            // which is forced to a boolean.
            values.put("is_viewed", member.getViewed());
            values.put("contact_guid", member.getContactGuid());
            values.put("group_guid", member.getGroupGuid());
            contentResolver.insert(members.getContentUri(), values);
            values.clear();
        }
    }

    /**
     * Returns up to limit items for one direction, optionally narrowed to one share and a date
     * range, each filled with owner, members, summary groups and their samples from further
     * queries. The result is null when the share query returns a null cursor, and it holds
     * whatever was built so far when an exception ends the walk. movingBack reads the rows from
     * the end of the cursor toward its start.
     */
    public final List<ShareDescriptionItem> getShareMeta(String direction,
            Date startDate, Date endDate, Integer limit, boolean movingBack,
            String toExcludeContentToken, String shareUid) {
        log.verboseFormat("CsDaoOperation", "getShareMeta : %s, prevUid: %s", direction,
                toExcludeContentToken);

        Cursor shareTableCursor = null;
        Cursor shareMembersTableCursor = null;
        Cursor resourceSampleTableCursor = null;
        Cursor ownerTableCursor = null;
        List<ShareDescriptionItem> shareDescriptionItemList = null;
        String where = "direction=?";
        // Arguments are bound in the same order as the placeholders are appended to where.
        List<String> whereArgs = new ArrayList<String>();
        whereArgs.add(direction);

        // A null or empty shareUid means no filter on the share.
        if (!TextUtils.isEmpty(shareUid)) {
            where += " AND share_uid=?";
            whereArgs.add(shareUid);
        }

        try {
            // The range applies only when both dates are given. endDate is bound as the lower
            // bound and startDate as the upper, so rows match only when endDate is not later than
            // startDate.
            if ((startDate != null) && (endDate != null)) {
                where += " AND (last_modified_date BETWEEN ? AND ?)";
                whereArgs.add(dateFormat.format(endDate));
                whereArgs.add(dateFormat.format(startDate));
            }

            String orderBy = null;

            // The newest-first order is requested only for a positive limit; otherwise the
            // provider's default order applies, and a zero or negative limit makes the loop below
            // run no times, giving an empty list.
            if ((limit != null) && (limit > 0)) {
                orderBy = "last_modified_date DESC ";
            }

            log.verboseFormat("CsDaoOperation", "selection : %s, movingBack: %b", where,
                    movingBack);
            log.verboseFormat("CsDaoOperation", "sortOrder : %s", orderBy);

            shareTableCursor = contentResolver.query(shares.getContentUri(), null, where,
                    whereArgs.toArray(new String[whereArgs.size()]), orderBy);

            // With a null cursor the list is never created, so null is returned.
            if (shareTableCursor != null) {
                log.verboseFormat("CsDaoOperation", "Records count : %s",
                        shareTableCursor.getCount());
                shareDescriptionItemList = new ArrayList<ShareDescriptionItem>();
                int i = 0;

                // Walking backwards: position past the last row so moveToPrevious() starts at the end
                if (movingBack) {
                    shareTableCursor.moveToLast();
                    shareTableCursor.moveToNext();
                }

                // i counts the items accepted into the list. A null limit throws when it is
                // unboxed here, and the outer catch then returns the still empty list.
                while (i++ < limit) {
                    if (movingBack) {
                        if (!shareTableCursor.moveToPrevious()) {
                            break;
                        }
                    } else {
                        if (!shareTableCursor.moveToNext()) {
                            break;
                        }
                    }

                    ShareDescriptionItem item = new ShareDescriptionItem();
                    String uid = shareTableCursor.getString(shareTableCursor
                            .getColumnIndex("share_uid"));
                    // The excluded row is compared by share_uid and does not count toward the
                    // limit. With limit 3 and the excluded row among the first three read, four
                    // rows are read and three items are returned.
                    if (TextUtils.equals(uid, toExcludeContentToken)) {
                        log.verboseFormat("CsDaoOperation",
                                "item to exclude: %s, movingBack: %b", uid,
                                movingBack);
                        i--;
                        continue;
                    }

                    item.setContentToken(uid);
                    item.setVisibility(shareTableCursor.getString(shareTableCursor
                            .getColumnIndex("visibility")));
                    item.setExpiresIn(shareTableCursor.getInt(shareTableCursor
                            .getColumnIndex("expires_in")));
                    String token = shareTableCursor.getString(shareTableCursor
                            .getColumnIndex("expiration_date"));
                    // Blank dates are skipped. A malformed one makes parse throw, and the outer
                    // catch then ends the whole walk, keeping the items added before it.
                    if (!TextUtils.isEmpty(token)) {
                        item.setExpirationDate(dateFormat.parse(token));
                    }

                    token = shareTableCursor.getString(shareTableCursor
                            .getColumnIndex("creation_date"));
                    if (!TextUtils.isEmpty(token)) {
                        item.setCreationDate(dateFormat.parse(token));
                    }

                    token = shareTableCursor.getString(shareTableCursor
                            .getColumnIndex("inbound_last_modified"));
                    if (!TextUtils.isEmpty(token)) {
                        item.setInboundLastModifiedDate(dateFormat.parse(token));
                    }

                    token = shareTableCursor.getString(shareTableCursor
                            .getColumnIndex("last_modified_date"));
                    if (!TextUtils.isEmpty(token)) {
                        item.setLastModifiedDate(dateFormat.parse(token));
                    } else {
                        log.verboseFormat("CsDaoOperation", "lastModified is null, uid: %s",
                                uid);
                    }

                    if (isViewableDirection(direction)) {
                        boolean isViewed = false;
                        // Any exception while reading the flag leaves the share marked as not
                        // viewed instead of dropping it.
                        try {
                            isViewed = 1 == shareTableCursor.getInt(shareTableCursor
                                    .getColumnIndex("is_viewed"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        item.setViewedSinceShareLastModified(isViewed);


                        // One owner cursor variable serves every share, so the previous share's
                        // cursor is closed before the next query; the last one is closed in the
                        // outer finally.
                        if (ownerTableCursor != null) {
                            ownerTableCursor.close();
                            ownerTableCursor = null;
                        }
                        ownerTableCursor = contentResolver.query(
                                owners.getContentUri(), null,
                                "share_uid=? AND direction=?",
                                new String[] { uid, direction }, null);
                        com.bridato.syncdrive.android.model.cs.dto.User user;
                        if (ownerTableCursor != null) {
                            // Each owner row replaces the sharer set before it, so when several
                            // rows match, the last one wins.
                            while (ownerTableCursor.moveToNext()) {
                                user = new com.bridato.syncdrive.android.model.cs.dto.User();
                                user.setFirstName(ownerTableCursor
                                        .getString(ownerTableCursor
                                                .getColumnIndex("first_name")));
                                user.setLastName(ownerTableCursor
                                        .getString(ownerTableCursor
                                                .getColumnIndex("last_name")));
                                user.setPhoneNumber(ownerTableCursor
                                        .getString(ownerTableCursor
                                                .getColumnIndex("phone_number")));
                                user.setEmail(ownerTableCursor
                                        .getString(ownerTableCursor
                                                .getColumnIndex("email_address")));
                                item.setSharer(user);
                            }
                        }
                    }
                    // Member rows are read only for outbound shares (compared without case) and
                    // are matched by share_uid alone, because they carry no direction.
                    if (direction.equalsIgnoreCase("outbound")) {
                        if (shareMembersTableCursor != null) {
                            shareMembersTableCursor.close();
                            shareMembersTableCursor = null;
                        }
                        shareMembersTableCursor = contentResolver.query(
                                members.getContentUri(), null, "share_uid=?",
                                new String[] { uid }, null);
                        if (shareMembersTableCursor != null) {
                            // A fresh list per share keeps members of one share from appearing on
                            // another.
                            List<ShareMemberDescriptionItem> smdil = new ArrayList<ShareMemberDescriptionItem>();
                            ShareMemberDescriptionItem memberItem;
                            while (shareMembersTableCursor.moveToNext()) {
                                memberItem = new ShareMemberDescriptionItem();
                                memberItem.setFirstName(shareMembersTableCursor
                                        .getString(shareMembersTableCursor
                                                .getColumnIndex("first_name")));
                                memberItem.setLastName(shareMembersTableCursor
                                        .getString(shareMembersTableCursor
                                                .getColumnIndex("last_name")));
                                memberItem.setMembershipStatus(shareMembersTableCursor
                                        .getString(shareMembersTableCursor
                                                .getColumnIndex("membership_status")));
                                memberItem.setPhoneNumber(shareMembersTableCursor
                                        .getString(shareMembersTableCursor
                                                .getColumnIndex("phone_number")));
                                memberItem.setEmail(shareMembersTableCursor
                                        .getString(shareMembersTableCursor
                                                .getColumnIndex("email_address")));
                                memberItem.setInviteKey(shareMembersTableCursor
                                        .getString(shareMembersTableCursor
                                                .getColumnIndex("invite_key")));
                                memberItem.setViewedSinceShareLastModified(1 == shareMembersTableCursor
                                        .getInt(shareMembersTableCursor
                                                .getColumnIndex("is_viewed")));
                                memberItem.setUid(shareMembersTableCursor
                                        .getString(shareMembersTableCursor
                                                .getColumnIndex("_uid")));
                                memberItem.setContactId(shareMembersTableCursor
                                        .getString(shareMembersTableCursor
                                                .getColumnIndex("contact_guid")));
                                memberItem.setGroupId(shareMembersTableCursor
                                        .getString(shareMembersTableCursor
                                                .getColumnIndex("group_guid")));
                                smdil.add(memberItem);
                            }
                            // The member list is attached only when at least one row was found.
                            if (!smdil.isEmpty()) {
                                item.setMember(smdil);
                            }
                        }
                    }

                    // New lists for every share, so groups and samples never leak between items.
                    List<com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup> resourceSummaryGroupList = new ArrayList<com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup>();
                    List<ShareResourceDescriptionItem> shareResourceDescriptionItems = new ArrayList<ShareResourceDescriptionItem>();

                    Cursor rsgTableCursor = null;
                    try {
                        rsgTableCursor = contentResolver.query(
                                resourceSummaryGroups.getContentUri(), null,
                                "share_uid=? AND direction=?",
                                new String[] { uid, direction }, null);
                        // Sums the counts of all groups; counts of 3 and 2 give 5. The total is
                        // set on the item only when at least one group row exists.
                        int totalResourceCount = 0;
                        if (rsgTableCursor != null) {
                            while (rsgTableCursor.moveToNext()) {
                                com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup resourceSummaryGroup = new com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup();
                                resourceSummaryGroup.setCount(rsgTableCursor.getInt(rsgTableCursor
                                        .getColumnIndex("count")));
                                totalResourceCount += resourceSummaryGroup.getCount();
                                resourceSummaryGroup.setType(rsgTableCursor.getString(rsgTableCursor
                                        .getColumnIndex("type")));
                                resourceSummaryGroup
                                        .setSubType(rsgTableCursor
                                                .getString(rsgTableCursor
                                                        .getColumnIndex("subtype")));
                                // Populate the sample resource from the resources
                                // table
                                String resourceId = rsgTableCursor
                                        .getString(rsgTableCursor
                                                .getColumnIndex("resource_id"));
                                // One query per group finds its sample by resource_id; only the
                                // first matching row is read.
                                try {
                                    resourceSampleTableCursor = contentResolver
                                            .query(resources.getContentUri(),
                                                    null,
                                                    "share_uid=? AND direction=? AND resource_id=?",
                                                    new String[] { uid, direction, resourceId },
                                                    null);
                                    // A null cursor is logged and the group is still added, just
                                    // without a sample.
                                    if (resourceSampleTableCursor == null) {
                                        log.error("CsDaoOperation",
                                                "no sample for rsg: %s",
                                                resourceSummaryGroup);
                                    } else if (resourceSampleTableCursor.moveToNext()) {
                                        ShareResourceDescriptionItem sample = new ShareResourceDescriptionItem();
                                        sample.setUid(resourceSampleTableCursor
                                                .getString(resourceSampleTableCursor
                                                        .getColumnIndex("resource_uid")));
                                        sample.setName(resourceSampleTableCursor
                                                .getString(resourceSampleTableCursor
                                                        .getColumnIndex("name")));
                                        sample.setType(resourceSampleTableCursor
                                                .getString(resourceSampleTableCursor
                                                        .getColumnIndex("type")));
                                        sample.setSubType(resourceSampleTableCursor
                                                .getString(resourceSampleTableCursor
                                                        .getColumnIndex("subtype")));
                                        sample.setMimeType(resourceSampleTableCursor
                                                .getString(resourceSampleTableCursor
                                                        .getColumnIndex("mime_type")));
                                        sample.setLocation(resourceSampleTableCursor
                                                .getString(resourceSampleTableCursor
                                                        .getColumnIndex("location")));
                                        sample.setContentToken(resourceSampleTableCursor
                                                .getString(resourceSampleTableCursor
                                                        .getColumnIndex("content_token")));
                                        sample.setResourceId(resourceSampleTableCursor
                                                .getString(resourceSampleTableCursor
                                                        .getColumnIndex("resource_id")));
                                        sample.setSize(resourceSampleTableCursor
                                                .getLong(resourceSampleTableCursor
                                                        .getColumnIndex("size")));

                                        token = resourceSampleTableCursor
                                                .getString(resourceSampleTableCursor
                                                        .getColumnIndex("resource_last_modified_date"));
                                        if (!TextUtils.isEmpty(token)) {
                                            sample.setLastModifiedDate(dateFormat
                                                    .parse(token));
                                        }
                                        Cursor resourceLinksTableCursor = null;
                                        try {
                                            // The projection lists rel and href in that order,
                                            // which is why the rows below are read at column 0 and
                                            // column 1.
                                            resourceLinksTableCursor = contentResolver
                                                    .query(links
                                                            .getContentUri(),
                                                            new String[] {
                                                                    "rel",
                                                                    "href" },
                                                            "share_uid=? AND source='resources' AND resource_id=? AND direction=?",
                                                            new String[] {
                                                                    uid,
                                                                    sample.getResourceId(),
                                                                    direction },
                                                            null);
                                            if (resourceLinksTableCursor != null) {
                                                log.verboseFormat(
                                                        "CsDaoOperation",
                                                        "link count: %d",
                                                        resourceLinksTableCursor
                                                                .getCount());
                                                List<com.bridato.syncdrive.android.model.cs.dto.Link> linkList = new ArrayList<com.bridato.syncdrive.android.model.cs.dto.Link>();
                                                while (resourceLinksTableCursor
                                                        .moveToNext()) {
                                                    String rel = resourceLinksTableCursor
                                                            .getString(0);
                                                    String href = resourceLinksTableCursor
                                                            .getString(1);

                                                    com.bridato.syncdrive.android.model.cs.dto.Link link = new com.bridato.syncdrive.android.model.cs.dto.Link(rel,
                                                            href);
                                                    linkList.add(link);
                                                }
                                                // Links are attached only when at least one row was
                                                // found.
                                                if (!linkList.isEmpty()) {
                                                    sample.setLinks(linkList);
                                                }
                                            }
                                        } catch (Exception e) {
                                            log.warnWithThrowable("CsDaoOperation",
                                                    "error, loading links: %s", e);
                                        } finally {
                                            if (resourceLinksTableCursor != null) {
                                                resourceLinksTableCursor.close();
                                            }
                                        }
                                        resourceSummaryGroup.setSample(sample);
                                        // Samples collect across all groups of the share into one
                                        // list, which is set on the item again after each group
                                        // once it is non-empty.
                                        shareResourceDescriptionItems.add(sample);
                                    }
                                    if (!shareResourceDescriptionItems.isEmpty()) {
                                        item.setResources(shareResourceDescriptionItems);
                                    }
                                } catch (Exception e) {
                                    log.warnWithThrowable("CsDaoOperation",
                                            "error, loading sample resources: %s", e);
                                } finally {
                                    // Closed here once per group and set to null, so the outer
                                    // finally only closes a cursor that escaped this block.
                                    if (resourceSampleTableCursor != null) {
                                        resourceSampleTableCursor.close();
                                        resourceSampleTableCursor = null;
                                    }
                                }
                                resourceSummaryGroupList.add(resourceSummaryGroup);
                            }
                            if (!resourceSummaryGroupList.isEmpty()) {
                                item.setResourcesSummaryGroup(resourceSummaryGroupList);
                                item.setTotalResourceCount(totalResourceCount);
                            }
                        } else {
                            log.error("CsDaoOperation", "rsgCursor is null");
                        }
                    } finally {
                        if (rsgTableCursor != null) {
                            rsgTableCursor.close();
                        }
                    }
                    // A share with no summary groups is only logged; it is still added to the
                    // result.
                    if (item.getResourceSummaryGroupCount() == 0) {
                        log.verboseFormat("CsDaoOperation", "empty share");
                    }
                    shareDescriptionItemList.add(item);
                }
                // Walking backwards fills the list in reverse cursor order, so reversing puts it
                // back in cursor order. With rows A, B, C, D, limit 2 and movingBack, D then C are
                // read and the list becomes C, D.
                if (movingBack && (shareDescriptionItemList != null)) {
                    Collections.reverse(shareDescriptionItemList);
                }
                if (shareDescriptionItemList != null) {
                    for (ShareDescriptionItem share : shareDescriptionItemList) {
                        log.verboseFormat("CsDaoOperation", "share: %s", share.getLastModifiedDate());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each cursor that can still be open is closed here, on success or failure.
            if (shareTableCursor != null) {
                shareTableCursor.close();
            }
            if (shareMembersTableCursor != null) {
                shareMembersTableCursor.close();
            }
            if (resourceSampleTableCursor != null) {
                resourceSampleTableCursor.close();
            }
            if (ownerTableCursor != null) {
                ownerTableCursor.close();
            }
        }
        if (shareDescriptionItemList != null) {
            log.verboseFormat("CsDaoOperation", "shareDescriptionItemList SIZE : %d",
                    shareDescriptionItemList.size());
        }
        return shareDescriptionItemList;
    }

    /**
     * Does two separate steps for one share: it sets is_viewed on the inbound share row, then
     * relabels that share's "unviewed" rows as "dirty". A null shareUid does nothing.
     */
    public final void markShareAsViewed(String shareUid) {
        if (shareUid != null) {
            // The direction is a literal in the SQL, so only the share uid is bound, and this
            // one-element array serves both steps.
            String newWhere = "share_uid=? AND direction='inbound'";
            String[] whereArgs = new String[] { shareUid };
            ContentValues values = new ContentValues();
            values.put("is_viewed", true);
            int updatedCount = contentResolver.update(shares.getContentUri(),
                    values, newWhere, whereArgs);
            log.verboseFormat("CsDaoOperation", "markShareAsViewed, updatedCount: %d", updatedCount);

            String where = "share_uid=? AND direction='unviewed'";
            // The viewed flag is cleared so that the second step writes only the direction column.
            values.clear();
            values.put("direction", "dirty");
            // The relabel runs on five tables; member rows have no direction, so they are left
            // untouched.
            int updatedShareCount = contentResolver.update(shares.getContentUri(), values, where, whereArgs);
            int updatedResourceCount = contentResolver.update(resources.getContentUri(), values, where, whereArgs);
            int updatedOwnerCount = contentResolver.update(owners.getContentUri(), values, where, whereArgs);
            int updatedLinkCount = contentResolver.update(links.getContentUri(), values, where, whereArgs);
            int updatedRsgCount = contentResolver.update(resourceSummaryGroups.getContentUri(),
                    values, where, whereArgs);
            log.verboseFormat("CsDaoOperation", "markShareAsViewed, updated{share: %d, resource: %d, owner: %d, link: %d, rsg: %d}",
                    updatedShareCount, updatedResourceCount, updatedOwnerCount, updatedLinkCount, updatedRsgCount);
        }
    }

    /**
     * Moves every row of a direction to "dirty", as markShareAsViewed does for one share, so that
     * the next page fetched from the server replaces them.
     */
    public final void markAllDirty(String direction) {
        // A null direction does nothing. Member rows are not relabelled because they carry no
        // direction column, and only the shares count is logged.
        if (direction != null) {
            String where = "direction=?";
            String[] whereArgs = new String[] { direction };
            ContentValues values = new ContentValues();
            values.put("direction", "dirty");
            int updatedShareCount = contentResolver.update(shares.getContentUri(), values, where, whereArgs);
            contentResolver.update(resources.getContentUri(), values, where, whereArgs);
            contentResolver.update(owners.getContentUri(), values, where, whereArgs);
            contentResolver.update(links.getContentUri(), values, where, whereArgs);
            contentResolver.update(resourceSummaryGroups.getContentUri(), values, where, whereArgs);
            log.verboseFormat("CsDaoOperation", "markAllDirty(%s), shares: %d", direction, updatedShareCount);
        }
    }

    /**
     * Deletes the share's rows in five tables by share_uid and direction, but member rows by
     * share_uid alone. Deleting one direction's copy therefore also removes the members used by
     * any other direction of the same share. A null shareUid does nothing.
     */
    public final void deleteShareMeta(String shareUid, String direction) {
        log.verboseFormat("CsDaoOperation", "deleteShareMeta, ShareUid : %s, direction: %s", shareUid, direction);
        if (shareUid != null) {
            String newWhere = "share_uid=?";
            String[] newWhereArgs = new String[] { shareUid };
            String where = "share_uid=? AND direction=?";
            String[] whereArgs = new String[] { shareUid, direction };

            int deletedShareCount = contentResolver.delete(shares.getContentUri(), where, whereArgs);
            int deletedResourceCount = contentResolver.delete(resources.getContentUri(), where, whereArgs);
            int deletedOwnerCount = contentResolver.delete(owners.getContentUri(), where, whereArgs);
            int deletedLinkCount = contentResolver.delete(links.getContentUri(), where, whereArgs);
            int deletedRsgCount = contentResolver.delete(resourceSummaryGroups.getContentUri(), where, whereArgs);
            int deletedMemberCount = contentResolver.delete(members.getContentUri(), newWhere, newWhereArgs);
            log.verboseFormat("CsDaoOperation",
                    "deleteShareMeta, deleted{share: %d, resource: %d, owner: %d, link: %d, rsg: %d, member: %d}",
                    deletedShareCount, deletedResourceCount, deletedOwnerCount, deletedLinkCount, deletedRsgCount, deletedMemberCount);
        }
    }

    /**
     * Runs one delete per member uid; a null share, a null array or an empty array deletes
     * nothing.
     */
    public final void deleteShareMembers(final String shareUid, final String[] uid) {
        log.verboseFormat("CsDaoOperation", "deleteShareMeta:ShareUid : %s", shareUid);
        if (shareUid != null && uid != null && uid.length > 0) {
            for (String element : uid) {
                String newWhere = "share_uid=? AND _uid=?";
                contentResolver.delete(members.getContentUri(), newWhere,
                        new String[] { shareUid, element });
            }
        }
    }

    /**
     * Runs three deletes per id, one each on resources, links and summary groups. The same value
     * is matched against resource_uid in resources but against resource_id in links and summary
     * groups. The argument array can be shared because all three clauses bind share, id and
     * direction in that order.
     */
    public final void deleteShareResources(final String shareUid, final String direction, final String[] uid) {
        log.verboseFormat("CsDaoOperation", "deleteShareMeta:ShareUid : %s", shareUid);
        if (shareUid != null && uid != null && uid.length > 0) {
            for (String element : uid) {
                String[] whereArgs = new String[] { shareUid, element, direction };
                String newWhere = "share_uid=? AND resource_uid=? AND direction=?";
                contentResolver.delete(resources.getContentUri(), newWhere, whereArgs);
                newWhere = "share_uid=? AND resource_id=? AND direction=?";
                contentResolver.delete(links.getContentUri(), newWhere, whereArgs);
                newWhere = "share_uid=? AND resource_id=? AND direction=?";
                contentResolver.delete(resourceSummaryGroups.getContentUri(), newWhere, whereArgs);
            }
        }
    }

    /**
     * A non-null direction deletes share by share through deleteShareMeta; null instead empties
     * all six tables without any filter.
     */
    private void deleteShareMetaForDirection(String direction) {
        log.verboseFormat("CsDaoOperation", "deleteAllShareMetaHelper.started, direction: %s", direction);

        if (direction != null) {
            Cursor cursor = null;
            try {
                String where = "direction=?";
                // Only share_uid is projected, which is why each row is read at column 0.
                cursor = contentResolver.query(shares.getContentUri(),
                        new String[]{"share_uid"},
                        where, new String[]{direction}, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Each call also removes the share's members regardless of direction, as
                        // deleteShareMeta matches them by share_uid only.
                        deleteShareMeta(cursor.getString(0), direction);
                    }
                }
            } catch (Exception e) {
                // A failure is printed and stops the loop; shares deleted before it stay deleted.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            log.verboseFormat("CsDaoOperation", "deleteAllShareMetaHelper.end");
        } else {
            // A null direction clears every row of every table, members included.
            contentResolver.delete(shares.getContentUri(), null, null);
            contentResolver.delete(members.getContentUri(), null, null);
            contentResolver.delete(resources.getContentUri(), null, null);
            contentResolver.delete(owners.getContentUri(), null, null);
            contentResolver.delete(links.getContentUri(), null, null);
            contentResolver.delete(resourceSummaryGroups.getContentUri(), null, null);
            log.verboseFormat("CsDaoOperation", "deleteAllShareMetaHelper.end");
        }
    }

    /**
     * For "inbound" or "outbound" the "dirty" rows are cleared too, since markShareAsViewed and
     * markAllDirty move rows there. A null direction wipes all tables once, because null equals
     * neither string, and any other direction, such as "unviewed", clears only itself.
     */
    public final void deleteAllShareMeta(String direction) {
        deleteShareMetaForDirection(direction);
        if ("inbound".equals(direction) ||
                "outbound".equals(direction)) {
            deleteShareMetaForDirection("dirty");
        }
    }
}
