/*
 * Reads, saves and checks share participants and reshare rights for the signed-in cloud user,
 * using the media library. The owner ID always comes from getCurrentUserId, and with no such user
 * the readers return an empty list and the savers return null. Participant readers query by owner
 * and drop duplicates by email, then cloud ID, then shared ID. Saving updates an existing
 * participant matched by shared ID or adds a new one. canReshare decides per entity from
 * share-state bits, and checkReshareAllowed runs it over a collection, showing one alert that
 * names the failures before calling back.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaSaveListener;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.SortDescriptor;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sharing utilities.
 */
public final class SharingUtils {
    /**
     * Called with the same collection given to checkReshareAllowed; allowed is false only after
     * the alert listing blocked items is dismissed.
     */
    public interface ReshareCheckCallback {
        void onReshareCheckComplete(@NonNull Collection<MediaEntity> entities, boolean allowed);
    }

    /**
     * Decoded on the first getAvatarPlaceholder call and kept for the rest of the process, so
     * later calls return the same Bitmap instance.
     */
    private static Bitmap placeholderAvatar = null;

    public static Bitmap getAvatarPlaceholder() {
        if (placeholderAvatar == null) {
            placeholderAvatar = BitmapFactory.decodeResource(AppContext.getInstance().getResources(), R.drawable.icn_avatar_placeholder);
        }

        return placeholderAvatar;
    }

    /**
     * Returns the share participants of the current user, sorted by display name.
     *
     * @return Array of {@link ShareParticipant} objects.
     */
    public static List<ShareParticipant> getSharedParticipants() {
        // With no logged-in cloud user the ID is null or empty, and the method returns an empty
        // list without querying.
        final String ownerID = getCurrentUserId();
        final List<ShareParticipant> output = new ArrayList<>();

        if (IMPUtil.isNonEmpty(ownerID)) {
            final List<String> ownerIDs = new ArrayList<>();
            ownerIDs.add(ownerID);

            final MediaQuery query = MediaQuery.forOwnerIds(ownerIDs, null);

            final MediaLibrary mediaLibrary = MediaLibrary.getInstance();

            final List<ShareParticipant> items = mediaLibrary.executeQuery(query);

            // Holds every identifier already met, so only the first participant per identifier is
            // considered.
            final HashSet<String> seen = new HashSet<>();
            final List<ShareParticipant> filtered = new ArrayList<>();

            for (final ShareParticipant item : items) {
                // Skip duplicate entries for the same person.
                String identifier = item.getEmail();

                // An empty email counts as missing, so the cloud ID replaces it even when the
                // cloud ID is itself null.
                if (!IMPUtil.isNonEmpty(identifier)) {
                    identifier = item.getCloudId();
                }

                // If there is no email or CID, fall back to the shared ID for type flag 8.
                if (identifier == null && (item.getShareIdType() & 8) != 0) {
                    identifier = item.getSharedId();
                }

                // The identifier is claimed before the flag check, so if the first entry for a
                // person lacks flag 4, a later entry for that person with flag 4 is still skipped.
                // Entries with no identifier at all are dropped.
                if (identifier != null && seen.add(identifier)) {
                    // Only include participants with flag 4 set.
                    if ((item.getFlags() & 4) != 0) {
                        filtered.add(item);
                    }
                }
            }

            // Sort them by display name, case-insensitive.
            Collections.sort(filtered, new Comparator<ShareParticipant>() {
                @Override
                public int compare(ShareParticipant lhs, ShareParticipant rhs) {
                    String a = lhs.getDisplayName();
                    String b = rhs.getDisplayName();

                    if (a == null) {
                        a = "";
                    }

                    if (b == null) {
                        b = "";
                    }

                    return a.compareToIgnoreCase(b);
                }
            });

            output.addAll(filtered);
        }

        return output;
    }

    /**
     * Returns the participants owned by the current cloud user.
     *
     * @return Array of {@link ShareParticipant} objects.
     */
    public static List<ShareParticipant> getCurrentUserParticipants() {
        final String ownerID = getCurrentUserId();
        return loadParticipants(ownerID);
    }

