/*
 * Sorts share service resources into kinds by matching their type and subtype strings, ignoring
 * case, through one private matcher that every check calls. It also maps app items onto the type
 * and path a share sends, and turns a service Share into a ShareDescriptionItem. buildShareItem
 * passes each Resource element to buildShareResourceItem, so shares and resources copy their links
 * the same way. The class keeps no state.
 */
package com.bridato.syncdrive.android.model.cs.dto;

import android.text.TextUtils;

import com.bridato.lcc.cs.model.Resource;
import com.bridato.lcc.cs.model.Share;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareMemberDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.share.ContactsDescriptionItem;
import com.bridato.syncdrive.android.model.share.GroupsDescriptionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.inject.Inject;

/**
 * Share resources as the share service types them: a type ("file", "folder", "playlist", and the
 * contacts and groups a share goes to) and, for files and playlists, a subtype ("image", "video",
 * "audio", documents). Tells the kinds apart and names the kind of an item being shared.
 */
public class CsDtoBuilder {

    /**
     * The service's type strings are matched against these ignoring case, so "FILE" counts as
     * TYPE_FILE; getResourceType sends these same values out.
     */
    public static final String TYPE_FILE = "file";
    public static final String TYPE_FOLDER = "folder";
    public static final String TYPE_PLAYLIST = "playlist";
    public static final String TYPE_CONTACT = "contact";
    public static final String TYPE_GROUP = "group";
    public static final String TYPE_MESSAGE = "message";

    /**
     * A subtype only means something next to its type: "image" under TYPE_FILE is a picture, and
     * under TYPE_PLAYLIST a picture album.
     */
    public static final String IMAGE_SUB_TYPE = "image";
    public static final String VIDEO_SUB_TYPE = "video";
    public static final String AUDIO_SUB_TYPE = "audio";
    public static final String DOCUMENT_SUB_TYPE = "document";

    /**
     * There are no fields to set up; the instance lets injected code call the non-static checks
     * isSkippedType and isSkippedSubType.
     */
    @Inject
    public CsDtoBuilder() {
    }

    /**
     * A null resource gives false, and so does a resource whose getType() is null, since
     * equalsIgnoreCase(null) is false. A null subType accepts any subtype, even a missing one; a
     * given one must match ignoring case. Example: type "File" with subtype "IMAGE" passes is(r,
     * TYPE_FILE, IMAGE_SUB_TYPE).
     */
    private static boolean is(ResourceGroup resource, String type, String subType) {
        return resource != null && type.equalsIgnoreCase(resource.getType())
                && (subType == null || subType.equalsIgnoreCase(resource.getSubType()));
    }

    public static boolean isPicture(ResourceGroup resource) {
        return is(resource, TYPE_FILE, IMAGE_SUB_TYPE);
    }

    public static boolean isMovie(ResourceGroup resource) {
        return is(resource, TYPE_FILE, VIDEO_SUB_TYPE);
    }

    public static boolean isSong(ResourceGroup resource) {
        return is(resource, TYPE_FILE, AUDIO_SUB_TYPE);
    }

    public static boolean isDocument(ResourceGroup resource) {
        return is(resource, TYPE_FILE, DOCUMENT_SUB_TYPE);
    }

    /**
     * Folders, contacts, groups and messages pass null as the subtype, so any subtype of theirs
     * matches.
     */
    public static boolean isFolder(ResourceGroup resource) {
        return is(resource, TYPE_FOLDER, null);
    }

    /**
     * This checks the same subtype as isPicture but under the playlist type, so no resource is
     * both a picture and a picture album.
     */
    public static boolean isPictureAlbum(ResourceGroup resource) {
        return is(resource, TYPE_PLAYLIST, IMAGE_SUB_TYPE);
    }

    public static boolean isVideoCollection(ResourceGroup resource) {
        return is(resource, TYPE_PLAYLIST, VIDEO_SUB_TYPE);
    }

    public static boolean isSongPlaylist(ResourceGroup resource) {
        return is(resource, TYPE_PLAYLIST, AUDIO_SUB_TYPE);
    }

