package com.bridato.syncdrive.android.model.util.sync.mm.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.Message;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.sync.mm.AbstractClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.AttributeDescription;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageDirection;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageException;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.bridato.syncdrive.android.model.util.sync.mm.NotDefaultSmsAppException;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.net.UriUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class SmsClientMessageStore extends AbstractClientMessageStore {

	/**
	 * Parsed on each call by insertMessage, getCount, getIdsSince, queryAll and queryByServerId.
	 */
	private static final String smsUri = "content://sms";

	public static final AttributeDescription protocolDescription = new AttributeDescription(
			"protocol", AttributeDescription.DBType.INT, 8, "a");
	/**
	 * The read and seen descriptions are not in attributeDescriptionList, so those columns are
	 * never copied from a message. createContentValues sets both to "1" on every insert.
	 */
	public static final AttributeDescription readDescription = new AttributeDescription(
			"read", AttributeDescription.DBType.INT, 8, "b");
	public static final AttributeDescription statusDescription = new AttributeDescription(
			"status", AttributeDescription.DBType.INT, 8, "c");
	public static final AttributeDescription typeDescription = new AttributeDescription(
			"type", AttributeDescription.DBType.INT, 8, "d");
	public static final AttributeDescription replyPathPresentDescription = new AttributeDescription(
			"reply_path_present", AttributeDescription.DBType.INT, 8, "e");
	public static final AttributeDescription serviceCenterDescription = new AttributeDescription(
			"service_center", AttributeDescription.DBType.STRING, 8, "f");
	public static final AttributeDescription lockedDescription = new AttributeDescription(
			"locked", AttributeDescription.DBType.INT, 8, "g");
	public static final AttributeDescription errorCodeDescription = new AttributeDescription(
			"error_code", AttributeDescription.DBType.INT, 8, "h");
	public static final AttributeDescription seenDescription = new AttributeDescription(
			"seen", AttributeDescription.DBType.INT, 8, "i");

	public static final AttributeDescription smsCcDescription = new AttributeDescription("sms_cc", AttributeDescription.DBType.INT, 8, "j");

	static final AttributeDescription[] smsCcDescriptions = {
		smsCcDescription,
	};

	/**
	 * buildMessage reads these columns into message attributes, and insertion writes them back
	 * through attributeMap.
	 */
	static final AttributeDescription[] attributeDescriptionList = {
		protocolDescription,
		statusDescription,
		typeDescription,
		replyPathPresentDescription,
		serviceCenterDescription,
		lockedDescription,
		errorCodeDescription,
	};

	/**
	 * The same injected resolver is also handed to the base class. This field serves the SMS and
	 * mms-sms queries in this class.
	 */
	public final ContentResolver resolver;

	HashMap<String, AttributeDescription> attributeMap;
	/**
	 * The placeholders, in order, are address, the type column, body, then the inclusive lower and
	 * upper date bounds. getIdsSince fills its values array in this order.
	 */
	String selectionClause = "address=? and " + typeDescription.columnName + "=? and body=? and date>=? and date<=?";

	@Inject
	public SmsClientMessageStore(Log log, ContentResolver resolver,
			ApiConfigManager config, UriUtils uriUtils, Provider<ContentValues> valuesProvider) {
		super(MessageType.SMS, log, resolver, uriUtils, valuesProvider,config.sdkVersion,
        		100, config.getSmsMessageLimit());
		this.resolver = resolver;
        attributeMap = new HashMap<String, AttributeDescription>(attributeDescriptionList.length);
        for (AttributeDescription attributeDescription : attributeDescriptionList) {
            attributeMap.put(attributeDescription.attributeName, attributeDescription);
        }
	}

	/**
	 * Create a new SMS message from the cursor.
	 *
	 * @param cursor The cursor positioned at the SMS message to be created
	 *
	 * @return A new Message instance populated from the cursor
	 *
	 * @exception MessageException
	 */
    @Override
	protected final Message buildMessage(Cursor cursor) throws MessageException {
        log.verboseFormat("SmsClientMessageStore", "createMessage");
        Message message = new Message();
        message.setType(MessageType.SMS.toString());
        // The cursor must contain a subject column, and only a non-null subject becomes the title.
        int subjectIndex = cursor.getColumnIndex("subject");
        if (!cursor.isNull(subjectIndex)) {
            message.setTitle(cursor.getString(subjectIndex));
        }
        message.setBody(cursor.getString(cursor.getColumnIndex("body")));
        // The type decides the direction below, and it is also kept as an attribute through
        // attributeDescriptionList.
        int type = cursor.getInt(cursor.getColumnIndex(typeDescription.columnName));
        String peerAddress = stripWhitespace(cursor.getString(cursor.getColumnIndex("address")));
        long timestamp = cursor.getLong(cursor.getColumnIndex("date"));
        // 1 is the inbox message type
        if (1 == type) {
            message.setSender(peerAddress);
            message.setReceived(new Date(timestamp));
            message.setDirection(MessageDirection.IN.toString());
        } else {
            message.getRecipients().add(peerAddress);
            message.setSent(new Date(timestamp));
            message.setDirection(MessageDirection.OUT.toString());
            // For outgoing rows, date is the sent time. A date_sent value, when the column exists
            // and is non-null, becomes the received time. A cursor without that column gives index
            // -1 and is skipped.
            int dateSentIndex = cursor.getColumnIndex("date_sent");
            if (-1 != dateSentIndex && (!cursor.isNull(dateSentIndex))) {
                message.setReceived(new Date(cursor.getLong(dateSentIndex)));
            }
        }
        message.setId(cursor.getString(cursor.getColumnIndex("_id")));
        Vector<Attribute> vector = message.getAttributes();
        readAttributes(cursor, vector, attributeDescriptionList);
        // Only non-inbox rows look up the other recipients, using the row's thread_id to select
        // the conversation.
        if (1 != type) {
            addOtherRecipients(vector, cursor.getLong(cursor.getColumnIndex("thread_id")));
        }
        log.verboseFormat("SmsClientMessageStore", describeMessage(message));
        return message;
    }

	/**
	 * Insert a message into the native store.
	 *
	 * @param message The message to insert
	 *
	 * @return The unique id of the newly inserted message
	 *
	 * @exception MessageException
	 */
    @Override
	public final String insertMessage(Message message) throws MessageException {
        log.verboseFormat("SmsClientMessageStore", "addMessage");
        String id;
        try {
            Uri uri = UriUtils.parseUri(smsUri);
            ContentValues values = createContentValues(message);
            log.verboseFormat("SmsClientMessageStore", "ContentValues: %s", values);
            Uri insertUri = resolver.insert(uri, values);
            if (insertUri == null) {
                throw new MessageException("No message URI returned from insertion");
            }
            id = insertUri.getLastPathSegment();
        	// An id of "0" is not returned as "s0" but raises NotDefaultSmsAppException.
        	if ("0".equals(id)) {
        		throw new NotDefaultSmsAppException();
        	}
            log.verboseFormat("SmsClientMessageStore", "Inserted %s returned id: %s%s", insertUri, "s", id);
        } catch (Exception e) {
            log.warn("SmsClientMessageStore", "Failed to insert a message");
            log.verboseFormat("SmsClientMessageStore", describeMessage(message));
            // A MessageException raised in the try, such as the one for a null URI, propagates
            // unchanged. Any other exception, including a runtime one from createContentValues, is
            // wrapped.
            if (e instanceof MessageException) {
                throw (MessageException)e;
            } else {
                throw new MessageException(e);
            }
        }
        return "s" + id;
    }

	/**
	 * Return the number of messages.
	 *
	 * @return The number of messages in the store
	 *
	 * @exception MessageException
	 */
    @Override
	public final int getCount(boolean includeUnreadMessages) throws MessageException {
		log.verboseFormat("SmsClientMessageStore", "size");
		Uri uri = UriUtils.parseUri(smsUri);
		return getMessageCount(uri, true); // XXX: ignores includeUnreadMessages
	}

	private ContentValues createContentValues(Message message) throws MessageException {
        long timestamp;
        String peerAddress;
        log.verboseFormat("SmsClientMessageStore", "createContentValues");
        ContentValues values = valuesProvider.get();
        String direction = message.getDirection();
        // An outgoing message keeps its sent time in date, and its received time, if any, in
        // date_sent, mirroring buildMessage.
        if (direction.equalsIgnoreCase(MessageDirection.OUT.toString())) {
            timestamp = message.getSent().getTime();
            // Only the first recipient becomes the row address. Any others reach the thread lookup
            // through the sms_cc attribute in addThreadId.
            peerAddress = message.getRecipients().get(0).toString();
            if (message.getReceived() != null) {
                values.put("date_sent", message.getReceived().getTime());
            }
        } else {
            timestamp = message.getReceived().getTime();
            peerAddress = message.getSender();
        }
        values.put("date", timestamp);
        values.put("address", stripWhitespace(peerAddress));
        values.put("subject", message.getTitle());
        values.put("body", message.getBody());
        writeAttributes(values, message.getAttributes(), attributeMap);
        // These are set after writeAttributes, so every inserted row is marked read and seen
        // whatever the message's attributes hold.
        values.put(readDescription.columnName, "1");
		values.put(seenDescription.columnName, "1");
        // Adds thread_id only when sms_cc is present, and throws MessageException if no thread id
        // can be found for those recipients.
        addThreadId(message, values);
        return values;
    }

	private void addThreadId(Message message, ContentValues values) throws MessageException {
        log.verboseFormat("SmsClientMessageStore", "getThreadId");
        String sms_cc = null;
        try {
            // A MessageException from this lookup is swallowed and treated as a missing attribute,
            // so the message simply gets no thread_id.
            sms_cc = getAttributeValue("sms_cc", message.getAttributes());
        } catch (MessageException e) {
        }
        if (sms_cc != null) {
            Uri.Builder builder = UriUtils.parseUri("content://mms-sms/threadID").buildUpon();
            // Each comma-separated address becomes one recipient parameter. addOtherRecipients
            // builds lists like "+111,+222," with a trailing comma, and Java's split drops
            // trailing empty strings, so this gives exactly two recipients.
            for (String number : sms_cc.split(",")) {
                log.verboseFormat("SmsClientMessageStore", "Adding recipient to thread query: %s", number);
                builder.appendQueryParameter("recipient", number);
            }
            Uri uri = builder.build();
            Cursor cursor = null;
            try {
                log.verboseFormat("SmsClientMessageStore", "Query URI: %s", uri);
                // The first row's _id is taken as the thread id. A null cursor or an empty result
                // is an error, and the catch wraps that MessageException in another one.
                cursor = resolver.query(uri, new String[]{"_id"}, null, null, null);
                if (cursor == null) {
                    log.warn("SmsClientMessageStore", "Error occurred querying for thread id");
                    throw new MessageException("No thread id generated");
                } else if (cursor.moveToFirst()) {
                    values.put("thread_id", cursor.getLong(0));
                } else {
                    log.warn("SmsClientMessageStore", "Error occurred getting thread id");
                    throw new MessageException("No thread id generated");
                }
            } catch (Exception e2) {
                throw new MessageException(e2);
            } finally {
                closeCursor(cursor);
            }
        }
    }

    @Override
	public final List<String> getIdsSince(Message message, long timeWindow) throws MessageException {
        log.verboseFormat("SmsClientMessageStore", "findMatchingMessages");
        Cursor cursor = null;
        List<String> ids = new ArrayList<String>();
        String[] values = new String[5];
        boolean isOutbound = message.getDirection().equalsIgnoreCase(MessageDirection.OUT.toString());
        long timestamp = isOutbound ? message.getSent().getTime() : message.getReceived().getTime();
        values[0] = isOutbound ? stripWhitespace(message.getRecipients().get(0).toString()) : stripWhitespace(message.getSender());
        // The type comes from the message's attributes and must equal the row's type column as
        // buildMessage read it.
        values[1] = getAttributeValue(typeDescription.attributeName, message.getAttributes());
        values[2] = message.getBody();
        // The date window is inclusive on both sides. A timestamp of 1,000,000 with a timeWindow
        // of 5,000 matches rows dated 995,000 through 1,005,000.
        values[3] = String.valueOf(timestamp - timeWindow);
        values[4] = String.valueOf(timestamp + timeWindow);
        try {
            log.verboseFormat("SmsClientMessageStore", "query string: %s values: %s, %s, %s, %s, %s",
                    selectionClause, values[0], values[1], values[2], values[3], values[4]);
            // Ascending date order puts the earliest match first in the returned list.
            cursor = resolver.query(UriUtils.parseUri(smsUri), new String[]{"_id"}, selectionClause, values, "date ASC");
            if (cursor == null) {
                log.warn("SmsClientMessageStore", "Failed to query a message");
                log.verboseFormat("SmsClientMessageStore", describeMessage(message));
                throw new MessageException();
            }
            while (cursor.moveToNext()) {
                // Ids take the same "s" prefix as insertMessage's return value, so row 17 gives
                // "s17".
                ids.add("s" + cursor.getLong(0));
            }
            log.verboseFormat("SmsClientMessageStore", "IDs returned: %s", ids);
            return ids;
        } catch (Exception e) {
            throw new MessageException(e);
        } finally {
            closeCursor(cursor);
        }
    }

	/**
	 * Records the other members of an outgoing message's conversation as a comma-separated
	 * "sms_cc" attribute. On insert, addThreadId splits that attribute to look up the thread.
	 */
	private void addOtherRecipients(Vector<Attribute> vector, long threadId) {
        log.verboseFormat("SmsClientMessageStore", "addOtherRecipients(%d)", threadId);
        Cursor cursor = null;
        try {
            cursor = resolver.query(UriUtils.parseUri(
                            "content://mms-sms/conversations/" + threadId + "/recipients"),
                    new String[]{"recipient_ids"},
                    null, null, null);
            // Only the first row is used. Its recipient_ids value is a space-separated list of ids
            // that are looked up in canonical-addresses.
            if (cursor != null && cursor.moveToNext()) {
                String recipientId = cursor.getString(0);
                log.verboseFormat("SmsClientMessageStore", "recipient_ids = %s", recipientId);
                if (recipientId != null) {
                    String[] recipientIds = recipientId.split(" ");
                    // A single id adds no sms_cc, while a value such as "3 7" leads to two address
                    // lookups.
                    if (1 < recipientIds.length) {
                        StringBuilder recipientAddresses = new StringBuilder();
                        String[] projection = {"address"};
                        for (String id : recipientIds) {
                            Cursor c = null;
                            log.verboseFormat("SmsClientMessageStore", "Looking up recipient id %s", id);
                            try {
                                // Each id is queried separately. An id with no row, or whose query
                                // fails, is skipped, so the attribute can hold fewer addresses
                                // than there are ids.
                                c = resolver.query(UriUtils.parseUri("content://mms-sms/canonical-addresses"),
                                        projection, "_id = " + id, null, null);
                                if (c != null) {
                                    if (c.moveToNext()) {
                                        // Every address, the last one included, is followed by a
                                        // comma, giving values such as "+111,+222,".
                                        recipientAddresses.append(stripWhitespace(
                                                c.getString(c.getColumnIndex("address"))))
                                                .append(",");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (c != null) {
                                    c.close();
                                }
                            }
                        }
                        Attribute sms_cc = new Attribute();
                        sms_cc.setName("sms_cc");
                        sms_cc.setValue(recipientAddresses.toString());
                        vector.add(sms_cc);
                        log.verboseFormat("SmsClientMessageStore", "Added sms_cc = %s", sms_cc.getValue());
                    }
                }
            }
        } catch (Exception e2) {
            // Errors are printed and swallowed, so buildMessage never fails here. An error before
            // the attribute is added leaves the message without sms_cc.
            e2.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
	public final String getServerId(Message message) throws MessageException {
        // The server id is the value of the message's type attribute.
        return getAttributeValue(typeDescription.attributeName, message.getAttributes());
    }

	@Override
	public final void clear() throws MessageException {
        // Delegates to the base class's updateConversationTimestamps.
        updateConversationTimestamps();
	}

	@Override
	public final Cursor queryAll() {
		// Returns only the _id column of every SMS row. The caller must close the cursor, which
		// may be null.
		return resolver.query(UriUtils.parseUri(smsUri), new String[] { "_id" }, null,
				null, null);
	}

	@Override
	public final Cursor queryByServerId(String serverId) {
		// Delegates to the base class with the SMS URI, passing the server id through unchanged.
		return getMessagesOtherThan(UriUtils.parseUri(smsUri), serverId);
	}

	@Override
	public final Message messageFromCursor(Cursor cursor) throws MessageException {
		// Public entry point to the protected buildMessage.
		return buildMessage(cursor);
	}
}
