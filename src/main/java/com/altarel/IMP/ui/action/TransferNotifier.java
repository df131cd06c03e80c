/*
 * Tracks groups of media transfers started by one action and, once every transfer in a group has
 * finished, shows one toast or alert dialog summing up that group. track stores each group as a
 * map from item-and-device keys to state strings, plus a "transferType" entry. The singleton
 * observes "transfer.state.change" notifications and writes each new state into every group
 * holding that transfer's key. When the last group it touched has no "pending" entry left, it
 * removes that group and reports. A retry in a failure dialog requeues the failed transfers, sets
 * their entries back to "pending" and adds the group back.
 */
package com.altarel.IMP.ui.action;

import android.content.res.Resources;

import com.altarel.IMP.analytics.AnalyticsTracker;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.AppSandboxDevice;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.application.ToastNotifier;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.Connectivity;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Coordinates download, upload, and sendto transfers to display the single alert dialog for all concurrent transfers.
 */
public class TransferNotifier implements NotificationObserver
{
    /**
     * Created lazily; its constructor registers it with NotificationCenter, so state changes are
     * only observed after the first getInstance call.
     */
    private static TransferNotifier instance = null;
    /**
     * Each map has one entry per tracked item, keyed by keyFor, whose value is "pending",
     * "completed", "failed" or "canceled". It also has the metadata key "transferType" and, for
     * collection downloads, "collectionName" and "collectionDevice". Several groups may hold the
     * same key.
     */
    private List<HashMap<String, String>> pendingGroups;
    
    /**
     * The title and media type of the most recently completed transfer and the title of the most
     * recently failed one, shared by all groups, so they may come from a transfer of a different
     * group than the one being reported.
     */
    private String completedTitle;
    private int completedKind;
    private String failedTitle;
       
    public static TransferNotifier getInstance()
    {
        if (instance == null)
        {
            instance = new TransferNotifier();
        }
        
        return instance;
    }
    
    public static void releaseInstance()
    {
        if (instance != null)
        {
            try
            {
                // Any exception from release is swallowed, so callers never see one.
                instance.release();
            }
            catch (Exception e)
            {
              
            }
        }
    }
    
    public void release() throws IOException
    {
        // Only the static reference is cleared; the next getInstance builds a new notifier with an
        // empty group list and registers it again.
        instance = null;
    }
    
    private TransferNotifier()
    {
        pendingGroups = new ArrayList<HashMap<String, String>>();
        NotificationCenter.getInstance().addObserver(this, "transfer.state.change");
    }
    
    /**
     * Informs TransferNotifier that a group of transfers has been started. At any time there could be zero or more groups 
     * in progress. A group is a collection of transfers that were initiated with the same action.   
     */
    public void track(Set<MediaEntity> mediaEntities, String deviceId)
    {
        // Tracking the same entities twice creates two groups, and one notification then updates
        // both of them.
        HashMap<String, String> group = buildGroup(mediaEntities, deviceId);
        pendingGroups.add(group);
    }
    
    /**
     * Retrieves the list of ongoing collection transfers
     */
    public List<Transfer> transfersFor(String collection)
    {
        // Finds the first collection-download group for the named collection and returns those
        // transfers of its collection device whose keys appear in that group; with no such group
        // the result is empty.
        ArrayList<Transfer> results = new ArrayList<Transfer>();
        
        HashMap<String, String> group = null;
        
        Iterator<HashMap<String, String>> iterator = pendingGroups.iterator();
        
        while(iterator.hasNext())
        {
            group = iterator.next();
            // The type is compared by reference; a value stored from the literal
            // "collectionDownload" matches because Java interns string literals.
            if(group.get("transferType") == "collectionDownload" && collection.equals(group.get("collectionName")))
            {
                break;
            }
            group = null;
        }
   
        if(group != null)
        {
            // The collection device id is used both to fetch the transfers and to rebuild their
            // keys, so the keys match the group's keys only if the group was built with that same
            // id.
            String deviceId = group.get("collectionDevice");
            List<Transfer> transfers = TransferManager.getInstance().findTransfersForDevice(deviceId);
            
            for (Transfer transfer : transfers)
            {
                String key = keyFor(transfer.getMediaItem(), deviceId);
                
                if(group.containsKey(key))
                {
                    results.add(transfer);
                }
            }
        }
        
        return results;
    }

