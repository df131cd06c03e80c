/*
 * Pairs a snapshot of the cloud library with a set of pending changes to it, both created empty by
 * the constructor. The two fields are package-private, so only code in this package reads or
 * replaces them. Changes2 records additions and removals side by side for each kind of library
 * object.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.ShareParticipant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CloudSyncState {
    CloudLibraryState library;
    /**
     * Starts empty, with every list and map inside Changes2 already created, so callers can add to
     * it without null checks.
     */
    Changes2 pending;

    public CloudSyncState() {
        library = new CloudLibraryState();
        pending = new Changes2();
    }

    /**
     * Items, groups, participants, entities and notifications to be added or removed.
     */
    public static class Changes2 {
        public List<MediaItem> addedItems;
        public List<MediaItem> removedItems;
        public List<MediaItemGroup> addedGroups;
        public List<MediaItemGroup> removedGroups;
        public List<ShareParticipant> addedParticipants;
        public List<ShareParticipant> removedParticipants;
        /**
         * Keyed by String, so putting a second entity under an existing key replaces the first
         * instead of adding a duplicate.
         */
        public HashMap<String, MediaEntity> addedEntities;
        public HashMap<String, MediaEntity> removedEntities;
        public List<Notification> notifications;

        public Changes2() {
            addedItems = new ArrayList<MediaItem>();
            removedItems = new ArrayList<MediaItem>();
            addedGroups = new ArrayList<MediaItemGroup>();
            removedGroups = new ArrayList<MediaItemGroup>();
            addedParticipants = new ArrayList<ShareParticipant>();
            removedParticipants = new ArrayList<ShareParticipant>();

            addedEntities = new HashMap<String, MediaEntity>();
            removedEntities = new HashMap<String, MediaEntity>();
            notifications = new ArrayList<Notification>();
        }
    }

}