    /**
     * Returns the participants owned by the given cloud user.
     *
     * @return Array of {@link ShareParticipant} objects.
     */
    public static List<ShareParticipant> loadParticipants(String ownerID) {
        // Stays empty when ownerID is null or empty.
        final List<ShareParticipant> output = new ArrayList<>();

        if (IMPUtil.isNonEmpty(ownerID)) {
            final List<String> ownerIDs = new ArrayList<>();
            ownerIDs.add(ownerID);

            final MediaQuery query = MediaQuery.forOwnerIds(ownerIDs, null);

            // Sort by last shared-to date, last shared-from date, then last modification date.
            final SortDescriptor sortDescriptor2 = new SortDescriptor(ShareParticipant.lastSharedToDate, false);
            query.addSortOrder(sortDescriptor2, 2);
            final SortDescriptor sortDescriptor3 = new SortDescriptor(ShareParticipant.lastSharedFromDate, false);
            query.addSortOrder(sortDescriptor3, 2);
            final SortDescriptor sortDescriptor4 = new SortDescriptor(ShareParticipant.PROPERTY_LAST_MODIFICATION_DATE, false);
            query.addSortOrder(sortDescriptor4, 2);

            final MediaLibrary mediaLibrary = MediaLibrary.getInstance();

            final List<ShareParticipant> items = mediaLibrary.executeQuery(query);

            final HashSet<String> seen = new HashSet<>();
            final List<ShareParticipant> filtered = new ArrayList<>();
            final AppConfig configManager = ConfigManager2.getConfig();

            // Items reach the loop in the query's sort order, so the first entry kept per
            // identifier is the one ranked highest by that order.
            for (final ShareParticipant item : items) {
                // Skip participants with status 3 or 4.
                int statusFlags = item.getStatus();

                if (statusFlags != 4 && statusFlags != 3) {

                    // Skip duplicate entries for the same person.
                    String identifier = item.getEmail();
                    item.getCloudId();

                    if (!IMPUtil.isNonEmpty(identifier)) {
                        identifier = item.getCloudId();
                    }

                    // If there is no email or CID, fall back to the shared ID for type flag 8.
                    if (identifier == null && (item.getShareIdType() & 8) != 0) {
                        identifier = item.getSharedId();
                    }

                    // Same identifier rule as getSharedParticipants: email, else cloud ID, else
                    // shared ID when share ID type has bit 8.
                    if (identifier != null && seen.add(identifier)) {
                        // The app configuration has the final say on whether a distinct
                        // participant is listed.
                        if (configManager.isParticipantPresent(item)) {
                            filtered.add(item);
                        }
                    }
                }
            }

            // Merge participants sharing a cloud ID into the one already in the map.
            final Map<String, ShareParticipant> cloudIDMap = new HashMap<>();

            // Removal goes through the iterator so that the filtered list can be changed while it
            // is being walked.
            for (final Iterator<ShareParticipant> iterator = filtered.iterator(); iterator.hasNext(); ) {
                final ShareParticipant participant = iterator.next();

                final String cloudID = participant.getCloudId();

                // Participants without a cloud ID are never merged and all stay in the list.
                if (cloudID != null && !cloudID.isEmpty()) {
                    ShareParticipant previousParticipant = cloudIDMap.get(cloudID);

                    if (previousParticipant != null) {
                        // Two entries with different emails but one cloud ID survive the first
                        // pass; here the later one's properties are merged into the earlier one
                        // with mode 1024 and the later one is removed. For example, with A and B
                        // both carrying cloud ID X, only A remains.
                        MediaLibrary.mergeProperties(previousParticipant, participant, 1024);
                        iterator.remove();
                    } else {
                        cloudIDMap.put(cloudID, participant);
                    }
                }
            }

            // output is filled from filtered here, after the cloud ID loop above has merged items.
            output.addAll(filtered);
        }

        return output;
    }

