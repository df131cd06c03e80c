package com.bridato.syncdrive.android.model.util.sync.mm.mms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.Message;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileOutputStream;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactory;
import com.bridato.syncdrive.android.model.util.IOUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.AbstractClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.AttributeDescription;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageDirection;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageException;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.bridato.syncdrive.android.model.util.sync.mm.NotDefaultSmsAppException;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.net.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class MmsClientMessageStore extends AbstractClientMessageStore {

    private static final String LOG_TAG = "MmsClientMessageStore";

    // msg_box
    public static final AttributeDescription msgBoxAttribute =
            new AttributeDescription("msg_box", AttributeDescription.DBType.INT, 8, "a");

    // read
    public static final AttributeDescription readAttribute =
            new AttributeDescription("read", AttributeDescription.DBType.INT, 8, "b");

    // m_id
    public static final AttributeDescription messageIdAttribute =
            new AttributeDescription("m_id", AttributeDescription.DBType.STRING, 8, "c");

    // sub_cs
    public static final AttributeDescription subCsAttribute =
            new AttributeDescription("sub_cs", AttributeDescription.DBType.INT, 8, "d");

    // ct_t
    public static final AttributeDescription contentTypeAttribute =
            new AttributeDescription("ct_t", AttributeDescription.DBType.STRING, 8, "e");

    // ct_l
    public static final AttributeDescription contentLocationAttribute =
            new AttributeDescription("ct_l", AttributeDescription.DBType.STRING, 8, "f");

    // exp
    public static final AttributeDescription expiryAttribute =
            new AttributeDescription("exp", AttributeDescription.DBType.INT, 8, "g");

    // m_cls
    public static final AttributeDescription messageClassAttribute =
            new AttributeDescription("m_cls", AttributeDescription.DBType.STRING, 8, "h");

    // m_type
    public static final AttributeDescription messageTypeAttribute =
            new AttributeDescription("m_type", AttributeDescription.DBType.INT, 8, "i");

    // v
    public static final AttributeDescription versionAttribute =
            new AttributeDescription("v", AttributeDescription.DBType.INT, 8, "j");

    // m_size
    public static final AttributeDescription messageSizeAttribute =
            new AttributeDescription("m_size", AttributeDescription.DBType.INT, 8, "k");

    // pri
    public static final AttributeDescription priorityAttribute =
            new AttributeDescription("pri", AttributeDescription.DBType.INT, 8, "l");

    // rr
    public static final AttributeDescription readReportAttribute =
            new AttributeDescription("rr", AttributeDescription.DBType.INT, 8, "m");

    // rpt_a
    public static final AttributeDescription reportAllowedAttribute =
            new AttributeDescription("rpt_a", AttributeDescription.DBType.INT, 8, "n");

    // resp_st
    public static final AttributeDescription responseStatusAttribute =
            new AttributeDescription("resp_st", AttributeDescription.DBType.INT, 8, "o");

    // st
    public static final AttributeDescription statusAttribute =
            new AttributeDescription("st", AttributeDescription.DBType.INT, 8, "p");

    // tr_id
    public static final AttributeDescription transactionIdAttribute =
            new AttributeDescription("tr_id", AttributeDescription.DBType.STRING, 8, "q");

    // retr_st
    public static final AttributeDescription retrieveStatusAttribute =
            new AttributeDescription("retr_st", AttributeDescription.DBType.INT, 8, "r");

    // retr_txt
    public static final AttributeDescription retrieveTextAttribute =
            new AttributeDescription("retr_txt", AttributeDescription.DBType.STRING, 8, "s");

    // retr_txt_cs
    public static final AttributeDescription retrieveTextCsAttribute =
            new AttributeDescription("retr_txt_cs", AttributeDescription.DBType.STRING, 8, "t");

    // read_status
    public static final AttributeDescription readStatusAttribute =
            new AttributeDescription("read_status", AttributeDescription.DBType.INT, 8, "u");

    // ct_cls
    public static final AttributeDescription contentClassAttribute =
            new AttributeDescription("ct_cls", AttributeDescription.DBType.INT, 8, "v");

    // resp_txt
    public static final AttributeDescription responseTextAttribute =
            new AttributeDescription("resp_txt", AttributeDescription.DBType.STRING, 8, "w");

    // d_tm
    public static final AttributeDescription deliveryTimeAttribute =
            new AttributeDescription("d_tm", AttributeDescription.DBType.INT, 8, "x");

    // d_rpt
    public static final AttributeDescription deliveryReportAttribute =
            new AttributeDescription("d_rpt", AttributeDescription.DBType.INT, 8, "y");

    // locked
    public static final AttributeDescription lockedAttribute =
            new AttributeDescription("locked", AttributeDescription.DBType.INT, 8, "z");

    // seen
    public static final AttributeDescription seenAttribute =
            new AttributeDescription("seen", AttributeDescription.DBType.INT, 8, "1");

    // text_only
    public static final AttributeDescription textOnlyAttribute =
            new AttributeDescription("text_only", AttributeDescription.DBType.INT, 17, "2");

    // type
    public static final AttributeDescription typeAttribute =
            new AttributeDescription("type", AttributeDescription.DBType.INT, 8, "3");

    // charset
    public static final AttributeDescription charsetAttribute =
            new AttributeDescription("charset", AttributeDescription.DBType.INT, 8, "4");

    // seq
    public static final AttributeDescription seqAttribute =
            new AttributeDescription("seq", AttributeDescription.DBType.INT, 8, "a");

    // name
    public static final AttributeDescription nameAttribute =
            new AttributeDescription("name", AttributeDescription.DBType.STRING, 8, "b");

    // chset
    public static final AttributeDescription chsetAttribute =
            new AttributeDescription("chset", AttributeDescription.DBType.STRING, 8, "c");

    // cd
    public static final AttributeDescription contentDispositionAttribute =
            new AttributeDescription("cd", AttributeDescription.DBType.STRING, 8, "d");

    // cid
    public static final AttributeDescription contentIdAttribute =
            new AttributeDescription("cid", AttributeDescription.DBType.STRING, 8, "e");

    // cl
    public static final AttributeDescription contentLengthAttribute =
            new AttributeDescription("cl", AttributeDescription.DBType.STRING, 8, "f");

    // ctt_s
    public static final AttributeDescription contentTypeStartAttribute =
            new AttributeDescription("ctt_s", AttributeDescription.DBType.INT, 8, "g");

    // ctt_t
    public static final AttributeDescription contentTypeTypeAttribute =
            new AttributeDescription("ctt_t", AttributeDescription.DBType.STRING, 8, "h");

    /**
     * Message-table columns that buildMessage copies into Message attributes through
     * readAttributes and that insertMessage writes back through messageAttributeMap; read and seen
     * are not in this list, so they are never read into attributes and insertMessage always sets
     * them to 1.
     */
    static final AttributeDescription messageAttributeDescriptions[] =
    {
       // message columns
       msgBoxAttribute,
       messageIdAttribute,
       subCsAttribute,
       contentTypeAttribute,
       contentLocationAttribute,
       expiryAttribute,
       messageClassAttribute,
       messageTypeAttribute,
       versionAttribute,
       messageSizeAttribute,
       priorityAttribute,
       readReportAttribute,
       reportAllowedAttribute,
       responseStatusAttribute,
       statusAttribute,
       transactionIdAttribute,
       retrieveStatusAttribute,
       retrieveTextAttribute,
       retrieveTextCsAttribute,
       readStatusAttribute,
       contentClassAttribute,
       responseTextAttribute,
       deliveryTimeAttribute,
       deliveryReportAttribute,
       lockedAttribute,
       textOnlyAttribute,
    };

    /**
     * The two address-row columns. Inside a Message they travel as comma-joined attributes named
     * by these descriptions, with one entry per recipient in recipient order, as readAddresses
     * builds them and insertMessage and getThreadId split them.
     */
    static final AttributeDescription addressAttributeDescriptions[] =
    {
        // addr columns
        typeAttribute,
        charsetAttribute,
    };

    /**
     * Part-table columns that readAttachments copies into each Attachment's attributes and that
     * createAttachmentContentValues writes back through partAttributeMap.
     */
    static final AttributeDescription partAttributeDescriptions[] =
    {
        // part columns
        seqAttribute,
        nameAttribute,
        chsetAttribute,
        contentDispositionAttribute,
        contentIdAttribute,
        contentLengthAttribute,
        contentTypeStartAttribute,
        contentTypeTypeAttribute,
    };

    /**
     * Base path plus "/mms/client". generateFile writes attachment copies here as client_<name>,
     * and insertAttachment deletes whatever file a content token names once it has copied it into
     * the provider.
     */
    private final String storageDirectory;

    /**
     * Three placeholders, filled by getIdsSince with the msg_box value, the lowest date and the
     * highest date, both bounds inclusive; getIdsSince appends its subject clause to a local copy,
     * so this string itself stays the same.
     */
    String matchQuery = msgBoxAttribute.columnName + "=? and date>=? and date<=?";

    /**
     * Creates the output streams that generateFile writes attachment copies through.
     */
    FileOutputStreamFactory streamFactory;

    /**
     * Message descriptions keyed by attributeName, filled once in the constructor and passed to
     * writeAttributes when a message row is built.
     */
    HashMap<String, AttributeDescription> messageAttributeMap;

    /**
     * Part descriptions keyed the same way, used by createAttachmentContentValues for each part
     * row.
     */
    HashMap<String, AttributeDescription> partAttributeMap;

    /**
     * Also passed to the superclass; every query, insert and stream opened in this class goes
     * through this one resolver.
     */
    public final ContentResolver contentResolver;
    /**
     * Supplies the device number that getThreadId compares incoming recipients against.
     */
    private NabUtil nabUtil;

    /**
     * Builds the two lookup maps from the static description arrays and makes sure the storage
     * directory exists, so later calls can assume both.
     */
    @Inject
    public MmsClientMessageStore(final Log pLog, final ContentResolver pContentResolver,
            final FileOutputStreamFactory pStreamFactory, final DataStorage pDataStorage,
            final ApiConfigManager pApiConfigManager,
            final NabUtil pNabUtil, final UriUtils pUriUtils, final Provider<ContentValues> pContentValuesProvider) {
        // Besides the message type, this passes the resolver, URI helper and ContentValues
        // provider up; log, valuesProvider and the inherited helpers used below are not declared
        // in this class.
        super(MessageType.MMS, pLog, pContentResolver, pUriUtils, pContentValuesProvider, pApiConfigManager.sdkVersion, 100, pApiConfigManager.getConfigIntAg());
        contentResolver = pContentResolver;
        streamFactory = pStreamFactory;
        storageDirectory = pDataStorage.getBasePath() + "/mms/client";

        messageAttributeMap = new HashMap<String, AttributeDescription>(MmsClientMessageStore.messageAttributeDescriptions.length);

        for (final AttributeDescription attributeDescription : MmsClientMessageStore.messageAttributeDescriptions) {
            messageAttributeMap.put(attributeDescription.attributeName, attributeDescription);
        }

        partAttributeMap = new HashMap<String, AttributeDescription>(MmsClientMessageStore.partAttributeDescriptions.length);

        for (final AttributeDescription attributeDescription : MmsClientMessageStore.partAttributeDescriptions) {
            partAttributeMap.put(attributeDescription.attributeName, attributeDescription);
        }

        final File storageDir = new File(storageDirectory);

        // mkdirs also creates missing parents and returns false without throwing when the
        // directory already exists; its result is not checked.
        storageDir.mkdirs();

        nabUtil = pNabUtil;
    }

    /**
     * Returns "m" plus the new provider row id, or throws MessageException. Every exception inside
     * the try, including those from getThreadId and toTimestamp, leaves through the single catch
     * at the end.
     */
    @Override
    public final String insertMessage(final Message pMessage) throws MessageException {
        // Create message ID
        String serverId = null;

        log.verboseFormat(LOG_TAG, "addMessage");

        // An attachment whose content type starts with application/vnd.oma.drm marks the whole
        // message to be skipped; the loop stops at the first such attachment.
        boolean drmMessage = false;
        
        for (Attachment attachment : (Vector<Attachment>) pMessage.getAttachments()) {
            if (attachment.getContentType().startsWith("application/vnd.oma.drm")) {
                log.verboseFormat(LOG_TAG, "Message has DRM - will not be restored");
                drmMessage = true;
                break;
            }
        }

        // A DRM message counts as addressed, so checkAddressBoolean is not called for it. A DRM
        // message, or one that fails the address check, skips the whole insert: nothing is
        // written, serverId stays null, and the returned string is "m" followed by "null".
        final boolean atLeastOneAddress = drmMessage || checkAddressBoolean(pMessage);

        try {

            if (!drmMessage && atLeastOneAddress) {

                log.verboseFormat(LOG_TAG, "createMessageContentValues");

                ContentValues contentValues = valuesProvider.get();

                long timestamp;

                // Outgoing messages take their stored date from getSent and incoming ones from
                // getReceived. buildMessage and getIdsSince use the same split, so changing one
                // side breaks round trips and matching. A null date here throws and is wrapped as
                // a MessageException below.
                if (pMessage.getDirection().equalsIgnoreCase(MessageDirection.OUT.toString())) {
                    timestamp = toTimestamp(pMessage.getSent());

                    // date_sent is set only when a received date exists. For an outgoing message
                    // it holds the received Date, which buildMessage reads back from date_sent
                    // into received.
                    if (null != pMessage.getReceived()) {
                        // Set date_sent
                        contentValues.put("date_sent", toTimestamp(pMessage.getReceived()));
                    }
                } else {
                    timestamp = toTimestamp(pMessage.getReceived());
                }

                // Set date
                contentValues.put("date", timestamp);

                // Set Subject
                contentValues.put("sub", pMessage.getTitle());

                // Set all other parts of the message m table
                writeAttributes(contentValues, pMessage.getAttributes(), messageAttributeMap);

                // Set read
                contentValues.put(readAttribute.columnName, "1");
                // These are put after writeAttributes, so they overwrite any value already put
                // under the same column; every inserted message is stored as read and seen.
                contentValues.put(seenAttribute.columnName, "1");

                // Look up thread_id
                long threadId = getThreadId(pMessage);
                // getThreadId runs before the row is inserted because the row needs thread_id. If
                // it throws, no message row exists yet, so nothing needs deleting.
                contentValues.put("thread_id", threadId);

                log.verboseFormat(LOG_TAG, "Thread Id generated: %d\nContentValues: %s", threadId, contentValues);

                // The last segment of the returned URI is the new row id, used below to build the
                // part and addr URIs.
                Uri messageUri = contentResolver.insert(UriUtils.parseUri("content://mms"), contentValues);

                if (null != messageUri) {

                    String messageId = messageUri.getLastPathSegment();

                    // A row id of "0" raises NotDefaultSmsAppException. The catch below rethrows
                    // it unchanged if it is a MessageException and wraps it otherwise.
                    if ("0".equals(messageId)) {
                    	throw new NotDefaultSmsAppException();
                    }
                    
                    // serverId is set only once a real row id is known, and every failure path
                    // below throws, so it is returned only when the parts and addresses are all
                    // in.
                    serverId = messageId;

                    log.verboseFormat(LOG_TAG, "Inserted %s", messageUri);

                    // Add attachments
                    boolean failedAttachment = false;

                    // Parts are inserted in attachment order. The first failure stops the loop and
                    // sends the message to the delete path below.
                    for (Attachment attachment : (Vector<Attachment>) pMessage.getAttachments()) {
                        if (!insertAttachment(attachment, messageId)) {
                            failedAttachment = true;
                            break;
                        }
                    }

                    // Add addresses
                    if (!failedAttachment) {
                    	boolean failedAddress = false;

                    	log.verboseFormat(LOG_TAG, "insertAddresses: %s/%s/%s", "content://mms", messageId, "addr");

                    	String[] addrTypes = null;
                    	String[] addrCharsets = null;

                    	// type and charset are message attributes holding comma-separated lists,
                    	// one entry per recipient in recipient order. If either attribute appears
                    	// more than once, the last one wins.
                    	for (Attribute attribute : (Vector<Attribute>) pMessage.getAttributes()) {
                    		if (attribute.getName().equals(charsetAttribute.attributeName)) {
                    			addrCharsets = attribute.getValue().split(",");
                    		} else if (attribute.getName().equals(typeAttribute.attributeName)) {
                    			addrTypes = attribute.getValue().split(",");
                    		}
                    	}

                    	// if we have no recipients we don't need the type / charset arrays
                    	if (!pMessage.getRecipients().isEmpty() && (addrCharsets == null || addrTypes == null)) {
                    		// Recipients cannot be typed without both lists, so the address step
                    		// fails and the message is deleted below. With no recipients, only the
                    		// sender row is written and the lists may be absent.
                    		failedAddress = true;
                    		log.warn(LOG_TAG, "Error processing addresses missing type and or charset");
                    	} else {
                    		// Insert sender
                    		ContentValues addrContentValues = valuesProvider.get();

                    		//strip whitespace from phone number.
                    		addrContentValues.put("address" , stripWhitespace(pMessage.getSender()));
                    		// The sender row is always written with type 137 and no charset.
                    		// readAddresses treats a type-137 row as the sender and getIdsSince
                    		// selects on the same value, so all three must agree.
                    		addrContentValues.put(typeAttribute.columnName, 137);

                    		log.verboseFormat(LOG_TAG, "Inserting sender address\n contentValues: %s", addrContentValues);

                    		// A null URI for the sender skips every recipient insert and fails the
                    		// address step.
                    		Uri insertedAddress = contentResolver.insert(UriUtils.parseUri("content://mms/" + messageId + "/addr"), addrContentValues);

                    		if (null != insertedAddress) {
                    			// Insert recipient(s)
                    			for (int i = 0; i < pMessage.getRecipients().size(); i++) {
                    				// Requested again for each recipient instead of reusing the
                    				// sender's object.
                    				addrContentValues = valuesProvider.get();
                    				addrContentValues.put("address", stripWhitespace(pMessage.getRecipients().get(i).toString()));
                    				// Entry i of each list belongs to recipient i, so each list
                    				// needs at least as many entries as there are recipients. A
                    				// shorter list throws an index exception, which the outer
                    				// catch turns into a MessageException.
                    				addrContentValues.put(typeAttribute.columnName, addrTypes[i]);
                    				addrContentValues.put(charsetAttribute.columnName, addrCharsets[i]);

                    				log.verboseFormat(LOG_TAG, "Inserting recipient address\nContentValues: %s", addrContentValues);

                    				insertedAddress = contentResolver.insert(UriUtils.parseUri("content://mms/" + messageId + "/addr"), addrContentValues);

                    				// The first failed recipient insert stops the loop and fails
                    				// the address step.
                    				if (null == insertedAddress) {
                    					failedAddress = true;
                    					log.warn(LOG_TAG, "Error occurred inserting recipient address");
                    					break;
                    				}
                    			}

                    		} else {
                    			failedAddress = true;
                    			log.warn(LOG_TAG, "Error occurred inserting sender address");
                    		}
                    	}

                    	// Address failure is folded into the same flag, so one check below handles
                    	// both kinds of partial insert.
                    	failedAttachment = failedAddress;
                    }

                    if (failedAttachment) {
                        // Error occurred adding attachments and/or addresses
                        log.warn(LOG_TAG, "Error occurred after partial insert - deleting message");

                        log.verboseFormat(LOG_TAG, "deleteMessage");

                        // deleteMessage gets the bare row id. messageId comes from the insert URI,
                        // and a leading "m" (the prefix this class adds to returned ids) is
                        // removed first.
                        deleteMessage(UriUtils.parseUri("content://mms"), messageId.startsWith("m") ? messageId.substring("m".length(), messageId.length()) : messageId);

                        // Thrown after the delete, so callers see the failure and serverId is
                        // never returned. The catch passes it on unchanged.
                        throw new MessageException("Failed to add MMS");
                    }
                } else {
                    // No message created
                    throw new MessageException("No message URI returned from insertion");
                }
            }
        } catch (Exception e) {
            // Every failure lands here. MessageException instances, including those thrown above,
            // pass through as they are; anything else, such as a null date, is wrapped.
            log.warn(LOG_TAG, "Failed to insert a message");
            log.verboseFormat(LOG_TAG, describeMessage(pMessage));

            if (e instanceof MessageException) {
                throw (MessageException) e;
            } else {
                throw new MessageException(e);
            }
        }

        // Returned ids carry the "m" prefix, the same as getIdsSince; for example, provider row 42
        // is returned as "m42".
        log.verboseFormat(LOG_TAG, "Returned id: %s%s", "m", serverId);

        // Return message ID
        return "m" + serverId;
    }

    // Outgoing messages need non-empty recipients, incoming messages a non-empty sender
    private boolean checkAddressBoolean(final Message pMessage) {
        // Any direction other than IN, ignoring case, is checked as outgoing, so OUT and any other
        // direction string need recipients.
        if (!pMessage.getDirection().equalsIgnoreCase(MessageDirection.IN.toString())) {
            List<?> recipients = pMessage.getRecipients();

            if (1 > recipients.size()) {
                log.verboseFormat(LOG_TAG, "Outgoing message has no recipients");
                return false;
            }

            // Each recipient is cast to String, so a non-String entry throws ClassCastException
            // instead of returning false. A null or empty entry fails the check.
            for (Object recipient : recipients) {
                String address = (String) recipient;

                if (address == null || address.isEmpty()) {
                    log.verboseFormat(LOG_TAG, "Outgoing message has an empty recipient");
                    return false;
                }
            }

            return true;
        }

        // For IN only the sender is checked; recipients may be empty.
        if (pMessage.getSender() == null || pMessage.getSender().isEmpty()) {
            log.verboseFormat(LOG_TAG, "Incoming message has empty sender");
            return false;
        }

        return true;
    }

    private boolean insertAttachment(Attachment pAttachment, String pMessageId) {
        boolean failed = false;
        Uri insertedAttachment;

        log.verboseFormat(LOG_TAG, "insertAttachment: %s/%s/%s", "content://mms", pMessageId, "part");

        insertedAttachment = contentResolver.insert(UriUtils.parseUri("content://mms/" + pMessageId + "/part"), createAttachmentContentValues(pAttachment));

        if (null != insertedAttachment) {
            log.verboseFormat(LOG_TAG, "Inserted attachment: %s", insertedAttachment);

            // The content token is a local file path, as generateFile returns it. A null token
            // means a part made only of column values, such as text.
            String fileLocation = pAttachment.getContentToken();

            if (null != fileLocation) {

                log.verboseFormat(LOG_TAG, "Attachment has data - writing to device");

                File file = null;
                InputStream is = null;
                OutputStream os = null;

                try {
                    file = new File(fileLocation);

                    is = new FileInputStream(file);

                    os = contentResolver.openOutputStream(UriUtils.parseUri("content://mms/part/" + insertedAttachment.getLastPathSegment()));

                    IOUtils.copy(is, os);
                } catch (Exception e) {
                    // A copy failure marks the attachment as failed, which makes insertMessage
                    // delete the whole message.
                    log.verboseWithThrowable(LOG_TAG, "Error occurred writing attachment data", e);

                    failed = true;
                } finally {
                    // Both streams are closed quietly, output first. The source file is deleted
                    // whether or not the copy succeeded, so the same token cannot be used for a
                    // second attempt.
                    IOUtils.closeQuietly(os);
                    IOUtils.closeQuietly(is);

                    if (null != file) {
                        file.delete();
                    }
                }

            }
        } else {
            // A null URI means no part row exists, so no data is written.
            failed = true;

            log.warn(LOG_TAG, "Error occurred inserting attachment");
        }

        return !failed;
    }

    /**
     * A Date whose year is 1970 in the default time zone keeps its getTime value unchanged; for
     * example, new Date(1600000000) falls in January 1970 and yields 1600000000. Any other year
     * divides milliseconds by 1000, so 1600000000000 also yields 1600000000.
     */
    private static long toTimestamp(Date pDate) {
        final long timestampSeconds;

        // Date.getYear() returns the year minus 1900, so a date in 1970 returns 70
        if (70 == pDate.getYear()) {
            timestampSeconds = pDate.getTime();
        } else {
            timestampSeconds = pDate.getTime() / 1000;
        }

        return timestampSeconds;
    }

    /**
     * ct is always put, even when null; text and fn are put only when present. The part attributes
     * are written last through partAttributeMap.
     */
    private ContentValues createAttachmentContentValues(Attachment pAttachment) {
        log.verboseFormat(LOG_TAG, "createAttachmentContentValues");

        ContentValues contentValues = valuesProvider.get();

        // ct
        contentValues.put("ct", pAttachment.getContentType());

        // text
        String text = pAttachment.getContent();

        if (null != text) {
            contentValues.put("text", text);
        }

        // fn
        String fileName = pAttachment.getFilename();

        if (null != fileName) {
            contentValues.put("fn", fileName);
        }

        // store the original attributes
        writeAttributes(contentValues, pAttachment.getAttributes(), partAttributeMap);

        log.verboseFormat(LOG_TAG, "ContentValues: %s", contentValues);

        return contentValues;
    }

    private long getThreadId(Message pMessage) throws MessageException {
        long threadId = -1;

        log.verboseFormat(LOG_TAG, "getThreadId\ndirection: %s", pMessage.getDirection());

        Uri.Builder uriBuilder = UriUtils.parseUri("content://mms-sms/threadID").buildUpon();

        String[] addrTypes = null;

        // Only the type list matters here; charset plays no part in the thread lookup.
        for (Attribute attribute : (Vector<Attribute>) pMessage.getAttributes()) {
            if (attribute.getName().equals(typeAttribute.attributeName)) {
                addrTypes = attribute.getValue().split(",");
            }
        }

        // Only recipients whose type entry is 151 or 130 are added. For an outgoing message with
        // three recipients and type "130,151,137", the first two become parameters and the third
        // is left out.
        for (int i = 0; i < pMessage.getRecipients().size(); i++) {
            String recipient = stripWhitespace((String) pMessage.getRecipients().get(i));
            String addrType = addrTypes[i];

            log.verboseFormat(LOG_TAG, "recipient[%d]: %s (%s)", i, recipient, addrType);

            if (pMessage.getDirection().equalsIgnoreCase(MessageDirection.OUT.toString())) {
                if (addrType.equals("151") || addrType.equals("130")) {
                    log.verboseFormat(LOG_TAG, "Adding recipient[%d] to thread query", i);

                    uriBuilder.appendQueryParameter("recipient", recipient);
                }
            } else {
                // Incoming messages also drop any recipient that PhoneNumberUtils.compare judges
                // equal to the device number from nabUtil. The device number is fetched again for
                // each recipient that reaches this check.
                if (addrType.equals("151") || addrType.equals("130")) {
                    // check to see it isn't a message to ourselves
                    String deviceMdn = nabUtil.getDeviceMdn();
                    boolean numberMatch = PhoneNumberUtils.compare(deviceMdn, recipient);
                    log.verboseFormat(LOG_TAG, "Comparing %s with %s returned: %b", deviceMdn, recipient, numberMatch);
                    if (!numberMatch) {
                        log.verboseFormat(LOG_TAG, "Adding recipient[%d] to thread query", i);

                        uriBuilder.appendQueryParameter("recipient", recipient);
                    }
                }
            }
        }

        // The sender is added only for incoming messages, with no type check, so an outgoing
        // thread is keyed by its recipients alone.
        if (pMessage.getDirection().equalsIgnoreCase(MessageDirection.IN.toString())) {
            String sender = stripWhitespace(pMessage.getSender());

            log.verboseFormat(LOG_TAG, "sender = %s\nAdding sender to thread query", sender);

            uriBuilder.appendQueryParameter("recipient", sender);
        }

        Uri uri = uriBuilder.build();

        Cursor cursor = null;

        try {
            log.verboseFormat(LOG_TAG, "Query URI: %s", uri);

            // Only the first row is read. A null or empty cursor throws MessageException, which
            // the catch below wraps once more in another MessageException.
            cursor = contentResolver.query(uri, new String[] { "_id" }, null, null, null);

            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                } else {
                    log.warn(LOG_TAG, "Error occurred getting thread id");

                    throw new MessageException("No thread id generated");
                }
            } else {
                log.warn(LOG_TAG, "Error occurred querying for thread id");

                throw new MessageException("No thread id generated");
            }
        } catch (Exception e) {
            throw new MessageException(e);
        } finally {
            // closeCursor is called on every path, with null when the query returned none.
            closeCursor(cursor);
        }

        return threadId;
    }

    /**
     * Returns the "m"-prefixed ids of provider rows, oldest first, that match pMessage on every
     * count: same msg_box, a date within rangeMs of the message time, the same subject if it has
     * one, matching addresses and matching parts. A null message cursor throws, while a null
     * address or part cursor only drops that row.
     */
    @Override
    public final List<String> getIdsSince(final Message pMessage, final long rangeMs)
            throws MessageException {

        log.verboseFormat(LOG_TAG, "findMatchingMessages");

        List<String> matches = new ArrayList<String>();

        // defaults
        String outerQuery = matchQuery;

        String subject  = pMessage.getTitle();

        boolean msgOut = pMessage.getDirection().equalsIgnoreCase(MessageDirection.OUT.toString());

        long messageTime;

        if (msgOut) {
            messageTime = toTimestamp(pMessage.getSent());
        } else {
            messageTime = toTimestamp(pMessage.getReceived());
        }

        // Times are compared in seconds through toTimestamp, the same as the stored date column.
        // rangeMs is cut to whole seconds: 5000 becomes 5, so a message at 1600000000 searches
        // 1599999995 to 1600000005, and anything under 1000 ms matches the exact second only.
        long rangeS = rangeMs / 1000;

        String[] outerQueryValues;

        // Without a subject the sub column is not constrained, so rows with any subject can match;
        // with one, an equality clause is added.
        if (null == subject) {
            // msg_box, min date, max date
            outerQueryValues = new String[] {
                    getAttributeValue(msgBoxAttribute.attributeName, pMessage.getAttributes()),
                    String.valueOf(messageTime - rangeS),
                    String.valueOf(messageTime + rangeS)
            };
        } else {
            // msg_box, min date, max date, subject
            outerQueryValues = new String[] {
                    getAttributeValue(msgBoxAttribute.attributeName, pMessage.getAttributes()),
                    String.valueOf(messageTime - rangeS),
                    String.valueOf(messageTime + rangeS),
                    subject
            };
            outerQuery = outerQuery + " and " + "sub=?";
        }

        Cursor messagesCursor = null;
        Cursor addrCursor = null;
        Cursor partsCursor = null;

        try {

            if (null == subject) {
                log.verboseFormat(LOG_TAG, "query string: %s values: %s %s %s", outerQuery, outerQueryValues[0], outerQueryValues[1], outerQueryValues[2]);
            } else {
                log.verboseFormat(LOG_TAG, "query string: %s values: %s %s %s %s", outerQuery, outerQueryValues[0], outerQueryValues[1], outerQueryValues[2], outerQueryValues[3]);
            }

            // Only _id is read, and rows come in ascending date order, so the matches keep that
            // order.
            messagesCursor = contentResolver.query(UriUtils.parseUri("content://mms"), new String[] { "_id" }, outerQuery, outerQueryValues, "date ASC");

            if (null != messagesCursor) {

                while (messagesCursor.moveToNext()) {
                    boolean match = true;

                    // See if the addresses match (in and out)

                    long inMessageId = messagesCursor.getLong(0);

                    // Outgoing messages compare the non-137 rows, which are the recipient rows
                    // insertMessage writes; incoming ones compare the 137 row that holds the
                    // sender.
                    String addrTypeQuery  = msgOut ? typeAttribute.columnName + "!=137" : typeAttribute.columnName + "=137";

                    addrCursor = contentResolver.query(UriUtils.parseUri("content://mms/" + inMessageId + "/addr"), new String[] { "address" }, addrTypeQuery, null, null);

                    if (null != addrCursor) {
                        // Check the number of recipients matches
                        if (msgOut) {
                            // The provider must hold exactly as many recipient rows as pMessage
                            // has recipients, and every provider address must equal some
                            // recipient, ignoring case after whitespace is stripped; order does
                            // not matter, so rows A and B match recipients B and A.
                            if (addrCursor.getCount() == pMessage.getRecipients().size()) {
                                // Check the addresses match
                                while (addrCursor.moveToNext() && match) {
                                    String address = addrCursor.getString(0);

                                    boolean foundMatch = false;

                                    for (Object recipient : pMessage.getRecipients()) {
                                        if (stripWhitespace(recipient.toString()).equalsIgnoreCase(stripWhitespace(address))) {
                                            foundMatch = true;
                                            break;
                                        }
                                    }

                                    if (!foundMatch) {
                                        match = false;
                                    }
                                }
                            } else {
                                // different number of recipients, no match
                                match = false;
                            }
                        } else {
                            // Only the first sender row is compared, case-sensitively after
                            // whitespace is stripped. If the provider has no sender row, match
                            // stays true and the row goes on to the parts check.
                            if (addrCursor.moveToFirst()) {
                                String address = addrCursor.getString(0);

                                if (null == address || !stripWhitespace(address).equals(stripWhitespace(pMessage.getSender()))) {
                                    match = false;
                                }
                            }
                        }

                        // Closed here because a new address cursor is opened for each message row.
                        closeCursor(addrCursor);

                        if (match) {
                            // Check attachments match
                            partsCursor = contentResolver.query(UriUtils.parseUri("content://mms/" + inMessageId + "/part"), new String[] { "ct", "text", "_data" }, null, null, null);

                            // The part count must equal the attachment count; a null cursor also
                            // counts as a mismatch.
                            if (partsCursor != null && partsCursor.getCount() == pMessage.getAttachments().size()) {
                                boolean attachmentMatch = true;

                                // Look for missing attachments / if all match the count will be the same

                                while (partsCursor.moveToNext() && attachmentMatch) {
                                    String contentType = partsCursor.getString(0);

                                    String text = null;

                                    if (!partsCursor.isNull(1)) {
                                        text = partsCursor.getString(1);
                                    }

                                    // Each provider part needs some attachment with the same
                                    // content type, ignoring case. If that attachment has content,
                                    // the part's text must equal it exactly; an attachment without
                                    // content matches on type alone.
                                    boolean found = false;

                                    for (Attachment attachment : (Vector<Attachment>) pMessage.getAttachments()) {
                                        if (attachment.getContentType().equalsIgnoreCase(contentType)) {
                                            if (null != attachment.getContent()) {
                                                if (attachment.getContent().equals(text)) {
                                                    found = true;
                                                }
                                            } else {
                                                found = true;
                                            }
                                        }

                                        if (found) {
                                            break;
                                        }
                                    }

                                    if (!found) {
                                        // No matching attachment
                                        attachmentMatch = false;
                                    }
                                }

                                if (!attachmentMatch) {
                                    // Attachment missing, no match
                                    match = false;
                                }
                            } else {
                                // different number of attachments, no match
                                match = false;
                            }

                            closeCursor(partsCursor);
                        }

                        if (match) {
                            // The id gets the same "m" prefix that insertMessage returns, so
                            // results can be compared directly with stored ids.
                            matches.add("m" + inMessageId);
                        }
                    }
                }

            } else {
                log.warn(LOG_TAG, "Error occurred querying for message");

                throw new MessageException();
            }
        } catch (Exception e) {
            // Every exception, including the one thrown just above, is wrapped in a new
            // MessageException, so callers see only that type.
            throw new MessageException(e);
        } finally {
            closeCursor(messagesCursor);
            closeCursor(addrCursor);
            closeCursor(partsCursor);
        }

        return matches;
    }

    /**
     * The returned value is the message's msg_box attribute as read by getAttributeValue, not a
     * provider row id.
     */
    @Override
    public final String getServerId(final Message pMessage) throws MessageException {
        String msgBoxValue = getAttributeValue(msgBoxAttribute.attributeName, pMessage.getAttributes());

        return msgBoxValue;
    }

    @Override
    public final Cursor queryAll() {
        return contentResolver.query(UriUtils.parseUri("content://mms"), new String[] { "_id" }, null, null, null);
    }

    @Override
    public final Cursor queryByServerId(final String pServerId) {
        return getMessagesOtherThan(UriUtils.parseUri("content://mms"), pServerId);
    }

    @Override
    public final Message messageFromCursor(final Cursor pCursor) throws MessageException {
        return buildMessage(pCursor);
    }

    @Override
    public final int getCount(final boolean excludeLocked) throws MessageException {
        log.verboseFormat(LOG_TAG, "size");

        return getMessageCount(UriUtils.parseUri("content://mms"), true);
    }

    /**
     * Deletes nothing here; it only calls updateConversationTimestamps.
     */
    @Override
    public final void clear() throws MessageException {
        updateConversationTimestamps();
    }

    /**
     * Turns the cursor's current row into a Message. The cursor must carry _id, sub, date and
     * msg_box, and date_sent is optional. The row's addr and part rows are then queried by its id,
     * so the provider row must still exist.
     */
    @Override
    protected final Message buildMessage(final Cursor pCursor) throws MessageException {
        log.verboseFormat(LOG_TAG, "createMessage");

        Message message = new Message();

        // The row id is read once as an int for the addr and part queries, and again as a string
        // for setId.
        int inMessageId = pCursor.getInt(pCursor.getColumnIndex("_id"));

        // Type - mms
        message.setType(MessageType.MMS.toString());

        // Subject
        int subIndex = pCursor.getColumnIndex("sub");

        if (!pCursor.isNull(subIndex)) {
            message.setTitle(pCursor.getString(subIndex));
        }

        // Date / DateSent
        long date = pCursor.getLong(pCursor.getColumnIndex("date"));

        // Msg box (in / out)
        if (1 == pCursor.getInt(pCursor.getColumnIndex(msgBoxAttribute.columnName))) {
            // Only msg_box 1 maps to IN; every other value becomes OUT.
            message.setDirection(MessageDirection.IN.toString());

            // The provider stores dates in seconds, so they are multiplied by 1000 for Date;
            // 1600000000 becomes 1600000000000 ms. Incoming messages carry their time in received
            // and outgoing ones in sent, the same fields insertMessage reads.
            message.setReceived(new Date(date * 1000));
        } else {
            message.setDirection(MessageDirection.OUT.toString());

            // The outgoing date goes to sent, and date_sent, when the column exists and is not
            // null, goes to received, matching how insertMessage writes them.
            message.setSent(new Date(date * 1000));

            // Check if message has been sent, set date sent if it has
            int columnIndex = pCursor.getColumnIndex("date_sent");

            if (-1 != columnIndex && !pCursor.isNull(columnIndex)) {
                long dateSent = pCursor.getLong(columnIndex);
                message.setReceived(new Date(dateSent * 1000));
            }
        }

        message.setId(pCursor.getString(pCursor.getColumnIndex("_id")));

        // Read message columns as attributes
        readAttributes(pCursor, message.getAttributes(), messageAttributeDescriptions);

        // Read addresses
        Cursor addrCursor = null;

        log.verboseFormat(LOG_TAG, "createAddresses");

        try {
            log.verboseFormat(LOG_TAG, "Querying: %s/%s/%s", "content://mms", inMessageId, "addr");

            // All columns are requested because readAddresses needs address, type and charset.
            addrCursor = contentResolver.query(UriUtils.parseUri("content://mms/" + inMessageId + "/addr"), null, null, null, null);

            if (null != addrCursor) {
                readAddresses(addrCursor, message);
            } else {
                log.warn(LOG_TAG, "Error occurred - no addresses found");
                // Thrown inside the try, so the catch below wraps it in another MessageException.
                throw new MessageException("MMS has no addresses");
            }
        } catch (Exception e) {
            throw new MessageException(e);
        } finally {
            closeCursor(addrCursor);
        }

        // Read attachments
        readAttachments(inMessageId, message);

        log.verboseFormat(LOG_TAG, describeMessage(message));

        return message;
    }

    /**
     * Reads every row from the cursor's start. Rows with an empty address are skipped. A type-137
     * row becomes the sender, with a later one replacing an earlier one. Every other row is added
     * as a recipient, and its type and charset are appended to two comma lists; recipient rows
     * with types 151 and 130 and charsets 1 and 2 give "151,130" and "1,2".
     */
    private void readAddresses(Cursor pCursor, Message pMessage) {
        StringBuilder addrTypesBuilder = new StringBuilder();
        StringBuilder addrCharsetsBuilder = new StringBuilder();
        int addrIndex = pCursor.getColumnIndex("address");
        int typeIndex = pCursor.getColumnIndex(typeAttribute.columnName);
        int charsetIndex = pCursor.getColumnIndex(charsetAttribute.columnName);

        while (pCursor.moveToNext()) {
            // Whitespace is stripped before the emptiness check, and the stripped form is what is
            // stored.
            String address = stripWhitespace(pCursor.getString(addrIndex));

            if (address != null && !address.isEmpty()) {
                int addrType = pCursor.getInt(typeIndex);
                int addrCharset = pCursor.getInt(charsetIndex);

                if ((137 == addrType)) {
                    // This is the from address - set as sender
                    pMessage.setSender(address);

                    log.verboseFormat(LOG_TAG, "Added sender: %s", address);
                } else {
                    pMessage.getRecipients().add(address);

                    addrTypesBuilder.append(addrType).append(',');
                    addrCharsetsBuilder.append(addrCharset).append(',');

                    log.verboseFormat(LOG_TAG, "Added recipient: %s", address);
                }
            }
        }

        // only write the addresses if we have some
        if (!pMessage.getRecipients().isEmpty()) {

            // Delete trailing ,
            addrTypesBuilder.deleteCharAt(addrTypesBuilder.length() - 1);
            // Each builder ends with one comma per recipient, so removing the last character
            // leaves a list with no trailing separator.
            addrCharsetsBuilder.deleteCharAt(addrCharsetsBuilder.length() - 1);

            // A message without recipients gets no type or charset attributes; insertMessage
            // accepts that only when the recipient list is empty as well.
            pMessage.getAttributes().add(createAttribute(typeAttribute.attributeName, addrTypesBuilder.toString()));
            pMessage.getAttributes().add(createAttribute(charsetAttribute.attributeName, addrCharsetsBuilder.toString()));
        }
    }

    /**
     * Builds one Attachment per part row, in provider order. For parts with a _data path,
     * generateFile copies the data to a local file and the content token is set to that path. Any
     * failure, including a null cursor, becomes a MessageException and stops the remaining parts.
     */
    private void readAttachments(int pInMessageId, Message pMessage) throws MessageException {
        Cursor parts = null;

        log.verboseFormat(LOG_TAG, "createAttachments");

        try {

            parts = contentResolver.query(UriUtils.parseUri("content://mms/" + pInMessageId + "/part"), null, null, null, null);

            if (null != parts) {
                int ctIndex = parts.getColumnIndex("ct");
                int textIndex = parts.getColumnIndex("text");
                int fileNameIndex = parts.getColumnIndex("fn");
                int fileLocationIndex = parts.getColumnIndex("_data");
                int attachmentIdIndex = parts.getColumnIndex("_id");

                while (parts.moveToNext()) {
                    Vector<Attachment> attachments = pMessage.getAttachments();

                    log.verboseFormat(LOG_TAG, "createAttachment");

                    Attachment attachment = new Attachment();

                    // ct
                    attachment.setContentType(parts.getString(ctIndex));

                    // text
                    if (!parts.isNull(textIndex)) {
                        attachment.setContent(parts.getString(textIndex));
                    }

                    // fn
                    if (!parts.isNull(fileNameIndex)) {
                        attachment.setFilename(parts.getString(fileNameIndex));
                    }

                    // Read part attributes
                    readAttributes(parts, attachment.getAttributes(), partAttributeDescriptions);

                    if (!parts.isNull(fileLocationIndex)) {
                        int attachmentId = parts.getInt(attachmentIdIndex);
                        String contentUri = "content://mms/part/" + attachmentId;

                        String fileLocation = parts.getString(fileLocationIndex);
                        // A _data value ending in /PART_7.jpg gives PART_7.jpg, stored as
                        // <storageDirectory>/client_PART_7.jpg.
                        String onDeviceFileName = fileLocation.substring(fileLocation.lastIndexOf('/') + 1, fileLocation.length());

                        // Generate file
                        attachment.setContentToken(generateFile(contentUri, onDeviceFileName));
                    }

                    // Added only after its file copy succeeds. If a copy fails, the method throws,
                    // leaving the message with only the parts read before it.
                    attachments.add(attachment);
                }
            } else {
                log.warn(LOG_TAG, "Error occurred getting attachments");

                throw new MessageException("MMS has no parts");
            }
        } catch (Exception e) {
            throw new MessageException(e);
        } finally {
            closeCursor(parts);
        }
    }

    /**
     * Copies the content at pContentUri into storageDirectory/client_<pFileName> and returns that
     * path, which becomes the attachment's content token. The output file is opened before the
     * input stream, both are closed quietly afterwards, and any failure is logged and rethrown as
     * a MessageException.
     */
    private String generateFile(String pContentUri, String pFileName) throws MessageException {
        log.verboseFormat(LOG_TAG, "generateFile");

        String fileLocation = storageDirectory + "/client_" + pFileName;

        FileOutputStream outputStream = null;
        InputStream inputStream = null;

        try {
            log.verboseFormat(LOG_TAG, "fileLocation: %s\ncontentUri: %s", fileLocation, pContentUri);

            outputStream = streamFactory.create(new File(fileLocation));

            inputStream = contentResolver.openInputStream(UriUtils.parseUri(pContentUri));

            IOUtils.copy(inputStream, outputStream);
        } catch (Exception e) {
            log.warn(LOG_TAG, "Error occurred generating file");

            throw new MessageException(e);
        } finally {
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(inputStream);
        }

        return fileLocation;
    }
}
