/*
 * Genre version of the music cover flow: it tags events with the genre view type, takes its groups
 * from the activity's genre list and shows each genre's songs with GenresViewListAdapter.
 */
package com.norritix.views;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.norritix.NorriTixActivity;
import com.norritix.views.music.GenresViewListAdapter;
import com.norritix.views.music.MusicCoverFlowAdapter;
import com.norritix.views.music.SongsListAdapter;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.GenreList;
import com.jalrorio.providers.MusicLists;

import java.util.ArrayList;

public class MusicGenresView extends MusicCoverFlowView {

	
	public MusicGenresView(View view, RelativeLayout ll) {
		super(view, ll);
		// Setting this after super is enough, because the listeners registered there read it only
		// when events arrive.
		mViewType = NorriTixActivity.ViewIndex.MUSIC_GENRES_VIEW;
	}

	/**
	 * Empties the view: an empty GenreList backs the cover flow and an empty list backs the
	 * details adapter, multi-select is left and all selection flags are cleared.
	 */
	public void resetData(){
		MusicLists albums = new GenreList();
		mCoverFlowAdapter = new MusicCoverFlowAdapter(this.getView().getContext(), 
				albums,
				NorriTixActivity.singletone);
		mCoverFlow.setAdapter(mCoverFlowAdapter);	
		ArrayList<ContentItem> items = new ArrayList<ContentItem>(); 
		updateDetailsAdapter(items);
		cancelMultipleSelect();
		deselectAll();
	}
	@Override
	protected SongsListAdapter createAdapter(Context ctx, ArrayList<ContentItem> list) {
		
		return new GenresViewListAdapter(ctx,list);
		
	}
	@Override
	MusicLists getSource() {
		return NorriTixActivity.singletone.getListOfGenres();
	}

}
