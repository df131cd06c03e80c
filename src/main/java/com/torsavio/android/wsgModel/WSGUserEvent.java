/*
 * Holds one user event's identity, result and terms fields. Apart from isAccepted and toString,
 * every member is a setter, so the values are read back only through those two methods. isAccepted
 * derives acceptance from the accepted-status string. toString builds a labelled text dump and
 * reuses one StringBuilder per instance across calls.
 */
package com.torsavio.android.wsgModel;

public class WSGUserEvent {

    private String eventId;

    private String userId;

    private int resultCode;

    private String statusMsg;

    private String type;

    private String tosAcceptedDate;

    private String tosAcceptedVersion;

    private String tosAcceptedStatus;

    private String tosDate;

    private StringBuilder stringBuilder;

    public final void setEventId(final String eventId) {
        this.eventId = eventId;
    }

    public final void setUserId(final String userId) {
        this.userId = userId;
    }

    public final void setResultCode(final int resultCode) {
        this.resultCode = resultCode;
    }

    public final void setStatusMsg(final String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public final void setType(final String type) {
        this.type = type;
    }

    public final void setTosAcceptedDate(final String tosAcceptedDate) {
        this.tosAcceptedDate = tosAcceptedDate;
    }

    public final void setTosAcceptedVersion(final String tosAcceptedVersion) {
        this.tosAcceptedVersion = tosAcceptedVersion;
    }

    public final void setTosAcceptedStatus(final String mTOSAcceptedStatus) {
        this.tosAcceptedStatus = mTOSAcceptedStatus;
    }

    public final boolean isAccepted() {
        // The match is exact and case-sensitive. For example, "true" and "showUpdatedTC" give
        // true, while "TRUE", "false" and null give false.
        return "true".equals(tosAcceptedStatus) || "showUpdatedTC".equals(tosAcceptedStatus);
    }

    public final void setTosDate(final String tosDate) {
        this.tosDate = tosDate;
    }

    @Override
    public String toString() {
        // The builder is created on the first call and kept for later calls.
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder();
        }
        // Clearing the builder first makes each call return only the current values instead of
        // adding to the previous text.
        if (stringBuilder.length() > 0) {
            stringBuilder.delete(0, stringBuilder.length());
        }
        // Fields that were never set are printed as "null"; resultCode prints 0 when unset.
        stringBuilder.append("eventid : ").append(eventId).append(" userid ").append(userId)
                .append(" resultCode : ").append(resultCode).append(" statusMsg : ")
                .append(statusMsg).append(" type : ").append(type)
                .append(" mTOSAcceptedDate : ").append(tosAcceptedDate)
                .append(" mTOSAcceptedVersion : ").append(tosAcceptedVersion)
                .append(" mTOSAcceptedStatus : ").append(tosAcceptedStatus)
                .append(" mTOSDate : ").append(tosDate);
        return stringBuilder.toString();
    }
}
