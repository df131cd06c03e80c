/*
 * Holds the named playlists of one content type for a node. Its node-aware methods mirror
 * additions and removals through the node's playlist function object for that type and post a GUI
 * update message. Names are matched ignoring case, and most methods lock on the list itself. sync
 * pushes this list's contents one-way into another instance.
 */
package com.jalrorio.providers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public class ListOfPlaylists {
    protected NodeBase node;
    protected ArrayList<Playlist> list = new ArrayList<Playlist>();

    protected ContentItem.ContentType playlistType;

    public ListOfPlaylists(NodeBase n, ContentItem.ContentType playlistType) {
        node = n;
        this.playlistType = playlistType;
    }

    public NodeBase getNode() {
        return node;
    }

    public void setNode(NodeBase node) {
        this.node = node;
    }

    public ArrayList<Playlist> getList() {
        return list;
    }

    public int count() {
        return list.size();
    }

    // la acest level vom face si apelul functiei nodului
    public Playlist addtoNodeAndList(String name) {
        return addtoNodeAndList(name, true);
    }

    /**
     * An existing name returns that playlist with no node call or notification; adding "rock" when
     * "Rock" exists is one such case. A new playlist joins the local list before the node is told,
     * and stays local-only when node is null.
     */
    public Playlist addtoNodeAndList(String name, boolean bSendNotification) {
        synchronized (list) {
            Playlist pl = find(name);
            if (pl != null)
                return pl;

            pl = new Playlist(name, node, playlistType);
            list.add(pl);

            if (node == null)
                return pl;

            // Only the music function's return becomes the id; photo and video results are
            // discarded, so those playlists get -1. The message is built even when the function
            // object is null.
            int id = -1;
            NodeMessage message = null;

            switch (playlistType) {
                case Music:
                    if (node.playlistNodeFunctions != null)
                        id = node.playlistNodeFunctions.addMusicPlaylist(name);

                    message = new NodeMessage(NodeMessage.NodeMessageType.MusicPlayListsUpdated, node, true);
                    break;
                case Photo:
                    if (node.photoAlbumNodeFunctions != null)
                        node.photoAlbumNodeFunctions.addMusicPlaylist(name);

                    message = new NodeMessage(NodeMessage.NodeMessageType.PhotoAlbumListUpdated, node, true);
                    break;
                case Video:
                    if (node.videoPlaylistNodeFunctions != null)
                        node.videoPlaylistNodeFunctions.addMusicPlaylist(name);

                    message = new NodeMessage(NodeMessage.NodeMessageType.VideoPlayListsUpdated, node, true);
                    break;
            }

            pl.setId(id);

            if (message != null && bSendNotification) {
                node.sendGUINotification(message);
            }

            return pl;
        }
    }

    /**
     * Local-only add: no node call, no notification and no id assignment.
     */
    public Playlist addtoList(String name) {
        synchronized (list) {
            Playlist pl = find(name);
            if (pl != null)
                return pl;

            pl = new Playlist(name, node, playlistType);
            list.add(pl);

            return pl;
        }
    }

    /**
     * First case-insensitive name match, or null; a null name matches nothing.
     */
    public Playlist find(String name) {
        synchronized (list) {
            for (Playlist pl : list) {
                if (pl.getName().equalsIgnoreCase(name)) {
                    return pl;
                }
            }
        }

        return null;
    }

    public boolean remove(Playlist pl) {
        synchronized (list) {
            return remove(pl, true);
        }
    }

    public boolean remove(Playlist pl, boolean bSendNotification) {
        synchronized (list) {

            // Defaults to true, so with no node or no function object the playlist is removed
            // locally; a false from the node keeps it listed and sends nothing.
            boolean ret = true;
            NodeMessage message = null;

            if (node != null)
                switch (playlistType) {
                    case Music:
                        if (node.playlistNodeFunctions != null) {
                            ret = node.playlistNodeFunctions.removeMusicPlaylist(pl);
                        }
                        message = new NodeMessage(NodeMessage.NodeMessageType.MusicPlayListsUpdated, node, true);
                        break;
                    case Photo:
                        if (node.photoAlbumNodeFunctions != null) {
                            ret = node.photoAlbumNodeFunctions.removeMusicPlaylist(pl);
                        }
                        message = new NodeMessage(NodeMessage.NodeMessageType.PhotoAlbumListUpdated, node, true);
                        break;
                    case Video:
                        if (node.videoPlaylistNodeFunctions != null) {
                            ret = node.videoPlaylistNodeFunctions.removeMusicPlaylist(pl);
                        }
                        message = new NodeMessage(NodeMessage.NodeMessageType.VideoPlayListsUpdated, node, true);
                        break;
                }

            if (ret) {
                // The playlist is cleared before it leaves the list.
                pl.clear();
                list.remove(pl);

                if (message != null && node != null && bSendNotification)
                    node.sendGUINotification(message);
            }

            return ret;
        }
    }

    /**
     * Clears each playlist, last to first, then empties the list; unlike remove, nothing is sent
     * to the node.
     */
    public void clear() {
        synchronized (list) {
            ListIterator<Playlist> iter = list.listIterator(list.size());

            while (iter.hasPrevious()) {
                Playlist pl = iter.previous();
                pl.clear();
            }
            list.clear();
        }
    }

    /**
     * Removes the item from every playlist that holds it, passing false for the notification flag.
     */
    public void remove(ContentItem ci) {
        synchronized (list) {
            for (Playlist pl : list) {
                if (pl.exists(ci)) {
                    pl.removeFromNodeAndList(ci, false);
                }
            }
        }
    }


    @Override
    public ListOfPlaylists clone() {
        synchronized (list) {
            ListOfPlaylists listOfPlaylist = new ListOfPlaylists(node, playlistType);

            for (Playlist pl : list) {

                listOfPlaylist.getList().add(pl.clone());
            }

            return listOfPlaylist;
        }
    }

    /**
     * One-way sync: afterwards the other list holds the same names as this one. With ours {A, B}
     * and theirs {B, C}, B is synced from ours, A is appended as a clone and C is dropped, leaving
     * {B, A}. Dropped entries only leave the list: they aren't cleared, and nothing reaches the
     * node.
     */
    public void sync(ListOfPlaylists listOfPlaylist) {
        synchronized (list) {

            ArrayList<Playlist> otherList = listOfPlaylist.getList();

            // first, run through our list
            for (Playlist ourPl : list) {
                // find the playlist in the clients list
                Playlist theirPl = listOfPlaylist.find(ourPl.getName());
                if (theirPl == null) {
                    // the client doesnt have it, we add it
                    otherList.add(ourPl.clone());
                } else
                // we have both playlists, sync them
                {
                    ourPl.sync(theirPl);
                }
            }

            // Removals are gathered first so the other list isn't modified while it is being
            // iterated; clones appended above are found in ours and kept.
            ArrayList<Playlist> removeList = new ArrayList<Playlist>();

            for (Playlist theirPl : listOfPlaylist.getList()) {
                Playlist ourPl = find(theirPl.getName());
                if (ourPl == null) {
                    removeList.add(theirPl);
                }
            }

            // remove those that we havent in our (root) node
            for (Playlist pl : removeList) {
                otherList.remove(pl);
            }
        }
    }

    /**
     * First playlist flagged as selected, or null when none is.
     */
    public Playlist getSelectedList() {
        for (Playlist pl : list) {
            if (pl.getSelected()) {
                return pl;
            }
        }

        return null;
    }
}
