/*
 * Holds one carrier's settings: feature switches, server URLs, login and SSO paths, polling and
 * sync values, and an enabled/selected pair for each backup category. The constructor gives a full
 * set of defaults, with every general feature switch on, the paths preset and the URL strings
 * empty. Each setter stores its argument unchanged, with no range or null check. There is no other
 * logic, so anything read back is either a constructor default or the last value set.
 */
package com.bridato.syncdrive.android.model.configuration;

public class CarrierDetails {
    /**
     * This field and every boolean down to backgroundSyncEnabled start true in the constructor and
     * change only through their setters.
     */
    private boolean autoSyncEnabled;
    private boolean sharingEnabled;
    private boolean recycleBinEnabled;
    private boolean smsBackupEnabled;
    private boolean callLogBackupEnabled;
    private boolean locationEnabled;
    private boolean offlineModeEnabled;
    private boolean ssoEnabled;
    private boolean passwordResetEnabled;
    private boolean dataUsageEnabled;
    private boolean autoUploadEnabled;
    private boolean autoDownloadEnabled;
    private boolean notificationsEnabled;
    private boolean backgroundSyncEnabled;
    /**
     * Starts null, unlike carrierName and the URL strings, which start empty.
     */
    private String carrierId;
    private String loginPath;
    private String ssoPath;
    /**
     * Defaults to 300000; the setter takes any long, including zero or a negative value.
     */
    private long pollInterval;
    private String syncFrequency;
    /**
     * carrierName and the six URL strings start as "" rather than null, so callers see null only
     * if a setter stored it.
     */
    private String carrierName;
    private String serverUrl;
    private String uploadUrl;
    private String webUrl;
    private String downloadUrl;
    private String contentUrl;
    private String helpUrl;
    /**
     * The category pairs from here to callsSelected get no constructor value, so each starts false
     * until its setter runs.
     */
    private boolean photosEnabled;
    private boolean photosSelected;
    private boolean videosEnabled;
    private boolean videosSelected;
    private boolean musicEnabled;
    private boolean musicSelected;
    private boolean documentsEnabled;
    private boolean documentsSelected;
    private boolean contactsEnabled;
    private boolean contactsSelected;
    private boolean messagesEnabled;
    private boolean messagesSelected;
    private boolean callsEnabled;
    private boolean callsSelected;
    /**
     * Starts at 0 because the constructor leaves it unset.
     */
    private long samlTimeoutValue;

    /**
     * Gives every String field except carrierId a non-null starting value and turns on all
     * fourteen general feature switches.
     */
    public CarrierDetails() {
        this.autoSyncEnabled = true;
        this.sharingEnabled = true;
        this.recycleBinEnabled = true;
        this.smsBackupEnabled = true;
        this.callLogBackupEnabled = true;
        this.locationEnabled = true;
        this.offlineModeEnabled = true;
        this.ssoEnabled = true;
        this.passwordResetEnabled = true;
        this.dataUsageEnabled = true;
        this.autoUploadEnabled = true;
        this.autoDownloadEnabled = true;
        this.notificationsEnabled = true;
        this.backgroundSyncEnabled = true;
        // Both paths start with the same prefix and differ only in their last segment.
        this.loginPath = "/wsg-nab-ext/saml/login";
        this.ssoPath = "/wsg-nab-ext/saml/SSO";
        this.pollInterval = 300000;
        // The default is a string and setSyncFrequency accepts any value, so nothing here limits
        // it to known frequencies.
        this.syncFrequency = "hourly";
        this.carrierName = "";
        this.serverUrl = "";
        this.uploadUrl = "";
        this.webUrl = "";
        this.downloadUrl = "";
        this.contentUrl = "";
        this.helpUrl = "";
    }

    /**
     * Stores the name as given; no getter exposes it in this class.
     */
    public final void setCarrierName(String name) {
        this.carrierName = name;
    }

    public final String getServerUrl() {
        return this.serverUrl;
    }

    /**
     * Stores the value as given, null included; getServerUrl returns it unchanged.
     */
    public final void setServerUrl(String url) {
        this.serverUrl = url;
    }

    public final String getUploadUrl() {
        return this.uploadUrl;
    }

    /**
     * Any string is kept, including one that differs from the server URL; the two are not tied
     * together.
     */
    public final void setUploadUrl(String url) {
        this.uploadUrl = url;
    }

    public final String getWebUrl() {
        return this.webUrl;
    }

    /**
     * The value stored here is what getAtpUrl returns.
     */
    public final void setDownloadUrl(String url) {
        this.downloadUrl = url;
    }

    /** The carrier's authentication (atp) server, its atpUrl attribute. */
    public final String getAtpUrl() {
        // Reads the field that setDownloadUrl writes, so both names refer to the same stored
        // value.
        return this.downloadUrl;
    }

