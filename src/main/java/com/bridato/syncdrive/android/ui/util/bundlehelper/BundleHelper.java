/*
 * Builds Android Bundles that describe single items, selections and group updates under fixed
 * string keys that receiving screens read. Instance methods need the injected ApiConfigManager for
 * thumbnail sizes and URLs. They also need the GroupDescriptionItemManager to replace the passed
 * group with its cached copy, while static methods use only the item. The three group-update
 * methods share one pattern: take the cached group's repository paths, drop duplicates, apply
 * removals and additions, count paths already present, and write the resulting array with the
 * group's metadata. When the group has no path list, those bundles carry only item_type.
 */
package com.bridato.syncdrive.android.ui.util.bundlehelper;

import android.os.Bundle;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileAction;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;

/**
 * Helper class for creating more complex 'state' {@link android.os.Bundle} instances
 **/
public class BundleHelper implements Constants {

    /**
     * Set once by the constructor; only instance methods use them.
     */
    private final ApiConfigManager apiConfigManager;
    private final GroupDescriptionItemManager groupDescriptionItemManager;
    private final Log log;

    @Inject
    public BundleHelper(ApiConfigManager pApiConfigManager, GroupDescriptionItemManager groupDescriptionItemManager,
            Log log) {
        this.apiConfigManager = pApiConfigManager;
        this.groupDescriptionItemManager = groupDescriptionItemManager;
        this.log = log;
    }

    /**
     * Make bundle related to one DescriptionItem
     * @param item a DescriptionItem to build a bundle from
     * @param adapterType the type of the adapter e.g. GALLERY
     * @param listItemCount the number of items in the list
     * @return a Bundle object with all data inside of it
     */
    public final Bundle createItemBundle(DescriptionItem item, String adapterType, int listItemCount, boolean delayDismissDialog) {
        // Folders get only a built path, a name and the fixed BROWSE FOLDER type. Every other item
        // gets name, path, extension, a type derived from adapterType and thumbnail data.
        // adapterType must be non-null for non-folder items, since equals and switch are called on
        // it.
        Bundle bundle = new Bundle();
        if (item instanceof FolderDescriptionItem) {
            bundle.putString("path", buildItemPath(item));
            bundle.putString("name", item.getFileName());
            bundle.putString("item_type", "BROWSE FOLDER");
        } else {
            // For movie and gallery adapters the name is the item title when the item has a story
            // identifier, otherwise its file name; other adapter types use the displayed title.
            if (adapterType.equals("MOVIE") ||
                    adapterType.equals("MOVIES_WITH_SPECIFIC_COLLECTION") ||
                    adapterType.equals("MOVIES_WITH_SPECIFIC_TIMELINE") ||
                    adapterType.equals("GALLERY") ||
                    adapterType.equals("GALLERY_WITH_SPECIFIC_TIMELINE") ||
                    adapterType.equals("GALLERY_WITH_SPECIFIC_ALBUM") ||
                    adapterType.equals("GALLERY_FAVORITES")) {
                if(item.getStoryIdentifier() != null){
                    bundle.putString("name", item.getTitle());
                } else {
                    bundle.putString("name", item.getFileName());
                }
            } else {
                bundle.putString("name", (item instanceof FolderDescriptionItem) ? item.getTitle() : item.getDisplayedTitle());
            }
            bundle.putString("path", item.getIdPathFile());
            bundle.putString("extension", item.getExtension());
            // Recent and all-files lists keep the item's own file type, and the four picture
            // variants collapse to PICTURE. Any other adapter type is copied as is, so GALLERY
            // stays GALLERY.
            switch (adapterType) {
                case "RECENT":
                case "ALL":
                    bundle.putString("item_type", item.getFileType());
                    break;
                case "PICTURE":
                case "PICTURES_WITH_SPECIFIC_TIMELINE":
                case "PICTURES_WITH_SPECIFIC_ALBUM":
                case "PICTURE_FAVORITES":
                    bundle.putString("item_type", "PICTURE");
                    break;
                default:
                    bundle.putString("item_type", adapterType);
                    break;

            }

            // Thumbnail size and URL are computed from the injected ApiConfigManager.
            bundle.putInt("thumbnail_height", item.getThumbnailHeight(apiConfigManager));
            bundle.putInt("thumbnail_width", item.getThumbnailWidth(apiConfigManager));
            bundle.putString("content_token", item.getContentToken());
            bundle.putString("thumbnail_url", item.getThumbnailUrl(apiConfigManager));
        }

        // The count and the dismiss flag are written for folders and files alike.
        bundle.putInt("list item count", listItemCount);
        bundle.putBoolean("delayed_dismiss_dialog", delayDismissDialog);
        // A song adds a one-element list with its hashCode under the same key createFileListBundle
        // uses, so a receiver reads one song or many the same way.
        if (item instanceof SongDescriptionItem) {
            ArrayList<Integer> songItemsHashCodes = new ArrayList<>();
            songItemsHashCodes.add(item.hashCode());
            bundle.putIntegerArrayList("song_items_hashcodes", songItemsHashCodes);
        }

        return bundle;
    }

