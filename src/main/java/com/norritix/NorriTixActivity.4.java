package com.norritix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.norritix.views.PicturesFolderView;
import com.norritix.views.PicturesThumbsView;
import com.norritix.views.SearchResultView;
import com.norritix.views.music.ContextMenuItem;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.Playlist;
import java.util.ArrayList;
import java.util.Observer;

/**
 * Activity that receives Observer updates and routes taps from picture context-menu dialogs to the
 * views it holds. Each listener reads its arguments from a Bundle stored as the tag of the
 * dialog's ListView.
 */
public class NorriTixActivity extends Activity implements Observer {

    //////////////////////////////////////////////////////////////////////////
    // Screen IDs
    //////////////////////////////////////////////////////////////////////////

    public enum ViewIndex {
        UNDEFINED,

        // music
        MUSIC_PLAYLISTS_VIEW,
        MUSIC_SONGS_VIEW,
        MUSIC_ALBUMS_VIEW,
        MUSIC_ARTISTS_VIEW,
        MUSIC_GENRES_VIEW,

        // pictures
        PICTURES_FLOW_VIEW,
        PICTURES_THUMBS_VIEW,
        PICTURES_TIMELINE_VIEW,
        PICTURES_FOLDER_VIEW,
        PICTURES_FULLSIZE_VIEW,

        //videos
        VIDEOS_THUMBS_VIEW,
        VIDEOS_DETAILS_VIEW,
        VIDEOS_FULLSIZE_VIEW,
        VIDEOS_PLAYLISTS_VIEW,

        // documents
        DOCUMENTS_LIST_VIEW,

        MUSIC_NOW_PLAYING,

        // web view
        SHOP_WEB_VIEW,

        SEARCH_RESULT_VIEW
    }

    // the running activity instance
    public static NorriTixActivity singletone;

    private SearchResultView searchResultView;
    private PicturesFolderView picturesFolderView;
    private PicturesThumbsView picturesThumbsView;
    private NodeBase currentNode;
    private static ContentList videoList;

