/*
 * Implements the playlist operations interface for a WifiNode by forwarding each call to the
 * node's album and playlist methods, with the content type fixed when the object is built.
 */
package com.jalrorio.providers;

public class WifiPlaylistFunctions implements IPlaylistNodeFunctions
{
	WifiNode node; 
	/**
	 * Passed to addAlbum, so each instance creates albums of one content type.
	 */
	ContentItem.ContentType type;
	WifiPlaylistFunctions(WifiNode n, ContentItem.ContentType t)
	{
		node = n;
		type = t;
	}
    
    @Override
    public int addMusicPlaylist(String name) 
    {
    	// Turns the node's boolean into 0 for success and -1 for failure.
    	if(node.addAlbum(name, type) )
    	{
    		return(0);
    	}
    	return(-1);
    }
    
    @Override
    public boolean renameMusicPlaylist(Playlist pl, String oldName) {
        return(false);
    }

    @Override
    public boolean removeMusicPlaylist(Playlist pl) {
    	// The result is the node's own answer, passed back unchanged.
    	return(node.removeAlbum(pl));
    }
    
    @Override
    public void addSongToPlaylist(Playlist pl, ContentItem item, boolean bNotifyGUI) 
    {
    	node.addToPlaylist(pl, item);
    }
    @Override
    public void addSongToPlaylist(Playlist pl, ContentItem item) 
    {
    	node.addToPlaylist(pl, item);
    }
    
    @Override
    public void removeSongfomPlaylist(Playlist pl, ContentItem item) 
    {
    	node.removeFromPlaylist(pl, item);
    }
}
