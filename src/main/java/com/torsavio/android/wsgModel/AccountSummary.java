/*
 * Mutable bean for an account's summary, pairing profile strings with the account's user events, a
 * Status and an untyped extra value. The setters store what they are given as is. The date fields
 * are plain strings that are never parsed here, so their format is whatever the caller supplies.
 * active is the only field with a non-default starting value.
 */
package com.torsavio.android.wsgModel;

import java.util.List;

public class AccountSummary {

    private String accountId;

    /**
     * setUserEvents stores the caller's list reference, so later changes to that list show through
     * getUserEvents.
     */
    private List<WSGUserEvent> userEvents;

    private String displayName;

    private String phone;

    private String email;

    private String planName;

    /**
     * A Status carries a numeric code and a message; it is null until setStatus is called.
     */
    private Status status;

    /**
     * Declared as Object, so callers must know the runtime type and cast it themselves.
     */
    private Object extraData;

    /**
     * Starts as true, so a summary that never gets setActive reports itself as active.
     */
    private boolean active = true;

    private String locale;

    private String timeZone;

    private String serverUrl;

    /**
     * The expiry, created and updated dates are kept as text with no validation, and they compare
     * only as strings.
     */
    private String expiryDate;

    private String createdDate;

    private String updatedDate;

    private String remarks;

    private String comments;

    private String token;

    public final String getToken() {
        return token;
    }

    public final void setToken(final String args) {
        token = args;
    }

    public final void setComments(final String comments) {
        this.comments = comments;
    }

    public final Status getStatus() {
        return status;
    }

    public final void setStatus(final Status status) {
        this.status = status;
    }

    public final Object getExtraData() {
        return extraData;
    }

    public final void setExtraData(final Object extraData) {
        this.extraData = extraData;
    }

    public final String getPlanName() {
        return planName;
    }

    public final void setPlanName(final String planName) {
        this.planName = planName;
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(final String email) {
        this.email = email;
    }

    public final String getPhone() {
        return phone;
    }

    public final void setPhone(final String phone) {
        this.phone = phone;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public final String getAccountId() {
        return accountId;
    }

    public final void setAccountId(final String accountId) {
        this.accountId = accountId;
    }

    public final String getLocale() {
        return locale;
    }

    public final void setLocale(final String locale) {
        this.locale = locale;
    }

    public final String getTimeZone() {
        return timeZone;
    }

    public final void setTimeZone(final String timeZone) {
        this.timeZone = timeZone;
    }

    public final List<WSGUserEvent> getUserEvents() {
        return userEvents;
    }

    public final void setUserEvents(final List<WSGUserEvent> userevents) {
        userEvents = userevents;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(final boolean active) {
        this.active = active;
    }

    public final String getCreatedDate() {
        return createdDate;
    }

    public final void setCreatedDate(final String createdDate) {
        this.createdDate = createdDate;
    }

    public final String getUpdatedDate() {
        return updatedDate;
    }

    public final void setUpdatedDate(final String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public final String getExpiryDate() {
        return expiryDate;
    }

    public final void setExpiryDate(final String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public final String getServerUrl() {
        return serverUrl;
    }

    public final void setServerUrl(final String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public final String getRemarks() {
        return remarks;
    }

    public final void setRemarks(final String remarks) {
        this.remarks = remarks;
    }
}
