/*
 * Holds one aggregated contact or group as a list of per-source DBItems, together with its sync
 * metadata: LUID, content type, a modification code, photo status and photo bytes. Conversion to
 * and from bytes goes through AndroidContactUtil. setBinaryValue decodes bytes into this item
 * according to its content type, so the content type has to be set first. getBinaryValue encodes
 * the item passed to it rather than this one.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.database.DatabaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * The aggregate acts a holder for all the raw contact which is aggregated into
 * a single contact by android.
 */
public class AndroidAggregatedDBItem implements AggregatedDBItem {

    private String ID;

    /**
     * Starts empty; the setter stores the given list itself, so later changes to that list show up
     * here.
     */
    private List<DBItem> contactItemList;

    private String LUID;

    private String fContentType;

    private String supportedAccounts;

    /**
     * In this package 0 means unchanged, 1 add, 2 replace and 3 delete.
     */
    private int modification;

    /**
     * The fast-sync enumeration sets 6 here when a source photo was updated or removed.
     */
    private int photoStatus;

    private byte[] photoBytes;

    /**
     * Only written here; this class has no getter for it.
     */
    private String deviceId;

    public AndroidAggregatedDBItem() {
        super();
        contactItemList = new ArrayList<DBItem>();

    }

    @Override
    public List<DBItem> getDataBaseItemList() {
        return this.contactItemList;
    }

    @Override
    public void setDataBaseItemList(final List<DBItem> contactList) {
        this.contactItemList = contactList;
    }

    @Override
    public String getContentType() {
        return fContentType;
    }

    @Override
    public void setContentType(final String contType) {
        this.fContentType = contType;
    }

    @Override
    public void addToDataBaseItemList(DBItem dbItem) {
        this.contactItemList.add(dbItem);
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public void setId(String id) {
        ID = id;
    }

    @Override
    public String getLUID() {
        return LUID;
    }

    @Override
    public void setLUID(String lUID) {
        this.LUID = lUID;
    }

    @Override
    public int modification() {
        return modification;
    }

    @Override
    public void setModification(final int modificationStatus) {
        this.modification = modificationStatus;
    }

    @Override
    public byte[] getBinaryValue(AggregatedDBItem dbItem) throws DatabaseException {
        // Encodes the argument, not this instance; a group item uses the group codec, anything
        // else the vCard codec.
        return AndroidContactUtil.getItemBinaryValue(dbItem);
    }

    @Override
    public void setBinaryValue(final byte[] value) throws DatabaseException {
        // Fills this item's contact list from the bytes; a content type other than group or vCard
        // leaves the item unchanged.
        AndroidContactUtil.setItemBinaryValue(this, value);
    }

    @Override
    public String getSupportedAccountTypes() {
        return supportedAccounts;
    }

    @Override
    public void setSupportedAccountTypes(String supportedAccounts) {
        this.supportedAccounts = supportedAccounts;
    }

    @Override
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public byte[] getPhotoBinary() {
        return photoBytes;
    }

    @Override
    public void setPhotoBinary(byte[] value) {
        photoBytes = value;
    }

    @Override
    public int getPhotoStatus() {
        return photoStatus;
    }

    @Override
    public void setPhotoStatus(int photoStatus) {
        this.photoStatus = photoStatus;
    }

}
