package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;

/**
 * A Status: the message and command it answers, that command's name, target and source, the
 * status code (its Data) and, when the server asks for credentials, a challenge.
 */
public class SyncMLStatus extends SyncMLCommand implements VisitableElement {

    private int msgRef;

    private int cmdRef;

    private String cmd;

    private String targetRef;

    private String sourceRef;

    private String data;

    private SyncMLChal challenge;

    @Override
    public String getCommandName() {
        return "Status";
    }

    @Override
    public final void accept(Visitor visitor) throws IOException {
        visitor.visitStatus(this);
    }

    public final String getMsgRef() {
        return Integer.toString(msgRef);
    }

    public final void setMsgRef(int msgRef) {
        this.msgRef = msgRef;
    }

    public final String getCmdRef() {
        return Integer.toString(cmdRef);
    }

    public final int getCommandRef() {
        return cmdRef;
    }

    public final void setCommandRef(int cmdRef) {
        this.cmdRef = cmdRef;
    }

    public final void setCmdRef(int cmdRef) {
        this.cmdRef = cmdRef;
    }

    public final void setCmdId(int cmdId) {
        setCommandId(cmdId);
    }

    public final String getCmd() {
        return cmd;
    }

    public final String getCommand() {
        return cmd;
    }

    public final void setCommand(String cmd) {
        this.cmd = cmd;
    }

    public final void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public final String getTargetRef() {
        return targetRef;
    }

    public final void setTargetRef(String targetRef) {
        this.targetRef = targetRef;
    }

    public final String getSourceRef() {
        return sourceRef;
    }

    /**
     * The source the answered command named; it is also the status's source URI, by which the
     * session finds the database an Alert's status is for.
     */
    public final void setSourceRef(String sourceRef) {
        this.sourceRef = sourceRef;
        setSourceUri(sourceRef);
    }

    public final String getData() {
        return data;
    }

    public final void setData(String data) {
        this.data = data;
    }

    /**
     * The status code, which a Status carries as its Data.
     */
    public final String getCode() {
        return data;
    }

    public final String getStatusCode() {
        return data;
    }

    public final SyncMLChal getCred() {
        return challenge;
    }

    public final void setChallenge(SyncMLChal challenge) {
        this.challenge = challenge;
    }
}
