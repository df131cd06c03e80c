/*
 * Carries three extra values on top of DescriptionItem: an int favorite flag, a picture URI string
 * and a name, each readable through a getter.
 */
package com.bridato.syncdrive.android.model.share;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

public class ContactsDescriptionItem extends DescriptionItem {

    private static final long serialVersionUID = 1442602743649521229L;
    /**
     * These fields are package-private and have no setters, so only code in this package can fill
     * them; the getters return them as stored.
     */
    int isFavorite;
    String pictureUri;
    String name;

    /**
     * @return the isFavorite
     */
    public int getIsFavorite() {
        return isFavorite;
    }

    /**
     * @return the pictureUri
     */
    public String getPictureUri() {
        return pictureUri;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
}
