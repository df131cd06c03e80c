package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCred;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

/**
 * Represents settings bundle structure for appropriate synchronization
 * process. Currently holds server settings and user credentials as well as
 * dataclasses that should be synchronized.
 *
 */
public class SyncSettings {

   private String url;
   private String username;
   private String password;
   private String serverId;
   private List<SyncDataclass> dataclasses;
   private int version;
   private String sessionId;
   private int batchSize;
   private int maxItems;
   private int retryCount;
   private int timeout;
   private int syncType;
   /**
    * completed and aborted only go from false to true; no method here resets them.
    */
   private boolean completed;
   private boolean aborted;
   private boolean authenticated;
   private boolean strict;
   /**
    * These three stay null until set, and their getters then return null.
    */
   private RemoteSearchInfo remoteSearchInfo;
   private InfoERP erpInfo;
   private InfoSIRP sirpInfo;

   /**
    * Default constructor.
    */
   public SyncSettings() {
      // Defaults: an empty dataclass list, one retry and sync type 1. batchSize, maxItems, version
      // and timeout stay 0 until set.
      dataclasses = new ArrayList<SyncDataclass>();
      retryCount = 1;
      syncType = 1;
   }

   public final void addDataclass(SyncDataclass dataclass) {
      dataclasses.add(dataclass);
   }

   /**
    * Returns the live list, so changes made through it affect these settings.
    */
   public final List<SyncDataclass> getDataclasses() {
      return dataclasses;
   }

   /**
    * Gets server url.
    *
    * @return url associated to this sync configuration as text value.
    */
   public final String getUrl() {
      return url;
   }

   /**
    * Sets URL value.
    *
    * @param url
    *           server url to set
    */
   public final void setUrl(String url) {
      this.url = url;
   }

   /**
    * Gets SyncML version. Now is always set to 2 (SyncML 1.2).
    *
    * @return server SyncML version number
    */
   public final int getVersion() {
      return version;
   }

   /**
    * Sets a version of SyncML protocol used for sync. For now it is always set
    * to equal SyncML1.2
    *
    */
   public final void setVersion(int version) {
      this.version = 2;
   }

   /**
    * Gets server id/ name value.
    *
    * @return server id associated to this sync configuration as text value.
    */
   public final String getServerId() {
      return serverId;
   }

   /**
    * Sets server id string value.
    *
    * @param serverId
    *           server id/name to set
    */
   public final void setServerId(String serverId) {
      this.serverId = serverId;
   }

   /**
    * Gets basic password for HTTP authentification.
    *
    * @return a password, used for basic authentification in synchronization.
    */
   public final String getPassword() {
      return password;
   }

   /**
    * Sets a basic authentification password.
    *
    * @param password
    *           a password string
    */
   public final void setPassword(String password) {
      this.password = password;
   }

   /**
    * Gets a sync session ID to be used for syncing.
    *
    * @return a session id.
    */
   public final String getSessionId() {
      return sessionId;
   }

   /**
    * Sets session id.
    *
    * @param sessionId
    *           session identifier
    */
   public final void setSessionId(String sessionId) {
      this.sessionId = sessionId;
   }

   /**
    * Gets HTTP authentification user name.
    *
    * @return a user name, used for basic authentification in synchronization.
    */
   public final String getUsername() {
      return username;
   }

   /**
    * Sets basic authentification user name.
    *
    * @param unm
    *           a user name string
    */
   public final void setUsername(String unm) {
      this.username = unm;
   }

   /**
    * Gets ERP information.
    *
    * @return ERP info or null in case it is not defined.
    */
   public final InfoERP getErpInfo() {
      return erpInfo;
   }

   /**
    * Sets ERP info value.
    *
    * @param info
    *           ERP info value.
    */
   public final void setErpInfo(InfoERP info) {
      this.erpInfo = info;
   }

   /**
    * Gets SIRP info value.
    *
    * @return SIRP info or null in case it is not defined.
    */
   public final InfoSIRP getSirpInfo() {
      return sirpInfo;
   }

   /**
    * Sets SIRP info value.
    *
    * @param info
    *           SIRP info value.
    */
   public final void setSirpInfo(InfoSIRP info) {
      this.sirpInfo = info;
   }

   /**
    * Checks if sync engine should operate in a strict mode.
    *
    * @return true if operate in strict mode, false in non-strict.
    */
   public final boolean isStrict() {
      return strict;
   }

   /**
    * Gets sync type specified for settings bundle.
    *
    * @return sync type.
    */
   public final int getSyncType() {
      return syncType;
   }

   /**
    * Sets a type of sync process.
    *
    * @param syncType
    */
   public final void setSyncType(int syncType) {
      this.syncType = syncType;
   }

   public final RemoteSearchInfo getRemoteSearchInfo() {
      return remoteSearchInfo;
   }

