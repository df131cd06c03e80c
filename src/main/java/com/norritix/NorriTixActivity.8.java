package com.norritix;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.norritix.views.DocumentsListView;
import com.norritix.views.MusicAlbumsView;
import com.norritix.views.MusicArtistsView;
import com.norritix.views.MusicGenresView;
import com.norritix.views.MusicPlaylistsView;
import com.norritix.views.MusicSongsView;
import com.norritix.views.PicturesFolderView;
import com.norritix.views.PicturesThumbsView;
import com.norritix.views.SearchResultView;
import com.norritix.views.VideosDetailsView;
import com.norritix.views.VideosThumbsView;
import com.jalrorio.providers.ArtistAlbumList;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.GenreList;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeMessage;
import com.jalrorio.providers.NodeVault;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class NorriTixActivity extends Activity implements java.util.Observer {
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
  }

  private static ContentList photoList, musicList, videoList, documentsList;
  // Indicates the active content type on the view
  private static ContentItem.ContentType activeContentType = ContentItem.ContentType.Music;
  public static SharedPreferences preferences;
  public SharedPreferences.Editor editor;

  private static ListOfPlaylists photoAlbums = null;
  private ListOfPlaylists musicPlaylists = null;
  private ListOfPlaylists videoPlaylists = null;
  private static ArtistAlbumList listOfAlbums = null;
  private static ArtistAlbumList listOfArtists = null;
  private static GenreList listOfGenres = null;
  private ViewIndex showedView = ViewIndex.UNDEFINED;
  private NodeBase currentNode;
  private List<NodeFactory.NodeType> initialNodes = new ArrayList<NodeFactory.NodeType>();
  private PicturesThumbsView picturesThumbsView;
  private MusicSongsView musicSongsView;
  private MusicAlbumsView musicAlbumsView;
  private MusicArtistsView musicArtistsView;
  private MusicGenresView musicGenresView;
  private MusicPlaylistsView musicPlaylistsView;
  private VideosThumbsView videosThumbsView;
  private VideosDetailsView videosDetailsView;
  private PicturesFolderView picturesFolderView;
  private DocumentsListView documentsListView;
  private Vector<Button> leftBarBtns;
  private int leftTabSelected = -1;
  private boolean doNotLogin = false;
  private SearchResultView searchResultView;
  NodeBase nodeBeingLoggedIn = null;
  Runnable runAfterLogin = null;
  boolean startedDirectLogin = false;

  @Override
  public void update(Observable observable, Object data) {
    // Observer callback for node messages. Handling happens in two passes. The first switch acts
    // for any source node, the second only for messages from currentNode.
    if ((data != null) && (data instanceof NodeMessage)) {
      refreshNodeProgressIndicators();
	    NodeMessage msg = (NodeMessage)data;
      // A list update from any node ends the loading dialog, whether or not that node is current.
      if ((msg.messageType == NodeMessage.NodeMessageType.MusicListUpdated)
          || (msg.messageType == NodeMessage.NodeMessageType.VideoListUpdated)
          || (msg.messageType == NodeMessage.NodeMessageType.PictureListUpdated)) {
        toggleLoadingDialog(false);
      }
	    if (msg.error) {
        Bundle b = new Bundle();
        b.putString("title", msg.errorMsg);
        Toast.makeText(getApplicationContext(), msg.errorMsg, Toast.LENGTH_LONG).show();
      }
      // A message from a node that is no longer current still closes the loading dialog, so it
      // cannot stay open for a node that was switched away from.
      if (msg.sourceNode != currentNode) { // The active node has changed in the meantime
	      toggleLoadingDialog(false);
      }
	    // Cases where we need to act regardless of the currently selected node
      switch (msg.messageType) {
        case DeviceNameUpdated:
          refreshNodeName(msg.sourceNode);
          break;

        case BackupListPrepared:
          // The backup dialog opens only once the list reports it is finished, not on each partial
          // preparation message.
          if(msg.finished == true) {
            showDialog(10037);
          }
          break;

        case LoginDone:
          Log.d("Vault", "processing LoginDone 1");
          startedDirectLogin = false;
          if (msg.sourceNode.getLoginMethod() == NodeBase.LoginMethod.directLogin) {
            removeDialog(10002);
          }
          Log.d("Vault", "processing LoginDone 3");
          // Lists are rebuilt only when the logged-in node is the one on screen. They are cleared
          // before loading so the views do not keep items from the previous node.
          if (msg.sourceNode == currentNode) {
            clearLists();
            toggleLoadingDialog(true);
            switchViewForCurrentNode();
            // Re-applies the content type that was active before the login, with the second
            // argument true.
            setActiveContentType(activeContentType, true);
            if (currentNode.getNodeType() == NodeFactory.NodeType.Vault) {
              updateVaultStorageMeter();
            }
          }
          Toast.makeText(getApplicationContext(), String.format(getString(R.string.message_login_done)), Toast.LENGTH_LONG).show();
          // The pending action belongs to the node that started the login, which may not be the
          // current node. It is cleared after running, so it fires at most once per login.
          if (msg.sourceNode == nodeBeingLoggedIn) {
            if(runAfterLogin != null) {
              new Thread(runAfterLogin).run();
              runAfterLogin = null;
            }
            nodeBeingLoggedIn = null;
          }
          break;

        case LoginFailed:
          removeDialog(10002);
          // A failed login drops the pending action, so it cannot run on a later successful login.
          if (msg.sourceNode == nodeBeingLoggedIn) {
            nodeBeingLoggedIn = null;
            runAfterLogin = null;
          }
          break;

        case BackupLoginDone:
          removeDialog(10002);
          Toast.makeText(getApplicationContext(), String.format(getString(R.string.message_login_done)), Toast.LENGTH_LONG).show();
          PrepareBackupList();
          break;

        case BackupLoginFailed:
          removeDialog(10002);
          // doNotLogin suppresses the backup login dialog after a failure.
          if(!doNotLogin) {
            showDialog(10028); 
          }
          break;
      }

      // Messages to be handled only for the active node
      if (msg.sourceNode == currentNode) {
        if ((msg.messageType == NodeMessage.NodeMessageType.LoadFailed)) {
          toggleLoadingDialog(false);
        } else {
          switch (msg.messageType) {
          case None:
          case LoginDone:
          case DeviceNameUpdated:
          case BackupLoginDone:
          case BackupLoginFailed:
            break;
          case LoginStarted:
            // Nothing...
            break;
          case LoginFailed:
            removeDialog(10002);
            // With doNotLogin set, a failed login shows nothing and startedDirectLogin keeps its
            // value.
            if(!doNotLogin) {
              // A vault re-prompts only when the login was started directly. Other nodes show a
              // toast and then either ask for login again (direct-login nodes) or fall back to the
              // gallery.
              if (currentNode.getNodeType() == NodeFactory.NodeType.Vault) {
                if (startedDirectLogin) {
                  showDialog(10028);
                }
              } else {
                Toast toast = Toast.makeText(getApplicationContext(), String.format(getString(R.string.message_login_fail)), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
                if (currentNode.getLoginMethod() == NodeBase.LoginMethod.directLogin) {
                  loginToNode(true);
                } else {
                  navigateToGallery();
                }
              }
              startedDirectLogin = false;
            }
            break;
          case LoadStarted:
            // Nothing...
            break;
          case LoadFailed:
            // Nothing...
            break;
          case LoadDone:
            // Nothing...
            break;
          case MusicListUpdated:
            // The final update replaces the local list with a clone of the node's list. Earlier
            // updates go through updateMusicItems, which gets false only while no list has been
            // taken yet and loading is unfinished.
            if(msg.finalUpdateAfterLoadingNode) {
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading " + (musicList == null ? 0 : musicList.getList().size()) + " music before clone time is " + System.currentTimeMillis());    
              musicList = currentNode.getClonedList(ContentType.Music);
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading " + (musicList == null ? 0 : musicList.getList().size()) + " music at " + System.currentTimeMillis());
              if (musicList != null) {
                musicSongsView.updateAdapter(musicList.getList());
                searchResultView.updateItems();
              }
            } else {
              if(msg.finished) {
                updateMusicItems(true);
              }
              else {
                if(musicList == null) {
                  updateMusicItems(false);
                } else { 
                  updateMusicItems(true);
                }
              }
            }
            
            break;
          case VideoListUpdated:
            if (msg.finalUpdateAfterLoadingNode) {
              videoList = currentNode.getClonedList(ContentType.Video);
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading " + (videoList == null ? 0 : videoList.getList().size()) + " videos at " + System.currentTimeMillis());
              if (videoList != null) {
                videosThumbsView.updateAdapter(videoList.getList());
                videosDetailsView.updateAdapter(videoList.getList());
                searchResultView.updateItems();
              }
            } else {
              if(msg.finished) {
                updateVideoItems(true);
              }
              else {
                if(videoList == null) {
                  updateVideoItems(false);
                } else { 
                  updateVideoItems(true);
                }
              }
            }
            
            break;
          case PictureListUpdated:
            if (msg.finalUpdateAfterLoadingNode) {
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading  photos before clone time is " + System.currentTimeMillis());
              photoList = currentNode.getClonedList(ContentType.Photo);
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading " + (photoList == null ? 0 : photoList.getList().size()) + " photos (after clone) at " + System.currentTimeMillis());              
              if (photoList != null) {
                picturesThumbsView.updateAdapter();
                getPicturesTimelineView().updateAdapter(photoList.getList());
                searchResultView.updateItems();
              }
            } else {
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " loaded " + (photoList == null ? 0 : photoList.getList().size()) + " photos at " + System.currentTimeMillis());
              updatePhotoItems();
            }
            
            break;
          case MusicPlayListsUpdated:
            if (msg.finalUpdateAfterLoadingNode) {
              ListOfPlaylists list = currentNode.getMediaPlaylists(ContentItem.ContentType.Music);
              if (list != null) 
                musicPlaylists = list.clone();
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading " + (musicPlaylists == null ? 0 : musicPlaylists.getList().size()) + " musicPlaylists at " + System.currentTimeMillis());  
              musicPlaylistsView.updateAdapter();
            } else {
              syncPlaylists(ContentItem.ContentType.Music);
              if (msg.finished)
                musicPlaylistsView.updateAdapter();
              else {
                // Partial playlist updates only refresh the items when the music playlists view is
                // the one showing. Finished or final updates always rebuild the adapter.
                if ((activeContentType == ContentType.Music) && (showedView == ViewIndex.MUSIC_PLAYLISTS_VIEW))
                  musicPlaylistsView.updateItems();
              }
            }
            
            break;
          case VideoPlayListsUpdated:
            if (msg.finalUpdateAfterLoadingNode) {
              ListOfPlaylists list = currentNode.getMediaPlaylists(ContentItem.ContentType.Video);
              if (list != null)
                videoPlaylists = list.clone();
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading " + (videoPlaylists == null ? 0 : videoPlaylists.getList().size()) + " videoPlaylists at " + System.currentTimeMillis());  
              getVideosPlaylistsView().updateAdapter();
            } else {
              syncPlaylists(ContentItem.ContentType.Video);
              if (msg.finished)
                getVideosPlaylistsView().updateAdapter();
              else {
                if ((activeContentType == ContentType.Video) && (showedView == ViewIndex.VIDEOS_PLAYLISTS_VIEW))
                  getVideosPlaylistsView().updateItems();
              }
            }
            
            break;
          case PhotoAlbumListUpdated:
            if (msg.finalUpdateAfterLoadingNode) {
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading photoAlbums before clone time is " + System.currentTimeMillis());
              ListOfPlaylists list = currentNode.getMediaPlaylists(ContentItem.ContentType.Photo);
              if (list != null)
                photoAlbums = list.clone();
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading " + (photoAlbums == null ? 0 : photoAlbums.getList().size()) + " photoAlbums (after clone) at " + System.currentTimeMillis());
              picturesFolderView.updateAdapter();
            } else {
              syncPlaylists(ContentItem.ContentType.Photo);
              if (msg.finished)
                picturesFolderView.updateAdapter();
              else {
                if ((activeContentType == ContentType.Photo) && (showedView == ViewIndex.PICTURES_FOLDER_VIEW))
                  picturesFolderView.updateItems();
              }
            }
            
            break;
          case AlbumCoversUpdated:
          case MusicAlbumListUpdated:
            if (msg.finalUpdateAfterLoadingNode) {
              ArtistAlbumList nodeAlbumsList = currentNode.getListOfAlbums();
              if (nodeAlbumsList != null)
                listOfAlbums = nodeAlbumsList.clone();
              musicAlbumsView.updateAdapter();
            } else {
              syncListOfAlbums();
              musicAlbumsView.updateAdapter();
            }
            break;
          case ArtistListUpdated:
          case ArtistArtUpdated:
            if (msg.finalUpdateAfterLoadingNode) {
              ArtistAlbumList nodeArtistsList = currentNode.getListOfArtists();
              if (nodeArtistsList != null)
                listOfArtists = nodeArtistsList.clone();
              musicArtistsView.updateAdapter();
            } else {
              syncListOfArtists();
              musicArtistsView.updateItems();
            }
            break;
          case GenreListUpdated:
            if (msg.finalUpdateAfterLoadingNode) {
              GenreList nodeListOfGenres = currentNode.getListOfGenres();
              if (nodeListOfGenres != null)
                listOfGenres = currentNode.getListOfGenres().clone();
              musicGenresView.updateAdapter();
            } else {
              syncListOfGenres();
              musicGenresView.updateItems();
            }
            break;
          case TransferStarted:
            // Nothing...
            break;
          case TransferFailed:
            // Nothing...
            break;
          case TransferDone:
            // Nothing...
            break;
          case DocumentListUpdated:
            if (msg.finalUpdateAfterLoadingNode) {
              documentsList = currentNode.getClonedList(ContentType.Document);
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading " + (documentsList == null ? 0 : documentsList.getList().size()) + " documents at " + System.currentTimeMillis());
              if (documentsList != null) {
                documentsListView.updateAdapter(documentsList.getList());
                searchResultView.updateItems();
              }
            } else {
              // A partial document update also closes the loading dialog. Music, video and
              // pictures instead rely on the list-update check at the top.
              toggleLoadingDialog(false);
              updateDocumentsItems();
            }
            
            break;
          case BackupQueueUpdated:
            // Nothing...
            break;
          case BackupProgress:
            // Nothing...
            break;
          case BackupCanelled:
            // Nothing...
            break;
          case UserBackupFinished:
            // Nothing...
            break;
          case SmartBackupFinished:
            // Nothing...
            break;
          case BackupFailed:
            // Nothing...
            break;
          case BackupListPrepared:
            // Nothing...
            break;
          case VaultStorageDataUpdated:
            if (currentNode.getNodeType() == NodeFactory.NodeType.Vault) {
              // The cast is guarded by the node-type check above.
              NodeVault.Storage storageData = ((NodeVault) currentNode).getStorageData();
              notifyVaultStorageUpdated(storageData.lUsed, storageData.lCapacity, ((NodeVault) currentNode).getCurrentUser());
            }
            break;
          case OnlineAuthenticationSuccess:
            break;
          case OnlineAuthenticationFail:
            break;
          case NodeDisconnected:
            break;
          case UserBackupReset:
            break;
          default:
		      // Every message type the nodes can send must appear in this switch. Any type not
		      // listed makes update throw, so add new enum values here, even as empty cases.
		      throw new InvalidParameterException(String.format("Message type %s is not supported!", msg.messageType.toString()));
		  }
        }
      }
    }
  }


	public NodeBase getCurrentNode() {
		return this.currentNode;
	}

  private void refreshNodeName(NodeBase node) {
    if (node != null) {
      NodeFactory.NodeType nodeType = node.getNodeType();
      String nodeId = node.getNodeId();
      int index = -1;
      // Buttons are matched by type and id. A button tagged with a bare NodeType counts as having
      // an empty id, so it only matches a node whose id is empty. A button with any other tag kind
      // is skipped.
      for (int i = 0; i < leftBarBtns.size(); i++) {
        // Every left-bar button is cast to ToggleButton here without a check, so the bar must hold
        // only ToggleButtons when a DeviceNameUpdated message arrives.
        ToggleButton button = (ToggleButton)leftBarBtns.get(i);
        NodeFactory.NodeType type = NodeFactory.NodeType.Gallery;
        String sFoundId;
        if (button.getTag() instanceof NodeFactory.NodeType) {
          type = (NodeFactory.NodeType)button.getTag();
          sFoundId = "";
        }
        else if (button.getTag() instanceof String) {
          type = NodeFactory.GetTypeFromHash((String)button.getTag());
          sFoundId = NodeFactory.GetIdFromHash((String)button.getTag());
        }
        else
          continue;
        if ((type == nodeType) && sFoundId.equals(nodeId)) {
          index = i;
          break;
        }
      }
      // Index stays -1 when no button matched, and then nothing is renamed.
      if((index >=0) && (index< leftBarBtns.size())) {
        ToggleButton nodeButton = (ToggleButton)leftBarBtns.get(index);
        if (nodeButton != null) {
          nodeButton.setText(node.getNodeNameString());
          nodeButton.setTextOff(node.getNodeNameString());
          nodeButton.setTextOn(node.getNodeNameString());
          nodeButton.invalidate();
          TextView nodeNameTextView = (TextView)findViewById(R.id.SelectedNodeLabelTextView);
          if (nodeNameTextView != null) {
            nodeNameTextView.setText(node.getNodeNameString());
            nodeNameTextView.invalidate();
          }
        }
      }
    }
  }

  /**
   * Method: setLeftBarBtnChecked
   * @param ind
   * @return true if left bar button index is different than previous index
   */
  public boolean setLeftBarBtnChecked(int ind) {
    // An index outside the bar, such as -1, unchecks every button but is still stored as the
    // selected tab.
    boolean isTabChanged = false;
    for (int i = 0; i < leftBarBtns.size(); i++) {
      if (leftBarBtns.get(i) instanceof ToggleButton) {
        ToggleButton leftBarButtn = (ToggleButton) leftBarBtns.get(i);
        if (i == ind) {
          leftBarButtn.setChecked(true);
        } else {
          leftBarButtn.setChecked(false);
        }
      }
    }

    if (ind != leftTabSelected) {
      leftTabSelected = ind;
      isTabChanged = true;
    }
    return isTabChanged;
  }
  /**
   * Returns the first button whose tag equals the given one, or -1. Every button must have a
   * non-null tag, because getTag().equals is called on each.
   */
  private int getLeftBarIndex(Object tag) {
    for (int i = 0; i < leftBarBtns.size(); i++) {
      if (leftBarBtns.get(i).getTag().equals(tag))
        return i;
    }
    return -1;
  }

  /**
   * When using NodeType as select key then the first one found will handled.
   */
  private int getLeftBarIndex(NodeFactory.NodeType type, String sId) {
    if(leftBarBtns.size() > initialNodes.size() + 1) {
      for (int i = initialNodes.size() + 1; i < leftBarBtns.size(); i++) {
        View v = leftBarBtns.get(i);
        NodeFactory.NodeType nType;
        String sFoundId;
        if (v.getTag() instanceof NodeFactory.NodeType) {
          nType = (NodeFactory.NodeType)v.getTag();
          sFoundId = "";
        }
        else if (v.getTag() instanceof String) {
          nType = NodeFactory.GetTypeFromHash((String)v.getTag());
          sFoundId = NodeFactory.GetIdFromHash((String)v.getTag());
        }
        else
          continue;
        if (type == nType) {
          if (sFoundId.compareToIgnoreCase(sId) == 0) {
            return i;
          }
        }
      }
    }
    return -1;
  }
  /**
   * Persists the node buttons that follow the initial nodes plus one, keyed by their button index.
   * With three initial nodes, the keys start at "4".
   */
  private void saveNodes() {
	try {
      SharedPreferences p = getSharedPreferences("NodeType" , 0);
	  android.content.SharedPreferences.Editor e = p.edit();
	  // Clearing first ensures nodes removed from the bar do not stay in the saved set.
	  e.clear();
	  for(int i = initialNodes.size() + 1; i<leftBarBtns.size(); i++) {
          Object tag = leftBarBtns.get(i).getTag();
	      if (tag instanceof NodeFactory.NodeType) {
	        NodeFactory.NodeType type = (NodeFactory.NodeType)tag;
	        e.putString(String.valueOf(i), type.toString());   
	      } else {
	        // Only buttons tagged with a bare NodeType, or with a hash whose id is "0", are saved
	        // as their type name. Other buttons are left out, so the saved keys can have gaps.
	        if(tag instanceof String && NodeFactory.GetIdFromHash((String)tag).compareTo("0") == 0) {
	            NodeFactory.NodeType type = NodeFactory.GetTypeFromHash((String)tag);
	            e.putString(String.valueOf(i), type.toString());
	        }
	      }
	  }
	  e.commit();
	} catch (Exception e) {
		e.printStackTrace();
	}
  }
}
