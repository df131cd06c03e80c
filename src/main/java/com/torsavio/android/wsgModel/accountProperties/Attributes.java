/*
 * Wraps a mode string: isAccepted is true for "true" or "showUpdatedTC", isShowUpdatedTc only for
 * "showUpdatedTC", and a null mode gives false for both.
 */
package com.torsavio.android.wsgModel.accountProperties;

public class Attributes {

    public String label;

    private String mode;

    public final boolean isAccepted() {
        return "true".equals(mode) || "showUpdatedTC".equals(mode);
    }

    public final void setMode(final String mode) {
        this.mode = mode;
    }

    public final boolean isShowUpdatedTc() {
        return "showUpdatedTC".equals(mode);
    }
}