   /**
    * Retrieves a number of items to be fetched during SYNC operation at once.
    *
    * @return a preferred number of items to be synced at once.
    */
   public final int getBatchSize() {
      return batchSize;
   }

   /**
    * Sets a max number of batch size.
    */
   public final void setBatchSize(int count) {
      this.batchSize = count;
   }

   /**
    * Retrieves a number of max items to be processed within one sync process.
    *
    * @return a preferred maximum number of items to be processed at once.
    */
   public final int getMaxItems() {
      return maxItems;
   }

   /**
    * Sets a max number of items in sync set.
    */
   public final void setMaxItems(int max) {
      this.maxItems = max;
   }

   /**
    * Gets a max number of retries required for an operation.
    *
    * @return max number of retries.
    */
   public final int getRetryCount() {
      return retryCount;
   }

   /**
    * Sets a number of retries for an operation.
    */
   public final void setRetryCount(int count) {
      this.retryCount = count;
   }

   /**
    * Sets the request timeout. It is always set to 180.
    *
    */
   public final void setTimeout(int timeout) {
      this.timeout = 180;
   }

   /**
    * Checks if configuration was completed.
    *
    * @return true if sync process run to an end.
    */
   public final boolean isCompleted() {
      return completed;
   }

   /**
    * Marks object as completed.
    *
    */
   public final void markCompleted() {
      this.completed = true;
   }

   /**
    * Checks if sync operation with this object was aborted.
    *
    * @return true if sync process was aborted before completion.
    */
   public final boolean isAborted() {
      return aborted;
   }

   /**
    * Marks object as aborted/cancelled.
    *
    */
   public final void markAborted() {
      this.aborted = true;
   }

   /**
    * Checks if current sync operation was authenticated.
    *
    * @return true if authenticated.
    */
   public final boolean isAuthenticated() {
      return authenticated;
   }

   /**
    * Marks object as authenticated.
    *
    */
   public final void setAuthenticated(boolean value) {
      this.authenticated = value;
   }

   private String phoneNumber;
   private String contentType;
   private boolean fullSync;
   private boolean devInfoForced;
   private boolean resumeEnabled;
   private String oneWayFromServer;
   private int networkRetries;
   private int networkRetryDelay;
   private int networkTimeout;
   private int conflictResolution;
   private String userAgent;
   private SyncMLCred authorization;
   private final Hashtable<String, String> headers = new Hashtable<String, String>();

   public final void setServerUrl(String url) {
      setUrl(url);
   }

   public final void setUserName(String userName) {
      setUsername(userName);
   }

   /**
    * The account's token, sent as the password of the credentials.
    */
   public final void setToken(String token) {
      setPassword(token);
   }

   public final String getPhoneNumber() {
      return phoneNumber;
   }

   public final void setPhoneNumber(String phoneNumber) {
      this.phoneNumber = phoneNumber;
   }

   /**
    * The SyncML encoding: "application/vnd.syncml+wbxml" or "application/vnd.syncml+xml".
    */
   public final String getContentType() {
      return contentType;
   }

   public final void setContentType(String contentType) {
      this.contentType = contentType;
   }

   public final void setProtocolVersion(int version) {
      setVersion(version);
   }

   public final void setSessionTimeout(int seconds) {
      setTimeout(seconds);
   }

   public final boolean isFullSync() {
      return fullSync;
   }

   public final void setFullSync(boolean fullSync) {
      this.fullSync = fullSync;
   }

   /**
    * Asks for the device information to be sent even when the server did not ask for it.
    */
   public final void forceSendDevInfo() {
      devInfoForced = true;
   }

   public final boolean isDevInfoForced() {
      return devInfoForced;
   }

   public final boolean isResumeEnabled() {
      return resumeEnabled;
   }

   public final void setResumeEnabled(boolean resumeEnabled) {
      this.resumeEnabled = resumeEnabled;
   }

   /**
    * Set (to the database's name) when the server's changes only are to be taken.
    */
   public final String getOneWayFromServer() {
      return oneWayFromServer;
   }

   public final void setOneWayFromServer(String oneWayFromServer) {
      this.oneWayFromServer = oneWayFromServer;
   }

   public final int getNetworkRetries() {
      return networkRetries;
   }

   public final void setNetworkRetries(int networkRetries) {
      this.networkRetries = networkRetries;
   }

   public final int getNetworkRetryDelay() {
      return networkRetryDelay;
   }

   public final void setNetworkRetryDelay(int networkRetryDelay) {
      this.networkRetryDelay = networkRetryDelay;
   }

   public final int getNetworkTimeout() {
      return networkTimeout;
   }

   public final void setNetworkTimeout(int networkTimeout) {
      this.networkTimeout = networkTimeout;
   }

   public final int getConflictResolution() {
      return conflictResolution;
   }

   public final void setConflictResolution(int conflictResolution) {
      this.conflictResolution = conflictResolution;
   }

   public final void setInfoSirp(InfoSIRP info) {
      setSirpInfo(info);
   }

