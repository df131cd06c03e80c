package com.bridato.syncdrive.android.model.gui.sendview;

/**
 * One email address of a contact in the send view (ContactData keeps a list of them).
 */
public class EmailData {
}
