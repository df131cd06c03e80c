/*
 * Holds the document's date, and through accept hands itself to the visitor's document callback
 * together with the converter and DAO operation that the caller supplies.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.detail;

import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DetailDescriptionVisitor;

import java.util.Date;

/**
 * Document details: the date it was created.
 */
public class DocumentDetailDescriptionItem extends DetailDescriptionItem {

    /**
     * Null until setDate is called.
     */
    private Date date;

    public DocumentDetailDescriptionItem() {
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
        visitor.visitDocumentDetail(converter, operation, this);
    }
}
