/*
 * Converts rows of the call-log content URI injected as "calls" into sync Message objects, and
 * writes such messages back as rows. buildMessage reads one cursor row and uses the call type to
 * choose between sender and recipient, and between received and sent time. insertMessage goes
 * through createContentValues, which reverses that mapping and clamps the type, and returns the
 * new row id with a "c" prefix. getIdsSince looks for rows equal to a message on number, date,
 * duration and type, and returns their ids in the same "c" form. Attribute handling goes through
 * the base class, using the description array and the name-keyed map built in the constructor.
 */
package com.bridato.syncdrive.android.model.util.sync.mm.call;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bridato.lcc.mm.model.Message;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.bridato.syncdrive.android.model.util.sync.mm.AbstractClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.AttributeDescription;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageDirection;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageException;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.net.UriUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class CallClientMessageStore extends AbstractClientMessageStore {

    private final String[] columns = {"duration", "date", "number", "type", "new"};
    /**
     * getIdsSince uses this description's attributeName to take from the message the type value
     * that the row's type column must equal.
     */
    public static final AttributeDescription typeDescription = new AttributeDescription(
            "type", AttributeDescription.DBType.INT, 8, "a");
    public static final AttributeDescription newDescription = new AttributeDescription(
            "new", AttributeDescription.DBType.INT, 8, "b");

    /**
     * buildMessage reads attributes from a row through this array. The constructor indexes the
     * same entries by name into attributeMap for writing.
     */
    static final AttributeDescription[] attributeDescriptions
            = new AttributeDescription[]{typeDescription, newDescription};
    public final Uri uri;
    /**
     * Keyed by attributeName and filled once in the constructor. createContentValues hands it to
     * writeAttributes when building insert values.
     */
    HashMap<String, AttributeDescription> attributeMap;

    @Inject
    public CallClientMessageStore(Log log, ContentResolver resolver,
            ApiConfigManager config, UriUtils uriUtils,
                    @Named("calls") Uri uri, Provider<ContentValues> valuesProvider) {
        super(MessageType.CALL, log, resolver, uriUtils, valuesProvider, config.sdkVersion, 100, -1);
        this.uri = uri;
        attributeMap = new HashMap<String, AttributeDescription>(attributeDescriptions.length);
        for (AttributeDescription attributeDescription : attributeDescriptions) {
            attributeMap.put(attributeDescription.attributeName, attributeDescription);
        }
    }

    @Override
	protected final Message buildMessage(Cursor cursor) throws MessageException {
        log.verboseFormat("CallClientMessageStore", "createMessage");
        Message message = new Message();
        message.setType(MessageType.CALL.toString());
        message.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        String number = cursor.getString(cursor.getColumnIndex("number"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("date"));
        // 2 is the outgoing call type
        if (2 == type) {
            message.getRecipients().add(number);
            message.setSent(new Date(timestamp));
            message.setDirection(MessageDirection.OUT.toString());
        } else {
            // Any other type value, such as 1 or 3, takes this branch: the number becomes the
            // sender and the date becomes the received time.
            message.setSender(number);
            message.setReceived(new Date(timestamp));
            message.setDirection(MessageDirection.IN.toString());
        }
        message.setId(cursor.getString(cursor.getColumnIndex("_id")));
        // Reads the columns described in attributeDescriptions into the message's attribute list.
        // createContentValues later writes them back through attributeMap.
        readAttributes(cursor, message.getAttributes(), attributeDescriptions);
        log.verboseFormat("CallClientMessageStore", describeMessage(message));
        return message;
    }

    @Override
	public final String insertMessage(Message message) throws MessageException {
        log.verboseFormat("CallClientMessageStore", "addMessage");
        String id;
        try {
            ContentValues values = createContentValues(message);
            log.verboseFormat("CallClientMessageStore", "ContentValues: %s", values);
            // A null URI from the provider means no row id is available. The resulting
            // MessageException is caught below and wrapped again, like any other failure.
            Uri insertUri = contentResolver.insert(uri, values);
            if (insertUri == null) {
                throw new MessageException("No message URI returned from insertion");
            }
            // The new row id is the last path segment of the returned URI. For example, a URI
            // ending in /42 gives "42", and the method returns "c42".
            id = insertUri.getLastPathSegment();
            log.verboseFormat("CallClientMessageStore", "Inserted %s returned id: %s%s", insertUri, "c", id);
        } catch (Exception e) {
            log.warn("CallClientMessageStore", "Failed to insert a message");
            log.verboseFormat("CallClientMessageStore", describeMessage(message));
            throw new MessageException(e);
        }
        return "c" + id;
    }

    @Override
	public final int getCount(boolean includeNewMessages) throws MessageException {
        log.verboseFormat("CallClientMessageStore", "size");
        return getMessageCount(uri, true); // XXX ignores includeNewMessages
    }

    private ContentValues createContentValues(Message message) {
        String address;
        long timestamp;
        log.verboseFormat("CallClientMessageStore", "createContentValues");
        ContentValues values = valuesProvider.get();
        String direction = message.getDirection();
        // Direction is compared with OUT ignoring case, and anything else, IN included, is stored
        // as an incoming call. The message must carry a non-null direction.
        if (direction.equalsIgnoreCase(MessageDirection.OUT.toString())) {
            // Only the first recipient is stored, because the row has a single number column.
            address = message.getRecipients().get(0).toString();
            timestamp = message.getSent().getTime();
        } else {
            address = message.getSender();
            timestamp = message.getReceived().getTime();
        }
        values.put("date", Long.valueOf(timestamp));
        values.put("duration", message.getDuration());
        values.put("number", address);
        writeAttributes(values, message.getAttributes(), attributeMap);
        // Relies on writeAttributes having put a type value. A type outside 1 to 3 is replaced by
        // 1, so a stored type of 5 becomes 1 while 2 is kept.
        int type = values.getAsInteger("type").intValue();
        if (type <= 0 || type >= 4) {
            values.remove("type");
            values.put("type", Integer.valueOf(1));
        }
        return values;
    }

    @Override
	public final List<String> getIdsSince(Message message, long timeWindow) throws MessageException {
        log.verboseFormat("CallClientMessageStore", "findMatchingMessages");
        Cursor cursor = null;
        List<String> ids = new ArrayList<String>();
        // The slots follow the order of the four placeholders in the selection below: number,
        // date, duration, type.
        String[] values = new String[4];
        boolean isOutbound = message.getDirection().equalsIgnoreCase(MessageDirection.OUT.toString());
        if (isOutbound) {
            values[0] = message.getRecipients().get(0).toString();
        } else {
            values[0] = message.getSender();
        }
        if (isOutbound) {
            values[1] = String.valueOf(message.getSent().getTime());
        } else {
            values[1] = String.valueOf(message.getReceived().getTime());
        }
        values[2] = String.valueOf(message.getDuration());
        // The type comes from the message's attributes, as read by buildMessage, not from its
        // direction.
        values[3] = getAttributeValue(typeDescription.attributeName, message.getAttributes());
        // All four columns are compared for equality, so a row matches only when its date equals
        // the message's timestamp to the millisecond.
        String selection = "number=? and date=? and duration=? and type=?";
        try {
            log.verboseFormat("CallClientMessageStore", "query string: %s values: %s %s %s %s",
                    selection, values[0], values[1], values[2], values[3]);
            cursor = contentResolver.query(uri, new String[]{"_id"}, selection, values, null);
            if (cursor == null) {
                log.warn("CallClientMessageStore", "Failed to query a message");
                log.verboseFormat("CallClientMessageStore", describeMessage(message));
                // Thrown inside the try, so the catch below wraps it in another MessageException.
                // The finally block closes the cursor on every path.
                throw new MessageException();
            }
            while (cursor.moveToNext()) {
                // Ids are built the same way as insertMessage's return value, so row 42 gives
                // "c42".
                ids.add("c" + cursor.getLong(0));
            }
            log.verboseFormat("CallClientMessageStore", "IDs returned: %s", new ObjectArray(ids));
            return ids;
        } catch (Exception e) {
            throw new MessageException(e);
        } finally {
            closeCursor(cursor);
        }
    }

	@Override
	public final void clear() throws MessageException {
		// call messages don't need clearing up
	}

	@Override
	public final Cursor queryAll() {
		// Returns only the _id column of every call-log row. The caller must close the cursor, and
		// ContentResolver.query may return null.
		return contentResolver.query(uri, new String[] { "_id" }, null, null, null);
	}

	@Override
	public final String getServerId(Message message) throws MessageException {
		// there is no server id for call messages
		return null;
	}

	@Override
	public final Cursor queryByServerId(String serverId) {
		// Delegates to the base class, passing this store's call-log URI and the given server id
		// unchanged.
		return getMessagesOtherThan(uri, serverId);
	}

	@Override
	public final Message messageFromCursor(Cursor cursor) throws MessageException {
		// Public entry point to the protected buildMessage.
		return buildMessage(cursor);
	}
}
