/*
 * Maps the playlist operations Playlist calls onto album operations of a NodePicasa: creating,
 * deleting by name and renaming.
 */
package com.jalrorio.providers;

public class PicasaAlbumFunctions implements IPlaylistNodeFunctions {

	
	NodePicasa node;
	
	PicasaAlbumFunctions(NodePicasa node) {
		this.node = node;
	}
	
	@Override
	public int addMusicPlaylist(String name) {
		// Turns CreateAlbum's boolean into 0 for success and -1 for failure.
		return (node.CreateAlbum(name) ? 0 : -1);
	}

	@Override
	public void addSongToPlaylist(Playlist pl, ContentItem song) {

	}

	@Override
	public void addSongToPlaylist(Playlist pl, ContentItem song,
			boolean bNotifyNow) {

	}

	@Override
	public boolean removeMusicPlaylist(Playlist pl) {
		// Deletes by the playlist's current name, so that name must still match the album on the
		// node.
		return node.DeleteAlbum(pl.getName());
	}

	@Override
	public void removeSongfomPlaylist(Playlist pl, ContentItem song) {

	}

	@Override
	public boolean renameMusicPlaylist(Playlist pl, String oldName) {
		return node.renameAlbum(pl, oldName);
	}


}
