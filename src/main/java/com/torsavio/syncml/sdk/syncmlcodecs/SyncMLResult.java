package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;

/**
 * The Results answering the server's Get of the device information: the device's data and, as
 * children, one SyncMLDevInfoDatastore a database.
 */
public class SyncMLResult extends SyncMLCommand implements VisitableElement {

    private int msgRef;

    private int cmdRef;

    private String deviceId;

    private String deviceType;

    private String manufacturer;

    private String model;

    private String softwareVersion;

    private String hardwareVersion;

    private boolean utc;

    @Override
    public final String getCommandName() {
        return "Results";
    }

    @Override
    public final void accept(Visitor visitor) throws IOException {
        visitor.visitResult(this);
    }

    public final void addDatastore(SyncMLDevInfoDatastore datastore) {
        addChild(datastore);
    }

    public final int getMsgRef() {
        return msgRef;
    }

    public final void setMsgRef(int msgRef) {
        this.msgRef = msgRef;
    }

    public final void setMsgRef(String msgRef) {
        this.msgRef = Integer.parseInt(msgRef);
    }

    public final int getCmdRef() {
        return cmdRef;
    }

    public final void setCmdRef(int cmdRef) {
        this.cmdRef = cmdRef;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public final String getDeviceType() {
        return deviceType;
    }

    public final void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public final String getManufacturer() {
        return manufacturer;
    }

    public final void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public final String getModel() {
        return model;
    }

    public final void setModel(String model) {
        this.model = model;
    }

    /*
     * The encoder writes getOem(), getFirmwareVersion() and getSoftwareVersion() under the element
     * codes 205, 206 and 207, which the SyncML tables name SwV, DevID and DevTyp: so these give the
     * software version, the device id and the device type.
     */

    public final String getOem() {
        return softwareVersion;
    }

    public final String getFirmwareVersion() {
        return deviceId;
    }

    public final String getSoftwareVersion() {
        return deviceType;
    }

    public final void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public final String getHardwareVersion() {
        return hardwareVersion;
    }

    public final void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public final boolean isUtc() {
        return utc;
    }

    public final void setUtcSupported(boolean utc) {
        this.utc = utc;
    }
}
