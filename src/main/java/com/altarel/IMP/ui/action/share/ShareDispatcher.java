/*
 * Fans one share request out to a set of share actions chosen by bits of shareFlags, then merges
 * their completion reports into one callback. share() stamps one timestamp, starts every action
 * whose bit is set and hands each of them this object as its completion callback. Each report's
 * success, pending and failed entities are appended to shared lists. Once their total reaches the
 * entity count times the number of started targets, the outer listener gets the merged lists and
 * per-entity share events are tracked. setGroups must run before share() for the Instagram action
 * to receive groups.
 */
package com.altarel.IMP.ui.action.share;

import android.app.Activity;

import com.altarel.IMP.analytics.AnalyticsTracker;
import com.altarel.IMP.device.cloud.CloudParticipant;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaSaveListener;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.share.publicshare.KakaoShareLinkAction;
import com.altarel.IMP.ui.action.share.publicshare.LineShareLinkAction;
import com.altarel.IMP.ui.action.share.publicshare.ParticipantShareLinkAction;
import com.altarel.IMP.ui.action.share.publicshare.ShareLinkAction;
import com.altarel.IMP.ui.action.share.publicshare.SmsShareLinkAction;
import com.altarel.IMP.ui.action.share.publicshare.WhatsAppShareLinkAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ShareDispatcher implements ActionManager.ActionCompletionCallback
{
    /**
     * Handed to the Instagram action in share(); stays null unless setGroups was called first.
     */
    private List<RealTimesGroup> groups;
    
    
    /**
     * The entities being shared; the completion check expects each started target to report every
     * one of them once.
     */
    private Set<MediaEntity> entities;
    /**
     * These lists accumulate across all reports from all targets and are never cleared, so one
     * dispatcher serves one share() call.
     */
    private List<MediaEntity> successEntities;
    private List<MediaEntity> failedEntities;
    private List<MediaEntity> pendingEntities;
    /**
     * Errors from every target in arrival order; the completion step only inspects the last one.
     */
    private List<Exception> errors;
    
    private List<ShareParticipant> participants;
    private ArrayList<Integer> indices = new ArrayList<Integer>();
    /**
     * Held weakly so a pending share does not keep the activity alive; get() can return null once
     * the activity is gone, and that null is passed on to the actions as-is.
     */
    private final WeakReference<Activity> activityRef;
    private ActionManager.ActionCompletionCallback listener;
    
    /**
     * Bit set selecting targets: 1 contacts, 4 Twitter, 8 share link, 0x10 SMS link, 0x20 LINE,
     * 0x40 Kakao, 0x80 WhatsApp, 0x100 Pinterest, 0x200 participant link, 0x400 Instagram.
     */
    private int shareFlags;
    /**
     * Passed as the title argument to the service-based actions and checked by hasShareType when
     * tracking results.
     */
    private String shareType;
    
    private String timestamp;
    
    public ShareDispatcher(Activity activity, int sFlags, String type, ActionManager.ActionCompletionCallback listener, Set<MediaEntity> set)
    {
        activityRef = new WeakReference<Activity>(activity);
        this.entities = set;
        this.successEntities = new ArrayList<MediaEntity>();
        this.pendingEntities = new ArrayList<MediaEntity>();
        this.failedEntities = new ArrayList<MediaEntity>();
        this.errors = new ArrayList<Exception>();
        this.indices  = new ArrayList<Integer> ();
        
        this.listener = listener;
        shareFlags = sFlags;
        shareType = type;
    }
    
    /**
     * Supplies the cloud participant list of each TwitterShare; only bit 4 adds anything, so any
     * other flags give an empty list.
     */
    public static List<CloudParticipant> buildCloudServices(int shareFlags)
    {
        List<CloudParticipant> cloudServices = new ArrayList<CloudParticipant>();
        
        if ((shareFlags & 4) != 0)
        {
            cloudServices.addAll(TwitterShare.getTwitterServices());
        }
        
        return cloudServices;
    }
    
    public void setGroups(List<RealTimesGroup> groups)
    {
        this.groups = groups;
    }
    
    
    public void share(List<ShareParticipant> participants, String serviceCode)
    {
        
        // One millisecond timestamp shared by every target, so each tracking tag is a service name
        // followed by the same digits, such as "SHARE_LINK" plus this value.
        timestamp = Long.toString(System.currentTimeMillis());
        this.participants = participants;
        
        // Targets are started one after another in this order; several bits may be set, and each
        // started action reports back through actionManagerDidCompleteAction.
        if ((shareFlags & 1) != 0)
        {
            // For the service-based actions start() comes before dispatch(): start() builds the
            // tracking id from the timestamp and logs the batch share before dispatch() begins the
            // work.
            ContactsShareAction share = new ContactsShareAction(activityRef.get(),participants, shareType, serviceCode, shareFlags, this, entities);
            share.start(timestamp);
            share.dispatch();
        }
        
        // twitter
        if ((shareFlags & 4) != 0)
        {
            TwitterShare share = new TwitterShare(activityRef.get(), shareType, serviceCode, shareFlags, this, entities);
            share.start(timestamp);
            share.dispatch();
        }
        
        // share link
        if ((shareFlags & 8) != 0)
        {
            // Link-based targets share only the first entity the set's iterator yields, so this
            // branch expects a non-empty set; next() on an empty one throws
            // NoSuchElementException. The whole set is still logged as a batch.
            Iterator<MediaEntity> it = entities.iterator();
            MediaEntity item = it.next();
            
            // Both tags are the same string; the batch event gets it as its tag and the action
            // gets it as its meta tag.
            String metaTag = "SHARE_LINK" + timestamp;
            String typeTag = "SHARE_LINK" + timestamp;
            
            EventTracker.trackBatchShare(entities, "SHARE_LINK", 0, typeTag);
            EventTracker.getInstance().setTrigger(14);
            ShareLinkAction share = new ShareLinkAction(item, metaTag, this);
            share.share();
        }
        
        // sms
        if ((shareFlags & 0x10) != 0)
        {
            Iterator<MediaEntity> it = entities.iterator();
            MediaEntity item = it.next();
            
            String metaTag = "SMS_SHARE_LINK" + timestamp;
            String typeTag = "SMS_SHARE_LINK" + timestamp;
            
            EventTracker.trackBatchShare(entities, "SMS_SHARE_LINK", 0, typeTag);
            EventTracker.getInstance().setTrigger(14);
            SmsShareLinkAction share = new SmsShareLinkAction(item, metaTag, this);
            share.share();
        }
        
        // Flag 0x200 logs under the same SMS_SHARE_LINK tags as flag 0x10, but sends the link to
        // the participants given to share() instead of through the SMS action.
        if ((shareFlags & 0x200) != 0)
        {
            Iterator<MediaEntity> it = entities.iterator();
            MediaEntity item = it.next();
            
            String metaTag = "SMS_SHARE_LINK" + timestamp;
            String typeTag = "SMS_SHARE_LINK" + timestamp;
            
            EventTracker.trackBatchShare(entities, "SMS_SHARE_LINK", 0, typeTag);
            EventTracker.getInstance().setTrigger(14);
            ParticipantShareLinkAction share = new ParticipantShareLinkAction(item, metaTag, this);
            share.setParticipants(participants);
            share.shareToParticipants();
        }
        
        
        
        // line
        if ((shareFlags & 0x20) != 0)
        {
            Iterator<MediaEntity> it = entities.iterator();
            MediaEntity item = it.next();
            
            String metaTag = "LINE_SHARE_LINK" + timestamp;
            String typeTag = "LINE_SHARE_LINK" + timestamp;
            
            EventTracker.trackBatchShare(entities, "LINE_SHARE_LINK", 0, typeTag);
            EventTracker.getInstance().setTrigger(14);
            LineShareLinkAction share = new LineShareLinkAction(item, metaTag, this);
            share.share();
        }
        
        // kakao
        if ((shareFlags & 0x40) != 0)
        {
            Iterator<MediaEntity> it = entities.iterator();
            MediaEntity item = it.next();
            
            String metaTag = "KAKAO_SHARE_LINK" + timestamp;
            String typeTag = "KAKAO_SHARE_LINK" + timestamp;
            
            EventTracker.trackBatchShare(entities, "KAKAO_SHARE_LINK", 0, typeTag);
            EventTracker.getInstance().setTrigger(14);
            KakaoShareLinkAction share = new KakaoShareLinkAction(item, metaTag, this);
            share.share();
        }
        
        // whatsapp
        if ((shareFlags & 0x80) != 0)
        {
            Iterator<MediaEntity> it = entities.iterator();
            MediaEntity item = it.next();
            
            String metaTag = "WHATS_APP_LINK" + timestamp;
            String typeTag = "WHATS_APP_LINK" + timestamp;
            
            EventTracker.trackBatchShare(entities, "WHATS_APP_LINK", 0, typeTag);
            EventTracker.getInstance().setTrigger(14);
            WhatsAppShareLinkAction share = new WhatsAppShareLinkAction(item, metaTag, this);
            share.share();
        }
        
        // pinterest
        if ((shareFlags & 0x100) != 0)
        {
            // Pinterest and Instagram use the same start-then-dispatch sequence as contacts and
            // Twitter.
            PinterestShareAction share = new PinterestShareAction(activityRef.get(), shareType, serviceCode, shareFlags, this, entities);
            share.start(timestamp);
            share.dispatch();
        }
        
        // instagram
        if ((shareFlags & 0x400) != 0)
        {
            InstagramShareAction share = new InstagramShareAction(activityRef.get(),shareType, serviceCode, shareFlags, this, entities);
            share.start(timestamp);
            // Set between start() and dispatch(); the value comes from setGroups.
            share.setRealTimesGroups(groups);
            share.dispatch();
        }
        
    }
    
    /**
     * Counts bits 1, 4, 8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200 and 0x400, one each; flags 0x11
     * gives 2. Bit 2 starts no action in share() and is not counted. The completion check
     * multiplies by this count, so it has to stay in step with the callbacks the started actions
     * actually make.
     */
    private int countTargets()
    {
        int count = 0;
        
        if ((shareFlags & 1) != 0)
        {
            ++count;
        }
        
        if ((shareFlags & 4) != 0)
        {
            ++count;
        }
        
        if ((shareFlags & 0x10) != 0)
        {
            ++count;
        }
        
        if ((shareFlags & 0x200) != 0)
        {
            ++count;
        }
        
        if ((shareFlags & 0x40) != 0)
        {
            ++count;
        }
        
        if ((shareFlags & 0x20) != 0)
        {
            ++count;
        }
        
        if ((shareFlags & 0x100) != 0)
        {
            ++count;
        }
        
        if ((shareFlags & 0x80) != 0)
        {
            ++count;
        }
        
        if ((shareFlags & 8) != 0)
        {
            ++count;
        }
        
        if ((shareFlags & 0x400) != 0)
        {
            ++count;
        }
        
        return count;
    }
    
    /**
     * True only for a non-null, non-empty shareType, so "" gives false; the result goes into every
     * trackShare call at completion.
     */
    private boolean hasShareType()
    {
        boolean hasServiceCode = true;
        
        if (shareType == null || shareType.isEmpty())
        {
            hasServiceCode = false;
        }
        
        return hasServiceCode;
    }
    
    @Override
    public void actionManagerDidCompleteAction(ActionManager actionManager, int nCode, String serviceCode, List<MediaEntity> success, List<MediaEntity> pending, List<MediaEntity> failed, List<Exception> errors)
    {
        
        // Each target reports its own lists, and appending them here builds the merged result.
        // ShareService reports its retry list in the pending slot, so retried entities count
        // toward completion like pending ones. With 3 entities and flags 0x14 (Twitter and SMS
        // link), countTargets is 2, so the merged report fires once 6 entities have arrived across
        // both reports.
        this.successEntities.addAll(success);
        this.pendingEntities.addAll(pending);
        this.failedEntities.addAll(failed);
        this.errors.addAll(errors);
        
        // check and wait for sharing to other service(s) to complete before
        // invoking listener.actionManagerDidCompleteAction(...)
        if (pendingEntities.size() + successEntities.size() + failedEntities.size() == entities.size() * countTargets())
        {
            if (listener != null)
            {
                // The listener gets the accumulated lists themselves with code 0, and is called
                // before any of the tracking below.
                listener.actionManagerDidCompleteAction(ActionManager.getInstance(), 0, serviceCode, successEntities, pendingEntities, failedEntities, this.errors);
            }
            
            // track event
            String tag = serviceCode + timestamp;
            
            List<MediaItem> updateList = new ArrayList<MediaItem>();
            Date now = new Date();
            
            // Success shares
            if (successEntities != null)
            {
                for (MediaEntity e : successEntities)
                {
                    // Successful shares are tracked with event type 4; each success also raises a
                    // first-share analytics event chosen by entity kind, checked in the order
                    // story video, photo, video, album, collection, with the first match winning.
                    EventTracker.getInstance().trackShare(e, serviceCode, participants, indices.size(), 0, hasShareType(), 4, tag);
                    if(e.isRealTimesVideo())
                    {
                        AnalyticsTracker.getInstance().trackEventIfFlagSet("share_story", "first_share_story");
                        AnalyticsTracker.getInstance().trackEvent("first_share_story", true);
                    }
                    else if(e.isPhoto())
                    {
                        AnalyticsTracker.getInstance().trackEvent("first_share_photo", true);
                    }
                    else if(e.isVideo())
                    {
                        AnalyticsTracker.getInstance().trackEvent("first_share_video", true);
                    }
                    else if(e.isAlbumGroup())
                    {
                        AnalyticsTracker.getInstance().trackEvent("first_share_album", true);
                    }
                    else if(e.isDynamicGroup())
                    {
                        AnalyticsTracker.getInstance().trackEvent("first_share_collection", true);
                    }
                    
                    // Only MediaItem successes get their last played date set to now and play
                    // count set to 1; they are saved together in one call with no save listener.
                    if (e instanceof MediaItem)
                    {
                        MediaItem m = (MediaItem) e;
                        m.setLastPlayedDate(now);
                        m.setPlayCount(1);
                        updateList.add(m);
                    }
                }
            }
            
            MediaLibrary.getInstance().saveEntities(updateList, (MediaSaveListener) null);
            
            // Failed shares
            if (failedEntities != null)
            {
                // Failures are tracked with event type 6, or 5 when the most recent error's
                // message is exactly "Item transfer canceled!"; one type applies to all failed
                // entities.
                int eventType = 6;
                
                if (this.errors != null && !this.errors.isEmpty())
                {
                    Exception ex = this.errors.get(this.errors.size() - 1);
                    
                    if (ex.getMessage() != null && ex.getMessage().equals("Item transfer canceled!"))
                    {
                        eventType = 5;
                    }
                }
                
                for (MediaEntity e : failedEntities)
                {
                    EventTracker.getInstance().trackShare(e, serviceCode, participants, indices.size(), 0, hasShareType(), eventType, tag);
                }
            }
            
        }
    }
    
    /**
     * Maps a link type string to the share flag bit share() tests, so "LINE_SHARE_LINK" gives 32
     * (0x20); any other string gives 0, and a null type throws because equals is called on it.
     * "SMS_SHARE_LINK" maps to 0x10, never 0x200, and no string maps to the contacts or Twitter
     * bits.
     */
    public static int flagForType(String type)
    {
        int ret = (type.equals("SMS_SHARE_LINK") ? 16 :
              (type.equals("SHARE_LINK") ? 8 :
               (type.equals("LINE_SHARE_LINK") ? 32 :
                (type.equals("KAKAO_SHARE_LINK") ? 64 :
                 (type.equals("PINTEREST_LINK") ? 256 :
                  (type.equals("WHATS_APP_LINK") ? 128 :
                        (type.equals("INSTAGRAM_LINK") ? 1024 : 0)))))));
        return ret;
    }


}
