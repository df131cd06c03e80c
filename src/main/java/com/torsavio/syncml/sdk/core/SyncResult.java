package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * Container class that hosts information about result of sync operation.
 *
 */
public class SyncResult {

   /**
    * exception may be null, and status stays 0 until setStatusAndException is called.
    */
   private F1Exception exception;
   private int status = 0;
   private boolean done;
   private int syncCode;
   private String message;

   /**
    * Return status code of sync operation.
    *
    * @return status code
    */
   public final int getStatus() {
      return status;
   }

   /**
    * Set status code of sync operation.
    *
    * @param result
    *           specifies appropriate status code.
    * @param e
    *           exception of the sync operation, may be null.
    */
   public final void setStatusAndException(int result, F1Exception e) {
      // One call replaces both values; pass null when the operation raised no exception.
      this.status = result;
      this.exception = e;
   }

   /**
    * Return exception of the sync operation.
    *
    */
   public final F1Exception getException() {
      return exception;
   }

   /**
    * Checks if sync was marked as done.
    *
    * @return true if sync is done.
    */
   public final boolean isDone() {
      return done;
   }

   /**
    * Set sync status to done
    *
    * @param done
    */
   public final void setDone(boolean done) {
      this.done = done;
   }

   /**
    * Sets sync code.
    */
   final void setSyncCode(int syncCode) {
      this.syncCode = syncCode;
   }

   /**
    * Returns response message.
    *
    */
   public final String getMessage() {
      return message;
   }

   /**
    * Sets response message.
    *
    */
   public final void setMessage(String message) {
      this.message = message;
   }

   private boolean error;
   private String syncBoxUrl;

   /**
    * The result code of the sync (its status).
    */
   public final int getResultCode() {
      return status;
   }

   /**
    * Set when some items could not be stored or sent; the sync itself may still have finished.
    */
   public final boolean hasErrors() {
      return error;
   }

   public final void setError(boolean error) {
      this.error = error;
   }

   /**
    * The URL the server asked the next sync to go to (its RespURI), or null.
    */
   public final String getSyncBoxUrl() {
      return syncBoxUrl;
   }

   public final void setSyncBoxUrl(String syncBoxUrl) {
      this.syncBoxUrl = syncBoxUrl;
   }
}