    private static String buildItemPath(DescriptionItem item) {
        // Example: repo r, parent /a and title b give /repository/r/path=/a/b. With parent /a/ no
        // extra slash is inserted, and the result is the same.
        String path = "/repository/" + item.getRepoName() + "/path=" + item.getParentPath();
        if (!path.endsWith("/") && !item.getTitle().startsWith("/")) {
            path = path + "/";
        }
        path = path + item.getTitle();
        return path;
    }

    /**
     * Create {@link android.os.Bundle} object for a list of selected items
     * @param pSelectedItems - list of items to put into bundle object
     * @return bundle object with myfiles_serializable key having a list of items.
     */
    public final Bundle createFileListBundle(ArrayList<DescriptionItem> pSelectedItems, boolean hideSpinner) {
        // Produces one FileMetadata per selected item, in input order. Folders get the built
        // folder path and BROWSE FOLDER; files get their id path and a null type. The dismiss flag
        // is always true here.
        Bundle result = new Bundle();
        ArrayList<DeleteFileAction.FileMetadata> fileMetaDatas = new ArrayList<DeleteFileAction.FileMetadata>();
        ArrayList<Integer> songItemsHashCodes = new ArrayList<>();
        for(DescriptionItem item: pSelectedItems) {
            if (item instanceof FolderDescriptionItem) {
                fileMetaDatas.add(new DeleteFileAction.FileMetadata(buildItemPath(item), "BROWSE FOLDER"));
            } else {
                fileMetaDatas.add(new DeleteFileAction.FileMetadata(item.getIdPathFile(), null));
            }
            if (item instanceof SongDescriptionItem) {
                songItemsHashCodes.add(item.hashCode());
            }
        }
        result.putSerializable("myfiles_serializable", fileMetaDatas);
        result.putBoolean("delayed_dismiss_dialog", true);
        // A selection without songs leaves the song key out, while the metadata list is still
        // written, empty for an empty selection.
        if(!songItemsHashCodes.isEmpty()) {
            result.putIntegerArrayList("song_items_hashcodes", songItemsHashCodes);
        }
        return result;
    }

