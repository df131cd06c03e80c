package com.bridato.syncdrive.android.model.gui.sendview;

/**
 * Enumeration defining the types of sending data to a contact
 */
public enum SendDataType {

    /**
     * Chooses whether data is sent to an email address or a phone number.
     */
    EMAIL, NUMBER;
}
