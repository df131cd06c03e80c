/*
 * Playlist operations a node exposes: create, rename and remove playlists, and add or remove
 * items, with addMusicPlaylist reporting an int status.
 */
package com.jalrorio.providers;

public interface IPlaylistNodeFunctions
{
	int addMusicPlaylist(String playlistID);
	boolean removeMusicPlaylist(Playlist plist);
	boolean renameMusicPlaylist(Playlist plist, String newName);
	void addSongToPlaylist(Playlist pPlist, ContentItem song);
	void addSongToPlaylist(Playlist pPlist, ContentItem song, boolean bNotify);
	void removeSongfomPlaylist(Playlist plist, ContentItem song);
}
