package com.bridato.syncdrive.android.model.nab.utils;

/**
 * The device's address book as the contacts backup sees it.
 */
public interface NabContactsUtil {

    /** How many contacts the device's address book holds. */
    int getContactCount();
}
