/*
 * Holds one address-book contact for the send view: names, photo and thumbnail URIs, sort key,
 * labels, phone and email lists, and the one phone number or email address chosen for sending,
 * with a selection flag and a SendDataType. The setters for the chosen number and email normalise
 * their input. getDisplayName builds a name from the first and last names when no display name is
 * held. Lists are stored and returned as given, not copied, so callers share them with this
 * object.
 */
package com.bridato.syncdrive.android.model.gui.sendview;

import android.text.TextUtils;

import java.util.List;

public class ContactData {
    private String  displayName;
    private String firstName;
    private String lastName;
    private String photoUri;
    private String thumbnailUri;
    private String rawName;
    private String  label;
    private String sortKey;
    private int index;

    private List<PhoneData> phoneDataList;

    private List<EmailData> emailDataList;

    private List<String> labels;

    private boolean     favorite;

    /**
     * Local selected contact
     */
    private boolean selected;
    private SendDataType sendDataType;
    private String phoneNumber;
    private String       formattedPhoneNumber;
    private String email;
    private String contactId;

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final String getRawName() {
        return rawName;
    }

    public final String getFormattedPhoneNumber() {
        return formattedPhoneNumber;
    }

    public final String getPhotoUri() {
        return photoUri;
    }

    public final boolean isFavorite() {
        return favorite;
    }

    public final void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public final String getSortKey() {
        return sortKey;
    }

    public final void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public final String getThumbnailUri() {
        return thumbnailUri;
    }

    public final void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }

    /**
     * @return the labels
     */
    public final String[] getLabelsArray() {
        // Returns null, not an empty array, when labels is null or empty, so callers must check
        // for null.
        String[] array = null;
        if ((labels != null) && !labels.isEmpty()) {
            array = new String[labels.size()];
            array = labels.toArray(array);
        }
        return array;
    }

    /**
     * An entry that contains a colon is matched on the trimmed text between its first and second
     * colon, so "Home: Main" matches the label "Main". Any other entry must equal label exactly,
     * with case counting. Returns 0 both for a match at the first entry and when nothing matches
     * or labels is null.
     */
    public final int indexOfLabel(String label) {
        if (labels != null) {
            for (int i = 0; i < labels.size(); i++) {
                if (labels.get(i).contains(":")
                        ? labels.get(i).split(":", -1)[1].trim().equals(label) : labels.get(i).equals(label)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * @return the label used for the contact
     */
    public final String getLabel() {
        return label;
    }

    /**
     * @param label the label to set
     */
    public final void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return the phones
     */
    public final List<PhoneData> getPhoneDataList() {
        // The stored list itself is returned, so a caller's edits change this contact; it is null
        // until a list is set.
        return phoneDataList;
    }

    /**
     * @param phoneDataList the phones to set
     */
    public final void setPhoneDataList(List<PhoneData> phoneDataList) {
        this.phoneDataList = phoneDataList;
    }

    /**
     * @param labels the labels to set
     */
    public final void setLabels(List<String> labels) {
        this.labels = labels;
    }


    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final SendDataType getSendDataType() {
        return sendDataType;
    }

    public final void setSendDataType(SendDataType sendDataType) {
        this.sendDataType = sendDataType;
    }

    /**
     * A held displayName wins. Otherwise the result is built from whichever name parts are neither
     * null nor empty: first "Ada" and last "Lovelace" give "Ada Lovelace", only "Ada" gives "Ada",
     * and neither gives null.
     */
    public final String getDisplayName() {
        if (displayName != null) {
            return displayName;
        } else {
            if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
                return firstName + " " + lastName;
            } else if (!TextUtils.isEmpty(firstName)) {
                return firstName;
            } else if (!TextUtils.isEmpty(lastName)) {
                return lastName;
            } else {
                return null;
            }
        }
    }

    public final String getPhoneNumber() {
        return phoneNumber;
    }

    public final void setPhoneNumber(String phoneNumber) {
        // The value is trimmed and every hyphen is removed, so " 555-123-4567" is stored as
        // "5551234567"; a null argument throws NullPointerException from trim.
        this.phoneNumber = phoneNumber.trim().replaceAll("-", "");
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(String email) {
        this.email = email.trim().toLowerCase();
    }

    public final List<EmailData> getEmailDataList() {
        return emailDataList;
    }

    public final void setEmailDataList(List<EmailData> emailDataList) {
        this.emailDataList = emailDataList;
    }

    public final String getFirstName() {
        return firstName;
    }

    public final void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public final String getLastName() {
        return lastName;
    }

    public final void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /** The contact's id in the address book, sent as the share member's contact guid. */
    public final String getContactId() {
        return contactId;
    }

    public final void setContactId(String contactId) {
        this.contactId = contactId;
    }
}
