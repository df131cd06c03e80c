/*
 * Holds one datastore entry of device information. It records the fields supported for each
 * content type, the list of content types, and flags for large objects, number-of-changes support
 * and no-truncate. equals and hashCode extend the inherited versions with the content types, the
 * large-object flag, the supported-field table and the number-of-changes flag.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.database.ContentType;

import java.util.Hashtable;
import java.util.List;

public class SyncMLDevInfoDatastore extends SyncMLCommand {

    /**
     * Maps each content type to the fields it supports. A Hashtable rejects null keys and null
     * values, so every content type stored here needs a non-null list.
     */
    private Hashtable<ContentType, List<SupportedField>> supportedFields;

    private boolean supportLargeObjects;

    private List<ContentType> contentTypes;

    private boolean supportNumberOfChanges;

    private boolean noTruncate;

    public final boolean isNoTruncate() {
        return noTruncate;
    }

    public final void setNoTruncate(boolean noTruncate) {
        this.noTruncate = noTruncate;
    }

    @Override
    public final String getCommandName() {
        return "DataStore";
    }

    /**
     * Returns the stored table itself, so changes made by the caller show up in this datastore and
     * in its hash code.
     */
    public final Hashtable<ContentType, List<SupportedField>> getSupportedFields() {
        return supportedFields;
    }

    public final void setSupportedFields(Hashtable<ContentType, List<SupportedField>> supportedFields) {
        this.supportedFields = supportedFields;
    }

    public final boolean isSupportLargeObjects() {
        return supportLargeObjects;
    }

    public final void setSupportLargeObjects(boolean supportLargeObjects) {
        this.supportLargeObjects = supportLargeObjects;
    }

    public final List<ContentType> getContentTypes() {
        return contentTypes;
    }

    /**
     * Keeps the given list reference, so later changes to that list change the equality and
     * hashing of this datastore.
     */
    public final void setContentTypes(List<ContentType> list) {
        this.contentTypes = list;
    }

    public final void setSupportNumberOfChanges(boolean supportNumberOfChanges) {
        this.supportNumberOfChanges = supportNumberOfChanges;
    }

    public final boolean isSupportNumberOfChanges() {
        return this.supportNumberOfChanges;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((contentTypes == null) ? 0 : contentTypes.hashCode());
        result = prime * result + (supportLargeObjects ? 1231 : 1237);
        result = prime * result + ((supportedFields == null) ? 0 : supportedFields.hashCode());
        result = prime * result + (supportNumberOfChanges ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The base comparison already rejects null and any other runtime class, so the cast below
        // cannot fail once it is reached.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        SyncMLDevInfoDatastore other = (SyncMLDevInfoDatastore) obj;

        if (contentTypes == null) {
            if (other.contentTypes != null) {
                return false;
            }
        } else if (!contentTypes.equals(other.contentTypes)) {
            return false;
        }

        if (supportLargeObjects != other.supportLargeObjects) {
            return false;
        }

        if (supportedFields == null) {
            if (other.supportedFields != null) {
                return false;
            }
        } else if (!supportedFields.equals(other.supportedFields)) {
            return false;
        }

        if (supportNumberOfChanges != other.supportNumberOfChanges) {
            return false;
        }

        return true;
    }


    /**
     * The datastore's SourceRef, kept as its source URI.
     */
    public final void setSourceRef(String sourceRef) {
        setSourceUri(sourceRef);
    }
}
