/*
 * Drives the hub's music section under Robolectric. Each test first writes rows into the media
 * store's audio table with `song`, then adds a playlist named "Road" whose members point at those
 * rows by `_id`. It then builds `NorriTixActivity` and polls until the current node has loaded
 * music before it switches content type and shows a view. The first test taps a song and follows
 * it through the playback service's play, next and pause. The second long-presses a playlist child
 * and reads what "Transfer to" gathered. The `service` field and the Gallery node registered in
 * `NodeFactory` are the state shared across the test, and `tearDown` clears both.
 */
package com.norritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.NodeFactory;
import com.norritix.views.MusicPlaylistsView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Music: the songs of the media store (a row whose file is gone is left out) are listed by title, and
 * its playlist with its song (a song long-pressed in its playlist goes to Transfer to alone);
 * a tap on one plays it through the playback service, which then goes on to the next song.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlaybackTest {

	/**
	 * Holds each test's song files; JUnit makes a fresh folder per test and deletes it afterwards,
	 * so absolute paths never collide between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Only the first test creates a service, so this stays null in the second and `tearDown`
	 * checks it.
	 */
	private ServiceController<PlaybackService> service;

	@After
	public void tearDown() {
		if (service != null) {
			// Ends the lifecycle started with `create()`.
			service.destroy();
		}
		// Runs after every test, whichever test it was, so the Gallery node registered while the
		// hub was set up does not stay in `NodeFactory`.
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
	}

	/**
	 * Inserts one audio row and returns the file's absolute path, which the tests use both to look
	 * up the row's `_id` and to compare with the playing song's URI. With `exists` false no file
	 * is written and the media player shadow gets no info, so the row points at a path that is not
	 * there.
	 */
	private String song(String file, String title, String artist, boolean exists) throws Exception {
		File f = new File(folder.getRoot(), file);
		if (exists) {
			try (FileOutputStream os = new FileOutputStream(f)) {
				// 2048 zero bytes, matching the SIZE column put below.
				os.write(new byte[2048]);
			}
			// `ShadowMediaPlayer` can only prepare a data source it has info for; 180000 ms is the
			// same duration the row declares, and 0 is the preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
		v.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		v.put(MediaStore.MediaColumns.SIZE, 2048);
		v.put(MediaStore.MediaColumns.TITLE, title);
		// "artist", "album" and "duration" are put under their raw column names.
		v.put("artist", artist);
		v.put("album", "Live");
		v.put("duration", 180000);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		return f.getAbsolutePath();
	}

	@Test
	public void tappedSongPlaysAndNextMovesOn() throws Exception {
		HubTestSupport.device();
		String blue = song("blue.mp3", "Blue Train", "Coltrane", true);
		String airegin = song("airegin.mp3", "Airegin", "Rollins", true);
		// This row's file never exists, so the count of 2 awaited below also checks that the
		// missing song was left out of the list.
		song("gone.mp3", "Gone", "Nobody", false);
		// the device's music app keeps a playlist with one of them
		android.content.ContentResolver store = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues road = new ContentValues();
		road.put(MediaStore.Audio.Playlists.NAME, "Road");
		// `parseId` reads the new playlist's id from the URI the insert returns; members must be
		// inserted under that playlist's members URI.
		long roadId = android.content.ContentUris.parseId(store.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, road));
		ContentValues member = new ContentValues();
		try (android.database.Cursor row = store.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" },
				"_data=?", new String[] { blue }, null)) {
			// The `moveToFirst` result is not checked; with no matching row, `getLong` would
			// throw.
			row.moveToFirst();
			member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, row.getLong(0));
		}
		member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 1);
		store.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", roadId), member);

		final NorriTixActivity hub = Robolectric.buildActivity(NorriTixActivity.class).setup().get();
		// Created but not started; the test reaches the running service through the static
		// `PlaybackService.singletone`.
		service = Robolectric.buildService(PlaybackService.class).create();
		// Music must be loaded before the content type is switched and the songs view shown.
		HubTestSupport.waitFor(() -> hub.getCurrentNode().mediaFullyLoaded(ContentType.Music));
		hub.setActiveContentType(ContentType.Music);
		hub.showView(NorriTixActivity.ViewIndex.MUSIC_SONGS_VIEW);
		HubTestSupport.waitFor(() -> hub.getMusicList() != null && hub.getMusicList().count() == 2);
		assertEquals(2, hub.getMusicList().count());
		// Only Blue Train was added to "Road", so it must hold exactly one song.
		HubTestSupport.waitFor(() -> hub.getCurrentNode().getMusicPlaylists() != null
				&& hub.getCurrentNode().getMusicPlaylists().find("Road") != null);
		assertEquals(1, hub.getCurrentNode().getMusicPlaylists().find("Road").count());

		ListView songs = (ListView) hub.findViewById(R.id.SongsListView);
		assertEquals(2, songs.getAdapter().getCount());
		// The list is ordered by title, so "Airegin" comes before "Blue Train" and position 0 is
		// Airegin, as the asserts below expect.
		songs.performItemClick(null, 0, 0);
		HubTestSupport.waitFor(() -> PlaybackService.singletone.getPlayback().isPlaying());

		assertTrue(PlaybackService.singletone.getPlayback().isPlaying());
		assertEquals("Airegin", PlaybackService.singletone.getCurrentSong().getTitle());
		assertEquals(airegin, PlaybackService.singletone.getCurrentSong().getUri());

		// The next song is Blue Train, the only other listed title; "Gone" was never listed.
		PlaybackService.singletone.next();
		assertEquals(blue, PlaybackService.singletone.getCurrentSong().getUri());
		assertTrue(PlaybackService.singletone.getPlayback().isPlaying());

		PlaybackService.singletone.pause();
		assertFalse(PlaybackService.singletone.getPlayback().isPlaying());
	}

	@Test
	public void songLongPressedInAPlaylistIsTransferredAlone() throws Exception {
		HubTestSupport.device();
		String blue = song("blue.mp3", "Blue Train", "Coltrane", true);
		String airegin = song("airegin.mp3", "Airegin", "Rollins", true);
		// the device's music app keeps a playlist with both of them
		android.content.ContentResolver store = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues road = new ContentValues();
		road.put(MediaStore.Audio.Playlists.NAME, "Road");
		long roadId = android.content.ContentUris.parseId(store.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, road));
		// Play orders 1 and 2 put Blue Train first in the playlist.
		int order = 1;
		for (String song : new String[] { blue, airegin }) {
			ContentValues member = new ContentValues();
			try (android.database.Cursor row = store.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" },
					"_data=?", new String[] { song }, null)) {
				row.moveToFirst();
				member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, row.getLong(0));
			}
			member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order++);
			store.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", roadId), member);
		}

		final NorriTixActivity hub = Robolectric.buildActivity(NorriTixActivity.class).setup().get();
		HubTestSupport.waitFor(() -> hub.getCurrentNode().mediaFullyLoaded(ContentType.Music));
		hub.setActiveContentType(ContentType.Music);
		HubTestSupport.waitFor(() -> hub.getCurrentNode().getMusicPlaylists() != null
				&& hub.getCurrentNode().getMusicPlaylists().find("Road") != null);
		// The view is shown only after the playlist exists, so its adapter can be built from it.
		hub.showView(NorriTixActivity.ViewIndex.MUSIC_PLAYLISTS_VIEW);
		final ExpandableListView lists = (ExpandableListView) hub.findViewById(R.id.PlaylistsExpandableListView);
		HubTestSupport.waitFor(() -> lists.getExpandableListAdapter() != null && lists.getExpandableListAdapter().getGroupCount() == 1
				&& lists.getExpandableListAdapter().getChildrenCount(0) == 2);
		assertEquals(2, lists.getExpandableListAdapter().getChildrenCount(0));

		// the playlist's first song long-pressed, then Transfer to
		View first = lists.getExpandableListAdapter().getChildView(0, 0, false, null, lists);
		// Position 1 is the flat row just after the group header at 0, that is, the first child.
		lists.getOnItemLongClickListener().onItemLongClick(lists, first, 1, 0);
		MusicPlaylistsView view = ReflectionHelpers.getField(hub, "musicPlaylistsView");
		view.menuItemCommandHandler(new RoboMenuItem(R.id.menu_transfer_to));
		// The playlists view leaves a Bundle on the list's tag whose "items" entry is the list
		// being transferred; one item means only the pressed song went, not the whole two-song
		// playlist.
		java.util.List<?> items = (java.util.List<?>) ((Bundle) lists.getTag()).getSerializable("items");
		assertEquals(1, items.size());
	}
}
