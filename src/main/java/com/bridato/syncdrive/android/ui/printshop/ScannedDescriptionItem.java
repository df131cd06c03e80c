package com.bridato.syncdrive.android.ui.printshop;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

/**
 * One picture the print shop was handed, as the scanner found it: its description, and whether
 * the account already holds it (then it is not uploaded again).
 */
public class ScannedDescriptionItem {

    private DescriptionItem descriptionItem;
    private boolean storedInAccount;

    public final DescriptionItem getDescriptionItem() {
        return descriptionItem;
    }

    public final void setDescriptionItem(DescriptionItem descriptionItem) {
        this.descriptionItem = descriptionItem;
    }

    public final boolean isInCloud() {
        return storedInAccount;
    }

    public final void setStoredInAccount(boolean storedInAccount) {
        this.storedInAccount = storedInAccount;
    }
}
