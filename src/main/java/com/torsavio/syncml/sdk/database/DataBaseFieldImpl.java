/*
 * Stores a DataBaseField's type and payload in fields that no method changes after construction.
 * Each typed constructor first sets the type through the one-argument constructor, then fills
 * exactly one payload slot, leaving the others null; the no-argument constructor leaves type 0 and
 * every slot null.
 */
package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.datacodecs.versit.CollectionType;
import com.torsavio.syncml.sdk.utils.VersitDate;

import java.util.List;

public class DataBaseFieldImpl implements DataBaseField {

   private int type;
   private String text;
   private byte[] bytes;
   private List<DataBaseField> children;
   private VersitDate date;
   private RecurrencePattern recurrence;
   private CollectionType collection;

   public DataBaseFieldImpl(int type) {
      this.type = type;
   }

   /**
    * A bare null second argument matches several of these overloads and does not compile; cast the
    * null to pick one.
    */
   public DataBaseFieldImpl(int type, VersitDate vdate) {
      this(type);
      this.date = vdate;
   }

   /**
    * The array is stored by reference, so later changes by the caller show through getBytes.
    */
   public DataBaseFieldImpl(int type, byte[] bytes) {
      this(type);
      this.bytes = bytes;
   }

   public DataBaseFieldImpl(int type, RecurrencePattern recur) {
      this(type);
      this.recurrence = recur;
   }

   public DataBaseFieldImpl(int type, String text) {
      this(type);
      this.text = text;
   }

   public DataBaseFieldImpl(int type, List<DataBaseField> children) {
      this(type);
      this.children = children;
   }

   public DataBaseFieldImpl(int type, CollectionType vCollection) {
      this(type);
      this.collection = vCollection;
   }

   public DataBaseFieldImpl() {
   }

   @Override
   public final CollectionType getCollection() {
      return collection;
   }

   @Override
   public final int getType() {
      return type;
   }

   @Override
   public final String getText() {
      return text;
   }

   @Override
   public final byte[] getBytes() {
      return bytes;
   }

   @Override
   public final List<DataBaseField> getChildren() {
      return children;
   }

   @Override
   public final RecurrencePattern getRecurrence() {
      return recurrence;
   }

   @Override
   public final VersitDate getDate() {
      return date;
   }
}