    /**
     * Creates a bundle describing an updated item of a group, with the group's refreshed repository paths.
     *
     * @param adapterType type of the adapter, added only when not empty.
     * @param item DescriptionItem that was updated or deleted.
     * @param groupItem GroupDescriptionItem, description item representing the group.
     * @param deletedItemsIndex Index in the adapter used for the removing the item.
     * @param listItemCount Items count in the list.
     * @param delayDismissDialog Tells whether to hide progress dialogue or keep it.
     * @return Bundle with the input needed for propagation.
     */
    public final Bundle createUpdatedItemBundle(
            String adapterType, DescriptionItem item, GroupDescriptionItem groupItem,
                                          int deletedItemsIndex, int listItemCount,boolean delayDismissDialog) {
        Bundle result = new Bundle();
        // Works on the group returned by resolveCachedItem, not the one passed in; its path list
        // decides the outcome.
        GroupDescriptionItem containerItem = groupDescriptionItemManager.resolveCachedItem(groupItem);
        String path = item.getSingleDescriptionItemRepoPath();
        String name = item.getTitle();
        int itemExist =0;

        // item_type is written before the null check, so when the group has no path list the
        // bundle holds only that key.
        List<String> data = containerItem.getReposPath();
        result.putString("item_type", containerItem.getKeyOfGroupDescriptionItemType());
        if (data != null) {
            // Copying through a HashSet drops duplicate paths and loses their order, so repos_path
            // comes out in no set order.
            List<String> newList = new ArrayList<String>(new HashSet<String>(data));
            // A deleted item's path is removed; if it is absent, an error is logged and the bundle
            // is still built. A live item's path is added when new, otherwise existing_item_count
            // becomes 1. Example: paths [p1, p1, p2] with live item p3 give three paths and count
            // 0; with live item p2 they give two paths and count 1.
            if (item.isDeleted()) {
                if (!newList.remove(path)) {
                    log.e("BundleHelper", "can't find path: %s, newList: %s", path, new ObjectArray<String>(newList));
                }
            } else {
                if (!newList.contains(path)) {
                    newList.add(path);
                } else {
                    itemExist = 1;
                }
            }
            // Copy the paths into an array
            String[] dataToUpdate = new String[newList.size()];
            int i = 0;
            for (String fullPath : newList) {
                dataToUpdate[i] = fullPath;
                i++;
            }
            log.verboseFormat("BundleHelper", "data.size: %d, containerItem: %s, dataToUpdate: %s",
                  dataToUpdate.length, containerItem, new ObjectArray<String>(dataToUpdate));
            // adapter_type is left out when empty or null, so readers must treat its absence as no
            // adapter type.
            if (!TextUtils.isEmpty(adapterType)) {
                result.putString("adapter_type", adapterType);
            }

            result.putStringArray("repos_path", dataToUpdate);
            result.putString("updated_item_name", name);
            result.putString("collection_name", containerItem.getCollectionName());
            result.putString("group_number", containerItem.getGroupUID());
            result.putInt("list item count", listItemCount);
            result.putInt("deleted_items_index", deletedItemsIndex);
            result.putBoolean("delayed_dismiss_dialog", delayDismissDialog);

            // The item's file type goes under details_type here, while item_type holds the group's
            // type.
            result.putString("extension", item.getExtension());
            result.putString("details_type", item.getFileType());

            result.putInt("thumbnail_height", item.getThumbnailHeight(apiConfigManager));
            result.putInt("thumbnail_width", item.getThumbnailWidth(apiConfigManager));
            result.putString("content_token", item.getContentToken());
            result.putString("thumbnail_url", item.getThumbnailUrl(apiConfigManager));
            // existing_item_count is 0 or 1 in this method, since only one item is applied.
            result.putInt("existing_item_count", itemExist);
        }

        return result;
    }

    public final Bundle createReposUpdateBundle(String adapterType, String[] updatedReposPaths,
                                          GroupDescriptionItem groupItem, int deletedItemsIndex,
                                          int listItemCount,
                                          boolean isListItem, boolean delayDismissDialog) {
        Bundle result = new Bundle();
        // Each entry of updatedReposPaths is applied as an addition to the cached group's paths.
        GroupDescriptionItem containerItem = groupDescriptionItemManager.resolveCachedItem(groupItem);
        List<String> deletedPaths = new ArrayList<String>();
        List<String> updatedPaths = new ArrayList<String>();
        int itemExistCount =0;

        for(String path : updatedReposPaths) {
            updatedPaths.add(path);
        }
        List<String> data = containerItem.getReposPath();
        result.putString("item_type", containerItem.getKeyOfGroupDescriptionItemType());
        if (data != null) {
            // Duplicates in the group's stored paths are dropped before the updates are applied.
            List<String> newList = new ArrayList<String>(new HashSet<String>(data));

            for (String path : deletedPaths) {
                if (!newList.remove(path)) {
                    log.verboseFormat("BundleHelper", "can't find path: %s, newList: %s", path, new ObjectArray<String>(newList));
                }
            }

            // A path already present, including one repeated within updatedReposPaths, is counted
            // instead of added. Example: stored {a} and updates [a, b, b] give paths {a, b} and
            // existing_item_count 2, while updated_item_count is 3.
            for (String path : updatedPaths) {
                if (!newList.contains(path)) {
                    if (!newList.add(path)) {
                        log.e("BundleHelper", "can't add path: %s, newList: %s", path, new ObjectArray<String>(newList));
                    }
                } else {
                    itemExistCount++;
                }
            }

            // Copy the paths, without duplicates, into an array
            List<String> nonDuplicateData = new ArrayList<String>(new HashSet<String>(newList));
            String[] dataToUpdate = new String[nonDuplicateData.size()];
            int j = 0;
            for (String fullPath : nonDuplicateData) {
                dataToUpdate[j] = fullPath;
                j++;
            }
            log.verboseFormat("BundleHelper", "data.size: %d, dataToUpdate: %s", dataToUpdate.length, new ObjectArray<String>(dataToUpdate));
            if (!TextUtils.isEmpty(adapterType)) {
                result.putString("adapter_type", adapterType);
            }
            result.putStringArray("repos_path", dataToUpdate);
            result.putString("collection_name", containerItem.getCollectionName());
            result.putString("group_number", containerItem.getGroupUID());
            result.putInt("list item count", listItemCount);
            result.putInt("deleted_items_index", 0);
            // updated_item_count is the input length, including paths that were already present.
            result.putInt("updated_item_count",updatedReposPaths.length);
            result.putInt("existing_item_count",itemExistCount);
            result.putBoolean("delayed_dismiss_dialog", delayDismissDialog);
        }
        return result;
    }

