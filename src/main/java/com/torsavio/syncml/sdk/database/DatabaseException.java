/*
 * Carries a database failure as an F1Exception, with an optional message, cause and id; getName
 * reports the fixed name DatabaseException.
 */
package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.F1Exception;

public class DatabaseException extends F1Exception {

   /**
    * Null unless built by one of the two constructors that take an id.
    */
   private String id;

   public DatabaseException() {
      super();
   }

   public DatabaseException(String msg) {
      super(msg);
   }

   public DatabaseException(String msg, String id) {
      super(msg);
      this.id = id;
   }

   public DatabaseException(String msg, Throwable e) {
      super(msg, e);
   }

   public DatabaseException(String msg, Throwable e, String id) {
      super(msg, e);
      this.id = id;
   }

   @Override
   protected String getName() {
      return "DatabaseException";
   }

   public String getId() {
      return this.id;
   }
}
