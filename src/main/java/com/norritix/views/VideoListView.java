package com.norritix.views;

import android.view.View;
import android.widget.RelativeLayout;

import com.norritix.NorriTixActivity;
import com.norritix.views.pictures.ThumbnailView;
import com.jalrorio.providers.ContentItem;

import java.util.ArrayList;

/**
 * The views that list videos (thumbnails, details): the choice mode and selection calls the
 * activity's video menu makes on whichever of them is showing.
 */
public abstract class VideoListView extends DefaultView {

	protected NorriTixActivity activity;
	protected ThumbnailView mThumbnailView;

	public VideoListView(View view, RelativeLayout parent) {
		super(view, parent);
	}

	public abstract int getChoiceMode();

	public abstract void setChoiceMode(int choiceMode);

	/**
	 * Clears the selection; args[0], if given, is the index of an item that keeps its selection.
	 */
	public abstract void deselectAll(Object... args);

	public abstract void updateAdapter(ArrayList<ContentItem> items);

	public abstract int getAdapterLength();
}
