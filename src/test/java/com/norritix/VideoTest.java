/*
 * Robolectric tests drive the hub activity and the fullscreen player against an in-memory
 * MediaStore and a local VaultServer. Each test seeds videos, either as MediaStore rows made by
 * the video helper or as files put on the server. It then builds NorriTixActivity and polls with
 * HubTestSupport.waitFor until the video list holds the seeded items, then acts on that list. The
 * service and server fields are set only by the tests that need them, and tearDown releases them
 * and removes the Gallery and Vault nodes from the static NodeFactory. The third test lays out the
 * details list by hand and scrolls it to check that reused rows are rebound.
 */
package com.norritix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeVault;
import com.norritix.core.StreamMedia;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import jalrorio.VaultServer;

/**
 * Video: a video of this device opens full screen and plays; "next" moves to the following
 * video, and there is no "next" after the last. Streaming: a video of the vault, played full screen
 * from the vault's streaming service, goes through StreamMedia (as the player makes it for a node
 * that streams) into a cache file, which the player then plays; an empty video is not playable and
 * is not streamed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class VideoTest {

	/**
	 * JUnit creates a fresh directory for each test and deletes it afterwards; the video helper
	 * writes its files here, so each MediaStore DATA path names a file that exists.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Assigned in the first two tests only, so tearDown destroys it only when it is non-null.
	 */
	private ServiceController<PlaybackService> service;

	/**
	 * Only the streaming test creates a server; in the other tests it stays null.
	 */
	private VaultServer server;

	/**
	 * NodeFactory is reached through static calls, so nodes created during one test would
	 * otherwise still be there when the next test starts.
	 */
	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
		NodeFactory.removeNode(NodeFactory.NodeType.Vault, null);
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Writes 4096 zero bytes to a file and inserts a matching video row into the MediaStore, then
	 * returns the file's absolute path; the callers here ignore that path.
	 */
	private String video(String file, String title) throws Exception {
		File f = new File(folder.getRoot(), file);
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(new byte[4096]);
		}
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
		v.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
		// The size recorded in the row equals the 4096 bytes written above, so the row and the
		// file agree.
		v.put(MediaStore.MediaColumns.SIZE, 4096);
		v.put(MediaStore.MediaColumns.TITLE, title);
		v.put("duration", 60000);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
		return f.getAbsolutePath();
	}

	@Test
	public void videoPlaysFullScreenAndNextMovesOn() throws Exception {
		HubTestSupport.device();
		video("birthday.mp4", "Birthday");
		video("wedding.mp4", "Wedding");

		final NorriTixActivity hub = Robolectric.buildActivity(NorriTixActivity.class).setup().get();
		service = Robolectric.buildService(PlaybackService.class).create();
		// Switching to the Video type only after the node reports its videos fully loaded keeps
		// the count check from seeing a partial list.
		HubTestSupport.waitFor(() -> hub.getCurrentNode().mediaFullyLoaded(ContentType.Video));
		hub.setActiveContentType(ContentType.Video);
		// The assertion that follows repeats the condition of the wait, so the test fails plainly
		// if the count never reaches 2.
		HubTestSupport.waitFor(() -> hub.getVideoListCount() == 2);
		assertEquals(2, hub.getVideoListCount());

		ContentItem first = NorriTixActivity.getVideoList().getList().get(0);
		first.setHasThumbnail(true);
		NorriTixActivity.getVideoList().getList().get(1).setHasThumbnail(true);
		// With a null view argument, this call must switch the hub to the fullsize view and start
		// the player; the next two assertions check both.
		hub.showVideoFullsize(null, first);
		assertEquals(NorriTixActivity.ViewIndex.VIDEOS_FULLSIZE_VIEW, hub.getShowedView());
		// Robolectric records the intent instead of launching it, and the player is built from
		// this same intent so that it gets the hub's extras.
		Intent full = shadowOf(hub).getNextStartedActivity();
		assertEquals(VideoFullscreenActivity.class.getName(), full.getComponent().getClassName());

		VideoFullscreenActivity player = Robolectric.buildActivity(VideoFullscreenActivity.class, full).setup().get();
		ShadowVideoView screen = shadowOf((VideoView) player.findViewById(R.id.VideoView01));
		assertEquals(first.getUri(), screen.getVideoURIString());
		// START means the player called start() on the view after setting its URI.
		assertEquals(ShadowVideoView.START, screen.getCurrentVideoState());

		// With two videos and the first one playing, Next is enabled; one click plays the second
		// video and then disables Next, because the second is the last.
		assertTrue(player.findViewById(R.id.NextButton).isEnabled());
		player.findViewById(R.id.NextButton).performClick();
		assertEquals(NorriTixActivity.getVideoList().getList().get(1).getUri(), screen.getVideoURIString());
		assertTrue(!player.findViewById(R.id.NextButton).isEnabled());
	}

	@Test
	public void vaultVideoIsStreamedToACacheFileThenPlayed() throws Exception {
		HubTestSupport.device();
		// Random seeded with 7 gives the same million bytes on every run, and comparing them with
		// the cache file later catches any lost, extra or reordered byte.
		byte[] trip = new byte[1_000_000];
		new Random(7).nextBytes(trip);
		server = new VaultServer();
		server.addAccount("ann", "secret", 10_000_000);
		server.putFile("ann", NodeVault.REPOSITORY, "/Videos/trip.mp4", "video/mp4", trip);
		// A zero-byte file; it becomes the empty item, which startStreaming must refuse at the end
		// of the test.
		server.putFile("ann", NodeVault.REPOSITORY, "/Videos/empty.mp4", "video/mp4", new byte[0]);
		server.start();
		HubTestSupport.useVault(server);

		final NorriTixActivity hub = Robolectric.buildActivity(NorriTixActivity.class).setup().get();
		service = Robolectric.buildService(PlaybackService.class).create();
		hub.setActiveContentType(ContentType.Video);
		final NodeVault vault = (NodeVault) NodeFactory.getNode(NodeFactory.NodeType.Vault);
		vault.directLogin("ann", "secret", true);
		HubTestSupport.waitFor(() -> vault.isLoggedIn());
		HubTestSupport.pressNode(hub, NodeFactory.NodeType.Vault);
		// Both conditions are needed, so that the count of 2 comes from the vault node and not
		// from the device node.
		HubTestSupport.waitFor(() -> hub.getCurrentNode() == vault && hub.getVideoListCount() == 2);
		assertEquals(2, hub.getVideoListCount());
		ContentItem video = null;
		ContentItem empty = null;
		// The list holds exactly two items, which the assertion above guarantees, so any item not
		// titled "trip" is the empty one.
		for (ContentItem item : NorriTixActivity.getVideoList().getList()) {
			item.setHasThumbnail(true);
			if (item.getTitle().equals("trip")) {
				video = item;
			} else {
				empty = item;
			}
		}

		hub.showVideoFullsize(null, video);
		Intent full = shadowOf(hub).getNextStartedActivity();
		VideoFullscreenActivity player = Robolectric.buildActivity(VideoFullscreenActivity.class, full).setup().get();
		ShadowVideoView screen = shadowOf((VideoView) player.findViewById(R.id.VideoView01));
		// Before any streaming starts, the player points at the server's streaming URL and not at
		// a local file.
		assertTrue(screen.getVideoURIString().startsWith(server.getStreamingUrl()));

		final StreamMedia streamer = new StreamMedia();
		streamer.setVideo(player);
		assertTrue(streamer.startStreaming(video));
		// The first wait ends when the view's URI switches to a path under HubCache. The second
		// reads the private downloadThread field by reflection and waits until it is null; only
		// then are the file's bytes compared.
		HubTestSupport.waitFor(() -> screen.getVideoURIString().contains("HubCache"));
		HubTestSupport.waitFor(() -> ReflectionHelpers.getField(streamer, "downloadThread") == null);
		// The URI string is used directly as a file path.
		File cached = new File(screen.getVideoURIString());
		assertTrue(cached.getParentFile().getName().equals("HubCache"));
		assertArrayEquals(trip, Files.readAllBytes(cached.toPath()));
		assertEquals(ShadowVideoView.START, screen.getCurrentVideoState());

		// A zero-byte video makes startStreaming return false.
		assertFalse(streamer.startStreaming(empty));
	}

	@Test
	public void videoDetailsRowsShowTheirOwnVideoAfterScrolling() throws Exception {
		HubTestSupport.device();
		// The titles run from "Clip 00" to "Clip 29", because %02d pads each number to two digits.
		for (int i = 0; i < 30; i++) {
			video("clip" + i + ".mp4", String.format("Clip %02d", i));
		}

		// visible() attaches the activity's window so that its views can be laid out.
		final NorriTixActivity hub = Robolectric.buildActivity(NorriTixActivity.class).setup().visible().get();
		HubTestSupport.waitFor(() -> hub.getCurrentNode().mediaFullyLoaded(ContentType.Video));
		hub.setActiveContentType(ContentType.Video);
		HubTestSupport.waitFor(() -> hub.getVideoListCount() == 30);
		hub.showView(NorriTixActivity.ViewIndex.VIDEOS_DETAILS_VIEW);
		// Runs the main-looper tasks that showView posted, with the clock advanced by one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		com.norritix.views.DefaultView details = ReflectionHelpers.getField(hub, "videosDetailsView");
		ListView list = (ListView) details.getView().findViewById(R.id.DetailsListView);
		// the screen's frame: the list laid out at 480 x 400
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 400);
		// More than zero children proves that layout ran. Fewer than 30 proves that not every item
		// has its own row, so scrolling must reuse rows.
		assertTrue(list.getChildCount() > 0 && list.getChildCount() < 30);

		// At 400 px high, the step is 400 / 3 = 133 px. Math.max keeps the step at least 1 px if
		// the height were 0.
		int step = Math.max(1, list.getHeight() / 3);
		// Moves 0 to 7 scroll down by 8 × 133 = 1064 px, and moves 8 to 15 scroll back up by the
		// same amount, so reused rows are checked in both directions.
		for (int move = 0; move < 16; move++) {
			list.scrollListBy(move < 8 ? step : -step);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Each visible child i must show the title of the adapter item at
			// getFirstVisiblePosition() + i; a reused row that kept an old title fails here.
			for (int i = 0; i < list.getChildCount(); i++) {
				ContentItem item = (ContentItem) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
				assertEquals(item.getTitle(), ((TextView) list.getChildAt(i).findViewById(R.id.TextView01)).getText().toString());
			}
		}
	}
}