    public final String getContentUrl() {
        return this.contentUrl;
    }

    /**
     * Stores the value as given, with no check on format or emptiness.
     */
    public final void setContentUrl(String url) {
        this.contentUrl = url;
    }

    public final String getHelpUrl() {
        return this.helpUrl;
    }

    /**
     * Overwrites the empty default; null is stored too.
     */
    public final void setHelpUrl(String url) {
        this.helpUrl = url;
    }

    /**
     * The setter for the field that getWebUrl returns.
     */
    public final void setWebUrl(String url) {
        this.webUrl = url;
    }

    /**
     * True from construction until setAutoSyncEnabled(false).
     */
    public final boolean isAutoSyncEnabled() {
        return this.autoSyncEnabled;
    }

    public final void setAutoSyncEnabled(boolean autoSyncEnabled) {
        this.autoSyncEnabled = autoSyncEnabled;
    }

    /**
     * True from construction until setSharingEnabled(false).
     */
    public final boolean isSharingEnabled() {
        return this.sharingEnabled;
    }

    public final void setSharingEnabled(boolean sharingEnabled) {
        this.sharingEnabled = sharingEnabled;
    }

    /**
     * True from construction until setRecycleBinEnabled(false).
     */
    public final boolean isRecycleBinEnabled() {
        return this.recycleBinEnabled;
    }

    public final void setRecycleBinEnabled(boolean recycleBinEnabled) {
        this.recycleBinEnabled = recycleBinEnabled;
    }

    /**
     * True from construction until setLocationEnabled(false).
     */
    public final boolean isLocationEnabled() {
        return this.locationEnabled;
    }

    public final void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    /**
     * True from construction until setOfflineModeEnabled(false).
     */
    public final boolean isOfflineModeEnabled() {
        return this.offlineModeEnabled;
    }

    public final void setOfflineModeEnabled(boolean offlineModeEnabled) {
        this.offlineModeEnabled = offlineModeEnabled;
    }

    /**
     * True from construction until setSsoEnabled(false); it is independent of the SSO path, which
     * keeps its default either way.
     */
    public final boolean isSsoEnabled() {
        return this.ssoEnabled;
    }

    public final void setSsoEnabled(boolean ssoEnabled) {
        this.ssoEnabled = ssoEnabled;
    }

    /**
     * True from construction until setPasswordResetEnabled(false).
     */
    public final boolean isPasswordResetEnabled() {
        return this.passwordResetEnabled;
    }

    public final void setPasswordResetEnabled(boolean passwordResetEnabled) {
        this.passwordResetEnabled = passwordResetEnabled;
    }

    public final boolean isDataUsageEnabled() {
        return this.dataUsageEnabled;
    }

    public final void setDataUsageEnabled(boolean dataUsageEnabled) {
        this.dataUsageEnabled = dataUsageEnabled;
    }

    /**
     * This switch and the auto-download one below are separate fields, so turning one off leaves
     * the other as it was.
     */
    public final boolean isAutoUploadEnabled() {
        return this.autoUploadEnabled;
    }

    public final void setAutoUploadEnabled(boolean autoUploadEnabled) {
        this.autoUploadEnabled = autoUploadEnabled;
    }

    public final boolean isAutoDownloadEnabled() {
        return this.autoDownloadEnabled;
    }

    public final void setAutoDownloadEnabled(boolean autoDownloadEnabled) {
        this.autoDownloadEnabled = autoDownloadEnabled;
    }

    public final boolean isNotificationsEnabled() {
        return this.notificationsEnabled;
    }

    public final void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    /**
     * True from construction until setBackgroundSyncEnabled(false); it is independent of
     * autoSyncEnabled.
     */
    public final boolean isBackgroundSyncEnabled() {
        return this.backgroundSyncEnabled;
    }

    public final void setBackgroundSyncEnabled(boolean backgroundSyncEnabled) {
        this.backgroundSyncEnabled = backgroundSyncEnabled;
    }

    /**
     * Like the SMS switch below, it starts true, while the later callsEnabled and messagesEnabled
     * pair starts false.
     */
    public final boolean isCallLogBackupEnabled() {
        return this.callLogBackupEnabled;
    }

    public final void setCallLogBackupEnabled(boolean callLogBackupEnabled) {
        this.callLogBackupEnabled = callLogBackupEnabled;
    }

    public final boolean isSmsBackupEnabled() {
        return this.smsBackupEnabled;
    }

    public final void setSmsBackupEnabled(boolean smsBackupEnabled) {
        this.smsBackupEnabled = smsBackupEnabled;
    }

    public final String getSyncFrequency() {
        return this.syncFrequency;
    }

    public final void setSyncFrequency(String syncFreq) {
        this.syncFrequency = syncFreq;
    }

    /**
     * The id starts null and no getter in this class returns it.
     */
    public final void setCarrierId(String id) {
        this.carrierId = id;
    }

