/*
 * Maps the playlist operations of IPlaylistNodeFunctions onto the node's photo album operations,
 * so a photo folder can be handled like a playlist.
 */
package com.jalrorio.providers;

public class GalleryFolderFunctions implements IPlaylistNodeFunctions {
	
	GalleryNode node;
	
	GalleryFolderFunctions(GalleryNode node){
		this.node = node;
	}
	
	public int addMusicPlaylist(String name) {
		// Returns 0 when the album was added and -1 otherwise, not an album id.
		return this.node.addPhotoAlbum(name) ? 0 : -1;
	}

	public boolean renameMusicPlaylist(Playlist pl, String oldName) {
		return this.node.renamePhotoAlbum(pl, oldName);
	}

	public boolean removeMusicPlaylist(Playlist pl) {
		return this.node.removePhotoAlbum(pl);
	}

	public void addSongToPlaylist(Playlist pl, ContentItem item) {
		// Moves the photo into the album and notifies the GUI.
		this.node.movePhotoToAlbum(pl, item, true);
	}

	public void addSongToPlaylist(Playlist pl, ContentItem item,
			boolean bNotifyGUI) {
		this.node.movePhotoToAlbum(pl, item, bNotifyGUI);
	}

	public void removeSongfomPlaylist(Playlist pl, ContentItem item) {
	}

}
