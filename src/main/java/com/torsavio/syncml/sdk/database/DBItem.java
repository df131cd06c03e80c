package com.torsavio.syncml.sdk.database;

import java.util.List;

/**
 * One item of the device's database as the sync engine sees it (a contact's or a group's part):
 * its ids, content type, fields, checksum and modification state.
 */
public interface DBItem {

    void setContentType(String vcard);

    String getSourceId();

    void setSourceId(String id);

    List<DataBaseField> getFields();

    void setFields(List<DataBaseField> recFields);

    String getId();

    void setId(String id);

    long getCrc();

    void setCrc(long crc);

    int modification();

    void setModification(int modstat);

    int getVersion();

    void setVersion(int i);

    DataBaseField getPhotoField();

    void setPhotoField(DataBaseField photo);

    boolean isPhotoExists();

    void setPhotoexistance(boolean photoExists);

    void setPhotocrc(long photoCrc);

    String getSourceAccountName();

    void setSourceAccountName(String sourceAccountName);

    List<String> getGroupIds();

    void setGroupIds(List<String> groupIds);
}
