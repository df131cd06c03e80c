/*
 * Holds the detail fields of a picture: caption, location, date and modified date. It routes
 * itself to the picture handler of a DetailDescriptionVisitor. The uid and item link are inherited
 * from DetailDescriptionItem.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.detail;

import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DetailDescriptionVisitor;

import java.util.Date;

public class PictureDetailDescriptionItem extends DetailDescriptionItem {

    private String caption;

    private String location;

    /**
     * Null until set; the getter returns the stored reference without making a copy.
     */
    private Date date;

    /**
     * Set separately from date, so the two values may differ.
     */
    private Date modifiedDate;

    public PictureDetailDescriptionItem() {
    }

    /**
     * @return the caption
     */
    public final String getCaption() {
        return caption;
    }

    /**
     * @param caption the caption to set
     */
    public final void setCaption(String caption) {
        this.caption = caption;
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
        visitor.visitPictureDetail(converter, operation, this);
    }

    public final String getLocation() {
        return location;
    }

    public final void setLocation(String location) {
        this.location = location;
    }

    public final Date getModifiedDate() {
        return modifiedDate;
    }

    public final void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
}