    public final Bundle createItemsUpdateBundle(String adapterType, List<DescriptionItem> items,
                                          GroupDescriptionItem groupItem, int deletedItemsIndex,
                                          int listItemCount,
                                          boolean delayDismissDialog) {
        Bundle result = new Bundle();
        // Follows the same pattern, but the paths come from items: each item's single repo path
        // goes to removals when isDeleted, otherwise to additions.
        GroupDescriptionItem containerItem = groupDescriptionItemManager.resolveCachedItem(groupItem);
        List<String> deletedPaths = new ArrayList<String>();
        List<String> updatedPaths = new ArrayList<String>();
        int itemExistCount =0;
        for (DescriptionItem item : items) {
            if (item.isDeleted()) {
                deletedPaths.add(item.getSingleDescriptionItemRepoPath());
            } else {
                updatedPaths.add(item.getSingleDescriptionItemRepoPath());
            }
        }
        List<String> data = containerItem.getReposPath();
        result.putString("item_type", containerItem.getKeyOfGroupDescriptionItemType());
        if (data != null) {
            List<String> newList = new ArrayList<String>(new HashSet<String>(data));

            // Removals run before additions, so a path both deleted and updated in one call ends
            // up present. A path that cannot be removed is only logged at verbose level, unlike
            // the error logged by createUpdatedItemBundle.
            for (String path : deletedPaths) {
                if (!newList.remove(path)) {
                    log.verboseFormat("BundleHelper", "can't find path: %s, newList: %s", path, new ObjectArray<String>(newList));
                }
            }

            for (String path : updatedPaths) {
                if (!newList.contains(path)) {
                    if (!newList.add(path)) {
                        log.e("BundleHelper", "can't add path: %s, newList: %s", path, new ObjectArray<String>(newList));
                    }
                } else {
                    itemExistCount++;
                }
            }

            // Copy the paths, without duplicates, into an array
            List<String> nonDuplicateData = new ArrayList<String>(new HashSet<String>(newList));
            String[] dataToUpdate = new String[nonDuplicateData.size()];
            int j = 0;
            for (String fullPath : nonDuplicateData) {
                dataToUpdate[j] = fullPath;
                j++;
            }
            log.verboseFormat("BundleHelper", "data.size: %d, dataToUpdate: %s", dataToUpdate.length, new ObjectArray<String>(dataToUpdate));
            if (!TextUtils.isEmpty(adapterType)) {
                result.putString("adapter_type", adapterType);
            }
            result.putStringArray("repos_path", dataToUpdate);
            result.putString("collection_name", containerItem.getCollectionName());
            result.putString("group_number", containerItem.getGroupUID());
            result.putInt("list item count", listItemCount);
            result.putInt("deleted_items_index", 0);
            // updated_item_count counts all items, deleted ones included.
            result.putInt("updated_item_count",items.size());
            result.putInt("existing_item_count",itemExistCount);
            result.putBoolean("delayed_dismiss_dialog", delayDismissDialog);
        }
        return result;
    }