    DialogInterface.OnClickListener pictureItemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                final AlertDialog dlg = (AlertDialog) dialog;
                // A missing tag leaves args null, so containsKey throws; the catch below only
                // prints the trace, and the dialog is still removed.
                final Bundle args = (Bundle) dlg.getListView().getTag();
                // Without a "ContentType" key the tap does nothing, but the dialog is still
                // dismissed.
                if (args.containsKey("ContentType")) {
                    boolean isMultiple = args.getBoolean("multiple");
                    int ind;
                    // This listener reads the position from "index", while the other listeners
                    // read it from "item". getInt yields 0 if the key is absent.
                    ind = args.getInt("index");
                    ArrayList<ContentItem> items = null;
                    // items stays null when the key is absent. Only the multiple-selection
                    // slideshow uses it, and that branch needs at least ind + 1 entries; otherwise
                    // the exception is caught and no slideshow opens.
                    if (args.containsKey("items"))
                        items = (ArrayList<ContentItem>) args.getSerializable("items");

                    final ListView listView = dlg.getListView();
                    final ListAdapter adapter = listView.getAdapter();
                    ContextMenuItem item = (ContextMenuItem) adapter.getItem(which);

                    // Stays UNDEFINED when no "view" key is present. Select and deselect then
                    // match no case and change nothing.
                    ViewIndex viewIndex = ViewIndex.UNDEFINED;
                    if (args.containsKey("view")) {
                        viewIndex = (ViewIndex) args.getSerializable("view");
                    }

                    // getBoolean yields false when "multiple" is missing, so the single-item menu
                    // is the default.
                    if (isMultiple) {
                        switch (item.getResource()) {
                            case R.drawable.icon_menu_album:
                                // These keys are written into the shared args Bundle, so dialog
                                // 10007 receives them together with the original keys. currentNode
                                // must be set before the menu is shown.
                                args.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
                                args.putSerializable("destinationNodeId", currentNode.getNodeId());
                                args.putString("title", item.getName());
                                showDialog(10007, args);
                                break;
                            case R.drawable.icon_menu_delete:
                                showDialog(10025, args);
                                break;
                            case R.drawable.icon_menu_deselect:
                                // Search and timeline views are forced back to single choice
                                // before clearing. The thumbs view only has a toggle, so this
                                // assumes it is currently in multiple mode; otherwise the toggle
                                // turns multiple mode on.
                                switch (viewIndex) {
                                    case SEARCH_RESULT_VIEW:
                                        searchResultView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                                        searchResultView.deselectAll();
                                        break;
                                    case PICTURES_THUMBS_VIEW:
                                        picturesThumbsView.toggleChoiceMode();
                                        picturesThumbsView.deselectAll();
                                        break;
                                    case PICTURES_TIMELINE_VIEW:
                                        getPicturesTimelineView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                                        getPicturesTimelineView().deselectAll();
                                        break;
                                }
                                break;
                            case R.drawable.icon_menu_share_as_email:
                                // Email and MMS share the same dialog, and only this flag tells
                                // them apart.
                                args.putBoolean("shareAsEmail", true);
                                showShareDialog(args);
                                break;
                            case R.drawable.icon_menu_share_as_mms:
                                args.putBoolean("shareAsEmail", false);
                                showShareDialog(args);
                                break;
                            case R.drawable.icon_menu_slideshow:
                                ArrayList<ContentItem> slideshowitems = (ArrayList<ContentItem>) args.getSerializable("slideshow");
                                // In multiple mode the slideshow starts at the tapped item; the
                                // other slideshow calls pass null or a single item.
                                openSlideShow(slideshowitems, items.get(ind));
                                break;
                            case R.drawable.icon_menu_transfer_to:
                                args.putString("title", NorriTixActivity.this.getString(R.string.label_transfer_to));
                                // Both this listener and the others set "transfer" to 1 before
                                // showing dialog 10006.
                                args.putInt("transfer", 1);
                                showDialog(10006, args);
                                break;
                        }
                    } else {
                        switch (item.getResource()) {
                            case R.drawable.icon_menu_album:
                                args.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
                                args.putSerializable("destinationNodeId", currentNode.getNodeId());
                                args.putString("title", item.getName());
                                showDialog(10007, args);
                                break;
                            case R.drawable.icon_menu_delete:
                                showDialog(10025, args);
                                break;
                            case R.drawable.icon_menu_select_multiple:
                                switch (viewIndex) {
                                    case SEARCH_RESULT_VIEW:
                                        searchResultView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                                        break;
                                    case PICTURES_THUMBS_VIEW:
                                        picturesThumbsView.toggleChoiceMode();
                                        break;
                                    case PICTURES_TIMELINE_VIEW:
                                        getPicturesTimelineView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                                        break;
                                }
                                break;
                            case R.drawable.icon_menu_share_as_email:
                                args.putBoolean("shareAsEmail", true);
                                showShareDialog(args);
                                break;
                            case R.drawable.icon_menu_share_as_mms:
                                args.putBoolean("shareAsEmail", false);
                                showShareDialog(args);
                                break;
                            case R.drawable.icon_menu_slideshow:
                                ArrayList<ContentItem> slideshowitems = (ArrayList<ContentItem>) args.getSerializable("slideshow");
                                openSlideShow(slideshowitems, null);
                                break;
                            case R.drawable.icon_menu_transfer_to:
                                args.putString("title", NorriTixActivity.this.getString(R.string.label_transfer_to));
                                args.putInt("transfer", 1);
                                showDialog(10006, args);
                                break;
                            case R.drawable.icon_menu_view:
                                // Passes the raw list position. The folder child listener instead
                                // maps its position through an index list first.
                                showPicFullsize(ind);
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs whether or not the action succeeded, so the managed dialog is discarded and
            // showDialog builds it again next time with a fresh adapter and tag, not the stale
            // ones.
            removeDialog(10013);
        }
    };
    /**
     * Menu for the full-size picture screen; closes dialog 10012.
     */
    DialogInterface.OnClickListener pictureFullSizeItemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                final AlertDialog dlg = (AlertDialog) dialog;
                final Bundle args = (Bundle) dlg.getListView().getTag();
                if (args.containsKey("ContentType")) {
                    final int ind = args.getInt("item");
                    final ListView listView = dlg.getListView();
                    final ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>) listView.getAdapter();
                    final ContextMenuItem item = adapter.getItem(which);
                    // Fetched before the switch, so every action runs getPhotoItem. If that
                    // throws, no action runs.
                    final ContentItem ci = getPhotoItem(ind);
                    switch (item.getResource()) {
                        case R.drawable.icon_menu_crop:
                            // Request code 11002 identifies the crop result when it comes back to
                            // this activity.
                            getPicturesFullsizeView().openCropActivity(singletone, 11002, ci);
                            break;
                        case R.drawable.icon_menu_delete:
                            showDialog(10025, args);
                            break;
                        case R.drawable.icon_menu_full_screen:
                            // Full screen gets an empty Bundle, not the menu arguments.
                            showDialog(10026, new Bundle());
                            break;
                        case R.drawable.icon_menu_rotate_left:
                            getPicturesFullsizeView().getFullsizeImageView().rotateLeft();
                            break;
                        case R.drawable.icon_menu_rotate_right:
                            getPicturesFullsizeView().getFullsizeImageView().rotateRight();
                            break;
                        case R.drawable.icon_menu_share_as_email:
                            args.putBoolean("shareAsEmail", true);
                            showShareDialog(args);
                            break;
                        case R.drawable.icon_menu_share_as_mms:
                            args.putBoolean("shareAsEmail", false);
                            showShareDialog(args);
                            break;
                        case R.drawable.icon_menu_slideshow:
                            ArrayList<ContentItem> items = new ArrayList<ContentItem>();
                            items.add(ci);
                            // A one-item slideshow that starts on that same item.
                            openSlideShow(items, ci);
                            break;
                        case R.drawable.icon_menu_transfer_to:
                            args.putString("title", NorriTixActivity.this.getString(R.string.label_transfer_to));
                            args.putInt("transfer", 1);
                            showDialog(10006, args);
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            removeDialog(10012);
        }
    };
    /**
     * Menu for the picture flow screen; closes dialog 10014.
     */
    DialogInterface.OnClickListener pictureFlowItemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                final AlertDialog dlg = (AlertDialog) dialog;
                final Bundle args = (Bundle) dlg.getListView().getTag();
                if (args.containsKey("ContentType")) {
                    final int ind = args.getInt("item");
                    final ListView listView = dlg.getListView();
                    final ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>) listView.getAdapter();
                    final ContextMenuItem item = adapter.getItem(which);
                    switch (item.getResource()) {
                        case R.drawable.icon_menu_album:
                            args.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
                            args.putSerializable("destinationNodeId", currentNode.getNodeId());
                            args.putString("title", item.getName());
                            showDialog(10007, args);
                            break;
                        case R.drawable.icon_menu_delete:
                            showDialog(10025, args);
                            break;
                        case R.drawable.icon_menu_share_as_email:
                            args.putBoolean("shareAsEmail", true);
                            showShareDialog(args);
                            break;
                        case R.drawable.icon_menu_share_as_mms:
                            args.putBoolean("shareAsEmail", false);
                            showShareDialog(args);
                            break;
                        case R.drawable.icon_menu_slideshow:
                            ArrayList<ContentItem> items = new ArrayList<ContentItem>();
                            items.add(getPhotoItem(ind));
                            // A one-item slideshow with no explicit start item.
                            openSlideShow(items, null);
                            break;
                        case R.drawable.icon_menu_transfer_to:
                            args.putString("title", NorriTixActivity.this.getString(R.string.label_transfer_to));
                            args.putInt("transfer", 1);
                            showDialog(10006, args);
                            break;
                        case R.drawable.icon_menu_view:
                            showPicFullsize(ind);
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            removeDialog(10014);
        }
    };
    /**
     * Menu for one child in the picture folder view; shares dialog id 10015 with the
     * multiple-selection menu.
     */
    DialogInterface.OnClickListener pictureFolderChildItemClickListenerSingle = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                final AlertDialog dlg = (AlertDialog) dialog;
                final Bundle args = (Bundle) dlg.getListView().getTag();
                if (args.containsKey("ContentType")) {
                    final int ind = args.getInt("item");
                    ContentItem.ContentType contentType = (ContentItem.ContentType) args.getSerializable("ContentType");
                    // Here "items" holds Integer positions into the picture list, not ContentItems
                    // as in the multiple listener. Only the view action reads it.
                    final ArrayList<Integer> items = (ArrayList<Integer>) args.getSerializable("items");
                    final ListView listView = dlg.getListView();
                    final ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>) listView.getAdapter();
                    final ContextMenuItem item = adapter.getItem(which);
                    switch (item.getResource()) {
                        case R.drawable.icon_menu_album:
                            args.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
                            args.putSerializable("destinationNodeId", currentNode.getNodeId());
                            args.putString("title", item.getName());
                            showDialog(10007, args);
                            break;
                        case R.drawable.icon_menu_delete:
                            showDialog(10025, args);
                            break;
                        case R.drawable.icon_menu_deselect:
                            picturesFolderView.toggleChoiceMode();
                            picturesFolderView.deselectAll();
                            break;
                        case R.drawable.icon_menu_new_album:
                            showDialog(10008, args);
                            break;
                        case R.drawable.icon_menu_remove:
                            Playlist album = (Playlist) args.getSerializable("group");
                            // Photos come from getPhotoList(). Every other content type uses the
                            // static videoList, which is shared by all instances of this class.
                            ContentList list = contentType == ContentItem.ContentType.Photo ? getPhotoList() : videoList;
                            album.removeFromNodeAndList(list.getList());
                            // Refreshes the current view so the removed entries disappear from the
                            // screen.
                            getCurrentView().updateItems();
                            break;
                        case R.drawable.icon_menu_select_multiple:
                            picturesFolderView.toggleChoiceMode();
                            break;
                        case R.drawable.icon_menu_share_as_email:
                            args.putBoolean("shareAsEmail", true);
                            showShareDialog(args);
                            break;
                        case R.drawable.icon_menu_share_as_mms:
                            args.putBoolean("shareAsEmail", false);
                            showShareDialog(args);
                            break;
                        case R.drawable.icon_menu_slideshow:
                            ArrayList<ContentItem> slideshowitems = (ArrayList<ContentItem>) args.getSerializable("slideshow");
                            openSlideShow(slideshowitems, null);
                            break;
                        case R.drawable.icon_menu_transfer_to:
                            args.putString("title", NorriTixActivity.this.getString(R.string.label_transfer_to));
                            args.putInt("transfer", 1);
                            showDialog(10006, args);
                            break;
                        case R.drawable.icon_menu_view:
                            // ind selects an entry of items, and that entry is the position shown.
                            // For example, items [4, 9, 12] with ind 1 opens position 9.
                            showPicFullsize(items.get(ind).intValue());
                            break;

                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            removeDialog(10015);
        }
    };
    /**
     * Menu for a multiple selection in the folder view. It offers no view, share or remove
     * actions.
     */
    DialogInterface.OnClickListener pictureFolderChildItemClickListenerMultiple = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                final AlertDialog dlg = (AlertDialog) dialog;
                final Bundle args = (Bundle) dlg.getListView().getTag();
                if (args.containsKey("ContentType")) {
                    final ListView listView = dlg.getListView();
                    final ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>) listView.getAdapter();
                    final ContextMenuItem item = adapter.getItem(which);
                    // Holds ContentItems here, and they are passed directly to the slideshow.
                    final ArrayList<ContentItem> items = (ArrayList<ContentItem>) args.getSerializable("items");
                    switch (item.getResource()) {
                        case R.drawable.icon_menu_album:
                            args.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
                            args.putSerializable("destinationNodeId", currentNode.getNodeId());
                            args.putString("title", item.getName());
                            showDialog(10007, args);
                            break;
                        case R.drawable.icon_menu_delete:
                            showDialog(10025, args);
                            break;
                        case R.drawable.icon_menu_deselect:
                            picturesFolderView.toggleChoiceMode();
                            picturesFolderView.deselectAll();
                            break;
                        case R.drawable.icon_menu_new_album:
                            showDialog(10008, args);
                            break;
                        case R.drawable.icon_menu_slideshow:
                            openSlideShow(items, null);
                            break;
                        case R.drawable.icon_menu_transfer_to:
                            args.putString("title", NorriTixActivity.this.getString(R.string.label_transfer_to));
                            args.putInt("transfer", 1);
                            showDialog(10006, args);
                            break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            removeDialog(10015);
        }
    };

    /**
     * Menu for a folder group (album) header; closes dialog 10016. Unlike the other listeners,
     * this one checks args for null.
     */
    DialogInterface.OnClickListener pictureFolderGroupItemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                final AlertDialog dlg = (AlertDialog) dialog;
                final Bundle args = (Bundle) dlg.getListView().getTag();
                if (args != null && args.containsKey("ContentType")) {
                    final ContentItem.ContentType contentType = (ContentItem.ContentType) args.getSerializable("ContentType");
                    final int ind = args.getInt("item");
                    final ListView listView = dlg.getListView();
                    final ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>) listView.getAdapter();
                    final ContextMenuItem item = adapter.getItem(which);
                    switch (item.getResource()) {
                        case R.drawable.icon_menu_browse:
                            // ind is the group position in the folder view.
                            picturesFolderView.openGroup(ind);
                            break;
                        case R.drawable.icon_menu_collapse:
                            picturesFolderView.closeGroup(ind);
                            break;
                        case R.drawable.icon_menu_delete:
                            // Marks the delete request as applying to a whole album rather than to
                            // single pictures.
                            args.putBoolean("album", true);
                            showDialog(10025, args);
                            break;
                        case R.drawable.icon_menu_rename:
                            showDialog(10023, args);
                            break;
                        case R.drawable.icon_menu_slideshow:
                            ArrayList<ContentItem> items = picturesFolderView.getChilds(ind);
                            // An empty group opens no slideshow.
                            if (items.size() > 0) {
                                openSlideShow(items, null);
                            }
                            break;
                        case R.drawable.icon_menu_transfer_to:
                            // Assumes the group position ind is also the playlist's index in the
                            // current node's playlists for this content type.
                            ListOfPlaylists srcListOfPlaylists = currentNode.getMediaPlaylists(contentType);
                            Playlist playlist = (srcListOfPlaylists != null) ? (Playlist) srcListOfPlaylists.getList().get(ind) : null;
                            // A missing or empty playlist ends the action without showing the
                            // transfer dialog.
                            if (playlist == null || playlist.count() == 0) break;
                            ContentList allItems = getMediaList(contentType);
                            if (allItems == null) break;
                            ArrayList<Integer> indexes = new ArrayList<Integer>();
                            for (ContentItem contentItem : playlist.getList()) {
                                // find returns a negative value for items absent from the full
                                // media list, and those are skipped. For example, a 3-item
                                // playlist with 1 missing item yields 2 indexes.
                                int itemIndex = allItems.find(contentItem);
                                if (itemIndex >= 0) indexes.add(Integer.valueOf(itemIndex));
                            }
                            // Replaces the group arguments with list positions so the transfer
                            // dialog gets the same shape as a picture selection. If every lookup
                            // misses, "items" is empty and "item" keeps the group position read
                            // above.
                            args.putIntegerArrayList("items", indexes);
                            if (indexes.size() > 0) args.putInt("item", 0);
                            args.putString("title", NorriTixActivity.this.getString(R.string.label_transfer_to));
                            args.putInt("transfer", 1);
                            showDialog(10006, args);
                            break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            removeDialog(10016);
        }
    };
}
