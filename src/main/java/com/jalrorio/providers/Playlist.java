/*
 * Keeps an ordered list of content items plus a table of the same items keyed by URI, which gives
 * fast duplicate checks; every add and remove updates both while holding the list's lock. The
 * addtoNodeAndList and removeFromNodeAndList paths also forward each change to the node's function
 * object for the playlist's type and can post a GUI notification, while addtoList, removeFromList,
 * clear and sync change only local state. Items count as the same when their URIs match.
 */
package com.jalrorio.providers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Represents a list of songs, photos, or videos.<p/>
 * Be careful in the parent function {@link Playlist#addtoNodeAndList} to return if <code>list</code> already has the passed in object
 *
 */
public class Playlist implements Comparable<Playlist>, Serializable {
	
	private static final long serialVersionUID = 1L;

	private Date mDate;
	/**
	 * Must hold exactly the items in list, keyed by URI; changeItemUri rekeys an entry so the two
	 * stay in step.
	 */
	private Hashtable<String, ContentItem> hashDirectory = new Hashtable<String, ContentItem>(2000);
	protected String name = "";
	protected int id = -1;
	protected NodeBase node;
	protected ContentItem.ContentType playlistType;
	protected ArrayList<ContentItem> list;
	private boolean selected;
	
	
	public Playlist(String name, NodeBase node, ContentItem.ContentType type) {
		this.name = name;
		this.node = node;
		this.playlistType = type;
		list = new ArrayList<ContentItem>();
		selected = false;	
	}
	

	public void setDate(Date  d) {
		mDate = d;
	}
	
	public Date getDate() {
		return mDate;
	}
	
	public ArrayList<ContentItem> getList() {
		// Returns the live list, not a copy, and the lock is released on return, so callers that
		// iterate must synchronize on the list themselves.
		synchronized (list) {
			return list;
		}
	}
	
	public int count() {
		return list.size();
	}
	
	public String getName() {
		return name;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public ContentItem.ContentType GetType() {
		return playlistType;
	}	
	
	public NodeBase getNode() {
		return node;
	}
	
	public void setNode(NodeBase node) {
		this.node = node;
	}
	
	
	// ************************************************************************
	// add/remove methods
	// ************************************************************************	
	public void addtoNodeAndList(ContentItem song) {
		this.addtoNodeAndList(song, true);
	}

	public void addtoNodeAndList(ArrayList<ContentItem> songList) {
		
		for (int i = 0; i < songList.size(); i++) {
			ContentItem song = songList.get(i);
			// Only the last item passes true, so a batch posts at most one notification; for 3
			// items the flags are false, false, true. If that last item is a duplicate, no
			// notification is sent.
			this.addtoNodeAndList(song, ((i == songList.size() - 1)));
		}
		
	}
	
	
	public void addtoNodeAndList(ContentItem song, boolean bNotifyNow) {

		synchronized (list) {
			// A duplicate URI returns here, before the node hears of it and before any
			// notification.
			if (this.find(song) != null) {
				return;
			}
			
			list.add(song);
			hashDirectory.put(song.getUri(), song);
		}

		// The node call runs outside the lock, after the item is already in the local list.
		if (node != null) {
			switch (playlistType) {
			case Music: {
				if (node.playlistNodeFunctions != null) {
					node.playlistNodeFunctions.addSongToPlaylist(this, song, bNotifyNow);
				}
			}
			break;
			case Photo: {
				if (node.photoAlbumNodeFunctions != null) {
					node.photoAlbumNodeFunctions.addSongToPlaylist(this, song, bNotifyNow);
				}
			}
			break;
			case Video: {
                if (node.videoPlaylistNodeFunctions != null) {
                    node.videoPlaylistNodeFunctions.addSongToPlaylist(this, song, bNotifyNow);
                }
            }
                break;
			}

			if (bNotifyNow) {
				// Notify specific node
				NodeMessage m = this.getNotificationMessage();
				if (m != null) {
					this.node.sendGUINotification(m);
				}
			}
		}
	}

	public void addtoList(ContentItem song) {
		synchronized (list) {
			if (find(song) == null) {
				list.add(song);
				hashDirectory.put(song.getUri(), song);
			}
		}
	}

	public void removeFromList(ContentItem song) {
		synchronized (list) {
			ContentItem cis = this.find(song);
			if (cis != null) {
				list.remove(cis);
				hashDirectory.remove(cis.getUri());
			}
		}
	}
	
	public void removeFromNodeAndList(ArrayList<ContentItem> songList) {

		for (int i = 0; i < songList.size(); i++) {
			ContentItem song = songList.get(i);
			this.removeFromNodeAndList(song, (i == songList.size() - 1));
		}
	}

	public void removeFromNodeAndList(ContentItem song, boolean bNotifyNow) {

		// Unlike adding, the node call here runs inside the lock and before local removal, and it
		// is given the stored instance rather than the argument.
		synchronized (list) {
			ContentItem cis = this.find(song);
			if (cis == null)
				return;

			if (node != null) {
				switch (playlistType) {
				case Music: {
					if (node.playlistNodeFunctions != null) {
						node.playlistNodeFunctions.removeSongfomPlaylist(this, cis);
					}
				}
				break;
				case Photo: {
					if (node.photoAlbumNodeFunctions != null) {
						node.photoAlbumNodeFunctions.removeSongfomPlaylist(this, cis);
					}
				}
				break;
				case Video: {
                    if (node.videoPlaylistNodeFunctions != null) {
                        node.videoPlaylistNodeFunctions.removeSongfomPlaylist(this, cis);
                    }
                }
                    break;
				}

			}

			list.remove(cis);
			hashDirectory.remove(cis.getUri());
		}

		if (bNotifyNow) {
			// Notify specific node
			NodeMessage m = this.getNotificationMessage();
			if (m != null && this.node != null) {
				this.node.sendGUINotification(m);
			}
		}			
	}
	
	
	/**
	 * Removes every item from the Node and the list, then updates the GUI.
	 */
	public void delete() {
		// The lock is reentrant, so the nested removals take it again without blocking; only the
		// last item's removal notifies, and an empty list reaches the node not at all.
		synchronized (list) {
			// Iterate over a copy, since each removal shrinks the list
			this.removeFromNodeAndList(new ArrayList<ContentItem>(list));
			list.clear();
			hashDirectory.clear();
		}
	}
	
	/**
	 * Clears the list property but does not delete it from the node on the server
	 * Use this for functions that want to rebuild the Playlist List but not delete it
	 */
	public void clear() {
		synchronized (list) {
			list.clear();
			hashDirectory.clear();
		}
	}
	
	// ************************************************************************
	// End add/remove methods
	// ************************************************************************

	
	public boolean rename(String newName) {
		
		boolean bSuccess;
		if (node == null) {
			bSuccess = false;
		} else {
			String oldName = name;
			// The new name is set before the node call because the node functions read it from
			// this playlist and get the old one as an argument.
			name = newName;

			bSuccess = false;
			switch (playlistType) {
			case Music: {
				if (node.playlistNodeFunctions != null) {
					bSuccess = node.playlistNodeFunctions.renameMusicPlaylist(this, oldName);
				}
			}
			break;
			case Photo: {
				if (node.photoAlbumNodeFunctions != null) {
					bSuccess = node.photoAlbumNodeFunctions.renameMusicPlaylist(this, oldName);
				}
			}
			break;
			case Video: {
                if (node.videoPlaylistNodeFunctions != null) {
                    bSuccess = node.videoPlaylistNodeFunctions.renameMusicPlaylist(this, oldName);
                }
            }
                break;
			}
			
			if (bSuccess) {
				NodeMessage m = this.getNotificationMessage();
				if (m != null) {
					this.node.sendGUINotification(m);
				}
			} else {
				// Restore the old name on failure
				name = oldName;
			}
		}
		
		return bSuccess;
	}
	




 	private ContentItem find(ContentItem si) {
		// Lookup is by URI alone, so a different object with the same URI counts as present; a
		// null URI makes Hashtable throw NullPointerException.
		return hashDirectory.get(si.getUri());
	}
	
	public boolean exists(ContentItem song) {
		return (find(song) != null);
	}

	public void changeItemUri(ContentItem ci, String newUri) {
		synchronized (list) {
			// The old key must be removed before setUri changes the URI, or the stale entry would
			// stay in the table.
			hashDirectory.remove(ci.getUri());
			ci.setUri(newUri);
			hashDirectory.put(newUri, ci);
		}
	}
	
	
	
	/**
	 * Compares this objects mDate with the passed in playlists mDate.
	 * Returns an objects mDate compareTo result.
	 */
	@Override
	public int compareTo(Playlist another) {
		// Both playlists need setDate first; a null mDate throws NullPointerException while
		// sorting.
		return mDate.compareTo(another.mDate);
	}	
	
	@Override
	public Playlist clone()
	{
		// The copy shares the item objects and node but starts with id -1, no date and not
		// selected.
		Playlist cp = new Playlist(name, node, playlistType);
		synchronized (list) {

			for (ContentItem ci: list)
				cp.addtoList(ci);
		}	
		
		return cp;
	}

	/**
	 * Sync the passed in Playlist to this one.
	 * This does not call the node's playlist functions.
	 * @param pl
	 */
	public void sync(Playlist pl) {
		// Makes pl match this playlist by URI: first adds the missing items to pl's end, then
		// removes pl's extra items. Extras are collected before removal so pl's list is not
		// changed while it is iterated.
		synchronized (list) {
			for (ContentItem ci: list)
				if (pl.exists(ci) == false)
					pl.addtoList(ci);
		}	
		
		ArrayList<ContentItem> deleteList = new ArrayList<ContentItem>();		
		for (ContentItem ci: pl.getList()) {
			if (this.find(ci) == null)
				deleteList.add(ci);
		}
		
		for ( ContentItem ci: deleteList)
			pl.removeFromList(ci);
	}

	public int existInList(ContentItem item) {
		// Linear scan using equals, not URI; returns the first matching index or -1.
		for (int i = 0; i < list.size(); i++) {
			ContentItem ci = list.get(i);
			if (ci.equals(item))
				return i;
		}
		return -1;
	}

	public void setSelected() {
		selected = true;
	}
	
	public void clearSelected() {
		selected = false;
	}
	
	public void toggleSelected() {
		selected = !selected;
	}
	
	public boolean getSelected() {
		return selected;
	}

	
	private NodeMessage getNotificationMessage() {
		NodeMessage m = null;
		switch (playlistType) {
		case Music:
			m = new NodeMessage(NodeMessage.NodeMessageType.MusicPlayListsUpdated, node, true);
			break;

		case Photo:
			m = new NodeMessage(NodeMessage.NodeMessageType.PhotoAlbumListUpdated, node, true);
			break;

		// Falls through to default's break, which yields the same result as its own break.
		case Video:
            m = new NodeMessage(NodeMessage.NodeMessageType.VideoPlayListsUpdated, node, true);
		default:
			break;
		}
		
		return m;
	}
	
	
	
}
