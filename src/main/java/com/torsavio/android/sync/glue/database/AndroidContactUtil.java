/*
 * Converts aggregated items to and from their versit byte form, choosing a group or vCard codec
 * from the item's content type. As a bundle activator it keeps the BundleContext from start in a
 * static field. The encode path passes that stored context to GlobalPrefs.isTablet to choose
 * between the multi-card and single-card vCard encoders.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.android.GlobalPrefs;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.datacodecs.versit.AggregatedVersitCodecContacts;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecGroup;

import java.util.List;

public class AndroidContactUtil implements BundleActivator {

    /**
     * Static and shared by all callers; each call to start overwrites it.
     */
    private static BundleContext bundleContext;

    @Override
    public void start(BundleContext bc) throws Exception {
        bundleContext = bc;

    }

    public void stop(BundleContext bc) throws Exception {
    }

    public static byte[] getItemBinaryValue(AggregatedDBItem dbItem) throws DatabaseException {

        try {
            byte[] itemByteValue;

            // Only the group type uses the group codec; every other content type is encoded as a
            // vCard.
            if (dbItem.getContentType().equals("text/x-f1-mobilecontactgroup")) {
                itemByteValue = new VersitCodecGroup().encodeGroup(dbItem);

            } else {
                // Get a vCard codec for contact items

                AggregatedVersitCodecContacts versitCodec = new AggregatedVersitCodecContacts();
                // The decode path below sets the same flag value, so both directions use the same
                // codec settings.
                versitCodec.setCodecFlags(2);
                // On a tablet the aggregate is encoded with encodeVCards, otherwise as a single
                // card with encodeVCard.
                if(GlobalPrefs.isTablet(bundleContext) )
                    itemByteValue = versitCodec.encodeVCards(dbItem);
                else
                    itemByteValue = versitCodec.encodeVCard(dbItem);
            }
                

            return itemByteValue;
        } catch (ContentCodecException e) {
            // Codec failures become DatabaseException carrying the item id, so callers handle one
            // exception type.
            throw new DatabaseException("failed to encode", e, dbItem.getId());
        }
    }

    public static void setItemBinaryValue(AndroidAggregatedDBItem dbItem, final byte[] value) throws DatabaseException {
        try {
            // A group item's list is replaced with the decoded items; a vCard is decoded into the
            // item itself; any other type is left untouched without an error.
            if (dbItem.getContentType().equals("text/x-f1-mobilecontactgroup")) {

                List<DBItem> dbItems = new VersitCodecGroup().decode(value);
                dbItem.setDataBaseItemList(dbItems);

            } else if (dbItem.getContentType().equals("text/x-vcard")) {

                AggregatedVersitCodecContacts versitCodec = new AggregatedVersitCodecContacts();
                versitCodec.setCodecFlags(2);
                versitCodec.decodeInto(value, dbItem);
                

            }

        } catch (ContentCodecException e) {
            throw new DatabaseException("failed to decode", e, dbItem.getId());
        }

    }
}
