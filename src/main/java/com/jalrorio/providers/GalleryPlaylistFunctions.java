/*
 * Runs the playlist operations directly on the media store's audio playlists on the external
 * volume, through the given context's content resolver. Playlists are addressed by pl.getId(), and
 * songs by item.getID() used as the audio id.
 */
package com.jalrorio.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class GalleryPlaylistFunctions implements IPlaylistNodeFunctions {

	private Context context; 
	
	public GalleryPlaylistFunctions(Context context) {
		this.context = context;
	}

	public int addMusicPlaylist(String name) {
		ContentResolver resolver = this.context.getContentResolver();

		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, name);

		Uri uri = resolver.insert(
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
		// Stays -1 when the insert returns no URI; otherwise it becomes the new row id parsed from
		// the URI, cast to int.
		int plid = -1;

		if (uri != null) {
			long id = ContentUris.parseId(uri);
			plid = (int) id;
		}

		return plid;

	}

	public boolean renameMusicPlaylist( Playlist pl, String oldName) {
		boolean b = true;
		ContentResolver resolver = this.context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, pl.getId());

		ContentValues values = new ContentValues();
		// The new name is read from pl, so pl must already hold it; the method returns true
		// whatever update reports.
		values.put(MediaStore.Audio.Playlists.NAME, pl.getName());
		resolver.update(uri, values, null, null);

		return b;
	}

	public boolean removeMusicPlaylist( Playlist pl ) {
		boolean b = true;
		ContentResolver resolver = this.context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, pl.getId());

		resolver.delete(uri, null, null);

		return b;
	}

	public void addSongToPlaylist( Playlist pl, ContentItem item ) {
		ContentResolver resolver = this.context.getContentResolver();

		String[] cols = new String[] { "count(*)" };
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
				pl.getId());
		Cursor cur = resolver.query(uri, cols, null, null, null);
		cur.moveToFirst();
		// The playlist's current member count becomes the play order of the new entry: with 3
		// members, the new one gets play order 3.
		final int base = cur.getInt(0);
		cur.close();
		ContentValues values = new ContentValues();
		// Play order is the member count, so the new entry goes at the end.
		values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER,
				Integer.valueOf(base));
		values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID,
				item.getID());

		Uri newUri = resolver.insert(uri, values);
		Log.d("Tga", String.valueOf(newUri));
	}

	public void addSongToPlaylist(Playlist pl, ContentItem item,
			boolean bNotifyGUI) {
		// bNotifyGUI has no effect here.
		addSongToPlaylist( pl, item );

	}

	public void removeSongfomPlaylist(Playlist pl, ContentItem item) {
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(
				"external", pl.getId());
		ContentResolver resolver = this.context.getContentResolver();

		// Deletes every member row with this audio id, so a song listed several times is removed
		// from every position.
		resolver.delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID
				+ " = " + item.getID(), null);
	}

}
