/*
 * Fetches the MMS message a stored notification points to and stores it in the inbox. process
 * hands the work to a new thread, whose run reads the notification's content location, downloads
 * that address, parses the bytes and persists a retrieved message before deleting the
 * notification. The outcome goes into the inherited state, and observers are notified once per
 * run, on that worker thread, whether it succeeded or failed.
 */
package com.bridato.com.android.mms.transaction;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.bridato.com.google.android.mms.pdu.GenericPdu;
import com.bridato.com.google.android.mms.pdu.PduParser;
import com.bridato.com.google.android.mms.pdu.PduPersister;
import com.bridato.com.google.android.mms.pdu.RetrieveConf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the message a stored notification tells of: reads its content location from the MMS
 * store, downloads the message from the MMS centre there, stores it in the inbox and drops the
 * notification. Runs on its own thread; SUCCESS carries the stored message's uri.
 */
public class NotificationTransaction extends Transaction implements Runnable {

    private static final String TAG = "NotificationTransaction";

    private final Uri notificationUri;

    public NotificationTransaction(Context context, int serviceId, String uri) {
        super(context, serviceId);
        this.notificationUri = Uri.parse(uri);
    }

    @Override
    protected String getKey() {
        // Two notification transactions on the same notification uri count as equivalent.
        return notificationUri.toString();
    }

    @Override
    public void process() {
        // Returns at once; callers learn the result only through the observer callback.
        new Thread(this, TAG).start();
    }

    @Override
    public void run() {
        try {
            ContentResolver resolver = context.getContentResolver();
            String location = null;
            // Only the content location is requested, so it is column 0; a null cursor or empty
            // result leaves location null.
            Cursor cursor = resolver.query(notificationUri,
                    new String[] {Telephony.BaseMmsColumns.CONTENT_LOCATION}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        location = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (location == null) {
                throw new IOException("no content location for " + notificationUri);
            }
            GenericPdu pdu = new PduParser(download(location)).parse();
            // A null parse result also fails this check.
            if (!(pdu instanceof RetrieveConf)) {
                throw new IOException("no message at " + location);
            }
            Uri message = PduPersister.getInstance(context).persist(pdu, Telephony.Mms.Inbox.CONTENT_URI);
            // Deleted only after persisting succeeds, so any earlier failure leaves the
            // notification in the store.
            resolver.delete(notificationUri, null, null);
            state.setContentUri(message);
            state.setState(TransactionState.SUCCESS);
        } catch (Exception e) {
            Log.e(TAG, "retrieving " + notificationUri + " failed", e);
            state.setState(TransactionState.FAILED);
            state.setContentUri(notificationUri);
        } finally {
            notifyObservers();
        }
    }

    private static byte[] download(String location) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        connection.setRequestProperty("Accept", "application/vnd.wap.mms-message, */*");
        // A timeout surfaces as an IOException and so fails the transaction.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + location);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                // The whole body is buffered in memory, 8 KB at a time, because the parser takes a
                // byte array.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