    /**
     * Removes the pending group of the given collection download.
     */
    public void removeCollection(String collection)
    {
        HashMap<String, String> group = null;
        Iterator<HashMap<String, String>> iterator = pendingGroups.iterator();

        while(iterator.hasNext())
        {
            group = iterator.next();
            if(group.get("transferType") == "collectionDownload" && collection.equals(group.get("collectionName")))
            {
                // Breaks right after the removal because advancing the iterator after a direct
                // list removal would throw ConcurrentModificationException; only the first
                // matching group is removed.
                pendingGroups.remove(group);
                break;
            }
        }
    }
    
    // Composes a tracking key specific to the combination of a given media item and device
    private static String keyFor(MediaEntity mediaEntity, String deviceId)
    {
        // Example: global ID 42 and device id "cloud1" give "42_cloud1", so the same item tracked
        // on two devices gets two keys.
        return mediaEntity.getGlobalPersistentID() + "_" + deviceId;
    }
    
    // Composes a tracking key specific to the combination of a given transfer
    public static String keyFor(Transfer transfer)
    {
        // Uses the source device id, as onTransferStateChanged does, so this key equals a group
        // key only when track was given that same source device id.
        return keyFor(transfer.getMediaItem(), transfer.getSourceDeviceId());
    }
    
    private HashMap<String, String> buildGroup(Set<MediaEntity> items, String deviceId)
    {
        HashMap<String, String> result = new HashMap<String, String>();

        // Duplicate entities collapse to one key and every item starts as "pending", so a group of
        // n distinct items has n + 1 entries.
        for (MediaEntity item : items)
        {
            String key = keyFor(item, deviceId);
            result.put(key, "pending");
        }

        Device device = DeviceManager.getInstance().getDeviceByName(deviceId);
        String action = null;
        // The type depends on the device class. A cloud device gives "upload" when bit 8 of its
        // type is set and "sendTo" otherwise, and local and sandbox devices give "download". A
        // device that isn't found or is of another class leaves transferType null, which matches
        // none of the type checks when the group finishes.
        if (device instanceof CloudDevice)
        {
            action = ((device.getType() & 8) != 0) ? "upload" : "sendTo";
        }
        else if (device instanceof LocalDevice)
        {
            action = "download"; // always downloading from localdevice
        }
        else if (device instanceof AppSandboxDevice)
        {
            action = "download"; // always downloading from AppSandboxDevice
        }
        
        result.put("transferType", action);
        
        return result;
    }
    
    @Override
    public void handleNotification(String name, Object arg, Object data)
    {
        if (name.equals("transfer.state.change"))
        {
            // The notification data must be a Transfer, otherwise the cast throws
            // ClassCastException.
            Transfer transfer = (Transfer)data;
            
            onTransferStateChanged(transfer);
            
            // Runs after the group bookkeeping, only for completed transfers whose source device
            // type is 8.
            if(transfer.getState() == 4 &&
               	transfer.getSourceDeviceType() == 8)
            {
                markFirstUpload(transfer.getMediaItem());
            }
        }
    }
    
