/*
 * Shares media to Twitter through the ShareService flow. Entities Twitter can take directly are
 * uploaded as media in one call; others are uploaded to the cloud device, resolved to a stream URL
 * for the Twitter identity, and posted as a link. Each path ends in the callback given by
 * dispatch(), with null for success or with the error, most of them wrapped by reportError. Local
 * entities fall back to the cloud path when a cloud user is logged in and are marked for retry
 * otherwise.
 */
package com.altarel.IMP.ui.action.share;

import android.app.Activity;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudParticipant;
import com.altarel.IMP.device.twitter.TwitterDevice;
import com.altarel.IMP.device.twitter.TwitterManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class TwitterShare extends ShareService
{
    public static List<CloudParticipant> getTwitterServices()
    {
        // Looks up the first device with flag 4096 and its Twitter identity, and returns one
        // CloudParticipant of type 32 for that external id; a null device or identity throws here.
        // The list is fixed-size and is copied by buildCloudServices with addAll.
        TwitterDevice tDevice = (TwitterDevice) (DeviceManager.getInstance().getFirstDeviceWithFlags(4096));
        User.ExternalIdentity twitterIdentity = tDevice.getUser().findIdentity(User.ExternaIdentityType.Twitter);
        
        return Arrays.asList(new CloudParticipant[] { new CloudParticipant(null, 32, twitterIdentity.getExternalId()), });
    }
    
    public TwitterShare(Activity activity, String title, String description, int shareFlags, ActionManager.ActionCompletionCallback listener, Set<MediaEntity> entities)
    {
        // ShareDispatcher passes its shareType as title and its serviceCode as description.
        super(activity, ShareDispatcher.buildCloudServices(shareFlags), title, description, "Twitter", entities, listener);
    }
    
    // sharing your stuff entry
    @Override
    protected void shareLocal(final MediaEntity entity, HashMap<String, Object> options, final Device.CompletionCallback callback)
    {
        // Uploadable entities go straight to Twitter; otherwise the cloud path is used when a
        // cloud user is logged in, and without login markRetry files the entity for retry without
        // calling callback.
        if (TwitterManager.getInstance().isUploadable(entity))
            uploadMedia(entity, title, callback);
        
        else if (DeviceHelper.isCloudUserLoggedIn())
        {
            shareCloud(entity, options, callback);
        }
        else
        {
            // mark as retry before user login.
            markRetry(entity);
        }
    }
    
    @Override
    protected void shareRemote(final MediaEntity entity, HashMap<String, Object> options, final Device.CompletionCallback callback)
    {
    }
    
    @Override
    protected void shareCloud(final MediaEntity entity, final HashMap<String, Object> options, final Device.CompletionCallback callback)
    {
        if (TwitterManager.getInstance().isUploadable(entity))
            uploadMedia(entity, title, callback);
        
        else
        {
            // The cloud device (flag 8) and the Twitter device (flag 4096) are looked up on each
            // call; the upload passes cloudServices, so the Twitter participant goes along with
            // the item.
            final Device cloudDevice = DeviceManager.getInstance().getFirstDeviceWithFlags(8);
            
            TwitterDevice tDevice = (TwitterDevice) (DeviceManager.getInstance().getFirstDeviceWithFlags(4096));
            
            final User.ExternalIdentity twitterIdentity = tDevice.getUser().findIdentity(User.ExternaIdentityType.Twitter);
            
            ArrayList<Integer> accountFlags = new ArrayList<Integer>();
            accountFlags.add(16);
            
            // upload item to cloud
            cloudDevice.uploadEntity(entity, cloudServices, title, description, options, 8, new Device.UploadCallback()
            {
                @Override
                public void onUploadResult(Device device, HashMap<String, Object> args, Exception e)
                {
                    // Retryable errors reach callback unwrapped, so onEntityDone still sees the
                    // DeviceException and files a retry; other errors go through reportError. With
                    // a null callback the error is only logged.
                    if (e != null)
                    {
                        TagLogger.error("RP-Share", e.getMessage());
                        if (callback != null)
                        {
                            if (isRetryable(e))
                                callback.onComplete(device, e);
                            
                            else
                                reportError(device, e, callback);
                        }
                    }
                    else
                    {
                        
                        // The upload result must carry "cloudId"; a MediaItem copy of the entity's
                        // properties gets it as its persistent id, so the stream URL is fetched
                        // for the uploaded copy.
                        if (args != null && args.containsKey("cloudId"))
                        {
                            String urlString = (String) args.get("cloudId");
                            
                            MediaItem mediaItem = new MediaItem(entity.getAllProperties(), true);
                            mediaItem.setPersistentID(urlString);
                            
                            cloudDevice.fetchStreamUrl(mediaItem, "twitter", twitterIdentity.getExternalId(), new Device.UrlCallback()
                            {
                                @Override
                                public void onUrlResult(URL url, Exception e)
                                {
                                    if (e != null)
                                    {
                                        TagLogger.error("RP-Share", "" + e.getMessage());
                                        if (callback != null)
                                            reportError(cloudDevice, e, callback);
                                    }
                                    else
                                    {
                                        postUrl(url, options, callback, title);
                                    }
                                }
                            });
                        }
                        else
                        {
                            // A missing id ends the entity as a failure through reportError, never
                            // as a retry.
                            TagLogger.error("RP-Share", "NO cloud item id returned, can not resolve URL!");
                            if (callback != null)
                                reportError(device, new Exception("NO cloudItem id returned"), callback);
                            
                        }
                    }
                }
            });
        }
    }
    
    @Override
    public String getServiceName()
    {
        return "Twitter";
    }
    
    /**
     * Last step of the cloud path: posts the stream URL with the title and the options from
     * dispatch (GroupCount and GroupIndex when present); success completes with a null exception,
     * which onEntityDone files as success.
     */
    private void postUrl(URL url, HashMap<String, Object> options, final Device.CompletionCallback callback, String title)
    {
        final TwitterDevice twitterDevice = (TwitterDevice) DeviceManager.getInstance().getFirstDeviceWithFlags(4096);
        
        twitterDevice.shareUrl(url,title,options, new TwitterDevice.ConnectCallback()
        {
            @Override
            public void onFinished(Device device, Exception e)
            {
                if (e != null)
                {
                    TagLogger.error("RP-Share", e.getMessage());
                    if (callback != null)
                    {
                        reportError(twitterDevice, e, callback);
                    }
                }
                else if (callback != null)
                {
                    callback.onComplete(twitterDevice, null);
                }
            }
            
        });
    }
    
    private void uploadMedia(MediaEntity entity, String title, final Device.CompletionCallback callback)
    {
        // A photo is sent as a one-item list; any other entity is treated as a MediaItemGroup and
        // all its items go in one shareMedia call, so the whole entity gets a single outcome.
        List<MediaItem> items = new ArrayList<MediaItem>();
        
        if (entity.isPhoto())
        {
            items.add((MediaItem) entity);
        }
        else
        {
            items = ((MediaItemGroup)entity).getItems();
        }
        
        final TwitterDevice twitterDevice = (TwitterDevice) DeviceManager.getInstance().getFirstDeviceWithFlags(4096);
        
        twitterDevice.shareMedia(items, title, new TwitterDevice.ConnectCallback()
        {
            @Override
            public void onFinished(Device device, Exception e)
            {
                if (e != null)
                {
                    TagLogger.error("RP-Share", e.getMessage());
                    if (callback != null)
                    {
                        reportError(twitterDevice, e, callback);
                    }
                }
                else if (callback != null)
                {
                    callback.onComplete(twitterDevice, null);
                }
            }
            
        });
    }
}
