/*
 * Serializes an aggregated contact, which bundles several database items, into concatenated vCard
 * text, and decodes through the parent codec. encodeVCard writes a summary card with photo,
 * data-source and history lines, then one indexed card per item. Each card's X-F1-HSOURCE index
 * matches a history entry. encodeVCards writes an optional photo block, then one plain card per
 * item. Both build into an in-memory stream, print and swallow any IOException, and return the
 * bytes written up to that point.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;

public class AggregatedVersitCodecContacts extends AggregatedVersitCodec {
    public AggregatedVersitCodecContacts() {
        super(TagEntryBuilder.getEntries());
    }

    public final byte[] encodeVCard(AggregatedDBItem aggregatedDBItem) throws ContentCodecException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(buildHeader());
            // Photo status 6 yields photoStateLine(false). Otherwise raw photo bytes become a
            // Base64 PHOTO line, and with no photo bytes nothing is written.
            byte[] encodePhoto = 6 != aggregatedDBItem.getPhotoStatus() ? aggregatedDBItem.getPhotoBinary() != null ? ("PHOTO;JPEG;ENCODING=BASE64:" + new String(Base64.encode(aggregatedDBItem.getPhotoBinary())) + "\r\n").getBytes() : null : photoStateLine(false);
            if (encodePhoto != null) {
                byteArrayOutputStream.write(encodePhoto);
            }
            byteArrayOutputStream.write((VersitUtils.formatDataSources(aggregatedDBItem) + VersitUtils.formatHistory(aggregatedDBItem)).getBytes());
            byteArrayOutputStream.write("END:VCARD\r\n".getBytes());
            // Item cards follow the summary card's END:VCARD, so n items give n+1 cards. With two
            // items, indices 1 and 2 here match the history entries ;1 and ;2.
            writeIndexedItems(aggregatedDBItem, byteArrayOutputStream);
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toByteArray();
    }

    public final byte[] encodeVCards(AggregatedDBItem aggregatedDBItem) throws ContentCodecException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // Whatever the inherited encodePhoto returns comes before the first item's header.
            byte[] encodePhoto = encodePhoto(aggregatedDBItem);
            if (encodePhoto != null) {
                byteArrayOutputStream.write(encodePhoto);
            }
            writeItems(aggregatedDBItem, byteArrayOutputStream);
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toByteArray();
    }

    private void writeItems(AggregatedDBItem aggregatedDBItem, ByteArrayOutputStream byteArrayOutputStream) throws IOException, ContentCodecException {
        for (DBItem dBItem : aggregatedDBItem.getDataBaseItemList()) {
            byteArrayOutputStream.write(buildHeader());
            if (dBItem.getFields() != null) {
                // An item with null fields still produces a header and END:VCARD, with no field
                // lines between them.
                byteArrayOutputStream.write(encodeWithFlags(dBItem.getFields(), dBItem.modification()));
            }
            byteArrayOutputStream.write("END:VCARD\r\n".getBytes());
        }
    }

    private void writeIndexedItems(AggregatedDBItem aggregatedDBItem, ByteArrayOutputStream byteArrayOutputStream) throws IOException, ContentCodecException {
        int i = 1;
        for (DBItem dBItem : aggregatedDBItem.getDataBaseItemList()) {
            byteArrayOutputStream.write(buildHeader());
            if (dBItem.getFields() != null) {
                byteArrayOutputStream.write(encodeWithFlags(dBItem.getFields(), dBItem.modification()));
            }
            // Items reporting a photo get only a state marker here; photo data goes only into the
            // summary card.
            if (dBItem.isPhotoExists()) {
                byteArrayOutputStream.write(photoStateLine(true));
            }
            // The source header ends with ';', so the modification letter becomes its last value
            // before the CRLF.
            byteArrayOutputStream.write((VersitUtils.formatSourceHeader(dBItem, i) + VersitUtils.formatModification(dBItem) + "\r\n").getBytes());
            byteArrayOutputStream.write("END:VCARD\r\n".getBytes());
            i++;
        }
    }

    @Override
    public final void decodeInto(byte[] bArr, AggregatedDBItem aggregatedDBItem) throws ContentCodecException {
        try {
            super.decodeInto(bArr, aggregatedDBItem);
        } catch (Exception e) {
            throw e;
        }
    }
}
