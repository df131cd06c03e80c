package com.altarel.IMP.medialibrary;

import com.altarel.IMP.device.Device;
import com.altarel.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic abstraction for the notification use case based on the response of an query/operation
 * from the media library.
 * 
 */
public final class MediaLibraryNotification<T extends MediaEntity2>
{
    /**
     * These three lists are never null after construction; a null argument becomes an empty list.
     * The caller's list is stored as is, so later changes to it show through the getters.
     */
    private List<T> primaryList;
    private List<T> secondaryList;
    private List<T> tertiaryList;
    
    /**
     * Posts even when the list is empty, unlike notifyAll.
     */
    public static <T extends MediaEntity2> void notifyPrimary(List<T> primaryList,
            Object sender,
            MediaLibrary.OperationToken token)
    {
        (new MediaLibraryNotification<T>(primaryList, null, null)).postChangeNotification(sender, token);
    }
    
    public static <T extends MediaEntity2> void notifySecondary(List<T> secondaryList,
            Object sender,
            MediaLibrary.OperationToken token)
    {
        (new MediaLibraryNotification<T>(null, secondaryList, null)).postChangeNotification(sender, token);
    }
    
    public static <T extends MediaEntity2> void notifyTertiary(List<T> tertiaryList,
            Object sender,
            MediaLibrary.OperationToken token)
    {
        (new MediaLibraryNotification<T>(null, null, tertiaryList)).postChangeNotification(sender, token);
    }
    
    /**
     * Posts only if at least one list is non-null and non-empty. When all are null or empty,
     * nothing is posted and the token is not touched.
     */
    public static <T extends MediaEntity2> void notifyAll(List<T> primaryList, 
            List<T> secondaryList, List<T> tertiaryList, Object sender,
            MediaLibrary.OperationToken token)
    {
        boolean shouldSendNotification = false;
        
        if (primaryList != null && primaryList.size() > 0)
        {
            shouldSendNotification = true;
        }
        
        // Each later check is skipped once a non-empty list has been found.
        if (!shouldSendNotification && secondaryList != null && secondaryList.size() > 0)
        {
            shouldSendNotification = true;
        }
        
        if (!shouldSendNotification && tertiaryList != null && tertiaryList.size() > 0)
        {
            shouldSendNotification = true;
        }
        
        if (shouldSendNotification)
        {
            (new MediaLibraryNotification<T>(primaryList, secondaryList, tertiaryList))
                    .postChangeNotification(sender, token);
        }
    }
    
    /**
     * A single item always goes into the tertiary slot. A null item is still added, and device
     * lookups skip it.
     */
    public static <T extends MediaEntity2> void notifyItem(T changedItem, Object sender,
            MediaLibrary.OperationToken token)
    {
        ArrayList<T> list = new ArrayList<T>(1);
        
        list.add(changedItem);
        
        (new MediaLibraryNotification<T>(null, null, list)).
                postChangeNotification(sender, token);
    }
    
    /**
     * Constructs a notification object carrying the given lists; a null list is
     * replaced by an empty one.
     * @param primaryList
     *      primary list of entities
     * @param secondaryList
     *      secondary list of entities
     * @param tertiaryList
     *      tertiary list of entities
     */
    public MediaLibraryNotification(List<T> primaryList, List<T> secondaryList, List<T> tertiaryList)
    {
        this.primaryList = (primaryList == null) ? new ArrayList<T>() : primaryList;
        this.secondaryList = (secondaryList == null) ? new ArrayList<T>() : secondaryList;
        this.tertiaryList = (tertiaryList == null) ? new ArrayList<T>() : tertiaryList;
    }
    
    /**
     * @return The primary list of entities
     */
    public final List<T> getPrimaryList()
    {
        return this.primaryList;
    }
    
    /**
     * @return The secondary list of entities
     */
    public final List<T> getSecondaryList()
    {
        return this.secondaryList;
    }
    
    /**
     * @return The tertiary list of entities
     */
    public final List<T> getTertiaryList()
    {
        return this.tertiaryList;
    }
    
    /**
     *@return True if the notification includes a media entity with the specified device identifier, false otherwise
     */
    public final boolean containsDeviceId(String deviceId)
    {
        // Lists are checked in the order primary, tertiary, secondary, stopping at the first
        // match.
        return listContainsDeviceId(primaryList, deviceId) ||
               listContainsDeviceId(tertiaryList, deviceId) ||
               listContainsDeviceId(secondaryList, deviceId);
    }
    
    /**
     * @return True if the notification includes a media entity with the specified device, false otherwise
     */
    public final boolean containsDevice(Device device)
    {
        // A null device gives false without any lookup.
        return device == null ? false : containsDeviceId(device.getIdentifier());
    }
    
    /////////////////////PRIVATE
    private void postChangeNotification(Object sender,
                                        MediaLibrary.OperationToken token)
    {
        // Token rules: with no token, post now. If the token is runnable and already has a
        // notification, merge the lists into it and post nothing. If it is runnable with no
        // notification, post now. If it is not runnable, post nothing and drop the lists.
        boolean sendNotification = true;
        
        if (token != null)
        {
            if (token.isRunnable())
            {
                if (token.hasNotification())
                {
                    // Do not send notification; allow the owner of the token to do that when
                    // appropriate.
                    token.addToNotification(this.primaryList, this.secondaryList, this.tertiaryList);
                    sendNotification = false;
                }
            }
            else
            {
                sendNotification = false;
            }
        }
        
        if (sendNotification)
        {
            // Observers get this object, with its three lists, together with the sender.
            NotificationCenter.getInstance().postNotification("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE",
                                                              this, 
                                                              sender);
        }
    }
    
    private boolean listContainsDeviceId(List<T> entities, String deviceIdentifier)
    {
        boolean isFound = false;
        
        for (T e : entities)
        {
            // Entries that are not MediaEntity, including null entries, have no device id here and
            // never match.
            if (!(e instanceof MediaEntity))
            {
                continue;
            }
            
            String entityDeviceId = ((MediaEntity)e).getDeviceID();
            
            // A null entity device id never matches, so containsDeviceId(null) is always false.
            if ((entityDeviceId != null) && entityDeviceId.equals(deviceIdentifier))
            {
                isFound = true;
                break;
            }
        }
        
        return isFound;
    }
}