    public final String getLoginPath() {
        return this.loginPath;
    }

    /**
     * Replaces the preset login path, with no check that it begins with a slash.
     */
    public final void setLoginPath(String loginPath) {
        this.loginPath = loginPath;
    }

    public final String getSsoPath() {
        return this.ssoPath;
    }

    /**
     * Replaces the preset SSO path, with no check that it begins with a slash.
     */
    public final void setSsoPath(String ssoPath) {
        this.ssoPath = ssoPath;
    }

    public final long getPollInterval() {
        return this.pollInterval;
    }

    /**
     * Stores the value unchanged, so whoever reads getPollInterval must handle zero or negative
     * values.
     */
    public final void setPollInterval(long pollInterval) {
        this.pollInterval = pollInterval;
    }
    /**
     * Whether the carrier offers backup of photos; the carriers file's element text.
     */
    public final boolean isPhotosEnabled() {
        return photosEnabled;
    }

    /**
     * Starts false; only this setter turns it on.
     */
    public final void setPhotosEnabled(boolean enabled) {
        this.photosEnabled = enabled;
    }

    /**
     * Whether backup of photos starts switched on; the element's selected attribute.
     */
    public final boolean isPhotosSelected() {
        return photosSelected;
    }

    public final void setPhotosSelected(boolean selected) {
        this.photosSelected = selected;
    }

    /**
     * Whether the carrier offers backup of videos; the carriers file's element text.
     */
    public final boolean isVideosEnabled() {
        return videosEnabled;
    }

    /**
     * Independent of the photos flag; each category has its own pair.
     */
    public final void setVideosEnabled(boolean enabled) {
        this.videosEnabled = enabled;
    }

    /**
     * Whether backup of videos starts switched on; the element's selected attribute.
     */
    public final boolean isVideosSelected() {
        return videosSelected;
    }

    public final void setVideosSelected(boolean selected) {
        this.videosSelected = selected;
    }

    /**
     * Whether the carrier offers backup of music; the carriers file's element text.
     */
    public final boolean isMusicEnabled() {
        return musicEnabled;
    }

    public final void setMusicEnabled(boolean enabled) {
        this.musicEnabled = enabled;
    }

    /**
     * Whether backup of music starts switched on; the element's selected attribute.
     */
    public final boolean isMusicSelected() {
        return musicSelected;
    }

    public final void setMusicSelected(boolean selected) {
        this.musicSelected = selected;
    }

    /**
     * Whether the carrier offers backup of documents; the carriers file's element text.
     */
    public final boolean isDocumentsEnabled() {
        return documentsEnabled;
    }

    public final void setDocumentsEnabled(boolean enabled) {
        this.documentsEnabled = enabled;
    }

    /**
     * Whether backup of documents starts switched on; the element's selected attribute.
     */
    public final boolean isDocumentsSelected() {
        return documentsSelected;
    }

    public final void setDocumentsSelected(boolean selected) {
        this.documentsSelected = selected;
    }

    /**
     * Whether the carrier offers backup of contacts; the carriers file's element text.
     */
    public final boolean isContactsEnabled() {
        return contactsEnabled;
    }

    public final void setContactsEnabled(boolean enabled) {
        this.contactsEnabled = enabled;
    }

    /**
     * Whether backup of contacts starts switched on; the element's selected attribute.
     */
    public final boolean isContactsSelected() {
        return contactsSelected;
    }

    public final void setContactsSelected(boolean selected) {
        this.contactsSelected = selected;
    }

    /**
     * Whether the carrier offers backup of messages; the carriers file's element text.
     */
    public final boolean isMessagesEnabled() {
        return messagesEnabled;
    }

    public final void setMessagesEnabled(boolean enabled) {
        this.messagesEnabled = enabled;
    }

    /**
     * Whether backup of messages starts switched on; the element's selected attribute.
     */
    public final boolean isMessagesSelected() {
        return messagesSelected;
    }

    public final void setMessagesSelected(boolean selected) {
        this.messagesSelected = selected;
    }

    /**
     * Whether the carrier offers backup of calls; the carriers file's element text.
     */
    public final boolean isCallsEnabled() {
        return callsEnabled;
    }

    public final void setCallsEnabled(boolean enabled) {
        this.callsEnabled = enabled;
    }

    /**
     * Whether backup of calls starts switched on; the element's selected attribute.
     */
    public final boolean isCallsSelected() {
        return callsSelected;
    }

    public final void setCallsSelected(boolean selected) {
        this.callsSelected = selected;
    }

    /**
     * Returns 0 unless setSamlTimeoutValue was called.
     */
    public final long getSamlTimeoutValue() {
        return samlTimeoutValue;
    }

    public final void setSamlTimeoutValue(long samlTimeoutValue) {
        this.samlTimeoutValue = samlTimeoutValue;
    }
}
