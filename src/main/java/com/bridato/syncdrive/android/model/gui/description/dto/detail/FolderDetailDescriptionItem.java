/*
 * Holds the detail fields of a folder (date and element count) and routes itself to the visitor's
 * folder detail handler. The uid and item link come from DetailDescriptionItem.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.detail;

import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DetailDescriptionVisitor;

import java.util.Date;

public class FolderDetailDescriptionItem extends DetailDescriptionItem {

    private Date date;

    /**
     * Defaults to zero until setCount is called.
     */
    private int count;

    public FolderDetailDescriptionItem() {
    }

    public final Date getDate() {
        return date;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    @Override
    public final void accept(Converter converter, CsDaoOperation operation,
            DetailDescriptionVisitor visitor) {
        visitor.visitFolderDetail(converter, operation, this);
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

}
