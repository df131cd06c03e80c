/*
 * Builds outgoing SyncML objects from session and database state: modification commands, a
 * device-information Result, items from database records and status replies to alerts.
 * createModificationCommand and createResult each take the next command number from SessionState,
 * so calling them advances the session's numbering; createStatusAlert takes its ids from the
 * caller instead. The datastore flags and supported fields set in createResult, and the parent URI
 * and content type set in createItem, are the values that SyncMLEncoder12 reads when writing
 * device info, item sources and item meta.
 */
package com.torsavio.syncml.sdk.utils;

import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.core.SessionState;
import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.core.SyncDatabase;
import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAdd;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDelete;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDevInfoDatastore;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLModificationCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLReplace;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLResult;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatusAlert;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Class for different sync ml utils.
 * 
 */
public final class SyncMLUtil {
    private SyncMLUtil() {
    }

    public static SyncMLModificationCommand createModificationCommand(SessionState sessionState,
            int type) throws DatabaseException {

        SyncMLModificationCommand modificationCommand = null;
        // Type 1 builds an Add, 2 a Replace and 3 a Delete. Any other value throws before a
        // command number is consumed.
        switch (type) {
            case 1:
                modificationCommand = new SyncMLAdd();
                break;
            case 2:
                modificationCommand = new SyncMLReplace();
                break;
            case 3:
                modificationCommand = new SyncMLDelete();
                break;
            default:
                throw new DatabaseException("unknown modification type " + type);
        }

        modificationCommand.setCommandId(sessionState.nextCommandNumber());

        return modificationCommand;
    }

    /**
     * deviceConfig must not be null. document and cmd may be null, which leaves MsgRef or CmdRef
     * unset.
     */
    public static SyncMLResult createResult(SyncMLCommand cmd, SessionState sessionState,
            DeviceInformation deviceConfig, SyncMLDocument document) {
        SyncMLResult res = new SyncMLResult();
        res.setCommandId(sessionState.nextCommandNumber());

        if (document != null) {
            res.setMsgRef(document.getHeader().getMsgId());
        }

        if (cmd != null) {
            res.setCmdRef(cmd.getCommandId());
        }

        res.setDeviceId(deviceConfig.getDeviceId());
        res.setDeviceType(deviceConfig.getDeviceType());
        res.setManufacturer(deviceConfig.getManufacturer());
        res.setModel(deviceConfig.getModel());
        res.setSoftwareVersion(deviceConfig.getSoftwareVersion());
        res.setHardwareVersion(deviceConfig.getHardwareVersion());
        res.setUtcSupported(deviceConfig.isUTCSupported());

        // Builds one datastore per session database, in enumeration order.
        Enumeration dbsEnum = sessionState.getDatabases();
        while (dbsEnum.hasMoreElements()) {
            SyncMLDevInfoDatastore datastore = new SyncMLDevInfoDatastore();

            SyncDatabase db = (SyncDatabase) dbsEnum.nextElement();
            List<ContentType> supportedContentTypes = db.getContentTypes();
            Hashtable<ContentType, List<SupportedField>> supportedFields = new Hashtable<ContentType, List<SupportedField>>();

            datastore.setSourceRef(db.getSourceRef());
            datastore.setContentTypes(supportedContentTypes);
            datastore.setSupportLargeObjects(db.isSupportLargeObjects());
            datastore.setNoTruncate(db.isNoTruncate());
            datastore.setSupportNumberOfChanges(db.isSupportNumberOfChanges());

            // A DatabaseException stops field collection for that database: types already added
            // keep their lists, later ones get none, and the datastore is still added. Hashtable
            // rejects null values, so getSupportedFields must return a list.
            try {
                for (ContentType supportedContentType : supportedContentTypes) {
                    supportedFields.put(supportedContentType, db
                            .getSupportedFields(supportedContentType));
                }
            } catch (DatabaseException e) {
                e.printStackTrace();
            }

            datastore.setSupportedFields(supportedFields);

            res.addDatastore(datastore);
        }

        return res;
    }

    /**
     * Returns null for a null or empty list, and also when the last element is itself null.
     */
    public static <T> T lastOf(List<T> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        return list.get(list.size() - 1);
    }

    /**
     * Creates a SyncMLItem from an AggregatedDBItem. Type and data are only filled in when the
     * action is not a delete.
     * */
    public static SyncMLItem createItem(int actionNatureID, AggregatedDBItem aggrItem)
            throws DatabaseException {
        SyncMLItem item = new SyncMLItem();

        item.setSourceUri(aggrItem.getLUID());
        // 3 is the Delete code in createModificationCommand, so a delete item carries only its
        // source URI. Other items get parent URI "/", which SyncMLEncoder12 writes ahead of the
        // source, and a content type, which makes writeItemMeta write meta.
        if (actionNatureID != 3) {
            item.setParentUri("/");
            item.setContentType(aggrItem.getContentType());
            item.setLast(false);
            item.setData(aggrItem.getBinaryValue(aggrItem));
        }
        return item;
    }

    /**
     * Creates a SyncMLStatusAlert from the specified alert SyncMLAlert.
     * 
     * @param alert the alert that this status is for.
     * @param msgId the message number of the last alert received.
     * @param cmdId the CmdID to assign to the statusAlert.
     * @return SyncMLStatusAlert the generated status alert.
     */
    public static SyncMLStatusAlert createStatusAlert(SyncMLAlert alert, int msgId, int cmdId) {
        SyncMLStatusAlert sa = new SyncMLStatusAlert();
        sa.setMsgRef(msgId);
        sa.setCmdId(cmdId);
        sa.setCmdRef(alert.getCommandId());
        sa.setCmd(alert.getCommandName());
        sa.setTargetRef(alert.getTargetUri());
        sa.setSourceRef(alert.getSourceUri());
        // The status code is always "200", whatever the alert held.
        sa.setData(Integer.toString(200));
        sa.setItemData(alert.getItemData());
        return sa;
    }

}
