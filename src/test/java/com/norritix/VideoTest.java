package com.norritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.VideoView;

import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.NodeFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Video: a video of this device opens full screen and plays; "next" moves to the following
 * video, and there is no "next" after the last.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ServiceController<PlaybackService> service;

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
	}

	private String video(String file, String title) throws Exception {
		File f = new File(folder.getRoot(), file);
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(new byte[4096]);
		}
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
		v.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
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
		HubTestSupport.waitFor(() -> hub.getCurrentNode().mediaFullyLoaded(ContentType.Video));
		hub.setActiveContentType(ContentType.Video);
		HubTestSupport.waitFor(() -> hub.getVideoListCount() == 2);
		assertEquals(2, hub.getVideoListCount());

		ContentItem first = NorriTixActivity.getVideoList().getList().get(0);
		first.setHasThumbnail(true);
		NorriTixActivity.getVideoList().getList().get(1).setHasThumbnail(true);
		hub.showVideoFullsize(null, first);
		assertEquals(NorriTixActivity.ViewIndex.VIDEOS_FULLSIZE_VIEW, hub.getShowedView());
		Intent full = shadowOf(hub).getNextStartedActivity();
		assertEquals(VideoFullscreenActivity.class.getName(), full.getComponent().getClassName());

		VideoFullscreenActivity player = Robolectric.buildActivity(VideoFullscreenActivity.class, full).setup().get();
		ShadowVideoView screen = shadowOf((VideoView) player.findViewById(R.id.VideoView01));
		assertEquals(first.getUri(), screen.getVideoURIString());
		assertEquals(ShadowVideoView.START, screen.getCurrentVideoState());

		assertTrue(player.findViewById(R.id.NextButton).isEnabled());
		player.findViewById(R.id.NextButton).performClick();
		assertEquals(NorriTixActivity.getVideoList().getList().get(1).getUri(), screen.getVideoURIString());
		assertTrue(!player.findViewById(R.id.NextButton).isEnabled());
	}
}
