/*
 * Holds the SyncHdr values of one SyncML message: protocol and DTD versions, session and message
 * ids, credentials, response URI and the Meta values. Target and source are not stored here but
 * read from the inherited URIs through getTarget and getSource. The message id is kept as an int
 * but handed out as text, and the maximum message size is taken as an int but stored as text,
 * while the other Meta values stay text both ways.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * The SyncHdr. Its target and source are the inherited URIs; the meta values are kept as text.
 */
public class SyncMLHeader extends SyncMLCommand {

    private String verProto;

    private String verDtd;

    private String sessionId;

    /**
     * Left at 0 until setMsgId is called, so getMsgId then yields "0".
     */
    private int msgId;

    private String sourceName;

    private String respUri;

    private SyncMLCred cred;

    /**
     * Stored as text so that getMeta can test it for null like the other Meta values;
     * setMaxMsgSize(10000), for example, stores "10000".
     */
    private String maxMsgSize;

    private String maxObjSize;

    private String metaVersion;

    private String emi;

    @Override
    public final String getCommandName() {
        return "SyncHdr";
    }

    public final String getVerProto() {
        return verProto;
    }

    public final void setVerProto(String verProto) {
        this.verProto = verProto;
    }

    public final String getVerDtd() {
        return verDtd;
    }

    public final void setVerDtd(String verDtd) {
        this.verDtd = verDtd;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * The message number as written in MsgID.
     */
    public final String getMsgId() {
        return Integer.toString(msgId);
    }

    public final void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    /**
     * The header keeps no source of its own; this reads the URI held by the inherited command
     * state.
     */
    public final String getSource() {
        return getSourceUri();
    }

    public final String getTarget() {
        return getTargetUri();
    }

    public final String getSourceName() {
        return sourceName;
    }

    public final void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public final String getRespUri() {
        return respUri;
    }

    public final void setRespUri(String respUri) {
        this.respUri = respUri;
    }

    public final SyncMLCred getCred() {
        return cred;
    }

    public final void setCred(SyncMLCred cred) {
        this.cred = cred;
    }

    public final String getMaxMsgSize() {
        return maxMsgSize;
    }

    public final void setMaxMsgSize(int maxMsgSize) {
        this.maxMsgSize = Integer.toString(maxMsgSize);
    }

    public final String getMaxObjSize() {
        return maxObjSize;
    }

    public final void setMaxObjSize(String maxObjSize) {
        this.maxObjSize = maxObjSize;
    }

    /**
     * The meta version written in the header's Meta.
     */
    public final String getMetaVersion() {
        return metaVersion;
    }

    public final void setMetaVersion(String metaVersion) {
        this.metaVersion = metaVersion;
    }

    /**
     * The header's Meta, present when it carries any value.
     */
    public final String getMeta() {
        // Returns null only when version, both sizes and emi are all unset, so a header with none
        // of them writes no Meta; any one of them set makes the result non-null.
        return metaVersion != null || maxMsgSize != null || maxObjSize != null || emi != null
                ? (metaVersion + maxMsgSize + maxObjSize + emi) : null;
    }

    public final String getEmi() {
        return emi;
    }

    public final void setEmi(String emi) {
        this.emi = emi;
    }
}