    /**
     * Returns null when no cloud user is logged in, since saveParticipant rejects an empty owner
     * ID.
     */
    public static ShareParticipant saveParticipantForCurrentUser(ShareParticipant participant) {
        final String ownerID = getCurrentUserId();
        return saveParticipant(ownerID, participant);
    }
    /**
     * Add or update a participant entry.
     *
     * @param participant  The template for the participant to write.
     * @return  the participant that was saved or allocated, or null if the owner ID or shared ID is missing.
     */
    public static ShareParticipant saveParticipant(String ownerID, ShareParticipant participant) {
        // Set only when an existing participant was found, choosing saveEntities over addEntities
        // below.
        boolean commit = false;
        if (ownerID != null && !ownerID.isEmpty()) {

            final String ID = participant.getSharedId();
            if (ID != null && !ID.isEmpty()) {

                final List<String> ownerIDs = new ArrayList<>();
                ownerIDs.add(ownerID);

                final MediaQuery query = MediaQuery.forOwnerIds(ownerIDs, null);
                final MediaPropertyPredicate predicate = new MediaPropertyPredicate(ID, ShareParticipant.sharedId, 0);
                query.addPredicate(predicate);

                final MediaLibrary mediaLibrary = MediaLibrary.getInstance();
                final List<ShareParticipant> items = mediaLibrary.executeQuery(query);
                ShareParticipant output = null;

                // If several participants share the ID, only the first returned by the query is
                // updated.
                if (items.size() > 0) {
                    output = items.get(0);

                    // Only non-empty names overwrite the stored ones, so a template with blank
                    // names keeps the saved names.
                    final String firstName = participant.getFirstName();

                    if (firstName != null && !firstName.isEmpty()) {
                        output.setFirstName(firstName);
                    }

                    final String lastName = participant.getLastName();

                    if (lastName != null && !lastName.isEmpty()) {
                        output.setLastName(lastName);
                    }

                    commit = true;
                } else {
                    // A new participant copies every property of the template and is then bound to
                    // this owner.
                    output = new ShareParticipant(participant.getAllProperties());
                    output.setOwnerID(ownerID);
                }

                // Both the update and the insert paths stamp the current time as the last
                // shared-to date.
                output.setLastSharedToDate(new Date());

                if (commit) {
                    final List<MediaEntity> mediaEntities = new ArrayList<>(1);
                    mediaEntities.add(output);
                    mediaLibrary.saveEntities(mediaEntities, (MediaSaveListener) null);
                } else {
                    final List<MediaEntity> mediaEntities = new ArrayList<>(1);
                    mediaEntities.add(output);
                    mediaLibrary.addEntities(mediaEntities);
                }

                return output;
            }

        }

        return null;
    }


    /**
     * Returns the owner ID of the current cloud user.
     *
     * @return {@link String} user id
     */
    private static String getCurrentUserId() {
        String ownerID = null;

        final DeviceManager deviceManager = DeviceManager.getInstance();
        // Flag 8 selects the cloud device, the same lookup the account helpers use.
        final Device cloudDevice = deviceManager.getFirstDeviceWithFlags(8);
        final User user = (cloudDevice != null ? cloudDevice.getUser() : null);

        if (user != null) {
            ownerID = user.getUserId();
        }

        return ownerID;
    }

    /**
     * Returns <code>true</code> if the item represents content received from another user.
     *
     * @param item  The item.
     * @return  <code>true</code> if received content, <code>false</code> if owned content.
     */
    public static boolean isReceivedShare(MediaEntity item) {
        boolean output = false;

        final int shareState = item.getShareState();

        // Bit 4 marks shared content and bit 1 marks owned content. For example, state 4 is a
        // received share, while state 5 is not.
        if ((shareState & 4) != 0 &&
                (shareState & 1) == 0) {
            output = true;
        }

        return output;
    }

