/*
 * Shares media entities with chosen contacts through the cloud. The constructor turns the share
 * participants into cloud participants and puts them after the cloud services built from the
 * flags, then passes that list, the title, the description and the "Contacts" label to
 * ShareService. A local share first checks cloud login. It then asks the media library whether the
 * entity already exists on the device found with flag 8. A found copy is uploaded through
 * shareCloud; otherwise the entity itself is uploaded through shareToDevice. Both uploads pass
 * retryable errors straight to the callback and send other errors through reportError.
 */
package com.altarel.IMP.ui.action.share;

import android.app.Activity;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudParticipant;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryListener;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.IMP.ui.viewcontroller.SharingUtils;
import com.altarel.util.TagLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ContactsShareAction extends ShareService {

    /**
     * Wraps each participant in a CloudParticipant, keeping input order, and saves each one for
     * the current user as it goes; a null list gives an empty list, not null.
     */
    public static List<CloudParticipant> toCloudParticipants(List<ShareParticipant> participants) {
        List<CloudParticipant> cloudParticipants = new ArrayList<CloudParticipant>();
        if (participants != null) {
            for (ShareParticipant participant : participants) {
                CloudParticipant cloudParticipant = new CloudParticipant(participant);
                cloudParticipants.add(cloudParticipant);
                SharingUtils.saveParticipantForCurrentUser(participant);
            }
        }

        return cloudParticipants;
    }

    /**
     * Builds the cloud services for the given flags, followed by the given participants.
     */
    public static List<CloudParticipant> getParticipants(List<ShareParticipant> participants,
            int flags) {
        // Participants are appended to the list that buildCloudServices returned, so the result
        // holds services first and then contacts.
        List<CloudParticipant> cloudServices = ShareDispatcher.buildCloudServices(flags);
        cloudServices.addAll(toCloudParticipants(participants));
        return cloudServices;
    }

    public ContactsShareAction(Activity activity, List<ShareParticipant> participants, String title,
            String description, int flags, ActionManager.ActionCompletionCallback callback,
            Set<MediaEntity> entities) {
        // getParticipants runs before the super call, since the merged list is a constructor
        // argument.
        super(activity, getParticipants(participants, flags), title, description, "Contacts",
                entities, callback);
    }

    @Override
    protected void shareLocal(MediaEntity item, HashMap<String, Object> params,
            Device.CompletionCallback callback) {
        // Looked up here only so the not-signed-in error can be reported against the cloud device.
        Device cloudDevice = DeviceManager.getInstance().getFirstDeviceWithFlags(8);

        // With no signed-in cloud user nothing is uploaded; with a null callback that failure is
        // not reported at all.
        if ( AccountManager2.isCloudUserLoggedIn()) {
            shareViaCloudItem(item, params, callback);
        } else if (callback != null) {
            reportError(cloudDevice, new Exception("User not signed in to cloud"), callback);
        }
    }

    private void shareViaCloudItem(final MediaEntity entity, HashMap<String, Object> params,
            final Device.CompletionCallback callback) {
        final Device cloudDevice = DeviceManager.getInstance().getFirstDeviceWithFlags(8);
        final HashMap<String, Object> param = params;

        // Matches the entity by global persistent ID on the cloud device, to find out whether a
        // cloud copy already exists.
        MediaQuery mediaQuery = MediaQuery.forGlobalAndDeviceId(entity.getGlobalPersistentID(),
                cloudDevice.getIdentifier());
        MediaLibrary.getInstance().executeQuery(mediaQuery, new MediaQueryListener<MediaEntity>() {
            @Override
            public void mediaLibraryDidFinishQuery(MediaLibrary mediaLibrary,
                    MediaQuery mediaQuery, List<MediaEntity> results, Exception e) {
                // The result arrives asynchronously; a query error is logged and reported against
                // the entity's own device, not the cloud device.
                if (e != null) {
                    TagLogger.error("RP-Share", "" + e.getMessage());
                    if (callback != null) {
                        reportError(entity.getDevice(), e, callback);
                    }
                } else if (results.size() > 0) {
                    // Only the first match is used, and it is cast to MediaItem before upload.
                    MediaItem item = (MediaItem)results.get(0);
                    shareCloud(item, param, callback);
                } else {
                    // No cloud copy was found, so the original entity is uploaded.
                    shareToDevice(entity, param, callback);
                }
            }
        });
    }
    
    /**
     * Uploads the entity through the cloud device when no cloud copy of it was found.
     */
    private void shareToDevice(MediaEntity entity, HashMap<String, Object> params,
            final Device.CompletionCallback callback) {
        final Device cloudDevice = DeviceManager.getInstance().getFirstDeviceWithFlags(8);
        HashMap<String, Object> param = params;
        // Uploads with the inherited cloudServices, title and description, passing 8 as the upload
        // flags; the outcome arrives in onUploadResult.
        cloudDevice.uploadEntity(entity, cloudServices, title, description, param,
                8, new Device.UploadCallback() {
                    @Override
                    public void onUploadResult(Device device, HashMap<String, Object> params,
                            Exception exception) {
                        if (exception == null) {
                            if (callback != null) {
                                callback.onComplete(device, null);
                            }
                        } else if (callback != null) {
                            // Retryable errors go to the callback unchanged; any other error is
                            // routed through reportError with the cloud device.
                            if (isRetryable(exception)){
                                callback.onComplete(device, exception);
                            } else {
                                reportError(cloudDevice, exception, callback);
                            }
                        }
                    }
                });
    }

    @Override
    protected void shareCloud(MediaEntity entity, HashMap<String, Object> params,
            final Device.CompletionCallback callback) {
        final Device cloudDevice = DeviceManager.getInstance().getFirstDeviceWithFlags(8);
        HashMap<String, Object> param = params;
        // Same upload call and result handling as shareToDevice, applied here to the cloud copy
        // found by the query.
        cloudDevice.uploadEntity(entity, cloudServices, title, description, param,
                8, new Device.UploadCallback() {
                    @Override
                    public void onUploadResult(Device device, HashMap<String, Object> params,
                            Exception exception) {
                        if (exception == null) {
                            if (callback != null) {
                                callback.onComplete(device, null);
                            }
                        } else if (callback != null) {
                            if (isRetryable(exception)){
                                callback.onComplete(device, exception);
                            } else {
                                reportError(cloudDevice, exception, callback);
                            }
                        }
                    }
                });
    }

    @Override
    protected void shareRemote(MediaEntity item, HashMap<String, Object> params,
            Device.CompletionCallback callback) {
        // Remote shares only log an error; the callback is never called.
        TagLogger.error("RP-Facebook", "Tried to share via facebook.");
    }

    @Override
    public String getServiceName() {
        // Matches the service label passed to the base constructor.
        return "Contacts";
    }

}
