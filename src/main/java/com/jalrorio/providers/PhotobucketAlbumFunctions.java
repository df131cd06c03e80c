/*
 * Adapts the playlist operations that Playlist calls into album operations on a NodePhotobucket,
 * bound to one content type chosen at construction.
 */
package com.jalrorio.providers;

public class PhotobucketAlbumFunctions implements IPlaylistNodeFunctions {
	

	NodePhotobucket node;
	ContentItem.ContentType type;
	
	PhotobucketAlbumFunctions(NodePhotobucket node, ContentItem.ContentType type) {
		this.node = node;
		this.type = type;
	}

	@Override
	public int addMusicPlaylist(String name) {
		node.createAlbum(name, type);
		// Returns 0 on every call; nothing from createAlbum reaches the caller.
		return 0;
	}

	@Override
	public void addSongToPlaylist(Playlist pl, ContentItem song) {
		node.addSongToPlaylist(pl, song);
	}

	@Override
	public void addSongToPlaylist(Playlist pl, ContentItem song,
			boolean bNotifyNow) {
			node.addSongToPlaylist(pl, song, bNotifyNow);
	}

	@Override
	public boolean removeMusicPlaylist(Playlist pl) {
		return node.deleteAlbum(pl);
	}

	@Override
	public void removeSongfomPlaylist(Playlist pl, ContentItem song) {
		
	}

	@Override
	public boolean renameMusicPlaylist(Playlist pl, String oldName) {
		return node.renameAlbum(pl, oldName);
	}

}