    /**
     * Entities that are owned (bit 1) or carry neither bit 4 nor bit 8 skip every check and reach
     * the final return true. Only received or reshared content is tested against the configuration
     * and its sharers.
     */
    public static boolean canReshare(@NonNull MediaEntity entity) {
        final int shareState = entity.getShareState();

        boolean output = false;

        if ((shareState & 1) == 0) {
            if ((shareState & 0xc) != 0) {
                output = true;
            }
        }

        if (output) {
            boolean hasReshare = (shareState & 8) != 0;

            AppConfig config = ConfigManager2.getConfig();
            // With owner-only resharing, every non-owned shared entity is refused before any
            // participant is examined.
            if (config.isReshareOwnerOnly()) {
                // Reshare is enabled only for owner
                return false;
            }
            MediaEntity reshareGroup = null;
            // A received item without its own reshare bit can take reshare rights from an album or
            // event group holding bit 8; the first such group found is used.
            if (entity instanceof MediaItem && !hasReshare) {
                MediaLibrary library = MediaLibrary.getInstance();
                List<MediaItemGroup> list = library.getGroupsForItem((MediaItem) entity, null);
                Iterator<MediaItemGroup> it = list.iterator();
                while (it.hasNext()) {
                    MediaItemGroup group = it.next();
                    if (group.isAlbumGroup() || group.isEventGroup()) {
                        if ((group.getShareState() & 8) != 0) {
                            reshareGroup = group;
                            break;
                        }
                    }
                }
            }

            // When a group was found, its sharers, not the item's, decide the result.
            if (reshareGroup != null) {
                entity = reshareGroup;
            }

            Iterator<ShareParticipant> it = entity.getSharedFromParticipants().iterator();

            while (it.hasNext()) {
                ShareParticipant participant = it.next();
                // One sharer blocking reshare is enough to refuse the whole entity.
                if (participant.isReshareBlocked()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Checks whether it is allowed to re-share a collection of items and if not, will display alert
     * to the user explaining the situation.
     *
     * @param context    The context.
     * @param items      The items.
     * @param callback   The callback to be notified when the reshare check is done.
     */
    public static void checkReshareAllowed(@NonNull final Context context,
                                           @NonNull final Collection<MediaEntity> items,
                                           @NonNull final ReshareCheckCallback callback) {
        // Created only on the first failure, so null afterwards means every item may be reshared.
        ArrayList<MediaEntity> unresharable = null;

        for (final MediaEntity entity : items) {
            if (!canReshare(entity)) {
                if (unresharable == null) {
                    unresharable = new ArrayList<>();
                }

                unresharable.add(entity);
            }
        }

        if (unresharable != null) {
            // Case-sensitive title order with null titles as empty strings, which sets which
            // titles are named in the caption.
            Collections.sort(unresharable, new Comparator<MediaEntity>() {
                @Override
                public int compare(MediaEntity lhs, MediaEntity rhs) {
                    String a = lhs.getTitle();
                    String b = rhs.getTitle();

                    if (a == null) {
                        a = "";
                    }

                    if (b == null) {
                        b = "";
                    }

                    return a.compareTo(b);
                }
            });

            String caption = null;

            // A single failure gets a fixed caption without its title.
            if (unresharable.size() == 1) {
                caption = context.getString(R.string.sharing_checkpoint_reshare_single_item_not_allowed_caption);
            } else {
                final StringBuffer buffer = new StringBuffer();
                int count = 0;

                for (final MediaEntity item : unresharable) {
                    // At most three titles are listed; untitled items are passed over and do not
                    // count toward the three.
                    if (count >= 3) {
                        break;
                    }

                    String title = item.getTitle();

                    if (IMPUtil.isNonEmpty(title)) {
                        if (buffer.length() > 0) {
                            buffer.append(", ");
                        }

                        buffer.append(title);
                        ++count;
                    }
                }

                // Every failing item lacks a title, so the caption gives only their number.
                if (count == 0) {
                    caption = context.getString(R.string.sharing_checkpoint_reshare_multi_items_without_titles_not_allowed_caption, unresharable.size());
                } else {
                    final StringBuilder sb = new StringBuilder();

                    // Counts failures left unnamed. For example, five failures where one has no
                    // title give "A, B, C" with 2 others.
                    final int others = unresharable.size() - count;

                    sb.append(context.getString(R.string.sharing_checkpoint_reshare_multi_items_with_titles_not_allowed_caption));
                    sb.append("<br>");

                    if (others > 0) {
                        sb.append(context.getString(R.string.sharing_checkpoint_reshare_multi_items_n_others, buffer, others));
                    } else {
                        sb.append(buffer);
                    }

                    caption = sb.toString();
                }
            }

            // The callback fires only when the alert is dismissed, so the caller's flow waits on
            // the user.
            AlertDialogController.showSingleButtonAlert(null, caption, context.getString(R.string.ok),
                    new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                            callback.onReshareCheckComplete(items, false);
                        }
                    });
        } else {
            // With no failures, the callback runs at once without showing any dialog.
            callback.onReshareCheckComplete(items, true);
        }
    }
}
