package com.bridato.syncdrive.android.model.gui.description.dto.detail;

import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DetailDescriptionVisitor;

import java.util.Date;

/**
 * Details of a file of a kind the app does not show: the date it was created.
 */
public class NotSupportedDetailDescriptionItem extends DetailDescriptionItem {

    private Date date;

    public NotSupportedDetailDescriptionItem() {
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
        visitor.visitNotSupportedDetail(converter, operation, this);
    }
}
