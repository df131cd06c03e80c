/*
 * Base class for per-item detail data. It links to a DescriptionItem and a uid. Subclasses add
 * their own fields and override accept to call the matching method on a DetailDescriptionVisitor.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.detail;

import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DetailDescriptionVisitor;

public class DetailDescriptionItem {

    /**
     * Protected, so subclasses can read the linked item directly without going through getItem.
     */
    protected DescriptionItem item;

    private String uid;

    public DetailDescriptionItem() {
    }

    public final DescriptionItem getItem() {
        return item;
    }

    public final void setItem(DescriptionItem item) {
        this.item = item;
    }

    /**
     * @return the uid
     */
    public final String getUid() {
        return uid;
    }

    /**
     * @param uid the uid to set
     */
    public final void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Does nothing here, so an instance of this base class is ignored by any visitor. Each
     * subclass overrides it to dispatch to its own visit method.
     */
    public void accept(Converter converter, CsDaoOperation operation,
                       DetailDescriptionVisitor visitor) {
    }
}
