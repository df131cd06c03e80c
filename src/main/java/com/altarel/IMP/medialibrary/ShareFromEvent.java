package com.altarel.IMP.medialibrary;

import java.util.Map;

/**
 * this class represents a share from event.
 */
public abstract class ShareFromEvent extends ShareEvent {

    /**
     * These are the share-from counterparts of the item count and the reference. getItemsShared
     * and getSharedRef read them, so base-class callers get the from-side values without checking
     * direction.
     */
    public static final MediaProperty itemsSharedFrom = new MediaProperty("ITEMSSHAREDFROM", 1L);
    public static final MediaProperty sharedFrom = new MediaProperty("SHAREDFROM", 1L);

    public ShareFromEvent() {

    }

    /**
     * creates a share event item from the content values passed in
     *
     * @param values the values used to create the object
     */
    public ShareFromEvent(Map<MediaProperty, Object> values, boolean isNew) {
        super(values, isNew);
    }

    @Override
    public boolean isShareFrom() {
        return true;
    }

    @Override
    public boolean isShareTo() {
        return false;
    }

    @Override
    public long getItemsShared() {
        return getValueForLongProperty(itemsSharedFrom);
    }

    public void setItemsSharedFrom(long itemsSharedFrom) {
        setValueForLongProperty(ShareFromEvent.itemsSharedFrom, itemsSharedFrom);
    }

    @Override
    public long getSharedRef() {
        return getValueForLongProperty(sharedFrom);
    }

    public void setSharedFrom(long shareFrom) {
        setValueForLongProperty(sharedFrom, shareFrom);
    }
}
