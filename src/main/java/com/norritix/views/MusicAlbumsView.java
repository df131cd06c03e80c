/*
 * Cover-flow view for music albums: it tags itself with the albums view index, takes its source
 * list from the activity's albums list and builds album-style rows for the details list. resetData
 * swaps in a cover-flow adapter over a newly built ArtistAlbumList, empties the details list and
 * clears selection mode and selections.
 */
package com.norritix.views;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.norritix.NorriTixActivity;
import com.norritix.views.music.AlbumsViewListAdapter;
import com.norritix.views.music.MusicCoverFlowAdapter;
import com.norritix.views.music.SongsListAdapter;
import com.jalrorio.providers.ArtistAlbumList;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.MusicLists;

import java.util.ArrayList;

public class MusicAlbumsView extends MusicCoverFlowView {
	public MusicAlbumsView(View view, RelativeLayout parent) {
		super(view, parent);
		mViewType = NorriTixActivity.ViewIndex.MUSIC_ALBUMS_VIEW;
	}
	
	@Override
	public void resetData() {
		// resetData builds its own ArtistAlbumList here rather than calling getSource.
		MusicLists albums = new ArtistAlbumList();
		mCoverFlowAdapter = new MusicCoverFlowAdapter(getView().getContext(), albums, NorriTixActivity.singletone);
		mCoverFlow.setAdapter(mCoverFlowAdapter);
		
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		// Passing an empty list clears the details pane.
		updateDetailsAdapter(items);
		
		// Leaves multi-select before clearing selection, the same order
		// DefaultView.actionModeClose uses.
		cancelMultipleSelect();
		deselectAll();
	}

	@Override
	MusicLists getSource() {
		return NorriTixActivity.singletone.getListOfAlbums();
	}
	
	protected SongsListAdapter createAdapter(Context context, ArrayList<ContentItem> items) {
		return new AlbumsViewListAdapter(context, items);
	}
}
