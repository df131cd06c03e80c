/*
 * Holds the detail fields of a collection (date, element count and label) and sends itself to the
 * collection handler of a DetailDescriptionVisitor. It inherits the item and uid link from
 * DetailDescriptionItem.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.detail;

import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DetailDescriptionVisitor;

import java.util.Date;

public class CollectionDetailDescriptionItem extends DetailDescriptionItem {

    private Date date;

    private int count;

    private String label;

    public CollectionDetailDescriptionItem() {
    }

    /**
     * Returns the same Date reference as the field, or null when none is set; no copy is made.
     */
    public final Date getDate() {
        Date date = null;
        if (this.date != null) {
            date = this.date;
        }
        return date;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    /**
     * @return the count
     */
    public final int getCount() {
        return count;
    }

    /**
     * @param count the count to set
     */
    public final void setCount(int count) {
        this.count = count;
    }

    @Override
    public final void accept(Converter converter, CsDaoOperation operation,
            DetailDescriptionVisitor visitor) {
        visitor.visitCollectionDetail(converter, operation, this);
    }

    /**
     * @param label the label to set
     */
    public final void setLabel(String label) {
        this.label = label;
    }
}
