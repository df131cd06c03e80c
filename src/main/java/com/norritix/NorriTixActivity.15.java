package com.norritix;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norritix.core.ContextMenuAdapter;
import com.norritix.views.MusicPlaylistsView;
import com.norritix.views.PicturesFolderView;
import com.norritix.views.PicturesFullsizeView;
import com.norritix.views.PicturesThumbsView;
import com.norritix.views.VideosFullsizeView;
import com.norritix.views.VideosThumbsView;
import com.norritix.views.music.SimplePlaylist;
import com.norritix.views.pictures.FullsizeImageView;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.Playlist;
import java.util.ArrayList;
import java.util.Observer;

/**
 * Activity that holds the content views, the current node and the id of the visible screen. The
 * dialog handlers below read currentNode when a button is pressed, so it must be set before any of
 * these dialogs is shown.
 */
public class NorriTixActivity extends Activity implements Observer {
    
    public enum ViewIndex {
        UNDEFINED,
        MUSIC_PLAYLISTS_VIEW,
        MUSIC_SONGS_VIEW,
        MUSIC_ALBUMS_VIEW,
        MUSIC_ARTISTS_VIEW,
        MUSIC_GENRES_VIEW,
        PICTURES_FLOW_VIEW,
        PICTURES_THUMBS_VIEW,
        PICTURES_TIMELINE_VIEW,
        PICTURES_FOLDER_VIEW,
        PICTURES_FULLSIZE_VIEW,
        VIDEOS_THUMBS_VIEW,
        VIDEOS_DETAILS_VIEW,
        VIDEOS_FULLSIZE_VIEW,
        VIDEOS_PLAYLISTS_VIEW,
        DOCUMENTS_LIST_VIEW,
        MUSIC_NOW_PLAYING,
        SHOP_WEB_VIEW,
        SEARCH_RESULT_VIEW
    };
    
    /**
     * Unit of work handed to callSerially. The default does nothing and returns false; overrides
     * return true when they succeeded.
     */
    public class GuiAction
    {
        public boolean doGuiAction(){return false;}
    }
    
    public static NorriTixActivity singletone;
    
    private VideosFullsizeView videosFullsizeView;
    
    private MusicPlaylistsView musicPlaylistsView;
    
    private PicturesFullsizeView picturesFullsizeView;
    private PicturesFolderView picturesFolderView;
    private PicturesThumbsView picturesThumbsView;
    private VideosThumbsView videosThumbsView;
    
    /**
     * Last full-screen image view passed to requestNotifyImageChanged. Its tag holds the Dialog it
     * sits in, and notifyImageChanged checks that dialog.
     */
    private FullsizeImageView ivToNotify;
    
    private NodeBase currentNode;
    
    /**
     * Starts at UNDEFINED. Deletion checks it to decide whether the full-size picture view must be
     * reloaded or cleared.
     */
    private ViewIndex showedView = ViewIndex.UNDEFINED;
    
    
    
    public VideosFullsizeView getVideosFullsizeView() {
        return videosFullsizeView;
    }
    
    

