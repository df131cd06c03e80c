/*
 * Base for services that share each entity of a set and report one combined result. start() builds
 * the tracking id and logs the batch; dispatch() orders the entities and routes each to the
 * subclass's cloud, remote or local hook. Each outcome comes back through onEntityDone, markRetry
 * or the unknown-location branch. Each of these removes the entity from the pending list, files it
 * as success, retry or failure, and calls the listener once pending is empty. reportError turns
 * errors into ShareException before they reach the callback.
 */
package com.altarel.IMP.ui.action.share;

import android.app.Activity;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.device.cloud.CloudParticipant;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class ShareService
{
    /**
     * Service name plus the shared timestamp; set only by start().
     */
    protected String trackingId;
    
    protected final WeakReference<Activity> activityRef;
    
    protected List<CloudParticipant> cloudServices;
    
    protected String title;
    
    protected String description;
    
    protected String serviceName;
    
    protected ActionManager.ActionCompletionCallback listener;
    
    private Set<MediaEntity> entities;
    
    private List<MediaEntity> successEntities;
    
    private List<MediaEntity> failedEntities;
    
    private List<Exception> errors;
    
    /**
     * Starts as a copy of the whole set and shrinks as outcomes arrive; the listener fires when it
     * reaches zero.
     */
    private List<MediaEntity> pendingEntities;
    
    /**
     * Entities whose error was retryable, or that a hook marked for retry; reported to the
     * listener in its pending slot.
     */
    private List<MediaEntity> retryEntities;
    
    public ShareService(Activity activity, List<CloudParticipant> cloudServices, String title, String description, String service, Set<MediaEntity> set, ActionManager.ActionCompletionCallback listener)
    {
        this.listener = listener;
        activityRef = new WeakReference<Activity>(activity);
        this.entities = set;
        this.successEntities = new ArrayList<MediaEntity>();
        this.retryEntities = new ArrayList<MediaEntity>();
        this.failedEntities = new ArrayList<MediaEntity>();
        this.errors = new ArrayList<Exception>();
        this.pendingEntities = new ArrayList<MediaEntity>();
        this.pendingEntities.addAll(entities);
        
        this.cloudServices = cloudServices;
        this.title = title;
        this.description = description;
        this.serviceName = service;
    }
    
    public abstract String getServiceName();
    
    // start
    public void start(String timestamp)
    {
        // The batch event records the number of cloud participants, so cloudServices must not be
        // null when this runs.
        trackingId = getServiceName() + timestamp;
        
        EventTracker.trackBatchShare(entities, getServiceName(), cloudServices.size(), trackingId);
        EventTracker.getInstance().setTrigger(14);
    }
    
    // final handler for service execute result for share one entity
    private void onEntityDone(MediaEntity entity, Device device, Exception e)
    {
        // always remove the entity from pending list
        pendingEntities.remove(entity);
        
        // A retryable error (see isRetryable) moves the entity to the retry list without recording
        // the error; any other error fails it and keeps the exception.
        if (e != null)
        {
            // depends, retry handling
            if (isRetryable(e))
            {
                retryEntities.add(entity);
            }
            else
            {
                failedEntities.add(entity);
                errors.add(e);
            }
        }
        else
        {
            // success.
            successEntities.add(entity);
        }
        
        // check on completion
        if (listener != null && pendingEntities.size() == 0)
        {
            // Runs on the outcome that empties pending; the lists passed are the fields
            // themselves, holding this service's accumulated results. With a null listener
            // outcomes are still recorded but never reported.
            listener.actionManagerDidCompleteAction(ActionManager.getInstance(), 0, getServiceName(), successEntities, retryEntities, failedEntities, errors);
        }
    }
    
    // sharing your stuff entry
    public void dispatch()
    {
        // partition by remote -> cloud -> local order
        List<MediaEntity> partitionedEntities = partitionEntities(entities);
        
        // GroupIndex counts from 1 in the partitioned order, so with three entities the second
        // gets GroupIndex 2 and GroupCount 3; a single entity gets no group keys at all.
        Integer groupIndex = 1;
        Integer count = entities.size();
        
        // With an empty set the loop never runs and no completion report is made; a hook that
        // completes synchronously can make the listener fire from inside this loop.
        for (final MediaEntity entity : partitionedEntities)
        {
            int type = entity.getDeviceTypeMask();
            HashMap<String, Object> options = null;
            
            if (count > 1)
            {
                options = new HashMap<String, Object>();
                
                options.put("GroupCount", count);
                options.put("GroupIndex", groupIndex);
            }
            // The cloud branch needs both bit 8 and a logged-in cloud user; an entity with bit 8
            // but no login falls through to the remote and local tests. Cloud and local hooks
            // always get a non-null map, while the remote hook may get null.
            if ((type & 8) != 0 && DeviceHelper.isCloudUserLoggedIn())
            {
                if (options == null)
                    options = new HashMap<String, Object>();
                
                shareCloud(entity, options, new Device.CompletionCallback()
                {
                    @Override
                    public void onComplete(Device device, Exception e)
                    {
                        onEntityDone(entity, device, e);
                    }
                });
            }
            else if ((type & 0x200) != 0)
            {
                shareRemote(entity, options, new Device.CompletionCallback()
                {
                    @Override
                    public void onComplete(Device device, Exception e)
                    {
                        onEntityDone(entity, device, e);
                    }
                });
            }
            else if ((type & 0x8003) != 0)
            {
                if (options == null)
                    options = new HashMap<String, Object>();
                
                shareLocal(entity, options, new Device.CompletionCallback()
                {
                    @Override
                    public void onComplete(Device device, Exception e)
                    {
                        onEntityDone(entity, device, e);
                    }
                });
            }
            else
            {
                
                // Entities with none of the handled location bits fail at once, with the same
                // bookkeeping onEntityDone does.
                pendingEntities.remove(entity);
                failedEntities.add(entity);
                errors.add(new Exception("Unknown video location"));
                
                // check on completion
                if (listener != null && pendingEntities.size() == 0)
                {
                    listener.actionManagerDidCompleteAction(ActionManager.getInstance(), 0, getServiceName(), successEntities, retryEntities, failedEntities, errors);
                }
            }
            
            groupIndex++;
        }
    }
    
    protected abstract void shareLocal(MediaEntity entity, HashMap<String, Object> options, Device.CompletionCallback callback);
    
    protected abstract void shareCloud(MediaEntity entity, HashMap<String, Object> options, Device.CompletionCallback callback);
    
    protected abstract void shareRemote(MediaEntity entity, HashMap<String, Object> options, Device.CompletionCallback callback);
    
    // report retry result
    protected final void markRetry(MediaEntity entity)
    {
        // For hooks that end an entity without invoking their callback: it files the entity for
        // retry and runs the same completion check, so the callback must not also be called for
        // that entity.
        pendingEntities.remove(entity);
        retryEntities.add(entity);
        
        // check on completion
        if (listener != null && pendingEntities.size() == 0)
        {
            listener.actionManagerDidCompleteAction(ActionManager.getInstance(), 0, getServiceName(), successEntities, retryEntities, failedEntities, errors);
        }
    }
    
    // report error result
    protected final void reportError(Device device, Exception e, Device.CompletionCallback callback)
    {
        // DeviceException message types 7050700 and 7040500 become ShareException codes 1 and 3,
        // and other errors are wrapped whole; the result is tagged with serviceName and passed to
        // callback, which in dispatch leads to onEntityDone.
        ShareException exception;
        
        // translate error into Share error.
        if (e instanceof ShareException)
        {
            exception = (ShareException) e;
        }
        else if (e instanceof DeviceException)
        {
            DeviceException de = (DeviceException) e;
            
            if (de.getMessageType() == 7050700)
            {
                exception = new ShareException(e.getMessage(), 1);
            }
            else if (de.getMessageType() == 7040500)
            {
                exception = new ShareException(e.getMessage(), 3);
            }
            else
            {
                exception = new ShareException(e);
            }
        }
        else
        {
            exception = new ShareException(e);
        }
        
        exception.setTarget(serviceName);
        callback.onComplete(device, exception);
    }
    
    // check error for retry condition
    protected boolean isRetryable(Exception exception)
    {
        // Only a DeviceException with message type 7 counts; null and every other exception give
        // false.
        if (exception != null && exception instanceof DeviceException)
        {
            DeviceException e = (DeviceException) exception;
            
            if (e.getMessageType() == 7)
                return true;
        }
        
        return false;
    }
    
    protected List<MediaEntity> partitionEntities(Set<MediaEntity> set)
    {
        // Produces remote entities first, then cloud, then local; bit 8 wins over 0x200 here, and
        // anything with neither bit is placed with the local ones, including entities dispatch
        // later fails as unknown location. Only the local group is sorted; the others keep the
        // set's iteration order.
        List<MediaEntity> result = new ArrayList<MediaEntity>();
        
        List<MediaEntity> remoteList = new ArrayList<MediaEntity>();
        List<MediaEntity> cloudList = new ArrayList<MediaEntity>();
        List<MediaEntity> localList = new ArrayList<MediaEntity>();
        
        Iterator<MediaEntity> it = set.iterator();
        
        // partition input set into three target sets
        while (it.hasNext())
        {
            MediaEntity entity = it.next();
            
            if ((entity.getDeviceTypeMask() & 8) != 0)
            {
                cloudList.add(entity);
            }
            else if ((entity.getDeviceTypeMask() & 0x200) != 0)
            {
                remoteList.add(entity);
            }
            else
            {
                localList.add(entity);
            }
        }
        
        // sort by shortest duration (try to make smaller first)
        Collections.sort(localList, new DurationComparator());
        
        // merge as our final result
        result.addAll(remoteList);
        result.addAll(cloudList);
        result.addAll(localList);
        
        return result;
    }
    
    // helper class for mark compare by its playback duration
    private class DurationComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            // Raw Comparator, so both arguments are cast to MediaEntity.
            return compareDuration((MediaEntity) o1, (MediaEntity) o2);
        }
        
        public int compareDuration(MediaEntity lhs, MediaEntity rhs)
        {
            // Non-video entities count as duration 0, so they sort ahead of longer videos; the
            // difference is truncated to int, so 10.5 against 3.0 gives 7 (lhs after), while 2.7
            // against 2.2 gives 0 and the two count as equal.
            double lduration = lhs.isVideo() ? ((MediaItem) lhs).getPlaybackDuration() : 0;
            double rduration = rhs.isVideo() ? ((MediaItem) rhs).getPlaybackDuration() : 0;
            
            return (int) (lduration - rduration);
        }
    };
}
