/*
 * Models a SyncML Item element: its data bytes, size, more-data and last flags, content type,
 * parent URIs, and a settable element name that defaults to "Item". The local id comes from the
 * inherited target and source URIs. The content type and parent URI live in the item's own fields.
 * equals and hashCode extend the inherited versions with every field the item declares.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.utils.ArrayTools;

public class SyncMLItem extends SyncMLCommand {

    private int size;

    private boolean moreData;

    /**
     * Separate from the inherited sourceUri, so setSourceUri and setContentType store different
     * values.
     */
    private String sourceUri2;

    /**
     * This own field shadows the inherited private targetUri. setTargetUri and setParentUri write
     * different fields.
     */
    private String targetUri;

    private String sourceParent;

    private String targetParent;

    private boolean last;

    /**
     * Set to "Item" in the constructor. Unlike the fixed names of the other commands, it can be
     * changed, and it takes part in equals and hashCode.
     */
    private String commandName;

    /**
     * getData and getBinaryData both return this same array reference. setData stores the caller's
     * array without copying, so later writes to that array change the item.
     */
    private byte[] data;

    public SyncMLItem() {
        super();
        this.commandName = "Item";
    }

    public final int getSize() {
        return size;
    }

    public final void setSize(int size) {
        this.size = size;
    }

    public final boolean isMoreData() {
        return moreData;
    }

    public final void setMoreData(boolean moreData) {
        this.moreData = moreData;
    }

    public final String getContentType() {
        return sourceUri2;
    }

    public final void setContentType(String contentType) {
        this.sourceUri2 = contentType;
    }

    public final String getParentUri() {
        return targetUri;
    }

    public final void setParentUri(String parentUri) {
        this.targetUri = parentUri;
    }

    public final String getTargetParent() {
        return targetParent;
    }

    public final void setTargetParent(String targetParent) {
        this.targetParent = targetParent;
    }

    /**
     * The local id of the item: the target the server names (Replace, Delete), else its source.
     */
    public final String getLuid() {
        // Example: target "7" and source "abc" give "7". With no target the result is "abc", and
        // with neither it is null. A parent URI set through setParentUri is never consulted here.
        return getTargetUri() != null ? getTargetUri() : getSourceUri();
    }

    public final byte[] getBinaryData() {
        return data;
    }

    public final String getSourceParent() {
        return sourceParent;
    }

    public final void setSourceParent(String sourceParent) {
        this.sourceParent = sourceParent;
    }

    /**
     * Get value of last.
     *
     * @return last
     */
    public final boolean isLast() {
        return this.last;
    }

    /**
     * Set last.
     *
     * @param last
     *            the last to set
     */
    public final void setLast(boolean last) {
        this.last = last;
    }

    @Override
    public final String getCommandName() {
        return commandName;
    }
    
    public final void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public final byte[] getData() {
        return data;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }
    
    /**
     * Every field is mutable, so an item must not change while it serves as a hash key.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Data hashing and data comparison both go through ArrayTools, so these two methods must
        // change together.
        result = prime * result + ArrayTools.arrayHashCode(data);
        result = prime * result + (last ? 1231 : 1237);
        result = prime * result + (moreData ? 1231 : 1237);
        result = prime * result + ((commandName == null) ? 0 : commandName.hashCode());
        // This is the item's own targetUri field. The inherited one is already covered by
        // super.hashCode.
        result = prime * result + ((targetUri == null) ? 0 : targetUri.hashCode());
        result = prime * result + ((sourceParent == null) ? 0 : sourceParent.hashCode());
        result = prime * result + ((targetParent == null) ? 0 : targetParent.hashCode());
        result = prime * result + size;
        // The content type enters the hash here, while the inherited sourceUri is covered by
        // super.hashCode.
        result = prime * result + ((sourceUri2 == null) ? 0 : sourceUri2.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The base comparison rejects null and any other runtime class, so the cast below cannot
        // fail.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SyncMLItem other = (SyncMLItem) obj;
        // Fields are compared over the same set that hashCode uses, so a field added to one method
        // must be added to the other.
        if (!ArrayTools.arraysEqual(data, other.data)) {
            return false;
        }
        if (last != other.last) {
            return false;
        }
        if (moreData != other.moreData) {
            return false;
        }
        if (commandName == null) {
            if (other.commandName != null) {
                return false;
            }
        } else if (!commandName.equals(other.commandName)) {
            return false;
        }
        if (targetUri == null) {
            if (other.targetUri != null) {
                return false;
            }
        } else if (!targetUri.equals(other.targetUri)) {
            return false;
        }
        if (sourceParent == null) {
            if (other.sourceParent != null) {
                return false;
            }
        } else if (!sourceParent.equals(other.sourceParent)) {
            return false;
        }
        if (targetParent == null) {
            if (other.targetParent != null) {
                return false;
            }
        } else if (!targetParent.equals(other.targetParent)) {
            return false;
        }
        if (size != other.size) {
            return false;
        }
        if (sourceUri2 == null) {
            if (other.sourceUri2 != null) {
                return false;
            }
        } else if (!sourceUri2.equals(other.sourceUri2)) {
            return false;
        }
        return true;
    }
    
}