    public static boolean isContacts(ResourceGroup resource) {
        return is(resource, TYPE_CONTACT, null);
    }

    public static boolean isGroups(ResourceGroup resource) {
        return is(resource, TYPE_GROUP, null);
    }

    /** Shared messages. */
    public static boolean isMessage(ResourceGroup resource) {
        return is(resource, TYPE_MESSAGE, null);
    }

    /** Resources the cloud keeps thumbnails of: pictures and videos, and their albums. */
    public static boolean supportsThumbnails(ResourceGroup resource) {
        return isPicture(resource) || isMovie(resource) || isPictureAlbum(resource) || isVideoCollection(resource);
    }

    /** A file of a kind the app shows (image, video, audio, document). */
    public static boolean isSupportedType(ResourceGroup resource) {
        // A file with no subtype, or one not listed here, is not supported; isSkippedSubType
        // relies on exactly this.
        return isPicture(resource) || isMovie(resource) || isSong(resource) || isDocument(resource);
    }

    /** Contacts and groups: a share's resources that are no files to download. */
    public final boolean isSkippedType(ResourceGroup resource) {
        // A resource can be neither skipped nor supported, a folder or a playlist for example, so
        // callers must handle those kinds separately.
        return isContacts(resource) || isGroups(resource);
    }

    /** A file whose subtype is none the app knows. */
    public final boolean isSkippedSubType(ResourceGroup resource) {
        // Example: a file with subtype "archive" gives true, one with "image" false, and a file
        // with a null subtype true, since the type check ignores the subtype and isSupportedType
        // then fails.
        return is(resource, TYPE_FILE, null) && !isSupportedType(resource);
    }

    /** The type a shared item goes to the share service as. */
    public static String getResourceType(DescriptionItem item) {
        // Checks run in this order. Anything that is not a contacts, groups or folder item, nor
        // one of the four album, collection and playlist item kinds, is sent as a plain file; this
        // includes null, because instanceof is false for null.
        if (item instanceof ContactsDescriptionItem) {
            return TYPE_CONTACT;
        } else if (item instanceof GroupsDescriptionItem) {
            return TYPE_GROUP;
        } else if (item instanceof FolderDescriptionItem) {
            return TYPE_FOLDER;
        } else if (item instanceof PictureAlbumsDescriptionItem || item instanceof VideoCollectionsDescriptionItem
                || item instanceof SongGroupsDescriptionItem || item instanceof GalleryAlbumsDescriptionItem) {
            return TYPE_PLAYLIST;
        }
        return TYPE_FILE;
    }

    /** The repository path of a shared item: its parent folder and its name. */
    public static String getResourcePath(DescriptionItem item) {
        // Example: parent "/Photos" and name "a.jpg" give "/Photos/a.jpg", and parent "/" gives
        // "/a.jpg" with no doubled slash. An empty name returns the parent alone, even when that
        // is null, and an empty parent returns the name alone.
        String parent = item.getParentPath();
        String name = item.getFileName();
        if (TextUtils.isEmpty(name)) {
            return parent;
        }
        if (TextUtils.isEmpty(parent)) {
            return name;
        }
        return parent.endsWith("/") ? parent + name : parent + "/" + name;
    }

    public static String getSortBy(ListQueryDto queryDto) {
        // Both sort helpers return null when the query has no sorting; queryDto itself must not be
        // null.
        return queryDto.getSorting() == null ? null : queryDto.getSorting().getField();
    }

    public static String getSortOrder(ListQueryDto queryDto) {
        return queryDto.getSorting() == null ? null : queryDto.getSorting().getSortType();
    }

