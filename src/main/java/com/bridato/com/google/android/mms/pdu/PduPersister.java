/*
 * Turns one PDU into rows of the MMS store. A message row is built from the PDU's headers and
 * inserted under the given box uri. That row's id then keys a sender address row and, for a
 * RetrieveConf, one row per part. Absent headers are left out: null texts and the -1 that
 * getLongHeader gives are not put. A refused message or part insert throws MmsException, and rows
 * inserted before it stay in place.
 */
package com.bridato.com.google.android.mms.pdu;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import com.bridato.com.google.android.mms.MmsException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stores MMS PDUs in the device's MMS store (the Telephony provider): a notification as the row
 * that tells where the message waits, a retrieved message as its row, its sender and its parts.
 */
public class PduPersister {

    private final Context context;

    private PduPersister(Context context) {
        this.context = context;
    }

    public static PduPersister getInstance(Context context) {
        // Each call gives a new persister bound to the application context; none is shared between
        // calls.
        return new PduPersister(context.getApplicationContext());
    }

    /** Inserts the PDU under uri (a box of the MMS store); the new message's uri. */
    public Uri persist(GenericPdu pdu, Uri uri) throws MmsException {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Telephony.BaseMmsColumns.MESSAGE_TYPE, pdu.getMessageType());
        putText(values, Telephony.BaseMmsColumns.TRANSACTION_ID, pdu.getTransactionId());
        putText(values, Telephony.BaseMmsColumns.SUBJECT, pdu.getSubject());
        putText(values, Telephony.BaseMmsColumns.CONTENT_LOCATION, pdu.getTextHeader(GenericPdu.CONTENT_LOCATION));
        putText(values, Telephony.BaseMmsColumns.MESSAGE_ID, pdu.getTextHeader(GenericPdu.MESSAGE_ID));
        putText(values, Telephony.BaseMmsColumns.MESSAGE_CLASS, pdu.getTextHeader(GenericPdu.MESSAGE_CLASS));
        putLong(values, Telephony.BaseMmsColumns.MESSAGE_SIZE, pdu.getLongHeader(GenericPdu.MESSAGE_SIZE));
        putLong(values, Telephony.BaseMmsColumns.EXPIRY, pdu.getLongHeader(GenericPdu.EXPIRY));
        // The version is the whole byte that the parser kept.
        putLong(values, Telephony.BaseMmsColumns.MMS_VERSION, pdu.getLongHeader(GenericPdu.MMS_VERSION));
        long date = pdu.getLongHeader(GenericPdu.DATE);
        // DATE is in seconds since the epoch; with no date (-1) or 0, the time of storing is used,
        // and a clock of 5,123 ms gives 5.
        values.put(Telephony.BaseMmsColumns.DATE, date > 0 ? date : System.currentTimeMillis() / 1000L);
        // A new message starts unread and unseen.
        values.put(Telephony.BaseMmsColumns.READ, 0);
        values.put(Telephony.BaseMmsColumns.SEEN, 0);
        byte[] from = pdu.getFrom();
        if (from != null) {
            // The thread is found or made from the sender's address with its type suffix cut off.
            values.put(Telephony.BaseMmsColumns.THREAD_ID,
                    Telephony.Threads.getOrCreateThreadId(context, address(from)));
        }
        if (pdu instanceof RetrieveConf) {
            values.put(Telephony.BaseMmsColumns.CONTENT_TYPE, ((RetrieveConf) pdu).getContentType());
        }
        // A null uri means the provider refused the row.
        Uri message = resolver.insert(uri, values);
        if (message == null) {
            throw new MmsException("persist() failed: the MMS store refused the message");
        }
        // The message id is the last path segment of the returned uri; the address and part rows
        // are inserted under it.
        long id = ContentUris.parseId(message);
        if (from != null) {
            ContentValues addr = new ContentValues();
            addr.put(Telephony.Mms.Addr.ADDRESS, address(from));
            // The type is the From field number, 0x89 (137); 106 is the IANA charset number of
            // UTF-8, the charset address() decodes with.
            addr.put(Telephony.Mms.Addr.TYPE, GenericPdu.FROM);
            addr.put(Telephony.Mms.Addr.CHARSET, 106);
            resolver.insert(Uri.parse("content://mms/" + id + "/addr"), addr);
        }
        if (pdu instanceof RetrieveConf) {
            for (PduPart part : ((RetrieveConf) pdu).getParts()) {
                persistPart(resolver, id, part);
            }
        }
        return message;
    }

    private static void persistPart(ContentResolver resolver, long messageId, PduPart part) throws MmsException {
        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.Part.MSG_ID, messageId);
        values.put(Telephony.Mms.Part.CONTENT_TYPE, part.getContentType());
        if (part.getName() != null) {
            values.put(Telephony.Mms.Part.NAME, part.getName());
            values.put(Telephony.Mms.Part.CONTENT_LOCATION, part.getName());
        }
        boolean text = part.getContentType().startsWith("text/") || "application/smil".equals(part.getContentType());
        if (text) {
            values.put(Telephony.Mms.Part.TEXT, new String(part.getData(), StandardCharsets.UTF_8));
        }
        Uri partUri = resolver.insert(Uri.parse("content://mms/" + messageId + "/part"), values);
        // A refused part throws, leaving the message row and its earlier parts stored.
        if (partUri == null) {
            throw new MmsException("persistPart() failed: the MMS store refused a part");
        }
        if (!text) {
            // Try-with-resources closes the stream; a null stream means nothing is written and no
            // error is raised.
            try (OutputStream out = resolver.openOutputStream(partUri)) {
                if (out != null) {
                    out.write(part.getData());
                }
            } catch (IOException e) {
                throw new MmsException("persistPart() failed to write the part's data", e);
            }
        }
    }

    /** The address without its type suffix ("+15551234/TYPE=PLMN" is "+15551234"). */
    private static String address(byte[] from) {
        String address = new String(from, StandardCharsets.UTF_8);
        // The text from the first "/TYPE=" on is cut; without that suffix the whole text is the
        // address.
        int slash = address.indexOf("/TYPE=");
        return slash < 0 ? address : address.substring(0, slash);
    }

    private static void putText(ContentValues values, String column, byte[] text) {
        if (text != null) {
            values.put(column, new String(text, StandardCharsets.UTF_8));
        }
    }

    private static void putLong(ContentValues values, String column, long value) {
        // Negative values, such as the -1 for an absent header, are left out.
        if (value >= 0) {
            values.put(column, value);
        }
    }
}
