/*
 * Serializable holder for three strings (version, handset configuration and carriers) with plain
 * getters and setters and no parsing or defaults, so each value reads null until set.
 */
package com.bridato.syncdrive.android.model.datalayer.api.sng.resp;

import java.io.Serializable;

public class SncConfig implements Serializable {

    private String mVersion;

    private String mHandsetConfig;

    private String mCarriers;

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    public String getHandsetConfig() {
        return mHandsetConfig;
    }

    public void setHandsetConfig(String handsetConfig) {
        this.mHandsetConfig = handsetConfig;
    }

    public String getCarriers() {
        return mCarriers;
    }

    public void setCarriers(String carriers) {
        this.mCarriers = carriers;
    }
}