    /**
     * Create bundle to represent object of type {@link com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem}.
     *
     * @param pItem the item to describe
     * @return bundle with the item's path, type, size, title and server data
     */
    public final Bundle createDescriptionBundle(DescriptionItem pItem) {
        Bundle bundle = new Bundle();
        // path holds the download URL when the configuration yields one, otherwise the item's id
        // path.
        if (pItem.getDownloadUrl(apiConfigManager) != null) {
            bundle.putString("path", pItem.getDownloadUrl(apiConfigManager));
        } else {
            bundle.putString("path", pItem.getIdPathFile());
        }

        String fileType = pItem.getFileType();
        // Type checks are substring matches; a null type skips both optional blocks but is still
        // stored as item_type. getContentType must be non-null for songs and, because of the size
        // line, for every item.
        if (fileType != null && fileType.contains("SONG")) {
            bundle.putString("path_transcoded", pItem.getTranscodedPath());
            bundle.putString("mime_type", pItem.getContentType().getType());
        }

        if (fileType != null && (fileType.contains("MOVIE") || fileType.contains("PICTURE"))) {
            bundle.putString("content_token", pItem.getContentToken());
        }

        bundle.putString("item_type", fileType);
        bundle.putLong("size", pItem.getContentType().getSize());

        // With a story identifier, title is the item title; otherwise title and name both hold the
        // file name.
        if(pItem.getStoryIdentifier() != null){
            bundle.putString("title", pItem.getTitle());
        }else{
            bundle.putString("title", pItem.getFileName());
        }

        bundle.putString("name", pItem.getFileName());
        bundle.putString("share_uid", pItem.getShareUid());
        bundle.putString("server", pItem.getServer());
        bundle.putString("itemUid", pItem.getItemUid());
        return bundle;
    }

    /**
     * Create a Bundle representing Album art thumbnail for downloading
     *
     * @param pItem     the item the album art belongs to
     * @param pFromPath thumbnail url.
     * @return bundle describing the album art
     */
    public static Bundle createAlbumArtBundle(DescriptionItem pItem, String pFromPath) {
        Bundle b = new Bundle();
        b.putString("path", pFromPath);
        b.putString("item_type", "SONG_ALBUM_ART");
        // The name is the decimal String hashCode of the file name plus the file size, extended
        // with the displayed title and element count for song groups. Example: file a.mp3 of size
        // 100 hashes the string a.mp3100. Equal inputs always give the same name, and it may be
        // negative.
        String name = pItem.getFileName() + pItem.getFileSize();
        if(pItem instanceof SongGroupsDescriptionItem){
            name = name + ((SongGroupsDescriptionItem)pItem).getDisplayedTitle() + ((SongGroupsDescriptionItem)pItem).getNumberOfElements();
        }
        b.putString("name", String.valueOf(name.hashCode()));
        b.putString("content_token", pItem.getContentToken());
        return b;
    }

    /**
     * Creates a bundle with the location of an item, or of its folder when browsing a folder.
     *
     * @param pItem the item to describe
     * @param isBrowseFolder whether the item's parent folder is described
     * @param fType the item type used for a file
     * @return bundle with path, type, server and content data
     */
    public static Bundle createPathBundle(DescriptionItem pItem, boolean isBrowseFolder, String fType) {
        Bundle bundle = new Bundle();

        // Outside folder browsing, the bundle points at the item itself with the caller's type.
        // When browsing, it points at the parent path, typed BROWSE FOLDER, and adds name and
        // repository. Server, share id, MIME type and extension are written in both cases.
        if (!isBrowseFolder) {
            bundle.putString("path", pItem.getIdPathFile());
            bundle.putString("item_type", fType);
        } else {
            bundle.putString("path", pItem.getParentPath());
            bundle.putString("item_type", "BROWSE FOLDER");
            bundle.putString("name", pItem instanceof FolderDescriptionItem ? pItem.getTitle() : pItem.getDisplayedTitle());
            bundle.putString("repository", pItem.getRepoName());
        }
        // The getDvServer value is preferred; the plain server is used when it is null or empty.
        bundle.putString("server", TextUtils.isEmpty(pItem.getDvServer()) ? pItem.getServer() : pItem.getDvServer());
        bundle.putString("share_uid", pItem.getShareUid());
        bundle.putString("mime_type", pItem.getContentType().getType());
        bundle.putString("extension", pItem.getExtension());
        return bundle;
    }

    /**
     * Empty bundle with only one field - DelayedDismissDialog
     * @param isDelayedDismissDialog - target value of DelayedDismissDialog
     * @return bundle object.
     */
    public static Bundle createDismissBundle(boolean isDelayedDismissDialog) {
        // Starts from createEmptyBundle, so the dismiss flag is its only key.
        Bundle result = createEmptyBundle();
        result.putBoolean("delayed_dismiss_dialog", isDelayedDismissDialog);
        return result;
    }

    /**
     * Simple creation of empty bundle
     * @return empty bundle object
     */
    public static Bundle createEmptyBundle() {
        // Returns a new Bundle on each call, so callers may add keys without affecting other
        // bundles.
        return new Bundle();
    }

}
