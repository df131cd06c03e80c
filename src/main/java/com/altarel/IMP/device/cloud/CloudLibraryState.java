/*
 * Holds one view of a cloud media library as seven public lists: current items, groups,
 * participants and notifications, plus separate lists for deleted items, deleted groups and
 * removed participants. The constructor creates every list empty, so none is null until a caller
 * reassigns a field.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.ShareParticipant;

import java.util.ArrayList;
import java.util.List;

public class CloudLibraryState {
    public List<MediaItem> items;
    public List<MediaItem> deletedItems;
    public List<MediaItemGroup> groups;
    public List<MediaItemGroup> deletedGroups;
    public List<ShareParticipant> participants;
    public List<ShareParticipant> removedParticipants;
    public List<Notification> notifications;

    public CloudLibraryState() {
        items = new ArrayList<MediaItem>();
        deletedItems = new ArrayList<MediaItem>();
        groups = new ArrayList<MediaItemGroup>();
        deletedGroups = new ArrayList<MediaItemGroup>();
        participants = new ArrayList<ShareParticipant>();
        removedParticipants = new ArrayList<ShareParticipant>();
        notifications = new ArrayList<Notification>();
    }
}
