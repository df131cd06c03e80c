/*
 * Holds the detail fields of a movie: date, modified date, director, summary and a content
 * permission. It routes itself to the visitor's movie detail handler, with the uid and item link
 * inherited from DetailDescriptionItem.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.detail;

import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.gui.description.dto.ContentPermission;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DetailDescriptionVisitor;

import java.util.Date;

public class MovieDetailDescriptionItem extends DetailDescriptionItem {

    /**
     * Kept apart from modifiedDate; each date has its own getter and setter.
     */
    private Date date;

    private Date modifiedDate;

    private String director;

    private String summary;

    /**
     * Starts as a fresh ContentPermission, so it is non-null until setPermission replaces it, and
     * that method accepts null.
     */
    private ContentPermission permission = new ContentPermission();

    public MovieDetailDescriptionItem() {
    }

    public final Date getDate() {
        return date;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    public final Date getModifiedDate() {
        return modifiedDate;
    }

    public final void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public final String getDirector() {
        return director;
    }

    public final void setDirector(String director) {
        this.director = director;
    }

    @Override
    public final void accept(Converter converter, CsDaoOperation operation,
            DetailDescriptionVisitor visitor) {
        visitor.visitMovieDetail(converter, operation, this);
    }

    public final String getSummary() {
        return summary;
    }

    public final void setSummary(String summary) {
        this.summary = summary;
    }

    public final void setPermission(ContentPermission permission) {
        this.permission = permission;
    }
}
