/*
 * Holds one database record's data as a plain DBItem: every setter stores its argument as given
 * and the matching getter returns it, with no checks or conversion. Lists are kept by reference,
 * so a caller changing the list it passed also changes what getFields or getGroupIds return.
 */
package com.torsavio.syncml.sdk.database;

import java.util.List;

public class DatabaseItemImpl implements DBItem {

   private List<DataBaseField> fields;
   private String contentType;
   private String sourceId;
   private String id;
   private long crc;
   /**
    * Read back through modification(), not a get-prefixed getter; it stays 0 until setModification
    * is called.
    */
   private int modification;
   private int version;
   /**
    * photoExists and photoField are set separately, and nothing here keeps them in step, so one
    * may be true while the other is null.
    */
   private boolean photoExists;
   private DataBaseField photoField;
   private long photoCrc;
   private String sourceAccountName;
   private List<String> groupIds;

   /**
    * Stores any string despite the parameter name; this class has no getter for it.
    */
   @Override
   public void setContentType(String vcard) {
      contentType = vcard;
   }

   @Override
   public String getSourceId() {
      return sourceId;
   }

   @Override
   public void setSourceId(String id) {
      sourceId = id;
   }

   @Override
   public List<DataBaseField> getFields() {
      return fields;
   }

   @Override
   public void setFields(List<DataBaseField> recFields) {
      this.fields = recFields;
   }

   @Override
   public String getId() {
      return id;
   }

   @Override
   public void setId(String id) {
      this.id = id;
   }

   @Override
   public long getCrc() {
      return crc;
   }

   @Override
   public void setCrc(long crc) {
      this.crc = crc;
   }

   @Override
   public int modification() {
      return modification;
   }

   @Override
   public void setModification(int modstat) {
      this.modification = modstat;
   }

   @Override
   public int getVersion() {
      return version;
   }

   @Override
   public void setVersion(int i) {
      this.version = i;
   }

   @Override
   public DataBaseField getPhotoField() {
      return photoField;
   }

   @Override
   public void setPhotoField(DataBaseField photo) {
      photoField = photo;
   }

   @Override
   public boolean isPhotoExists() {
      return photoExists;
   }

   @Override
   public void setPhotoexistance(boolean photoExists) {
      this.photoExists = photoExists;
   }

   @Override
   public void setPhotocrc(long photoCrc) {
      this.photoCrc = photoCrc;
   }

   @Override
   public String getSourceAccountName() {
      return sourceAccountName;
   }

   @Override
   public void setSourceAccountName(String sourceAccountName) {
      this.sourceAccountName = sourceAccountName;
   }

   @Override
   public List<String> getGroupIds() {
      return groupIds;
   }

   @Override
   public void setGroupIds(List<String> groupIds) {
      this.groupIds = groupIds;
   }
}
