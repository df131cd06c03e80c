/*
 * Builds the content URIs that clients use to reach the provider's whole-table paths. Each nested
 * singleton class handles one path, is created by injection with the outer CsDbSchema as its
 * constructor argument, and builds a fresh Uri on every call from the root authority plus one
 * segment. The column interfaces declare no members. RecipientsFields has no URI method, so the
 * "recipients" path has no builder here.
 */
package com.bridato.syncdrive.android.model.cs.db.provider;

import android.net.Uri;

import com.minonia.mockable.android.net.UriUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton scope gives every nested URI builder the same CsDbSchema instance within one injector.
 */
@Singleton
public class CsDbSchema {

    private final UriUtils uriUtils;

    @Inject
    public CsDbSchema(UriUtils uriUtils) {
        this.uriUtils = uriUtils;
    }

    /*** Resource Summary Groups Columns Begin ***/
    public interface ResourceSummaryGroupColumns {
    }

    @Singleton
    public static class ResourceSummaryGroups implements ResourceSummaryGroupColumns {
        private final CsDbSchema schema;

        @Inject
        ResourceSummaryGroups(CsDbSchema schema) {
            this.schema = schema;
        }

        /**
         * Produces ".../resourceSummaryGroups", which the provider matches as code 6000. That path
         * has no "/#" form, so appending an id gives a URI that matches nothing.
         */
        public final Uri getContentUri() {
            return UriUtils.parseUri("content://com.minonia.cscontentprovider").buildUpon()
                    .appendPath("resourceSummaryGroups").build();
        }
    }

    /*** Resource Summary Groups Columns End ***/

    /*** Shares Columns Begin ***/
    public interface SharesColumns {
    }

    @Singleton
    public static class Shares implements SharesColumns {
        private final CsDbSchema schema;

        @Inject
        Shares(CsDbSchema schema) {
            this.schema = schema;
        }

        /**
         * Produces the shares list URI (code 1000). Appending an id with
         * ContentUris.withAppendedId gives the "shares/#" form, which the provider's query and
         * delete treat as a share_uid.
         */
        public final Uri getContentUri() {
            return UriUtils.parseUri("content://com.minonia.cscontentprovider").buildUpon()
                    .appendPath("shares").build();
        }
    }

    /*** Shares Columns End ***/

    /*** Members Columns Begin ***/
    public interface MembersColumns {
    }

    /*** Members Columns End ***/

    @Singleton
    public static class Members implements MembersColumns {
        private final CsDbSchema schema;

        @Inject
        Members(CsDbSchema schema) {
            this.schema = schema;
        }

        /**
         * Produces the members list URI (code 2000). An id appended to it matches 2001, which the
         * provider's query and delete reject with IllegalArgumentException.
         */
        public final Uri getContentUri() {
            return UriUtils.parseUri("content://com.minonia.cscontentprovider").buildUpon()
                    .appendPath("members").build();
        }
    }

    /*** Resources Columns Begin ***/
    public interface ResourcesColumns {
    }

    /*** Resources Columns End ***/

    @Singleton
    public static class Resources implements ResourcesColumns {
        private final CsDbSchema schema;

        @Inject
        Resources(CsDbSchema schema) {
            this.schema = schema;
        }

        public final Uri getContentUri() {
            // Produces the resources list URI (code 3000). Whole-table operations are the only
            // ones the provider's query, delete and update accept for this path.
            return UriUtils.parseUri("content://com.minonia.cscontentprovider").buildUpon()
                    .appendPath("resources").build();
        }
    }

    /*** Owners Columns Begin ***/
    public interface OwnersColumns {
    }

    /*** Owners Columns End ***/

    @Singleton
    public static class Owners implements OwnersColumns {
        private final CsDbSchema schema;

        @Inject
        Owners(CsDbSchema schema) {
            this.schema = schema;
        }

        public final Uri getContentUri() {
            // Produces the owners list URI (code 4000). As with members, an appended id matches
            // code 4001 but is rejected by the provider.
            return UriUtils.parseUri("content://com.minonia.cscontentprovider").buildUpon()
                    .appendPath("owners").build();
        }
    }

    /*** Links Columns Begin ***/
    public interface LinksColumns {
    }

    /*** Links Columns End ***/

    @Singleton
    public static class Links implements LinksColumns {
        private final CsDbSchema schema;

        @Inject
        Links(CsDbSchema schema) {
            this.schema = schema;
        }

        public final Uri getContentUri() {
            // Produces the links list URI (code 5000), the only form the provider registers for
            // links.
            return UriUtils.parseUri("content://com.minonia.cscontentprovider").buildUpon()
                    .appendPath("links").build();
        }
    }

    /*** Recipients Columns Begin ***/
    public interface ShareRecipientContactColumns {
    }

    /*** Recipients Columns End ***/

    @Singleton
    public static class RecipientsFields implements ShareRecipientContactColumns {
        private final CsDbSchema schema;

        /**
         * This builder has no getContentUri, so a caller needs a URI ending in "recipients", which
         * the provider maps to its recipientFields table.
         */
        @Inject
        RecipientsFields(CsDbSchema schema) {
            this.schema = schema;
        }

    }
}