    private void onTransferStateChanged(Transfer transfer)
    {
        // Built from the source device id so it equals the keys that track made for this transfer
        // and device.
        String key = keyFor(transfer.getMediaItem(), transfer.getSourceDeviceId());
        // For states other than 4, 5 and 6 the value stays null and no group changes.
        String value = null;
        
        // transfer states: 4 = completed, 6 = failed, 5 = canceled
        if (transfer.getState() == 4)
        {
            MediaItem mediaItem = transfer.getMediaItem();
            // Remembered for naming a single completed item and for the media-type checks made
            // when the group is reported.
            completedTitle = mediaItem.getAugmentedTitle();
            completedKind = mediaItem.getMediaType();
            value = "completed";
        }
        else if (transfer.getState() == 6)
        {
            failedTitle = transfer.getMediaItem().getAugmentedTitle();
            value = "failed";
        }
        else if (transfer.getState() == 5)
        {
            value = "canceled";
        }

        if (value != null)
        {
            HashMap<String, String> stateGroup = null;
            
            // Every group containing the key gets the new state, but only the last one visited is
            // kept in stateGroup and checked for completion. Earlier matches are updated silently
            // until a later notification lands on them last.
            Iterator<HashMap<String, String>> iterator = this.pendingGroups.iterator();
            while(iterator.hasNext())
            {
                HashMap<String, String> group = iterator.next();
                String groupValue = group.get(key);
                if(groupValue != null)
                {
                    group.put(key, value);
                    stateGroup = group;
                }
            }
            
            // In case this is the last transfer in any one given group, count the final tally, create and
            // display the toast or dialog message, and finally remove the group from the loading queue
            if(stateGroup != null)
            {
                String title = null;
                String message = null;
                // The number of item entries is the group size minus its metadata keys: three for
                // collection groups and one otherwise. Example: a download of 3 photos has 4
                // entries, so count is 3.
                int count = stateGroup.containsKey("collectionName") ? stateGroup.size() - 3 : stateGroup.size() - 1;
                
                Iterator<String> keyIterator = stateGroup.keySet().iterator();
                int pendingCount = 0;
                while(keyIterator.hasNext())
                {
                    key = keyIterator.next();
                    String groupValue = stateGroup.get(key);
                    if("pending".equals(groupValue))
                    {
                        pendingCount++;
                    }
                }
                
                // No more transfers to complete
                if(pendingCount == 0)
                {
                    // The group is removed before reporting, so a retry below can add the same map
                    // back without duplicating it. Until then, later notifications for these keys
                    // no longer reach it.
                    pendingGroups.remove(stateGroup);

                    int numFailed = 0;
                    int numCompleted = 0;
                    int numCanceled = 0;

                    keyIterator = stateGroup.keySet().iterator();
                    while(keyIterator.hasNext())
                    {
                        key = keyIterator.next();
                        String groupValue = stateGroup.get(key);
                        if("failed".equals(groupValue))
                        {
                            numFailed++;
                        }
                        if("completed".equals(groupValue))
                        {
                            numCompleted++;
                        }
                        if("canceled".equals(groupValue))
                        {
                            numCanceled++;
                        }
                    }
                    
                    Resources res = AppContext.getInstance().getResources();
                    
                    // kind stays 0 unless the next branch picks the last completed item. Example:
                    // 5 downloads end with 4 completed and 1 failed, so count is 5, numCompleted
                    // is 4, title stays null and kind 0. The photo check then does not return
                    // early, and the failure branch runs.
                    int kind = 0;                    
                    // Handle the toast of the full name and type 
                    if(count == 1 || (numCompleted == 1 && numFailed == 0))
                    {
                        title = completedTitle;
                        kind = completedKind;
                    }

                    // We do not show messages for photos downloaded
                    if(stateGroup.get("transferType") == "download" && (kind & 0xFF) != 0)
                    {
                        return;
                    }
                    
                    if(stateGroup.get("transferType") == "collectionDownload")
                    {
                        String typeText;
                                                
                        // Example: a collection of 4 items ends with 3 completed and 1 canceled,
                        // which gives the plural downloaded text with 3; if nothing completed,
                        // message is left null.
                        if(numFailed == 0 && numCanceled == 0)
                        {
                            // Every transfer of the collection completed
                            String albumName = stateGroup.get("collectionName");
                            message = String.format(res.getString(R.string.transfermanager_albumdownloaded), albumName);
                        }
                        else
                        {
                            // Only part of the collection was downloaded
                            if(numCompleted > 0)
                            {
                                if(numCompleted == 1)
                                {
                                    // kind is the last completed item's type only when the title
                                    // branch ran; otherwise it is 0 and the photo text is chosen.
                                    if((kind & 0xFF00) != 0)
                                    {
                                        typeText = res.getString(R.string.transfermanager_one_video);
                                    }
                                    else
                                    {
                                        typeText = res.getString(R.string.transfermanager_one_photo);
                                    }
                                    
                                    message = String.format(res.getString(R.string.transfermanager_videodownloaded), typeText);
                                }
                                else
                                {
                                    message = String.format(res.getString(R.string.transfermanager_videosdownloaded), numCompleted);
                                }
                            }
                        }
                    
                        // While ToastNotifier is suspended the collection summary is dropped; this
                        // case has no dialog.
                        if(!ToastNotifier.getInstance().isSuspended())
                        {
                            ToastNotifier.getInstance().showToast(message);
                        }
                    }
                    // Some transfers failed: report them and offer a retry
                    else if(numFailed > 0)
                    {
                        List<Transfer> transfers;
                        
                        if(stateGroup.get("transferType") == "download")
                        {
                            String movieName = failedTitle;
                            
                            if(numFailed == 1)
                            {
                                message = String.format(res.getString(R.string.transfermanager_error_videodownloaded), movieName);
                            }
                            else
                            {
                                message = String.format(res.getString(R.string.transfermanager_error_videosdownloaded), numFailed);
                            }

                            // On a mobile connection a second line is added that suggests Wi-Fi,
                            // with the action's name filled in.
                            if (Connectivity.isMobileConnected(AppContext.getInstance().getApplicationContext()))
                            {
                                message += ("\n" + String.format(res.getString(R.string.transfermanager_try_wifi), res.getString(R.string.transfermanager_download)));
                            }
                            
                            // While toasts are suspended no dialog is shown; the failed transfers
                            // are only unregistered from TransferManager and are not retried.
                            if(ToastNotifier.getInstance().isSuspended())
                            {
                                ToastNotifier.getInstance().isNotifyEnabled();
                                
                                transfers = failedTransfers(stateGroup);
                                Iterator<Transfer> transferIterator = transfers.iterator();
                                while (transferIterator.hasNext())
                                {
                                    transfer = transferIterator.next();
                                    TransferManager.getInstance().unregisterTransfer(transfer);
                                }               
                            }
                            else
                            {
                                // Copied into final locals so the anonymous handler can capture
                                // them; groups is the same live list as pendingGroups.
                                final List<HashMap<String, String>> groups = pendingGroups;
                                final HashMap<String, String> group = stateGroup;
                                final List<Transfer> failedTransfers = failedTransfers(group);
                                
                                // The lookup can come back empty even when numFailed is above 0,
                                // if TransferManager has no transfer for those keys; then a dialog
                                // with only a cancel button is shown.
                                if (!failedTransfers.isEmpty())
                                {
                                    AlertDialogController.showTwoButtonAlertMixed(R.string.transfermanager_errortitle_download, message, R.string.dialog_button_retry, R.string.dialog_button_cancel, new ViewController.PresentationCompletionHandler()
                                          {
                                              public void viewControllerDidFinishPresentation(ViewController viewController, int result)
                                              {
                                                  // Result 1 retries: each failed transfer is requeued
                                                  // and unregistered, its entries go back to "pending"
                                                  // and the group rejoins the list, so its next
                                                  // outcomes are tallied and reported again. Result 0
                                                  // only unregisters them.
                                                  if (result == 1)
                                                  {
                                                      Iterator<Transfer> failedIterator = failedTransfers.iterator();
                                                      while(failedIterator.hasNext())
                                                      {
                                                          Transfer failedTransfer = failedIterator.next();
                                                          failedTransfer.requeueDefault();
                                                          TransferManager.getInstance().unregisterTransfer(failedTransfer);
                                                      }
        
                                                      resetFailed(group);
                                                      groups.add(group);
                                                  }
                                                  else if (result == 0)
                                                  {
                                                      Iterator<Transfer> failedIterator = failedTransfers.iterator();
                                                      while(failedIterator.hasNext())
                                                      {
                                                          Transfer failedTransfer = failedIterator.next();
                                                          TransferManager.getInstance().unregisterTransfer(failedTransfer);
                                                      }
                                                  }
                                              }                   
                                          });
                                }
                                else
                                {
                                    final List<Transfer> finalFailedTransfers = failedTransfers;
                                    
                                    AlertDialogController.showSingleButtonAlertMixed(R.string.transfermanager_errortitle_download, message, R.string.dialog_button_cancel, new ViewController.PresentationCompletionHandler() {		       
                                        public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                                            // A result of 1 unregisters the listed transfers, and
                                            // on this path that list is empty.
                                            if (result == 1) {
                                                Iterator<Transfer> failedIterator = finalFailedTransfers.iterator();
                                                while(failedIterator.hasNext()) {
                                                    Transfer failedTransfer = failedIterator.next();
                                                    TransferManager.getInstance().unregisterTransfer(failedTransfer);
                                                }
                                            }
                                        }
                                           
                                    });
                                }
                            }
                        }
                        else if(stateGroup.get("transferType") == "upload")
                        {
                            // The device name comes from the transfer whose notification finished
                            // the group.
                            String deviceName = transfer.getSourceDeviceName();
                            // failedTitle holds the most recent failure across all groups, so the
                            // single-failure text names this group's item only if that failure was
                            // the latest.
                            String movieName = failedTitle;
                            
                            if(numFailed == 1)
                            {
                                message = String.format(res.getString(R.string.transfermanager_error_videouploaded), movieName, deviceName);
                            }
                            else
                            {
                                message = String.format(res.getString(R.string.transfermanager_error_videosuploaded), numFailed, deviceName);
                            }
                            
                            if (Connectivity.isMobileConnected(AppContext.getInstance().getApplicationContext()))
                            {
                                message += ("\n" + String.format(res.getString(R.string.transfermanager_try_wifi), res.getString(R.string.transfermanager_upload)));
                            }
                            
                            if(ToastNotifier.getInstance().isSuspended())
                            {
                                ToastNotifier.getInstance().isNotifyEnabled();
                                
                                transfers = failedTransfers(stateGroup);
                                Iterator<Transfer> transferIterator = transfers.iterator();
                                while (transferIterator.hasNext())
                                {
                                    transfer = transferIterator.next();
                                    TransferManager.getInstance().unregisterTransfer(transfer);
                                }               
                            }
                            else
                            {
                                final List<HashMap<String, String>> groups = pendingGroups;
                                final HashMap<String, String> group = stateGroup;
                                final List<Transfer> failedTransfers = failedTransfers(group);
                                
                                if (!failedTransfers.isEmpty())
                                {
                                    // Retry and cancel work as in the download case, with upload
                                    // titles.
                                    AlertDialogController.showTwoButtonAlertMixed(R.string.transfermanager_errortitle_upload, message, R.string.dialog_button_retry, R.string.dialog_button_cancel, new ViewController.PresentationCompletionHandler()
                                          {
                                              public void viewControllerDidFinishPresentation(ViewController viewController, int result)
                                              {
                                                  if (result == 1)
                                                  {
                                                      Iterator<Transfer> failedIterator = failedTransfers.iterator();
                                                      while(failedIterator.hasNext())
                                                      {
                                                          Transfer failedTransfer = failedIterator.next();
                                                          failedTransfer.requeueDefault();
                                                          TransferManager.getInstance().unregisterTransfer(failedTransfer);
                                                      }
        
                                                      resetFailed(group);
                                                      groups.add(group);
                                                  }
                                                  else if (result == 0)
                                                  {
                                                      Iterator<Transfer> failedIterator = failedTransfers.iterator();
                                                      while(failedIterator.hasNext())
                                                      {
                                                          Transfer failedTransfer = failedIterator.next();
                                                          TransferManager.getInstance().unregisterTransfer(failedTransfer);
                                                      }
                                                  }
                                              }                   
                                          });
                                }
                                else
                                {
                                    final List<Transfer> finalFailedTransfers = failedTransfers;
                                    
                                    AlertDialogController.showSingleButtonAlertMixed(R.string.transfermanager_errortitle_upload, message, R.string.dialog_button_cancel, new ViewController.PresentationCompletionHandler() {		       
                                        public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                                            if (result == 1) {
                                                Iterator<Transfer> failedIterator = finalFailedTransfers.iterator();
                                                while(failedIterator.hasNext()) {
                                                    Transfer failedTransfer = failedIterator.next();
                                                    TransferManager.getInstance().unregisterTransfer(failedTransfer);
                                                }
                                            }
                                        }
                                           
                                    });
                                }
                            }
                        }
                        else if(stateGroup.get("transferType") == "sendTo")
                        {
                            // Unlike the upload text, the sendTo single-failure text takes only
                            // the title and no device name.
                            String movieName = failedTitle;
                            
                            if(numFailed == 1)
                            {
                                message = String.format(res.getString(R.string.transfermanager_error_videosent), movieName);
                            }
                            else
                            {
                                message = String.format(res.getString(R.string.transfermanager_error_videossent), numFailed);
                            }

                            if (Connectivity.isMobileConnected(AppContext.getInstance().getApplicationContext()))
                            {
                                message += ("\n" + String.format(res.getString(R.string.transfermanager_try_wifi), res.getString(R.string.transfermanager_send)));
                            }
                            
                            if(ToastNotifier.getInstance().isSuspended())
                            {
                                ToastNotifier.getInstance().isNotifyEnabled();
                                
                                transfers = failedTransfers(stateGroup);
                                Iterator<Transfer> transferIterator = transfers.iterator();
                                while (transferIterator.hasNext())
                                {
                                    transfer = transferIterator.next();
                                    TransferManager.getInstance().unregisterTransfer(transfer);
                                }               
                            }
                            else
                            {
                                final List<HashMap<String, String>> groups = pendingGroups;
                                final HashMap<String, String> group = stateGroup;
                                final List<Transfer> failedTransfers = failedTransfers(group);
                                
                                if (!failedTransfers.isEmpty())
                                {
                                    // Retry and cancel work as in the download case, with send
                                    // titles.
                                    AlertDialogController.showTwoButtonAlertMixed(R.string.transfermanager_errortitle_send, message, R.string.dialog_button_retry, R.string.dialog_button_cancel, new ViewController.PresentationCompletionHandler()
                                          {
                                              public void viewControllerDidFinishPresentation(ViewController viewController, int result)
                                              {
                                                  if (result == 1)
                                                  {
                                                      Iterator<Transfer> failedIterator = failedTransfers.iterator();
                                                      while(failedIterator.hasNext())
                                                      {
                                                          Transfer failedTransfer = failedIterator.next();
                                                          failedTransfer.requeueDefault();
                                                          TransferManager.getInstance().unregisterTransfer(failedTransfer);
                                                      }
        
                                                      resetFailed(group);
                                                      groups.add(group);
                                                  }
                                                  else if (result == 0)
                                                  {
                                                      Iterator<Transfer> failedIterator = failedTransfers.iterator();
                                                      while(failedIterator.hasNext())
                                                      {
                                                          Transfer failedTransfer = failedIterator.next();
                                                          TransferManager.getInstance().unregisterTransfer(failedTransfer);
                                                      }
                                                  }
                                              }                   
                                          });
                                }
                                else
                                {
                                    final List<Transfer> finalFailedTransfers = failedTransfers;
                                    
                                    AlertDialogController.showSingleButtonAlertMixed(R.string.transfermanager_errortitle_send, message, R.string.dialog_button_cancel, new ViewController.PresentationCompletionHandler() {		       
                                        public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                                            if (result == 1) {
                                                Iterator<Transfer> failedIterator = finalFailedTransfers.iterator();
                                                while(failedIterator.hasNext()) {
                                                    Transfer failedTransfer = failedIterator.next();
                                                    TransferManager.getInstance().unregisterTransfer(failedTransfer);
                                                }
                                            }
                                        }
                                           
                                    });
                                }
                            }
                        }
                    }
                    // No failed count to account for
                    else if(numCompleted > 0)
                    {
                        // Groups whose items were all canceled reach none of the branches and show
                        // nothing. Example: a sendTo of one item that completes has count 1, so
                        // title is the completed title and the sent text names it.
                        if(numCompleted == 1)
                        {
                            if(stateGroup.get("transferType") == "download")
                            {
                                // the message stays empty for a single download
                            }
                            else if(stateGroup.get("transferType") == "upload")
                            {
                                message = res.getString(R.string.transfermanager_videouploaded);
                            }
                            else if(stateGroup.get("transferType") == "sendTo")
                            {
                                message = String.format(res.getString(R.string.transfermanager_videosent), title);
                            }
                        }
                        else
                        {
                            if(stateGroup.get("transferType") == "download")
                            {
                                message = String.format(res.getString(R.string.transfermanager_videosdownloaded), numCompleted);
                            }
                            else if(stateGroup.get("transferType") == "upload")
                            {
                                message = String.format(res.getString(R.string.transfermanager_videosuploaded), numCompleted);
                            }
                            else if(stateGroup.get("transferType") == "sendTo")
                            {
                                message = String.format(res.getString(R.string.transfermanager_videossent), numCompleted);
                            }
                        }
                        
                        // Success summaries are also dropped while toasts are suspended.
                        if(!ToastNotifier.getInstance().isSuspended())
                        {
                            ToastNotifier.getInstance().showToast(message);
                        }
                    }
                }
            }
        }
    }
    
    private void markFirstUpload(final MediaItem mediaItem)
    {
		if (mediaItem != null)
		{
			// Checks run in order and the first match wins, so an item that is a real-times video
			// is tracked as a story rather than as a video.
			if (mediaItem.isPhoto())
			{
				AnalyticsTracker.getInstance().trackEvent("first_upload_photo", true);
			}
			else if (mediaItem.isRealTimesVideo())
			{
				AnalyticsTracker.getInstance().trackEvent("first_upload_story", true);
			}
			else if (mediaItem.isVideo())
			{
				AnalyticsTracker.getInstance().trackEvent("first_upload_video", true);
			}
		}
	}

    private List<Transfer> failedTransfers(HashMap<String, String> group)
    {
        ArrayList<Transfer> transfers = new ArrayList<Transfer>();
        Iterator<String> iterator = group.keySet().iterator();
        
        while (iterator.hasNext())
        {
            String key = iterator.next();
            String groupValue = group.get(key);
            if("failed".equals(groupValue))
            {
                // Group keys go straight to getTransferByKey, and keys with no registered transfer
                // are skipped.
                Transfer transfer = TransferManager.getInstance().getTransferByKey(key);
                if (transfer != null)
                {
                    transfers.add(transfer);
                }
            }                
        }
        
        return transfers;
    }
    
    private void resetFailed(HashMap<String, String> group)
    {
        // Replacing the value of an existing key is not a structural change to the HashMap, so it
        // is allowed while iterating its keySet.
        Iterator<String> iterator = group.keySet().iterator();
        while (iterator.hasNext())
        {
            String key = iterator.next();
            String groupValue = group.get(key);
            if("failed".equals(groupValue))
            {
                group.put(key, "pending");
            }                
        }
    }
}
