package com.torsavio.syncml.sdk.database;

import java.util.List;

/**
 * One synchronized item (a contact or a group) made of the database items it aggregates, with its
 * local id (LUID), content type, modification state and binary (vCard) form.
 */
public interface AggregatedDBItem {

    List<DBItem> getDataBaseItemList();

    void setDataBaseItemList(final List<DBItem> contactList);

    String getContentType();

    void setContentType(final String contType);

    void addToDataBaseItemList(DBItem dbItem);

    String getId();

    void setId(String id);

    String getLUID();

    void setLUID(String lUID);

    int modification();

    void setModification(final int modificationStatus);

    byte[] getBinaryValue(AggregatedDBItem dbItem) throws DatabaseException;

    void setBinaryValue(final byte[] value) throws DatabaseException;

    String getSupportedAccountTypes();

    void setSupportedAccountTypes(String supportedAccounts);

    void setDeviceId(String deviceId);

    byte[] getPhotoBinary();

    void setPhotoBinary(byte[] value);

    int getPhotoStatus();

    void setPhotoStatus(int photoStatus);
}
