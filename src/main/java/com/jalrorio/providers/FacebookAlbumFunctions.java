/*
 * Maps the playlist operations onto photo albums of a Facebook node: adding a playlist creates an
 * album with that name and always reports 0, removing one deletes the album with the playlist's
 * name, song operations do nothing, and renaming reports false.
 */
package com.jalrorio.providers;

public class FacebookAlbumFunctions implements IPlaylistNodeFunctions {
	NodeFacebook node;

	FacebookAlbumFunctions(NodeFacebook node)
	{
		this.node=node;
	}
	@Override
	public int addMusicPlaylist(String name) {
		node.createPhotoAlbum(name);
		return 0;
	}

	@Override
	public void addSongToPlaylist(Playlist pl, ContentItem item) {
	}

	@Override
	public void addSongToPlaylist(Playlist pl, ContentItem item, boolean bNotifyGUI) {
	}

	@Override
	public boolean removeMusicPlaylist(Playlist pl) {
		return node.deletePhotoAlbum(pl.getName());
	}

	@Override
	public void removeSongfomPlaylist(Playlist pl, ContentItem item) {
	}

	@Override
	public boolean renameMusicPlaylist(Playlist pl, String oldName) {
		return false;
	}

}
