/*
 * Builds one "what's new" panel from a PanelDetails. It inflates a layout, fills in the title and
 * message, and shows either a drawable image or a looping raw video, chosen by the media type. For
 * video, this view registers itself as the TextureView's listener. Playback starts only once the
 * surface texture becomes available, and the player and surface are released when it is destroyed.
 */
package com.bridato.syncdrive.android.ui.gui.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.widget.whatsnew.PanelDetails;

public class WhatsNewView extends LinearLayout
		implements TextureView.SurfaceTextureListener, Constants {

	MediaPlayer mediaPlayer;

	/**
	 * Set only on the video path; read when the surface becomes available, and that callback is
	 * registered only on the same path.
	 */
	Uri videoUri;

	private Surface videoSurface;

	private Context context;

	/**
	 * Keeps the context, which getResourceId and the MediaPlayer need later.
	 */
	private WhatsNewView(Context context)
    {
        super(context);
		this.context = context;
    }

	public WhatsNewView(Context context, PanelDetails panelDetails)
    {
        this(context);
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater)context.getSystemService(infService);
        View v = li.inflate(R.layout.cO, this, true);
        TextView title = (TextView) v.findViewById(R.id.kM);
        TextView descriptionText = (TextView) v.findViewById(R.id.kO);
        ImageView descriptionImage = (ImageView) v.findViewById(R.id.kN);
		TextureView videoView = (TextureView)v.findViewById(R.id.jy);
        title.setText(panelDetails.getTitle());
        descriptionText.setText(panelDetails.getMessage());
		// The media type is compared case-insensitively; any other value, including null, takes
		// the image path.
		if ("video".equalsIgnoreCase(panelDetails.getMediaType())) {
			descriptionImage.setVisibility(GONE);
			videoView.setVisibility(VISIBLE);
			int videoResourceId = getResourceId(panelDetails.getResourcePath(), "raw");
			// Builds an android.resource URI with the numeric resource id as its path.
			videoUri = Uri.parse("android.resource://com.brinotix.mediamanager/" + videoResourceId);
			videoView.setSurfaceTextureListener(this);
		}
		else {
			descriptionImage.setVisibility(VISIBLE);
			videoView.setVisibility(GONE);
			int imageResourceId = getResourceId(panelDetails.getResourcePath(), "drawable");
			descriptionImage.setImageResource(imageResourceId);
			descriptionImage.setVisibility(VISIBLE);
		}
    }

	/**
	 * For "raw", the name is the part after "res/raw/" with everything from the first dot removed:
	 * "res/raw/intro.mp4" gives "intro". A path without "res/raw/" leaves no element at index 1
	 * and throws ArrayIndexOutOfBoundsException. For other types, the path is used as the name
	 * unchanged. getIdentifier returns 0 when no resource matches.
	 */
	private int getResourceId(String resourcePath, String resourceType){
		String resourceName = resourcePath;
		if (resourceType.equals("raw")) {
			resourceName = resourcePath.split("res/raw/")[1].split("\\.")[0];
		}

		return context.getResources().getIdentifier(resourceName,
				resourceType, context.getPackageName());
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		// prepare() runs synchronously on the calling thread. Any failure in this sequence is only
		// printed, and the panel then shows no video.
		try {
			videoSurface = new Surface(surfaceTexture);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(context, videoUri);
			mediaPlayer.setSurface(videoSurface);
			mediaPlayer.prepare();
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

	}

	/**
	 * Stops and releases the player and surface and nulls them, so a later availability callback
	 * starts fresh. Returning true lets the TextureView release the SurfaceTexture itself.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (videoSurface != null) {
			videoSurface.release();
			videoSurface = null;
		}
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

	}
}
