package com.bridato.syncdrive.android.model.gui.sendview;

/**
 * One phone number of a contact in the send view (ContactData keeps a list of them).
 */
public class PhoneData {
}
