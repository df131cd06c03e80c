/*
 * Lets callers written for music playlists work on video albums by forwarding each
 * IPlaylistNodeFunctions call to the matching video album method of the wrapped GalleryNode.
 */
package com.jalrorio.providers;

public class GalleryVideoFunctions implements IPlaylistNodeFunctions
{
	GalleryNode node;
	
	GalleryVideoFunctions(GalleryNode node)
	{
		this.node = node;
	}
	@Override
	public int addMusicPlaylist(String playlistName)
	{
		// Turns the boolean result into the interface's int status: 0 on success, -1 on failure.
		if(node.addVideoAlbum(playlistName) == true)
		{
			return 0;
		}
		
		return -1;
	}

	@Override
	public boolean renameMusicPlaylist(Playlist plist, String playlistName)
	{
		return node.renameVideoAlbum(plist, playlistName);
	}

	@Override
	public boolean removeMusicPlaylist(Playlist plist)
	{
		return node.removeVideoAlbum(plist);
	}

	/**
	 * Does nothing for videos.
	 */
	@Override
	public void removeSongfomPlaylist(Playlist plist, ContentItem song)
	{
		
	}

	@Override
	public void addSongToPlaylist(Playlist pPlist, ContentItem item)
	{
		// The two-argument form always asks the node to notify the GUI.
		node.moveVideoToAlbum(pPlist, item, true);
	}

	@Override
	public void addSongToPlaylist(Playlist pPlist, ContentItem item, boolean notifyGUI)
	{
		node.moveVideoToAlbum(pPlist, item, notifyGUI);
	}
}
