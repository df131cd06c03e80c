/*
 * A share made by the local user to someone else: it answers the direction queries for that case
 * and reads its item count and shared reference from its own long properties.
 */
package com.altarel.IMP.medialibrary;

/**
 * this class represents a share to event.
 */
public abstract class ShareToEvent extends ShareEvent {

    public static final MediaProperty itemsSharedTo = new MediaProperty("ITEMSHAREDTO", 1L);
    public static final MediaProperty sharedTo = new MediaProperty("SHAREDTO", 1L);
    /**
     * Refers to the same property object as the inherited shareDate, so sorting on it uses the
     * value that setShareDate writes.
     */
    public static final MediaProperty SORT_PROPERTY = shareDate;

    public ShareToEvent() {

    }

    @Override
    public boolean isShareFrom() {
        return false;
    }

    @Override
    public boolean isShareTo() {
        return true;
    }

    @Override
    public long getItemsShared() {
        return getValueForLongProperty(itemsSharedTo);
    }

    public void setItemsSharedTo(long itemsSharedTo) {
        setValueForLongProperty(ShareToEvent.itemsSharedTo, itemsSharedTo);
    }

    @Override
    public long getSharedRef() {
        return getValueForLongProperty(sharedTo);
    }

    public void setSharedTo(long shareTo) {
        setValueForLongProperty(sharedTo, shareTo);
    }
}
