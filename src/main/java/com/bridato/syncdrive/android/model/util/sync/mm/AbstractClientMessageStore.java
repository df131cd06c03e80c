/*
 * Base for stores that count, query, write and delete SMS or MMS rows through an Android
 * ContentResolver, and turn cursor rows into Message attributes and back. Subclasses supply
 * buildMessage and pass per-column AttributeDescription tables. readAttributes and writeAttributes
 * then map between columns and name/value Attribute objects, keeping only columns allowed by the
 * store's syncLevel. The count and query helpers build selection clauses from the message type and
 * an optional age limit. Cursors opened here are closed here, except the one getMessagesOtherThan
 * returns, which its caller must close.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Telephony.Sms;

import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.Message;
import com.bridato.syncdrive.android.model.util.sync.mm.mms.MmsClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.sms.SmsClientMessageStore;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.net.UriUtils;

import java.util.HashMap;
import java.util.Vector;

import javax.inject.Provider;

public abstract class AbstractClientMessageStore implements ClientMessageStore {
    /**
     * Prefix for every log line, built once in the constructor from the message type's string
     * form.
     */
    private final String logTag;
    protected final ContentResolver contentResolver;
    protected final Log log;
    /**
     * The value -1 turns off the date filter in getMessageCount; any other value is taken as a
     * number of days.
     */
    private         int maxAgeDays                    = -1;
    private   final int mQueryMode;
    private         MessageType messageType;
    protected final UriUtils uriUtils;
    protected final Provider<ContentValues> valuesProvider;
    /**
     * Attribute descriptions whose minSyncLevel exceeds this value are skipped both when reading
     * and when writing.
     */
    protected final int syncLevel;

    public AbstractClientMessageStore(MessageType messageType,
                                      Log log,
                                      ContentResolver contentResolver,
                                      UriUtils uriUtils,
                                      Provider<ContentValues> valuesProvider,
                                      int syncLevel,
                                      int queryMode, int maxSyncDays) {
        this.messageType = messageType;
        this.log = log;
        this.contentResolver = contentResolver;
        this.uriUtils = uriUtils;
        this.valuesProvider = valuesProvider;
        this.syncLevel = syncLevel;
        mQueryMode = queryMode;
        this.maxAgeDays = maxSyncDays;
        // For example, a type printing as SMS gives the tag "SMSClientMessageStore".
        logTag = messageType + "ClientMessageStore";
    }

    /**
     * @param withinMaxDaysFrame
     *            - Whether to count only messages within the max days frame
     */
    protected final int getMessageCount(Uri uri, boolean withinMaxDaysFrame) throws MessageException {
       // Declared outside the try so the finally block can close whatever query returned.
       Cursor cursor = null;
       try {
          // Stays null for a type other than SMS or MMS, so the query then counts every row at the
          // URI.
          String whereClause = null;
          if (MessageType.SMS == messageType) {
            whereClause = SmsClientMessageStore.typeDescription.columnName + " NOT IN (3,4,5,6)";
            // The "date >?" placeholder is only added when whereArgs below is also filled, so the
            // clause and its arguments always agree.
            if (withinMaxDaysFrame && (-1 != maxAgeDays)) {
              // count only messages within time frame
              whereClause = SmsClientMessageStore.typeDescription.columnName + " NOT IN (3,4,5,6) AND date >?";
            }
          } else if (MessageType.MMS == messageType) {
            whereClause = MmsClientMessageStore.msgBoxAttribute.columnName + " NOT IN (3,4,5,6)";
            if (withinMaxDaysFrame && (-1 != maxAgeDays)) {
              // count only messages within time frame
              whereClause = MmsClientMessageStore.msgBoxAttribute.columnName + " NOT IN (3,4,5,6) AND date >?";
            }
          }
          String[] whereArgs = null;
          // The same condition as above decides whether the cutoff argument exists.
          if (withinMaxDaysFrame && (-1 != maxAgeDays)) {
            // count only messages within time frame
            long millisCount = 0;
            if (MessageType.SMS == messageType) {
              // SMS dates are compared in milliseconds; 24L makes the product long, so large day
              // counts cannot overflow int. For 30 days the cutoff is now minus 2,592,000,000 ms.
              millisCount = System.currentTimeMillis() - maxAgeDays * 24L * 60L * 60L * 1000L;
            } else if (MessageType.MMS == messageType) {
              // MMS dates are compared in seconds, so the current time is divided by 1000 first.
              // For 30 days the cutoff is now/1000 minus 2,592,000.
              millisCount = (System.currentTimeMillis() / 1000L) - maxAgeDays * 24L * 60L * 60L;
            }
            whereArgs = new String[] {String.valueOf(millisCount)};
          }

          // A null projection fetches all columns; only the row count is used.
          cursor = contentResolver.query(uri, null, whereClause, whereArgs, null);
          if (null == cursor) {
            log.warn(logTag, "Error occurred querying size");
            throw new MessageException();
          }
          log.verboseFormat(logTag, "Returning size: %d", cursor.getCount());
          // The count is read before the finally block closes the cursor.
          return cursor.getCount();
       } catch (Exception e) {
            // Any failure, including the MessageException thrown for a null cursor, reaches the
            // caller as a MessageException.
            throw new MessageException(e);
          } finally {
          closeCursor(cursor);
       }
    }

    /**
     * Returns an open cursor, or null if the resolver returns null, and the caller must close it.
     */
    protected final Cursor getMessagesOtherThan(Uri uri, String idsToIgnore) {
      log.verboseFormat(logTag, "getMessagesOtherThan: %s %s", uri, idsToIgnore);
      String whereClause = null;
      // A null or empty list applies no filter, so every row at the URI is returned.
      if ((null != idsToIgnore) && (0 < idsToIgnore.length())) {
        // idsToIgnore is pasted in verbatim after NOT IN, so it must already be a parenthesised
        // list such as "(4,9,12)".
        whereClause =
                new StringBuilder().append(BaseColumns._ID).append(" NOT IN ").append(idsToIgnore)
                        .toString();
      }
      return contentResolver.query(uri, null, whereClause, null, null);
    }
    
    /**
     * Removes every character Character.isWhitespace accepts, so " 555 12\n" becomes "55512". A
     * null input returns null.
     */
    protected static String stripWhitespace(String input)  {
        String result = null;
        if (input != null) {
            StringBuilder builder = new StringBuilder(input.length());
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                if (!Character.isWhitespace(c)) {
                builder.append(c);
                }
            }
            result = builder.toString();
        }
        return result;
    }

    protected final void deleteMessage(Uri uri, String id) throws MessageException {
        log.verboseFormat(logTag, "  deleteMessage where id: %s", id);
        // The id is joined straight into the selection, so it must be a bare row id.
        int count = contentResolver.delete(uri, "_id=" + id, null);
        // Deleting zero rows fails, and so does deleting more than one.
        if (1 != count) {
            log.warn(logTag, "Failed to delete message");
            throw new MessageException("Failed to delete message");
        }

    }

    /**
     * Appends one Attribute to v for each allowed description whose column is non-null in the
     * cursor's current row. Numeric columns are turned into decimal strings, so every value stored
     * is a String.
     */
    protected final void readAttributes(Cursor cursor, Vector v, AttributeDescription[] attrdescs) {
        for (AttributeDescription ad : attrdescs) {
            // ignore attributes with high syncLevel
            if (ad.minSyncLevel <= syncLevel) {
                int idx = cursor.getColumnIndex(ad.columnName);
                // A null column adds no attribute at all, rather than one with an empty value.
                if (!cursor.isNull(idx)) {
                    if (AttributeDescription.DBType.STRING == ad.dbType) {
                        v.add(createAttribute(ad.attributeName, cursor.getString(idx)));
                    } else if (AttributeDescription.DBType.INT == ad.dbType) {
                        v.add(createAttribute(ad.attributeName, String.valueOf(cursor.getInt(idx))));
                    } else if (AttributeDescription.DBType.LONG == ad.dbType) {
                        v.add(createAttribute(ad.attributeName, String.valueOf(cursor.getLong(idx))));
                    }
                }
            }
        }
    }
    
    protected static Attribute createAttribute(String attrName, String attrValue) {
        Attribute attribute = new Attribute();
        attribute.setName(attrName);
        attribute.setValue(attrValue);
        return attribute;
    }

    /**
     * Inverse of readAttributes: puts each attribute in v into cv under the column its description
     * names, converting back to the description's type.
     */
    protected final void writeAttributes(ContentValues cv, Vector v, HashMap<String, AttributeDescription> attrDescs) {
        for (Object o : v) {
            Attribute attr = (Attribute)o;
            AttributeDescription ad = attrDescs.get(attr.getName());
            // Attributes with no description in the map, or above the sync level, are dropped
            // silently.
            if ((null != ad) && (ad.minSyncLevel <= syncLevel)) {
                if (AttributeDescription.DBType.STRING == ad.dbType) {
                    cv.put(ad.columnName, attr.getValue());
                } else if (AttributeDescription.DBType.INT == ad.dbType) {
                    // Integer.valueOf and Long.valueOf throw NumberFormatException when the stored
                    // string is not a number.
                    cv.put(ad.columnName, Integer.valueOf(attr.getValue()));
                } else if (AttributeDescription.DBType.LONG == ad.dbType) {
                    cv.put(ad.columnName, Long.valueOf(attr.getValue()));
                }
            }
        }
    }

    /**
     * Returns the value of the first attribute whose name matches exactly, and throws
     * MessageException if none does.
     */
    protected static String getAttributeValue(String name, Vector values) throws MessageException {
        for (Object o : values) {
            Attribute attr = (Attribute)o;
            if (attr.getName().equals(name)) {
                return attr.getValue(); //always trusting that the value is string
            }
        }
        throw new MessageException("Attribute " + name + " not found");
    }
    
    protected abstract Message buildMessage(Cursor cursor) throws MessageException;
    
    /**
     * Null-tolerant close that logs and swallows any exception, so it can be called from finally
     * blocks without hiding an earlier error.
     */
    protected static void closeCursor(Cursor cursor) {
        if(cursor!=null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a one-line text of the message's fields for logging. A null message gives "", and
     * each field, including the last, is followed by ", ".
     */
    protected final String describeMessage(Message message) {
        if (message == null) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder("{");
        sb.append("ID:").append(message.getId()).append(", ");
        sb.append("CORRELATIONID:").append(message.getCorrelationId()).append(", ");
        sb.append("TYPE:").append(message.getType()).append(", ");
        sb.append("SUBTYPE:").append(message.getSubType()).append(", ");
        sb.append("SENDER:").append(message.getSender()).append(", ");
        sb.append(formatList(message.getRecipients(), "RECIPIENTS")).append(", ");
        sb.append("BODY:").append(message.getBody()).append(", ");
        sb.append("SENT:");
        // Dates are shown as epoch milliseconds from getTime, or the literal "null".
        if (message.getSent() != null) {
            sb.append(message.getSent().getTime()).append(", ");
        } else {
            sb.append("null").append(", ");
        }
        sb.append("RECEIVED:");
        if (message.getReceived() != null) {
            sb.append(message.getReceived().getTime()).append(", ");
        } else {
            sb.append("null").append(", ");
        }
        sb.append("DIRECTION:").append(message.getDirection()).append(", ");
        sb.append("DURATION:").append(message.getDuration()).append(", ");
        sb.append("DEVICEID:").append(message.getDeviceId()).append(", ");
        sb.append("LANGUAGE:").append(message.getLanguage()).append(", ");
        sb.append("STATUS:").append(message.getStatus()).append(", ");
        sb.append("TITLE:").append(message.getTitle()).append(", ");
        sb.append(formatAttachments(message.getAttachments())).append(", ");
        sb.append(formatAttributes(message.getAttributes())).append(", ");
        sb.append("}");
        
        return sb.toString();
    }
    
    /**
     * Renders the list as "{DESCR:a,b,}", with a comma after every element.
     */
    private static String formatList(Vector<String> list, String descr) {
        StringBuilder sb = new StringBuilder();
        sb.append("{").append(descr).append(":");
        for (String send : list) {
            sb.append(send).append(",");
        }
        sb.append("}");
        return sb.toString();
    }
    
    /**
     * Each attachment becomes a brace-wrapped group of its file name, checksum, content, token,
     * type and size.
     */
    private String formatAttachments(Vector<Attachment> atts) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (Attachment att : atts) {
            sb.append("{FILENAME:"+att.getFilename()+", CHECKSUM:"+att.getChecksum()+", CONTENT:"+att.getContent()+", CONTENTTOKEN:"+att.getContentToken() + ", CONTENTTYPE:"+ att.getContentType()+", SIZE:"+att.getSize() + ", }").append(",");
        }
        sb.append("}");
        return sb.toString();
    }

    private static String formatAttributes(Vector<Attribute> attributes) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (Attribute att : attributes) {
            sb.append(att.getName()).append(":").append(att.getValue()).append(",");
        }
        sb.append("}");
        return sb.toString();
    }


    /**
     * Helping method used to force the android sdk to update the list of conversations by updating the date of
     * each thread through inserting and deleting a temporary sms
     */
    protected final void updateConversationTimestamps() {
        Cursor cursor = null;
        try {
            // The projection holds only _id, so column 0 in the loop below is the thread id.
            cursor =
                    contentResolver.query(UriUtils.parseUri("content://mms-sms/conversations?simple=true"),
                            new String[] {"_id"}, null, null, null);
            if (cursor == null) {
                // With no cursor the method returns without touching any thread.
                return;
            }

            Uri smsUri = Uri.parse("content://sms");
            Uri conversationsUri = Uri.parse("content://sms/conversations");
            while (cursor.moveToNext()) {
                long threadId = cursor.getLong(0);
                log.verboseFormat(logTag, "updateConversationTimestamps: force updating timestamp of conversation with" +
                        " thread id : %d", threadId);
                // A fresh ContentValues comes from the provider for each thread, so no values
                // carry over between inserts.
                ContentValues contentValues = valuesProvider.get();
                contentValues.put("address", "unknown");
                contentValues.put(SmsClientMessageStore.readDescription.columnName, "1");
                contentValues.put("body", "unknown");
                contentValues.put("thread_id", threadId);
                contentValues.put(SmsClientMessageStore.typeDescription.columnName, 0);
                Uri messageUri = contentResolver.insert(smsUri, contentValues);
                if (null != messageUri) {
                    // The new row's id is the last path segment of the URI the insert returns.
                    long id = Integer.parseInt(messageUri.getLastPathSegment());
                    log.verboseFormat(logTag, "updateConversationTimestamps: inserted messageUri: %s with id: %d", messageUri, id);
                    String where = Sms._ID + "=" + id;
                    Uri removeUri = Uri.withAppendedPath(conversationsUri, String.valueOf(threadId));
                    // Deletes only the temporary row, matched by its _id within that thread's
                    // conversation URI. The count is logged but not checked.
                    int count = contentResolver.delete(removeUri, where, null);
                    log.verboseFormat(logTag, "updateConversationTimestamps: Deleting temp message: %s returned: %d", removeUri, count);
                } else {
                    // When the insert fails, no delete is tried for this thread and the loop goes
                    // on to the next one.
                    log.warn(logTag, "updateConversationTimestamps: messageUri null");
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