    /**
     * Builds the yes/no dialog for deletions. Keys read from the Bundle: "ContentType" (required),
     * "album" (boolean, absent means false), "item" (a Playlist, used when album is true) and
     * "items" (an ArrayList of ContentItem otherwise). Returns null if building throws.
     */
    private Dialog createConfirmDeletionDialog(final Bundle args)
    {
        Dialog result = null;
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.label_delete));
            
            builder.setMessage(getString(R.string.message_confirm_deletion));
            
            builder.setPositiveButton(android.R.string.yes, 
                new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                    Bundle bTemp = null;
                    
                    try
                    {
                        // If the view is missing or the lookup throws, b stays null and the click
                        // only closes the dialog.
                        AlertDialog alert = (AlertDialog)dialog;
                        Window wnd = alert.getWindow();
                        View v = wnd.findViewById(R.id.confirm_deletion_dialog);
                        if(v != null)
                        {
                            bTemp = (Bundle)v.getTag();
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                    final Bundle b = bTemp;
                    
                    // removeDialog drops the managed dialog, so the next showDialog builds it
                    // again with the new Bundle instead of reusing this one with old args.
                    removeDialog(10025);
                    
                    // Nothing is deleted without a content type. isNetworkConnected is only asked
                    // when the node is not local.
                    if(    (b == null)
                        || (!b.containsKey("ContentType")) 
                        || (    (!currentNode.isLocalNode()) 
                             && (!isNetworkConnected(R.string.message_need_network_connection))
                           )
                      )
                    {
                        return;
                    }
                    
                    // The deletion runs through callSerially. doGuiAction returns whether the
                    // playlist or at least one item was removed.
                    callSerially(new GuiAction(){
                        @Override
                        public boolean doGuiAction()
                        {
                            boolean bSuccess = false;
                            
                            ContentItem.ContentType contentType = 
                                    (ContentItem.ContentType)b.
                                    getSerializable("ContentType");
                            
                            boolean isAlbum = false;
                            if(b.containsKey("album"))
                            {
                                isAlbum = b.getBoolean("album");
                            }
                            
                            int itemIdx = -1;
                            if(isAlbum)
                            {
                                if(!b.containsKey("item"))
                                {
                                    return false;
                                }
                                
                                Playlist playlist = 
                                        (Playlist)b.getSerializable("item");
                                
                                if(playlist == null)
                                {
                                    return false;
                                }
                                
                                ListOfPlaylists playlists = 
                                        currentNode.
                                            getMediaPlaylists(contentType);
                                // The playlist is looked up by name in the node's own list, not by
                                // the object taken from the Bundle. Playlists not found by that
                                // name end the action with false.
                                Playlist nodePlaylist = 
                                        playlists.find(playlist.getName());
                                
                                if(nodePlaylist == null)
                                {
                                    return false;
                                }
                                
                                bSuccess = playlists.remove(nodePlaylist);
                                
                                // The failure text depends on the type: Photo playlists use the
                                // album message, everything else the playlist message.
                                if(!bSuccess)
                                {
                                    String sMsg;
                                    if(    playlist.GetType() 
                                        == ContentItem.ContentType.Photo)
                                    {
                                        sMsg = getString(R.string.message_rem_album_failed);
                                    }
                                    else
                                    {
                                        sMsg = getString(R.string.message_rem_playlist_failed);
                                    }
                                    Toast.makeText(
                                        getApplicationContext(), 
                                        String.format(sMsg), 
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                if(b.containsKey("items"))
                                {
                                    @SuppressWarnings("unchecked")
                                    ArrayList<ContentItem> items = (ArrayList<ContentItem>)b.
                                            getSerializable("items");
                                    
                                    // itemIdx is where the first deleted photo sits in the photo
                                    // list, read before anything is removed. After the removal the
                                    // next photo moves into that slot, and the full-size view
                                    // shows it. Example: deleting index 3 of 6 leaves 5 items, and
                                    // index 3 now holds what was index 4. Deleting index 5 of 6
                                    // leaves 5 items; 5 > 5 is false, so nothing is loaded.
                                    if(    ( contentType == ContentItem.ContentType.Photo)
                                        && ( items.size() > 0)
                                      )
                                    {
                                        itemIdx = 
                                                getPhotoList().
                                                    find(items.get(0));
                                    }
                                    
                                    for(ContentItem contentItem : items)
                                    {
                                        // Songs are compared by reference. If the song playing is
                                        // among those deleted, playback stops and gets an empty
                                        // playlist before the item leaves the node.
                                        if(    (contentType == ContentItem.ContentType.Music)
                                            && (PlaybackService.singletone.
                                                   getPlayback().
                                                       getCurrentSong() == contentItem)
                                          )
                                        {
                                            PlaybackService.singletone.stop();
                                            PlaybackService.singletone.
                                                getPlayback().
                                                    setCurrentPlaylist(new SimplePlaylist());
                                        }
                                        
                                        // Each item is resolved against the node's own media list.
                                        // If any one is not found, the action returns false at
                                        // once. That skips the remaining items, ClearRemoveErrors
                                        // and the HTTP removal, even if earlier items were already
                                        // removed.
                                        ContentItem nodeItem = 
                                                currentNode.getMediaList(contentType).
                                                    findItem(contentItem);
                                        if(nodeItem == null)
                                        {
                                            return false;
                                        }
                                        // bSuccess turns true as soon as any one item is removed.
                                        // A failed item shows its own toast but never sets it back
                                        // to false.
                                        if(currentNode.remove(nodeItem))
                                        {
                                            bSuccess = true;
                                        }
                                        else
                                        {
                                            String sErr = String.format(
                                                getString(R.string.delete_error),
                                                contentItem.getTitle());
                                            
                                            // The node's removal error, when it has one, goes on a
                                            // new line under the per-item message.
                                            if(currentNode.GetRemoveError().length() > 0)
                                            {
                                                sErr += "\n" + currentNode.GetRemoveError();
                                            }
                                            
                                            Toast.makeText(
                                                getApplicationContext(), 
                                                sErr, 
                                                Toast.LENGTH_LONG ).show();
                                        }
                                    }
                                    
                                    // Errors are cleared once after the loop, so the next deletion
                                    // starts with no leftover text.
                                    currentNode.ClearRemoveErrors();
                                    
                                    // For an HTTP node the whole items list is passed on as well,
                                    // whether or not each item was removed from the node.
                                    if(currentNode.isHttpNode())
                                    {
                                        currentNode.removeFromHttpNode(items);
                                    }
                                }
                            }
                            
                            // Views are refreshed only when something was actually removed.
                            if(bSuccess)
                            {
                                switch(contentType)
                                {
                                case Music :
                                    updateMusicItems(true);
                                    break;
                                case Photo :
                                    updatePhotoItems();
                                    picturesThumbsView.updateSingleItem();
                                    picturesFolderView.updateSingleItem();
                                    
                                    ContentList list = getPhotoList();
                                    
                                    // With photos left, the full-size view moves to the photo now
                                    // at itemIdx. When the list is empty or null, it is cleared
                                    // instead. Both only happen while that view is the one shown.
                                    if(    (list != null) 
                                        && (list.count() > 0))
                                    {
                                        ContentItem item = 
                                                (ContentItem) list.getList().
                                                    get(0);
                                        
                                        if(    (showedView == ViewIndex.PICTURES_FULLSIZE_VIEW)
                                            && (getPhotoList().getList().size() > itemIdx)
                                          )
                                        {
                                            ContentItem nextItem = 
                                                (ContentItem) getPhotoList().
                                                    getList().get(itemIdx);
                                            
                                            picturesFullsizeView.loadImage(nextItem);
                                        }
                                    }
                                    else
                                    {
                                        //no photos left in the current list,
                                        //just purge the PicturesFullsizeView
                                        if(showedView == ViewIndex.PICTURES_FULLSIZE_VIEW)
                                        {
                                            picturesFullsizeView.clear();
                                        }
                                    }
                                    
                                    break;
                                case Video :
                                    updateVideoItems(false);
                                    videosThumbsView.deleteItem();
                                case Document :
                                    updateDocumentsItems();
                                default :
                                    break;
                                }
                            }
                            
                            return bSuccess;
                        }
                    });
                }
            });
            
            builder.setNegativeButton(android.R.string.no, 
                    new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeDialog(10025);
                }
            });
            
            // Back, No and Yes all remove the dialog, so it is never reused with stale args.
            builder.setCancelable(true);
            
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    removeDialog(10025);
                }
            });    
            
            // The args Bundle rides on the inflated layout as its tag. The Yes handler finds it
            // again through R.id.confirm_deletion_dialog, so that id must be on this layout.
            LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(R.layout.confirm_deletion_dialog, null);
            v.setTag(args);
            
            builder.setView(v);
            
            result = builder.create();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * OK and cancel both lead to forceExit. No choice in this dialog dismisses it and carries on.
     */
    private Dialog createNoSDCardDialog()
    {
        Dialog dialog = null;
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.message_no_sdcard));
        
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    forceExit();
                }
            });
            
            builder.setNegativeButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    forceExit();
                }
            });
            dialog = builder.create();
        }
        catch(Exception e)
        {
            Log.e("createNoSDCardDialog", e.toString());
            e.printStackTrace();
            dialog = null;
        }
        return dialog;
    }


    //CtxMenu.PictureFolder.Child
    private Dialog createPictureFolderChildMenu(Bundle args)
    {
        AlertDialog dialog = null;
        try
        {
            String title = args.getString("title");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            
            boolean isMultiple = args.getBoolean("multiple");
            
            ContextMenuAdapter adapter = null;
            
            if(isMultiple)
            {
                CharSequence[] items = getResources().
                        getTextArray(R.array.picture_folder_child_context_menu_labels_multiple);
                CharSequence[] icons = getResources().
                        getTextArray(R.array.picture_folder_child_context_menu_icons_multiple);
                adapter = new ContextMenuAdapter(getApplicationContext(), items, icons);
                
                builder.setAdapter(adapter, pictureFolderChildItemClickListenerMultiple);
                
                adapter.disableItem(R.drawable.icon_menu_remove);
            }
            else
            {
                CharSequence[] items = getResources().
                        getTextArray(R.array.picture_folder_child_context_menu_labels_single);
                CharSequence[] icons = getResources().
                        getTextArray(R.array.picture_folder_child_context_menu_icons_single);
                adapter = new ContextMenuAdapter(getApplicationContext(), items, icons);
                
                builder.setAdapter(adapter, pictureFolderChildItemClickListenerSingle);
            }
            
            // deletePhotoActions adjusts the adapter after it has been chosen, so it works on
            // whichever of the two menus was built.
            deletePhotoActions(args, adapter);
            
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    removeDialog(10015);
                }
            });
            
            dialog = builder.create();
            
            // args are attached to the list view's tag. This can only happen after create(),
            // because the list view belongs to the built dialog.
            Object oArgs = args;
            
            dialog.getListView().setTag(oArgs);            
        }
        catch(Exception e)
        {
            e.printStackTrace();
            dialog = null;
        }
        return dialog;
    }
    
    //CtxMenu.PictureFolder.Group
    private Dialog createPictureFolderGroupMenu(Bundle args)
    {
        AlertDialog dialog = null;
        try
        {
            String title = args.getString("title");
            String oldName = args.getString("name");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            
            CharSequence[] items = getResources().
                    getTextArray(R.array.picture_folder_group_context_menu_labels);
            CharSequence[] icons = getResources().
                    getTextArray(R.array.picture_folder_group_context_menu_icons);
            ContextMenuAdapter adapter = 
                new ContextMenuAdapter(getApplicationContext(), items, icons);
            
            deletePhotoActions(args, adapter);
            
            // Delete and rename are both disabled when the node cannot maintain albums. If it can
            // but does not support renaming, only rename is disabled.
            if(currentNode.canMantainPhotoAlbums() == false)
            {
                adapter.disableItem(R.drawable.icon_menu_delete);
                adapter.disableItem(R.drawable.icon_menu_rename);
            }
            else if(currentNode.supportsRenameAlbum() == false)
            {
                adapter.disableItem(R.drawable.icon_menu_rename);
            }

            // The album whose name matches R.string.no_album, ignoring case, can never be deleted
            // or renamed, whatever the node supports.
            if( oldName.equalsIgnoreCase( getString( R.string.no_album ) ) )
            {
            	adapter.disableItem( R.drawable.icon_menu_delete );
            	adapter.disableItem( R.drawable.icon_menu_rename );
            }
            
            builder.setAdapter(adapter, pictureFolderGroupItemClickListener);
            
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    removeDialog(10016);
                }
            });
            
            dialog = builder.create();
            
            
            Object oArgs = args;
            
            dialog.getListView().setTag(oArgs);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
            dialog = null;
        }
        return dialog;
    }
    
    
  //CtxMenu.PictureTimeline
    private Dialog createPictureTimelineMenu(Bundle args)
    {
        AlertDialog dialog = null;
        try
        {
            String title = args.getString("title");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            
            CharSequence[] items = getResources().
                    getTextArray(R.array.picture_timeline_context_menu_labels);
            CharSequence[] icons = getResources().
                    getTextArray(R.array.picture_timeline_context_menu_icons);
            
            ContextMenuAdapter adapter = 
                    new ContextMenuAdapter(getApplicationContext(), items, icons);
            
            deletePhotoActions(args, adapter);
            
            builder.setAdapter(adapter, pictureTimelineItemClickListener);
            
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    removeDialog(10017);
                }
            });
            
            dialog = builder.create();
            
            Object oArgs = args;
            
            dialog.getListView().setTag(oArgs);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
            dialog = null;
        }
        return dialog;
    }
    
    /**
     * Builds the rename dialog. The EditText is the whole dialog view and carries args as its tag.
     * The OK handler gets them back through R.id.new_item_name, so that id must be on the inflated
     * root. When "item" is given, its current name is filled in.
     */
    private Dialog createRenameAlbumDialog(Bundle args)
    {
        Dialog result = null;
        try
        {
            String title = args.getString("title");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);

            String message = getString(R.string.message_new_item_name);
            
            builder.setMessage(message);
            
            builder.setCancelable(true);
            
            LayoutInflater inflater = getLayoutInflater();
            EditText newItemName = (EditText)inflater.inflate(
                    R.layout.rename_item_dialog, null);

            if(args.containsKey("item"))
            {
                Object oItem = (Object)args.getSerializable("item");
                
                Playlist playlist = (Playlist)oItem;
                
                if(newItemName instanceof EditText)
                {
                    EditText textView = (EditText)newItemName;
                    textView.setText(playlist.getName());
                }
            }
            
            builder.setView(newItemName);
            
            builder.setPositiveButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                    try
                    {
                        AlertDialog alert = (AlertDialog)dialog;
                        Window wnd = alert.getWindow();
                        
                        View v = wnd.findViewById(R.id.new_item_name);
                        
                        Object oArgs = v.getTag();
                        
                        Bundle b = (Bundle)oArgs;
                        if(b != null)
                        {
                            if(b.containsKey("ContentType"))
                            {
                                ContentItem.ContentType contentType = 
                                        (ContentItem.ContentType)b.
                                            getSerializable("ContentType");
                                
                                ListOfPlaylists dstListOfPlaylists = 
                                        currentNode.
                                            getMediaPlaylists(contentType);
                                
                                if(dstListOfPlaylists != null)
                                {
                                    boolean bRenamed = false;
                                    
                                    Object o = (Object)((TextView)v).getText();
                                    String newName = o.toString();
                                    
                                    // An empty name puts a title and message into the same Bundle
                                    // and shows dialog 10031 with it. It then returns before
                                    // removeDialog, so this dialog is not removed on that path.
                                    if(    newName == null
                                        || newName.length() == 0    
                                      )
                                    {
                                        //playlist item name is empty
                                        b.putString("title", 
                                                getString(R.string.message_rename_failed));
                                        b.putString("message", 
                                                getString(R.string.message_rename_failed_empty_name));
                                    
                                        showDialog(10031, b);
                                        return;
                                        
                                    }
                                    
                                    Object oItem = (Object)b.getSerializable("item");

                                    Playlist targetItem = (Playlist)oItem;
                                
                                    // The playlist is found by name in the node's list. If none
                                    // matches, rename throws, the catch logs it, and the dialog is
                                    // still removed below.
                                    Playlist nodePlaylist = 
                                            getCurrentNode().getMediaPlaylists(contentType).
                                                find(targetItem.getName());
                                    
                                    bRenamed = nodePlaylist.rename(newName);
                                    
                                    // After a rename both the picture folder view and the music
                                    // playlists view are refreshed, whatever the content type.
                                    if(bRenamed)
                                    {
                                        //rename complete
                                        picturesFolderView.updateItems();
                                        musicPlaylistsView.updateItems();
                                    }
                                    else
                                    {
                                        //rename failed                                         
                                        String sErr = String.format(
                                            getString(R.string.message_rename_failed));
                                        
                                        Toast.makeText(
                                            getApplicationContext(), 
                                            sErr, 
                                            Toast.LENGTH_LONG ).show();
                                    }
                                    
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                    removeDialog(10023);
                }
            });
            
            builder.setNegativeButton(android.R.string.cancel, 
                    new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    removeDialog(10023);
                }
            });
            
            builder.setOnCancelListener(new OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface arg0) {
                    removeDialog(10023);
                }
            });
            
            result = builder.create();
            
            // The keyboard is requested on show, because the EditText can only be found in the
            // window once the dialog is displayed.
            result.setOnShowListener(new DialogInterface.OnShowListener() {
                
                @Override
                public void onShow(DialogInterface dialog) {
                    
                    Dialog alert = (Dialog)dialog;
                     Window wnd = alert.getWindow();
                       
                     View v = wnd.findViewById(R.id.new_item_name);
                     
                     InputMethodManager imm = 
                             (InputMethodManager)getSystemService(
                                 Context.INPUT_METHOD_SERVICE);
                     
                     imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
            });                
            
            newItemName.setTag(args);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        
        return result;
    }
    
    //Music
  //CtxMenu.MusicCoverFlow.Group 
    private Dialog createMusicCoverFlowGroupMenu(Bundle args)
    {
        AlertDialog dialog = null;
        try
        {
            String title = args.getString("title");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            
            CharSequence[] items = getResources().
                    getTextArray(R.array.music_coverflow_context_menu_labels);
            CharSequence[] icons = getResources().
                    getTextArray(R.array.music_coverflow_context_menu_icons);
            ContextMenuAdapter adapter = 
                    new ContextMenuAdapter(getApplicationContext(), items, icons);
            
            deleteSongActions(args, adapter);
            
            builder.setAdapter(adapter, songCoverFlowClickListener);
            
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    removeDialog(10021);
                }
            });
            
            dialog = builder.create();
            
            Object oArgs = args;
            
            dialog.getListView().setTag(oArgs);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            dialog = null;
        }
        return dialog;
    }

    public void notifyImageChanged(View v, Drawable image) {
        if(ivToNotify != null)
        {
            if(ivToNotify.getTag() instanceof Dialog)
            {
                Dialog d = (Dialog)ivToNotify.getTag();
                
                if(d != null && d.isShowing())
                {
                    
                }
            }
        }
    }
    
    private void requestNotifyImageChanged(final FullsizeImageView iv) {
            
        ivToNotify = iv;
    }
    
    /**
     * Shows the current full-size picture in a borderless dialog. The main view calls freeMemory
     * before the dialog loads the same index. On close the dialog's view is cleared before the
     * main view reloads its current item. Returns null if building throws.
     */
    private Dialog createPictureFullScreenDialog(final Bundle args)
    {
        Dialog dlg = null;
        
        try
        {
            System.out.println("createPictureFullScreenDialog");
            
            dlg = new Dialog(this, R.style.Theme_NoBackgroundDialog);
            
            dlg.setContentView(R.layout.picture_fullscreen);
            
            // set the close handler
            final Dialog dialog = dlg;
            // Back and a tap both clear this view, reload the main view and remove the dialog, so
            // the next open builds a new one.
            dlg.setOnCancelListener(new OnCancelListener() {
                public void onCancel(DialogInterface fdialog) {
                    FullsizeImageView iv = 
                            (FullsizeImageView) dialog.
                                findViewById(R.id.ImageView01);
                    
                    iv.clear();
                    getPicturesFullsizeView().
                        loadImage(
                            getPicturesFullsizeView().
                                getCurrentItem());
                    
                    removeDialog(10026);
                }
            });
    
            FullsizeImageView iv = 
                    (FullsizeImageView) 
                        dlg.findViewById(R.id.ImageView01);
            // The dialog is stored as the image view's tag. The click handler and
            // notifyImageChanged read it back from there.
            iv.setTag(dlg);
            
            // The index is read before freeMemory, so the dialog opens on the picture the main
            // view was showing.
            int ind = getPicturesFullsizeView().getFullsizeImageView().getImgInd();
            getPicturesFullsizeView().freeMemory();
            iv.loadImage(ind);
            
            requestNotifyImageChanged(iv);
            
            // close the dialog on click
            iv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Object o = v.getTag();
                    
                    Dialog d = (Dialog)o;
                    
                    d.dismiss();
                    
                    FullsizeImageView iv = 
                            (FullsizeImageView) d.
                                findViewById(R.id.ImageView01);
                    
                    iv.clear();
                    
                    getPicturesFullsizeView().
                        loadImage(
                            getPicturesFullsizeView().
                                getCurrentItem());
                    
                    removeDialog(10026);
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
            dlg = null;
        }
        
        return dlg;
    }
    
}
