package com.jalrorio.providers;

/**
 * Facilitates all the playlist functions for a VAULT
 */
public class VaultPlaylistFunctions implements IPlaylistNodeFunctions {
	/// the associated node instance
	private NodeVault node = null;
	/**
	 * The type is fixed at construction. addMusicPlaylist passes it to the node whatever the type
	 * is.
	 */
	private ContentItem.ContentType type = ContentItem.ContentType.Undefined;
	
	
	/**
	 * Assigns the associated node instance for further communication
	 */
	VaultPlaylistFunctions(NodeVault iNode, ContentItem.ContentType type) {
		// Every method delegates to this node and passes its result back unchanged.
		this.node = iNode;
		this.type = type;
	}
		
	/// adds a playlist of this content type
	public int addMusicPlaylist(String name) {
		return node.addPlaylist(name, type);
	}
	
	/// renames a playlist
	public boolean renameMusicPlaylist(Playlist pl, String oldName) {
		return node.renamePlaylist(pl, oldName);
	}
	
	/// removes a playlist
	public boolean removeMusicPlaylist(Playlist pl) {
		return node.removeMusicPlaylist(pl);
	}

	public void addSongToPlaylist(Playlist pl, ContentItem item) {
		node.addSongToPlaylist(pl, item);
	}
	
	public void addSongToPlaylist(Playlist pl, ContentItem item, boolean bNotifyGUI) {
		node.addSongToPlaylist(pl, item, bNotifyGUI);
	}
	
	public void removeSongfomPlaylist(Playlist pl, ContentItem item) {
		node.removeSongfomPlaylist(pl, item);
	}	
}