   public final void setInfoErp(InfoERP info) {
      setErpInfo(info);
   }

   public final String getUserAgent() {
      return userAgent;
   }

   public final void setUserAgent(String userAgent) {
      this.userAgent = userAgent;
   }

   /**
    * The credentials prepare() built: basic authentication of the user name and token.
    */
   public final SyncMLCred getAuthorization() {
      return authorization;
   }

   /**
    * The HTTP headers prepare() built: the line's number (X-F1-MDN) and, for a full sync,
    * X-F1-SYNC-MODE.
    */
   public final Hashtable<String, String> getHeaders() {
      return headers;
   }

   /**
    * Builds the credentials and headers from the settings made so far; call it after the last
    * setter.
    */
   public final void prepare() {
      if (getUsername() != null && getPassword() != null) {
         authorization = new SyncMLCred();
         authorization.setType("syncml:auth-basic");
         authorization.setFormat("b64");
         authorization.setData(Base64.getEncoder().encodeToString(
               (getUsername() + ":" + getPassword()).getBytes(StandardCharsets.UTF_8)));
      }
      headers.clear();
      if (phoneNumber != null && !phoneNumber.isEmpty()) {
         headers.put("X-F1-MDN", phoneNumber);
      }
      if (fullSync) {
         headers.put("X-F1-SYNC-MODE", "full");
      }
   }

   /**
    * Defines search info elements and arguments.
    *
    */
   public static class RemoteSearchInfo {

      private int limit;
      private String query;

      public final String getQuery() {
         return query;
      }

      public final int getLimit() {
         return limit;
      }
   }

   /**
    * Represents ERP information.
    *
    */
   public static class InfoERP {

      private final String strace;
      private final String uid;
      private final int erpId;
      private final String erpName;

      /**
       * Argument order is erpId, erpName, strace, uid. Whether strace is null decides the output
       * format of describe.
       */
      public InfoERP(int erpId, String erpName, String strace, String uid) {
         this.erpId = erpId;
         this.erpName = erpName;
         this.strace = strace;
         this.uid = uid;
      }

      /**
       * With model M, software version 1.0, erpId 5 and erpName X this gives "ERP,M-1.0,5,X". When
       * strace is set, two lines follow: "STRACE,<strace>" and "UID,<uid>". A null uid is written
       * as "null".
       */
      public final String describe(DeviceInformation deviceInfo) {
         if (strace != null) {
            return "ERP," + deviceInfo.getModel() + "-"
                  + deviceInfo.getSoftwareVersion() + "," + erpId + ","
                  + erpName + "\n" + "STRACE," + strace + "\n" + "UID" + ","
                  + uid;
         } else {
            return "ERP," + deviceInfo.getModel() + "-"
                  + deviceInfo.getSoftwareVersion() + "," + erpId + "," + erpName;
         }
      }
   }

   /**
    * Represents SIRP information.
    *
    */
   public static class InfoSIRP {

      /**
       * These constants are boxed Integer values and unbox when passed to the int constructor.
       */
      public static final Integer TYPE_ONE = 1;
      public static final Integer TYPE_TWO = 2;
      public static final Integer TYPE_THREE = 3;

      /**
       * Who started a sync: the user, the app (schedule, change) or the server (push SMS).
       */
      public static final Integer USER_INITIATED = TYPE_ONE;
      public static final Integer APP_INITIATED = TYPE_TWO;
      public static final Integer SERVER_INITIATED = TYPE_THREE;
      public static final Integer DEFAULT_INITIATOR = APP_INITIATED;

      /**
       * The sync type of a sync the server's push SMS started.
       */
      public static final Integer SYNC_TYPE = SERVER_INITIATED;
      public static final int SMS_SYNC = 3;
      private final int sirpType;

      public InfoSIRP(final int sirpType) {
         this.sirpType = sirpType;
      }

      /**
       * With model M, software version 1.0 and sirpType 2 this gives "SIRP,M-1.0,2".
       */
      public final String describe(DeviceInformation deviceInfo) {
         return "SIRP," + deviceInfo.getModel() + "-"
               + deviceInfo.getSoftwareVersion() + "," + sirpType;
      }
   }

   /**
    * Represents basic class for sync data, including name, remote URI and sync
    * mode associated with it.
    *
    */
   public static class SyncDataclass {

      /**
       * name and remoteUri are fixed at construction. syncMode is protected and mutable, so
       * SyncDatabase can change it during a session.
       */
      protected final String name;
      protected final String remoteUri;
      protected int syncMode;

      public SyncDataclass(final int syncMode, final String name,
            final String remoteUri) {
         this.syncMode = syncMode;
         this.name = name;
         this.remoteUri = remoteUri;
      }

      public final String getName() {
         return name;
      }

      public final int getSyncMode() {
         return syncMode;
      }

      public final String getRemoteUri() {
         return remoteUri;
      }
   }
}