    /**
     * The share as the share list shows it: its uid is the item's content token; its owner, links,
     * members and resources come along when the service sent them. Null for no share.
     */
    public ShareDescriptionItem buildShareItem(Share share) {
        if (share == null) {
            return null;
        }
        ShareDescriptionItem item = new ShareDescriptionItem();
        item.setContentToken(share.getShareUid());
        item.setVisibility(share.getVisibility());
        // Copied only when the service sent it, so if it is missing the item keeps its own
        // default.
        if (share.getExpiresIn() != null) {
            item.setExpiresIn(share.getExpiresIn());
        }
        item.setCreationDate(share.getCreationDate());
        item.setLastModifiedDate(share.getLastModifiedDate());
        item.setInboundLastModifiedDate(share.getInboundLastModified());
        // A null Boolean from the service counts as not viewed; the same rule holds for each
        // member below.
        item.setViewedSinceShareLastModified(share.getViewed() != null && share.getViewed());
        com.bridato.lcc.cs.model.User owner = share.getOwner();
        if (owner != null) {
            User user = new User();
            user.setFirstName(owner.getFirstName());
            user.setLastName(owner.getLastName());
            user.setEmail(owner.getEmailAddress());
            user.setPhoneNumber(owner.getPhoneNumber());
            item.setOwner(user);
        }
        // Each element must be a service Link, or the cast throws ClassCastException. A null list
        // leaves the item's links unset rather than empty.
        if (share.getLinks() != null) {
            List<Link> links = new ArrayList<Link>();
            for (Object link : share.getLinks()) {
                links.add(new Link(((com.bridato.lcc.cs.model.Link) link).getRel(), ((com.bridato.lcc.cs.model.Link) link).getHref()));
            }
            item.setLinks(links);
        }
        if (share.getMemberList() != null) {
            List<ShareMemberDescriptionItem> members = new ArrayList<ShareMemberDescriptionItem>();
            for (Object object : share.getMembers()) {
                com.bridato.lcc.cs.model.Member member = (com.bridato.lcc.cs.model.Member) object;
                ShareMemberDescriptionItem memberItem = new ShareMemberDescriptionItem();
                memberItem.setUid(member.getUid());
                memberItem.setFirstName(member.getFirstName());
                memberItem.setLastName(member.getLastName());
                memberItem.setEmail(member.getEmailAddress());
                memberItem.setPhoneNumber(member.getPhoneNumber());
                memberItem.setContactId(member.getContactGuid());
                memberItem.setGroupId(member.getGroupGuid());
                memberItem.setInviteKey(member.getInviteKey());
                memberItem.setMembershipStatus(member.getMembershipStatus());
                memberItem.setViewedSinceShareLastModified(member.getViewed() != null && member.getViewed());
                members.add(memberItem);
            }
            item.setMember(members);
            // The total counts the members built here, so it always equals the size of the list
            // just set.
            item.setTotalMemberCount(members.size());
        }
        Vector<?> resources = share.getResources();
        if (resources != null) {
            List<ShareResourceDescriptionItem> items = new ArrayList<ShareResourceDescriptionItem>();
            for (Object resource : resources) {
                // Elements of any other class are skipped, so the total resource count below
                // counts only Resource elements and can be smaller than the vector.
                if (resource instanceof Resource) {
                    items.add(buildShareResourceItem((Resource) resource));
                }
            }
            item.setResources(items);
            item.setTotalResourceCount(items.size());
        }
        return item;
    }

    /** One resource of a share, as the share's resource list shows it. Null for no resource. */
    public ShareResourceDescriptionItem buildShareResourceItem(Resource resource) {
        if (resource == null) {
            return null;
        }
        ShareResourceDescriptionItem item = new ShareResourceDescriptionItem();
        item.setUid(resource.getResourceUid());
        item.setResourceId(resource.getResourceId());
        item.setName(resource.getName());
        item.setType(resource.getType());
        item.setSubType(resource.getSubtype());
        item.setMimeType(resource.getMimeType());
        item.setLocation(resource.getLocation());
        item.setContentToken(resource.getContentToken());
        // The size, like expiresIn, is copied only when known.
        if (resource.getSize() != null) {
            item.setSize(resource.getSize());
        }
        item.setLastModifiedDate(resource.getLastModifiedDate());
        // Built the same way as a share's links, with the same cast requirement on each element.
        if (resource.getLinks() != null) {
            List<Link> links = new ArrayList<Link>();
            for (Object link : resource.getLinks()) {
                links.add(new Link(((com.bridato.lcc.cs.model.Link) link).getRel(), ((com.bridato.lcc.cs.model.Link) link).getHref()));
            }
            item.setLinks(links);
        }
        return item;
    }
}
